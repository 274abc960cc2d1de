package com.dorvevo.KangaROOS.fastble.callback;

import android.bluetooth.BluetoothGatt;

import com.dorvevo.KangaROOS.fastble.data.BleDevice;
import com.dorvevo.KangaROOS.fastble.exception.BleException;

/**
 * Receives the life of one connection made by BleManager.connect: the start, then either success
 * (services discovered) or failure after the last retry, and later the disconnect.
 */
public abstract class BleGattCallback {

    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    /**
     * isActiveDisConnected is true when the app asked for the disconnect through
     * BleManager.disconnect, false when the link dropped.
     */
    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
