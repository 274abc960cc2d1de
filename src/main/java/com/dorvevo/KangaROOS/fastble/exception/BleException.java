package com.dorvevo.KangaROOS.fastble.exception;

/**
 * Why a BLE step failed: a code (one of the constants below) and a readable description, which
 * carries the GATT status when the stack reported one.
 */
public class BleException {

    /** A step got no answer within its time-out. */
    public static final int ERROR_CODE_TIMEOUT = 100;
    /** The stack refused a call or reported a non-success GATT status. */
    public static final int ERROR_CODE_GATT = 101;
    /** Anything else: not connected, no such service or characteristic, no data. */
    public static final int ERROR_CODE_OTHER = 102;

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException{" +
                "code=" + code +
                ", description='" + description + '\'' +
                '}';
    }
}
