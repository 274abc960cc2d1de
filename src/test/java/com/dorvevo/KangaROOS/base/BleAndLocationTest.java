/*
 * Checks MainActivity's start-up when something blocks BLE: Bluetooth off, location off, or
 * location permissions denied. While a condition blocks, BleService must be absent. In the two
 * cases the user can recover from, answer() simulates the return from a system screen. After that
 * return the service must run and the device list must show the one light registered with
 * host.light. Each test gets its own AppHost from setUp.
 */
package com.dorvevo.KangaROOS.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.ListView;

import com.dorvevo.KangaROOS.AppHost;
import com.dorvevo.KangaROOS.R;
import com.dorvevo.KangaROOS.main.MainActivity;
import com.dorvevo.KangaROOS.service.BleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start-up's error paths: BleService starts only once permissions, Bluetooth and location are all fine. */
@RunWith(RobolectricTestRunner.class)
public class BleAndLocationTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void bluetoothOffWaitsForTheUserToTurnItOn() throws Exception {
        MainActivity activity = launchWithBluetoothOff();
        // Cancelling the enable-Bluetooth request leaves the app waiting, with no service.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, answer(activity, Activity.RESULT_CANCELED).getAction());
        assertNull(host.service(BleService.class));

        // The first scenario's host is closed and a new one made so the second launch starts
        // fresh; tearDown closes this second host.
        host.close();
        host = new AppHost();
        activity = launchWithBluetoothOff();
        // Bluetooth is switched on and the light registered before RESULT_OK is delivered, so the
        // app's check after the result finds Bluetooth on and the scan has a light to find.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host.light("AA:BB:CC:DD:EE:01", "KangaROOS");
        answer(activity, Activity.RESULT_OK);
        assertStartsAndScans(activity);
    }

    @Test
    public void locationOffShowsTheTipsUntilTheUserTurnsItOn() throws Exception {
        LocationManager location = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        MainActivity activity = host.launch();
        AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.location_tips), shadowOf(tips).getMessage().toString());
        assertNull(host.service(BleService.class));

        // The positive button opens the location settings screen. answer() returns from it
        // cancelled with location still off, so the tips come back as a new dialog.
        tips.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, answer(activity, Activity.RESULT_CANCELED).getAction());
        assertNull(host.service(BleService.class));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(true, again != tips && again.isShowing());

        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // Location is turned on before the return; the result is RESULT_CANCELED yet the service
        // starts, so the outcome follows the location state found after the return, not the result
        // code.
        shadowOf(location).setLocationEnabled(true);
        host.light("AA:BB:CC:DD:EE:01", "KangaROOS");
        answer(activity, Activity.RESULT_CANCELED);
        assertStartsAndScans(activity);
    }

    @Test
    public void deniedPermissionsStartNothing() throws Exception {
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = host.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Robolectric only records the permission request, so the answer is delivered by hand: one
        // PERMISSION_DENIED per requested permission, under the request's own code.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        host.idle();

        assertNull(host.service(BleService.class));
        // Denial shows no dialog at all, neither the location tips nor any other.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** BleService runs, and the device page, already open, finds the light in range. */
    private void assertStartsAndScans(MainActivity activity) {
        assertNotNull(host.service(BleService.class));
        ListView list = activity.findViewById(R.id.lv);
        host.await(() -> list.getAdapter().getCount() == 1);
    }

    private MainActivity launchWithBluetoothOff() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = host.launch();
        assertNull(host.service(BleService.class));
        return activity;
    }

    /** The user comes back from the screen the app opened last, with the result; returns that screen's intent. */
    private Intent answer(Activity activity, int result) {
        // getNextStartedActivity removes the intent from the shadow's queue, so successive calls
        // answer successive screens.
        Intent request = shadowOf(activity).getNextStartedActivity();
        // receiveResult calls onActivityResult with the request code the activity used for this
        // intent.
        shadowOf(activity).receiveResult(request, result, null);
        host.idle();
        return request;
    }
}
