// Stands in for com.xiong.infrastructure's ServiceUtils (not served by any registry): a small working
// replacement that asks ActivityManager for the running services.
package com.xiong.infrastructure.commom.tools;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtils {

    /**
     * True if a service of this app or another with the given full class name is running.
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
