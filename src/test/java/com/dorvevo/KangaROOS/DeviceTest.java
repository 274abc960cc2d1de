/*
 * Tests drive the real app through AppHost, which plays the phone and the lights, and check the
 * device page and the command bytes the lights receive. Each test starts from a fresh AppHost and
 * closes it afterwards, then acts through views the way a user would: it launches, taps rows or
 * icons, and waits with host.await until the app's Bluetooth work settles. Results are read from
 * both sides. On the app's side these are the list rows, BleManager and the cache that remembers
 * connected addresses. On the light's side they are the subscribed flag and the written packets.
 */
package com.dorvevo.KangaROOS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorvevo.KangaROOS.fastble.BleManager;
import com.dorvevo.KangaROOS.fastble.callback.BleWriteCallback;
import com.dorvevo.KangaROOS.fastble.data.BleDevice;
import com.dorvevo.KangaROOS.fastble.exception.BleException;
import com.dorvevo.KangaROOS.main.MainActivity;
import com.dorvevo.KangaROOS.service.BleService;
import com.dorvevo.KangaROOS.service.LightUtils;
import com.dorvevo.KangaROOS.widget.DrawView;
import com.xiong.infrastructure.commom.cache.CacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The device page (scan, connect, disconnect) and the write path of every light command. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Both addresses get lights that advertise the lights' service, so these are the rows the
     * device list is expected to show.
     */
    private static final String MAC1 = "AA:BB:CC:DD:EE:01";
    private static final String MAC2 = "AA:BB:CC:DD:EE:02";
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // A new host grants the permissions, turns Bluetooth and location on and readies a service
        // instance for every manifest service, before any activity is launched.
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Destroys the activities and stops the services, so a connection or cached state from one
        // test does not carry into the next.
        host.close();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scanListsEachLightOnceAndStopsTheSpinnerAtItsEnd() throws Exception {
        host.light(MAC1, "KangaROOS");
        host.light(MAC2, "CoolLED536");
        // This one advertises the service but is still expected to be left out of the list, as the
        // count of 2 below shows.
        host.light("AA:BB:CC:DD:EE:03", "Other");
        // A light's name without the lights' service.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:04"),
                ScanRecord.parseFromBytes(new byte[]{8, 0x09, 'C', 'o', 'o', 'l', 'L', 'E', 'D'}), -50, 0));
        // The spinner calls its refresh listener at the end of its animation, as drawn frames tell.
        ShadowView.setUseRealViewAnimations(true);
        // Real animations and draw traversals are static switches, so the finally block turns them
        // off again even when an assertion fails.
        ShadowView.setUseRealDrawTraversals(true);
        try {
            MainActivity activity = host.launch();
            ListView list = activity.findViewById(R.id.lv);
            SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh_layout);
            assertTrue(refresh.isRefreshing());
            // Both lights are listed while the scan is still running; the spinner only stops once
            // the scan's time has passed.
            host.await(() -> list.getAdapter().getCount() == 2);
            passScanTime();
            assertFalse(refresh.isRefreshing());
            // The rows show more than the advertised name, so the expected text is given in full
            // rather than built from the names.
            List<String> rows = Arrays.asList("KangaROOS-614B " + MAC1, "KangaROOS-6F43 " + MAC2);
            assertEquals(rows, rows(list));

            pull(refresh);
            assertTrue(refresh.isRefreshing());
            host.light(MAC1, "KangaROOS"); // seen again in the new scan
            // Still 2 after the rescan: a light seen in both scans is listed once, not twice.
            host.await(() -> list.getAdapter().getCount() == 2);
            passScanTime();
            assertFalse(refresh.isRefreshing());
            assertEquals(rows, rows(list));

            // A scan that cannot start ends at once too.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            // With Bluetooth off, the spinner must stop without passScanTime, because no scan was
            // running to time out.
            pull(refresh);
            host.await(() -> !refresh.isRefreshing());
        } finally {
            ShadowView.setUseRealViewAnimations(false);
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    @Test
    public void tapConnectsSubscribesAndARememberedLightReconnectsAfterARestart() throws Exception {
        AppHost.Light light = host.light(MAC1, "KangaROOS");
        MainActivity activity = host.launch();
        ListView list = activity.findViewById(R.id.lv);
        host.await(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Takes a fresh row view after the click, so it reflects the adapter's state at that
        // moment rather than the view it was built from.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.connecting_img).getVisibility());
        assertNotNull(row.findViewById(R.id.connecting_img).getAnimation());
        host.await(() -> light.subscribed);
        assertConnectedRow(list, true);
        // The connected address is written to the cache after the subscription, so the test waits
        // for it separately.
        host.await(() -> remembered(MAC1));

        host.close();
        light.subscribed = false;
        // A new host over the same Robolectric application plays a restart. The Light object keeps
        // its device interceptor, so it answers again. No row is tapped this time: the
        // reconnection comes from the remembered address alone.
        host = new AppHost();
        ListView relaunched = host.<MainActivity>launch().findViewById(R.id.lv);
        host.await(() -> light.subscribed);
        assertConnectedRow(relaunched, true);
    }

    @Test
    public void disconnectIconDisconnectsAndForgetsTheLight() throws Exception {
        AppHost.Light light = host.light(MAC1, "KangaROOS");
        ListView list = host.launchConnected(light).findViewById(R.id.lv);
        host.await(() -> remembered(MAC1));
        list.getAdapter().getView(0, null, list).findViewById(R.id.disconnect_img).performClick();
        host.await(() -> !remembered(MAC1));
        // Both sides are checked: the light's GATT is disconnected, and BleManager no longer
        // counts the address as connected.
        assertFalse(shadowOf(light.gatt).isConnected());
        assertFalse(BleManager.getInstance().isConnected(MAC1));
        assertConnectedRow(list, false);
    }

    /** The write path: the light page's switch reaches every connected light. */
    @Test
    public void theSwitchCommandIsWrittenToEveryConnectedLight() throws Exception {
        AppHost.Light light1 = host.light(MAC1, "KangaROOS");
        AppHost.Light light2 = host.light(MAC2, "CoolLED");
        MainActivity activity = host.launch();
        ListView list = activity.findViewById(R.id.lv);
        host.await(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        host.await(() -> light1.subscribed && light2.subscribed);
        // Leaves the device page for the light page, where the switch lives; idle lets that change
        // of page finish before the switch is clicked.
        activity.findViewById(R.id.back_btn).performClick();
        host.idle();
        activity.findViewById(R.id.switch_cb).performClick();
        // The switch-on frame, the same bytes that lightCommandsAreFramedAsTheLightsRead expects
        // from getSwitchDataString(true).
        byte[] on = {(byte) 0xAA, 1, 0, 1, 1, 1};
        host.await(() -> light1.written().length == on.length && light2.written().length == on.length);
        assertArrayEquals(on, light1.written());
        assertArrayEquals(on, light2.written());
    }

    /** A command queued for a light that disconnects before the command is sent goes to no light. */
    @Test
    public void aCommandForALightThatLeavesBeforeItIsSentIsDropped() throws Exception {
        AppHost.Light light = host.light(MAC1, "KangaROOS");
        MainActivity activity = host.launchConnected(light);
        ListView list = activity.findViewById(R.id.lv);
        // The app's executor holds its tasks until the test runs them.
        List<Runnable> held = new CopyOnWriteArrayList<>();
        // Swaps the app's executor for one whose execute only stores the task.
        // ThreadPoolExecutor.submit also ends in execute, so submitted work is held as well.
        ReflectionHelpers.setField(KANGAROOS.getInstance(), "mExecutorService",
                new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
                    @Override
                    public void execute(Runnable task) {
                        held.add(task);
                    }
                });
        activity.findViewById(R.id.back_btn).performClick();
        host.idle();
        activity.findViewById(R.id.switch_cb).performClick();
        host.await(() -> !held.isEmpty());
        list.getAdapter().getView(0, null, list).findViewById(R.id.disconnect_img).performClick();
        // The disconnect icon leaves the row only once the disconnect has gone through, so the
        // held tasks run after the light is gone.
        host.await(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.disconnect_img).getVisibility() != View.VISIBLE);
        for (Runnable task : held) {
            task.run();
        }
        host.idle();
        // No packet reached the light, so the queued switch command was dropped instead of being
        // sent after the disconnect.
        assertEquals(0, light.packets.size());
    }

    /** Not answering: each attempt times out, is retried 5 times, then the row is not connected. */
    @Test
    public void aFailedConnectIsRetriedThenReported() throws Exception {
        AppHost.Light light = host.light(MAC1, "KangaROOS");
        int[] attempts = {0};
        // Replaces the light's answering interceptor with one that only counts, so every
        // connection attempt goes unanswered.
        shadowOf(light.device).setGattConnectionInterceptor(gatt -> attempts[0]++);
        ListView list = host.<MainActivity>launch().findViewById(R.id.lv);
        host.await(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Moves the main looper's clock 40 s ahead at once, so each attempt's timeout and the
        // retry after it come due without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        host.idle();
        // One first attempt plus 5 retries gives 6.
        assertEquals(6, attempts[0]);
        assertFalse(BleManager.getInstance().isConnected(MAC1));
        assertConnectedRow(list, false);
    }

    /** More than 20 bytes go out as 20-byte packets, in order, each acknowledged before the next. */
    @Test
    public void aLongWriteIsSplitInto20BytePackets() throws Exception {
        AppHost.Light light = host.light(MAC1, "KangaROOS");
        ListView list = host.launchConnected(light).findViewById(R.id.lv);
        byte[] data = new byte[45];
        // A fixed seed makes the 45 bytes the same on every run.
        new Random(7).nextBytes(data);
        List<String> reports = new ArrayList<>();
        BleManager.getInstance().write((BleDevice) list.getAdapter().getItem(0), BleService.UUID_SERVICE,
                "0000fff1-0000-1000-8000-00805f9b34fb", data, true, true, 0, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        reports.add(current + "/" + total + ":" + justWrite.length);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        reports.add(exception.toString());
                    }
                });
        host.await(() -> reports.size() == 3);
        // 45 bytes split as 20 + 20 + 5, so there are 3 reports, each with the packet's number,
        // the total and the packet's length.
        assertEquals("[1/3:20, 2/3:20, 3/3:5]", reports.toString());
        // The packets joined back together in arrival order must give the original data, so the
        // order was kept.
        assertArrayEquals(data, light.written());
    }

    /** The frame of each light command (AA, command, length, payload, XOR check) and the byte helpers. */
    @Test
    public void lightCommandsAreFramedAsTheLightsRead() {
        assertEquals("AA 01 00 01 01 01", hex(LightUtils.getSwitchDataString(true)));
        assertEquals("AA 02 00 01 03 00", hex(LightUtils.getModeDataString(3)));
        // The check is the XOR of every byte after AA: 03 ^ 00 ^ 01 ^ 64 = 66.
        assertEquals("AA 03 00 01 64 66", hex(LightUtils.getBrightDataString(100)));
        assertEquals("AA 04 00 01 32 37", hex(LightUtils.getSpeedDataString(50)));
        assertEquals("AA 05 00 01 10 14", hex(LightUtils.getIconDataString(16)));
        // The text goes out as UTF-8, where é takes the two bytes C3 A9, so the length is 00 02;
        // the check is 06 ^ 00 ^ 02 ^ C3 ^ A9 = 6E.
        assertEquals("AA 06 00 02 C3 A9 6E", hex(LightUtils.getTextDataString("\u00e9")));
        // 300 characters give the two-byte length 01 2C (1 × 256 + 44), so the length field is
        // big-endian and can go above 255.
        assertEquals("AA 06 01 2C", hex(LightUtils.getTextDataString(new String(new char[300]).replace('\0', 'a')).subList(0, 4)));
        assertEquals("AA 07 00 00 07", hex(LightUtils.getBeginDataString()));
        List<DrawView.DrawItem> cells = new ArrayList<>();
        for (int i = 0; i < 180; i++) {
            // Cells 0, 9 and 179 are on. Cells are packed 8 to a byte, the first in the high bit,
            // so 180 cells take 23 bytes (0x17). Cell 0 is 80, cell 9 is 40 in the second byte and
            // cell 179 is 10 in the last. The check is 08 ^ 00 ^ 17 ^ 80 ^ 40 ^ 10 = CF.
            cells.add(new DrawView.DrawItem(String.valueOf(i == 0 || i == 9 || i == 179)));
        }
        assertEquals("AA 08 00 17 80 40" + String.join("", Collections.nCopies(20, " 00")) + " 10 CF",
                hex(LightUtils.getDrawListData(new DrawView.DrawListData(cells))));
        assertEquals("AA 09 00 08 10 00 08 04 02 01 03 05 18", hex(LightUtils.getMusicDataString(new int[]{16, 0, 8, 4, 2, 1, 3, 5})));

        assertEquals("", LightUtils.bytesToHexString(new byte[0]));
        // Empty and null input both give an empty string.
        assertEquals("", LightUtils.bytesToHexString(null));
        // Bytes are read as unsigned: -1 becomes FF and (byte) 0x80 stays 80, each as two
        // upper-case digits.
        assertEquals("0AFF80", LightUtils.bytesToHexString(new byte[]{10, -1, (byte) 0x80}));
        assertArrayEquals(new String[]{"FF", "00"}, LightUtils.bytesToHexStrings(new byte[]{-1, 0}));
        // Lower-case hex is accepted on the way back in.
        assertArrayEquals(new byte[]{-1, 10}, LightUtils.fromListStringToByteArray(Arrays.asList("FF", "0a")));
    }

    private static String hex(List<String> frame) {
        return String.join(" ", frame);
    }

    private boolean remembered(String mac) {
        // Null when nothing has been cached yet, which counts as not remembered.
        BleService.ConnectSuccessAddress saved = (BleService.ConnectSuccessAddress)
                CacheManager.readObject(BleService.CONNECT_SUCCESS_ADDRESS_KEY);
        return saved != null && saved.addresses.contains(mac);
    }

    /** Lets the scan's 5 s run out on the main looper's clock. */
    private void passScanTime() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.idle();
    }

    /** A finger drags the list down and lets go; the spinner settles and calls the refresh listener. */
    private void pull(View view) {
        // All four events share one timestamp, so they form a single gesture.
        long t = SystemClock.uptimeMillis();
        // Each pair is an action and a y position at x = 50. The drag goes from 10 down to 400 and
        // lets go there.
        for (int[] move : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60},
                {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, move[0], 50, move[1], 0));
        }
        // One second on the main looper's clock lets the spinner's settle animation end and call
        // the refresh listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.idle();
    }

    /** Each row's name and MAC, sorted (the scan's order is the radio's). */
    private List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.device_name_tv)).getText() + " "
                    + ((TextView) row.findViewById(R.id.device_address_tv)).getText());
        }
        Collections.sort(rows);
        return rows;
    }

    /**
     * Only the first row is checked; in both states the connecting image must be gone, which shows
     * the attempt has ended.
     */
    private void assertConnectedRow(ListView list, boolean connected) {
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.connecting_img).getVisibility());
        int shown = connected ? View.VISIBLE : View.INVISIBLE;
        assertEquals(shown, row.findViewById(R.id.connect_success_img).getVisibility());
        assertEquals(shown, row.findViewById(R.id.disconnect_img).getVisibility());
    }
}
