/*
 * Drives the app's text tab through an AppHost under Robolectric: setUp connects a light made by
 * the host and walks to the tab, and tearDown closes the host. The helpers open the text dialog
 * from a button, type and save, then read the list back through the light fragment's text
 * fragment. Persistence is checked by closing the host and building a new one mid-test, so
 * tearDown closes whichever host is current. What reaches the light is compared with what
 * LightUtils encodes for the same text.
 */
package com.dorvevo.KangaROOS.light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvevo.KangaROOS.AppHost;
import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.main.MainActivity;
import com.dorvevo.KangaROOS.service.LightUtils;
import com.xiong.infrastructure.commom.cache.CacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The text tab's texts, added and edited in the text dialog, kept, and sent to a connected light. */
@RunWith(RobolectricTestRunner.class)
public class TextTest {
    private AppHost host;
    private AppHost.Light light;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The light must exist before openTextTab, which launches the app already connected to it.
        light = host.light("AA:BB:CC:DD:EE:10", "KangaROOS");
        openTextTab();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void aSavedTextIsKeptAndATapSendsIt() throws Exception {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_tv).getVisibility());
        save(R.id.add_tv, "Hello");
        // Saving from the add button appends one row to the list at once.
        assertEquals(1, list().getCount());
        // The list is written on another thread: the app is closed once it is stored.
        host.await(() -> CacheManager.readObject(TextFragment.TEXT_DATA_KEY) != null);

        // Restarting drops the in-memory list, so the row seen after the new openTextTab can only
        // come from the stored copy.
        host.close();
        host = new AppHost();
        openTextTab();
        ListView list = list();
        // The list fills after the tab opens, so the row is awaited rather than read at once.
        host.await(() -> list.getCount() == 1);
        // Tapping row 0 sends its text to the light connected by openTextTab.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        byte[] bytes = LightUtils.fromListStringToByteArray(LightUtils.getTextDataString("Hello"));
        host.await(() -> light.written().length >= bytes.length);
        // The whole written log is compared, not just its tail, because openTextTab cleared the
        // light's packets after connecting, leaving only the text command.
        assertArrayEquals(bytes, light.written());
    }

    @Test
    public void theDialogEditsTheTextAtItsIndexAddsWithoutOneAndRefusesAnEmptyText() {
        save(R.id.add_tv, "One");
        save(R.id.add_tv, "Two");
        ListView list = list();
        // Row 1's edit icon opens the dialog showing "Two"; saving "Deux" replaces that row in
        // place, so row 0 stays and the count stays at two.
        save(list.getAdapter().getView(1, null, list).findViewById(R.id.edit_iv), "Two", "Deux");
        assertEquals("One", row(0));
        assertEquals("Deux", row(1));
        assertEquals(2, list.getCount());

        Dialog dialog = open(activity.findViewById(R.id.add_tv));
        ((EditText) dialog.findViewById(R.id.text_et)).setText("  ");
        dialog.findViewById(R.id.save_tv).performClick();
        host.idle();
        assertEquals(activity.getString(R.string.text_empty_tips), ShadowToast.getTextOfLatestToast());
        // The refusal keeps the dialog open and adds no row.
        assertTrue(dialog.isShowing());
        assertEquals(2, list.getCount());
    }

    /** Launches, connects the light and goes by the back key to the light page's text tab. */
    private void openTextTab() throws Exception {
        activity = host.launchConnected(light);
        // Clearing after connecting leaves in the log only what the test itself sends.
        light.packets.clear();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.idle();
        // The add button is hidden before the tab switch; aSavedTextIsKeptAndATapSendsIt then
        // finds it visible on the text tab.
        assertEquals(View.GONE, activity.findViewById(R.id.add_tv).getVisibility());
        // The tab layout's first child holds the tab views, and child 1 is the text tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab_layout)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        host.idle();
    }

    private Dialog open(View button) {
        button.performClick();
        host.idle();
        // The dialog is the latest one Robolectric saw, so it must be the one this click opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void save(int button, String text) {
        // A new text starts from an empty field.
        save(activity.findViewById(button), "", text);
    }

    /** Opens the dialog by the button, checks the text it shows and saves the new one. */
    private void save(View button, String shown, String text) {
        Dialog dialog = open(button);
        EditText edit = dialog.findViewById(R.id.text_et);
        assertEquals(shown, edit.getText().toString());
        edit.setText(text);
        dialog.findViewById(R.id.save_tv).performClick();
        host.idle();
        // A saved text closes the dialog; an empty one, as the second test shows, does not.
        assertFalse(dialog.isShowing());
    }

    private ListView list() {
        LightFragment page = (LightFragment) activity.getSupportFragmentManager().findFragmentByTag("light");
        // The list lives in the light fragment's text fragment view, so it is found only while the
        // light page exists.
        return page.textFragment.getView().findViewById(R.id.lv);
    }

    private String row(int position) {
        ListView list = list();
        // Builds a fresh row view from the adapter instead of reading a laid-out child, so it
        // works before the list has drawn.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text_tv)).getText().toString();
    }
}
