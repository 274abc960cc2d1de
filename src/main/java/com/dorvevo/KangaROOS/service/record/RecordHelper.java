/*
 * Static helpers for recording: one reports whether external storage is mounted, the other formats
 * the current time for recording file names.
 */
package com.dorvevo.KangaROOS.service.record;

import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordHelper {
    public static boolean checkExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        boolean isEnable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isEnable = true;
        }
        return isEnable;
    }

    /**
     * Returns 17 digits: year, month, day, 12-hour hour, minute, second and millisecond, in the
     * default time zone.
     */
    public static String generateTimestamp() {
        //获取当前时间
        Date date = new Date();
        //锁定时间格式
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
        return dateFormat.format(date);
    }
}
