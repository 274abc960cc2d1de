package com.dorvevo.KangaROOS.fastble.callback;

import com.dorvevo.KangaROOS.fastble.exception.BleException;

/**
 * Receives the outcome of BleManager.notify and, once subscribed, every value the characteristic
 * sends.
 */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
