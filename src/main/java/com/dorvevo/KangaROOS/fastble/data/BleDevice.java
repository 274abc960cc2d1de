package com.dorvevo.KangaROOS.fastble.data;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

/**
 * One advertising device as a scan saw it: the BluetoothDevice, its signal strength and the raw
 * advertisement bytes (the app reads its light's id from bytes 9 and 10).
 */
public class BleDevice {

    private final BluetoothDevice mDevice;
    private final String mName;
    private final int mRssi;
    private final byte[] mScanRecord;

    public BleDevice(ScanResult result) {
        mDevice = result.getDevice();
        mRssi = result.getRssi();
        ScanRecord record = result.getScanRecord();
        mScanRecord = record == null ? null : record.getBytes();
        // The advertised local name is what the scan filter matched; the device's cached name is
        // only a fallback for advertisements without one.
        mName = record != null && record.getDeviceName() != null ? record.getDeviceName() : mDevice.getName();
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getName() {
        return mName;
    }

    public String getMac() {
        return mDevice.getAddress();
    }

    public int getRssi() {
        return mRssi;
    }

    public byte[] getScanRecord() {
        return mScanRecord;
    }
}
