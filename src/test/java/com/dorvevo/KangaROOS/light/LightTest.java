/*
 * Checks that each control on the light page makes a connected AppHost.Light receive exactly the
 * bytes LightUtils builds for the matching command. setUp launches connected and leaves the device
 * page. restart() closes the host and launches a new one with the same light object, showing what
 * persists across launches. expect() compares everything written since its last call with one
 * command and then clears light.packets, so calls must follow the order in which commands are
 * sent.
 */
package com.dorvevo.KangaROOS.light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvevo.KangaROOS.AppHost;
import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.main.MainActivity;
import com.dorvevo.KangaROOS.service.LightUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The light page's mode, sliders and icons, through a connected light stand-in (its switch is in DeviceTest). */
@RunWith(RobolectricTestRunner.class)
public class LightTest {
    private AppHost host;
    private AppHost.Light light;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        light = host.light("AA:BB:CC:DD:EE:06", "KangaROOS");
        // The light is registered before the launch so launchConnected can connect to it.
        activity = host.launchConnected(light);
        // The device page's back button leads to the light page.
        activity.findViewById(R.id.back_btn).performClick();
        host.idle();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void arrowsStepThroughTheModesAndTheModeIsRemembered() throws Exception {
        // The page starts on Static, mode 1; the left arrow moves up to mode 2, Scroll left.
        click(R.id.mode_left_iv);
        assertEquals("Scroll left", text(R.id.mode_tv));
        expect(LightUtils.getModeDataString(2));

        // The mode outlives a restart, and the next left step goes on from 2 to 3.
        restart();
        assertEquals("Scroll left", text(R.id.mode_tv));
        click(R.id.mode_left_iv);
        assertEquals("Scroll right", text(R.id.mode_tv));
        expect(LightUtils.getModeDataString(3));
    }

    @Test
    public void modesWrapAtBothEnds() {
        // The right arrow moves down, wrapping from mode 1 to mode 8, Laser; left from 8 wraps
        // back to 1.
        click(R.id.mode_right_iv);
        assertEquals("Laser", text(R.id.mode_tv));
        expect(LightUtils.getModeDataString(8));
        click(R.id.mode_left_iv);
        assertEquals("Static", text(R.id.mode_tv));
        expect(LightUtils.getModeDataString(1));
    }

    @Test
    public void slidersSendTheirCommandsAndAreRestored() throws Exception {
        // setProgress fires the slider's listener, so each value goes out as a command.
        seekBar(R.id.bright_seek_bar).setProgress(40);
        expect(LightUtils.getBrightDataString(40));
        seekBar(R.id.speed_seek_bar).setProgress(60);
        expect(LightUtils.getSpeedDataString(60));

        restart();
        assertEquals(40, seekBar(R.id.bright_seek_bar).getProgress());
        assertEquals(60, seekBar(R.id.speed_seek_bar).getProgress());
    }

    @Test
    public void aRestoredSliderIsSentUnlessItsStoredValueIsZero() throws Exception {
        seekBar(R.id.bright_seek_bar).setProgress(50);
        expect(LightUtils.getBrightDataString(50));
        seekBar(R.id.speed_seek_bar).setProgress(30);
        expect(LightUtils.getSpeedDataString(30));
        seekBar(R.id.speed_seek_bar).setProgress(0);
        expect(LightUtils.getSpeedDataString(0));

        // After the restart only brightness 50 is sent, since a speed command for the stored 0
        // would fail expect's exact compare. The switch click then shows the next write is the
        // switch command alone.
        restart();
        expect(LightUtils.getBrightDataString(50));
        activity.findViewById(R.id.switch_cb).performClick();
        expect(LightUtils.getSwitchDataString(true));
    }

    @Test
    public void aTappedIconIsHighlightedAndSent() {
        ListView list = childList(IconFragment.class);
        assertEquals(16, list.getAdapter().getCount());
        // Icon commands count from 1: list position 2 sends icon 3, position 0 sends icon 1.
        tap(list, 2);
        expect(LightUtils.getIconDataString(3));
        tap(list, 0);
        expect(LightUtils.getIconDataString(1));
        // Only the icon tapped last stays highlighted.
        assertEquals(true, highlighted(list, 0));
        assertEquals(false, highlighted(list, 2));
    }

    /** Closes the app, starts it again, connects the light and goes to the light page by the back key. */
    private void restart() throws Exception {
        host.close();
        host = new AppHost();
        activity = host.launchConnected(light);
        // Packets written while connecting are dropped, so expect sees only what the page sends
        // once it is shown.
        light.packets.clear();
        // The back key, used here instead of setUp's back_btn, also reaches the light page.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.idle();
    }

    /** Waits for the command to reach the light, then forgets what it received. */
    private void expect(List<String> command) {
        byte[] bytes = LightUtils.fromListStringToByteArray(command);
        // The wait ends once enough bytes have arrived; the exact compare then also fails on extra
        // bytes.
        host.await(() -> light.written().length >= bytes.length);
        assertArrayEquals(bytes, light.written());
        light.packets.clear();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SeekBar seekBar(int id) {
        return activity.findViewById(id);
    }

    private ListView childList(Class<?> type) {
        LightFragment page = (LightFragment) activity.getSupportFragmentManager().findFragmentByTag("light");
        // Searches the light page's child fragments for an instance of type and returns its list;
        // if none matches, an AssertionError naming the class is thrown.
        for (androidx.fragment.app.Fragment child : page.getChildFragmentManager().getFragments()) {
            if (type.isInstance(child)) {
                return child.getView().findViewById(R.id.lv);
            }
        }
        throw new AssertionError(type);
    }

    private void tap(ListView list, int position) {
        // The row view is built fresh by the adapter, and the position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.idle();
    }

    private boolean highlighted(ListView list, int position) {
        // A freshly built row reflects the adapter's current selection. Drawables loaded from one
        // resource share a ConstantState, so the identity compare tells whether the background is
        // item_bg.
        View row = list.getAdapter().getView(position, null, list);
        return row.findViewById(R.id.out_layout).getBackground().getConstantState()
                == activity.getDrawable(R.drawable.item_bg).getConstantState();
    }
}
