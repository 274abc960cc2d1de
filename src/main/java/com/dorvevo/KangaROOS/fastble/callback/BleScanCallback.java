package com.dorvevo.KangaROOS.fastble.callback;

import com.dorvevo.KangaROOS.fastble.data.BleDevice;

import java.util.List;

/**
 * Receives the steps of one scan started by BleManager.scan. onLeScan sees every advertisement,
 * onScanning only the first one of each MAC in this scan, and onScanFinished the devices found.
 */
public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    /**
     * Every matching advertisement, repeats included. Empty here, so overriding it is optional.
     */
    public void onLeScan(BleDevice bleDevice) {
    }

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
