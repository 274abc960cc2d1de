package com.dorvevo.KangaROOS.base;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.dorvevo.KangaROOS.KANGAROOS;
import com.dorvevo.KangaROOS.R;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.xiong.infrastructure.commom.logger.CLog;
import com.xiong.infrastructure.infrastructure.eventbus.EventAgent;

/**
 * Base of every screen: applies the chosen language, checks BLE and location before the light can
 * be used, shows the tips dialog and offers the language chooser.
 */
public class BaseActivity extends FragmentActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();

    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    private static final int REQUEST_LOCATION_SETTINGS = 2;

    protected RxPermissions rxPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before the subclass's setContentView, so its views inflate in the chosen language.
        KANGAROOS.getInstance().applyLanguage(getResources());
        super.onCreate(savedInstanceState);
        rxPermissions = new RxPermissions(this);
    }

    /**
     * Asks for the location permissions, then makes sure Bluetooth and location are on;
     * initBleLocationSuccess follows once all three are fine. With a target of 30, Android 12+
     * grants its Bluetooth permissions with the manifest's BLUETOOTH and BLUETOOTH_ADMIN.
     */
    public void initBleAndLocation() {
        rxPermissions.requestEachCombined(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION).subscribe(permission -> {
            CLog.i(TAG, "initBleAndLocation granted>>>" + permission.granted);
            if (permission.granted) {
                checkBluetooth();
            }
        });
    }

    private void checkBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            CLog.i(TAG, "no Bluetooth on this device");
            return;
        }
        if (adapter.isEnabled()) {
            checkLocation();
        } else {
            // The answer continues in onActivityResult.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
        }
    }

    /**
     * BLE scans find nothing while location is off, so the user is sent to the location settings
     * first; the check runs again when they come back.
     */
    private void checkLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            initBleLocationSuccess();
        } else {
            showTipsDialog(R.string.location_tips, null, (DialogInterface dialog, int which) ->
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION_SETTINGS), false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (resultCode == RESULT_OK || adapter.isEnabled()) {
                checkLocation();
            } else {
                CLog.i(TAG, "Bluetooth was not turned on");
            }
        } else if (requestCode == REQUEST_LOCATION_SETTINGS) {
            checkLocation();
        }
    }

    /**
     * Called once the permissions are granted and Bluetooth and location are on.
     */
    public void initBleLocationSuccess() {
    }

    public void showTipsDialog(int tip, DialogInterface.OnClickListener negative,
                               DialogInterface.OnClickListener positive, boolean cancelable) {
        showTipsDialog(getResources().getString(tip), negative, positive, cancelable);
    }

    public void showTipsDialog(String tip, DialogInterface.OnClickListener negative,
                               DialogInterface.OnClickListener positive) {
        showTipsDialog(tip, negative, positive, true);
    }

    private void showTipsDialog(String tip, DialogInterface.OnClickListener negative,
                                DialogInterface.OnClickListener positive, boolean cancelable) {
        new AlertDialog.Builder(this)
                .setMessage(tip)
                .setNegativeButton(getResources().getString(R.string.cancel), negative)
                .setPositiveButton(getResources().getString(R.string.confirm), positive)
                .setCancelable(cancelable)
                .show();
    }

    public boolean hasMicPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The name of the language the resources answer in ("English" in values/, "中文" in values-zh/).
     */
    public String getCurrentLanguage() {
        return getResources().getString(R.string.current_language_name);
    }

    /**
     * Lets the user pick English or Chinese. The choice is stored, applied to the app's and this
     * screen's resources at once, and announced with ChangeLanguageEvent so open screens relabel.
     */
    public void chooseLanguage() {
        String[] languages = getResources().getStringArray(R.array.language_names);
        int checked = "zh".equals(getResources().getConfiguration().locale.getLanguage())
                ? KANGAROOS.CHINESE : KANGAROOS.ENGLISH;
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.language))
                .setSingleChoiceItems(languages, checked, (DialogInterface dialog, int which) -> {
                    dialog.dismiss();
                    CLog.i(TAG, "chooseLanguage>>>" + which);
                    KANGAROOS.getInstance().savePreference(KANGAROOS.LANGUAGE_KEY, which);
                    KANGAROOS.getInstance().applyLanguage(KANGAROOS.getInstance().getResources());
                    KANGAROOS.getInstance().applyLanguage(getResources());
                    EventAgent.post(new ChangeLanguageEvent());
                })
                .show();
    }

    /**
     * Posted after the language changed; carries no data.
     */
    public static class ChangeLanguageEvent {
    }
}
