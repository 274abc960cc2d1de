package com.dorvevo.KangaROOS.fastble.exception;

/**
 * Why a BLE step failed, in words (with the GATT status when the stack reported one); the app
 * only logs and reports its toString.
 */
public class BleException {

    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException{" +
                "description='" + description + '\'' +
                '}';
    }
}
