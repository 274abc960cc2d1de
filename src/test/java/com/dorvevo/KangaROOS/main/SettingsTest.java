/*
 * Checks the settings page through an AppHost under Robolectric: each test launches the app,
 * presses back to leave the first page and taps the menu's settings button. One test connects a
 * light made by the host, reads the connection count and version, disconnects the light from the
 * device page and comes back. The other picks a language and restarts the host to see the choice
 * kept. Each step idles or awaits the main looper before reading views.
 */
package com.dorvevo.KangaROOS.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvevo.KangaROOS.AppHost;
import com.dorvevo.KangaROOS.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings page's connection count, version and language. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private AppHost host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The count comes again each time the page shows, so a light disconnected meanwhile is gone. */
    @Test
    public void showsTheConnectedLightsAndTheVersionAndOpensTheDevicePage() throws Exception {
        AppHost.Light light = host.light("AA:BB:CC:DD:EE:18", "KangaROOS");
        // Launching connected makes one light the count the page should show.
        activity = host.launchConnected(light);
        back();
        click(R.id.setting_btn);
        // The count arrives after the page asks for it, so the text is awaited rather than read at
        // once.
        host.await(() -> text(R.id.count_tv).equals(activity.getString(R.string.connect_count, 1)));
        assertEquals("1.0", text(R.id.version_tv));

        click(R.id.connect_layout);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("device").isVisible());
        ListView list = activity.findViewById(R.id.lv);
        // Row 0 is the only connected light; its disconnect icon hides once the disconnection is
        // done.
        list.getAdapter().getView(0, null, list).findViewById(R.id.disconnect_img).performClick();
        host.await(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.disconnect_img).getVisibility() != View.VISIBLE);
        // Back from the device page returns to settings, which asks for the count again and now
        // finds none.
        back();
        host.await(() -> text(R.id.count_tv).equals(activity.getString(R.string.un_connect)));
    }

    @Test
    public void aChosenLanguageRelabelsTheOpenPagesAndIsRemembered() throws Exception {
        activity = host.launch();
        back();
        click(R.id.setting_btn);
        assertEquals("English", text(R.id.current_language));
        click(R.id.language_layout);
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Item 1 of the list dialog is the second language; the labels below check that the
        // settings page, the menu, the light page's mode text and the text tab all change without
        // a restart.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        host.idle();

        assertEquals("中文", text(R.id.current_language));
        assertEquals("灯光", text(R.id.light_btn));
        assertEquals("设置", text(R.id.setting_btn));
        assertEquals("静止", text(R.id.mode_tv));
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab_layout)).getChildAt(0);
        assertEquals("文字", ((TextView) tabs.getChildAt(1)).getText().toString());

        // The new host launches from scratch, so the menu label still matching shows the choice
        // was stored.
        host.close();
        host = new AppHost();
        activity = host.launch();
        assertEquals("灯光", text(R.id.light_btn));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.idle();
    }

    /**
     * Reads a view's text by id from the activity, whichever page holds the view.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
