// Stands in for com.xiong.infrastructure's CLog logger (not served by any registry): a small working
// replacement that writes to Android's log.
package com.xiong.infrastructure.commom.logger;

import android.util.Log;

public class CLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
