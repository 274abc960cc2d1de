/*
 * Thin static wrapper over android.util.Log that writes every message under the one fixed tag, and
 * drops it when the public isPrint switch is false or the text is null.
 */
package com.dorvevo.KangaROOS.fastble.utils;

import android.util.Log;

public final class BleLog {

    private static String defaultTag = "FastBle";

    public static boolean isPrint = true;


    public static void d(String text) {
        if (isPrint && text != null)
            Log.d(defaultTag, text);
    }


    public static void i(String text) {
        if (isPrint && text != null)
            Log.i(defaultTag, text);
    }


    public static void w(String text) {
        if (isPrint && text != null)
            Log.w(defaultTag, text);
    }


    public static void e(String text) {
        if (isPrint && text != null)
            Log.e(defaultTag, text);
    }

}
