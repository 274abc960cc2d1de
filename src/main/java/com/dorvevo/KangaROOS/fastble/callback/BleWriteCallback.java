package com.dorvevo.KangaROOS.fastble.callback;

import com.dorvevo.KangaROOS.fastble.exception.BleException;

/**
 * Receives the outcome of BleManager.write: one onWriteSuccess per packet the device acknowledged
 * (current counts from 1 to total), or one onWriteFailure that ends the write.
 */
public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
