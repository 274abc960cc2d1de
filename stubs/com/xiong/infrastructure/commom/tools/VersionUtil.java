// Stands in for com.xiong.infrastructure's VersionUtil (not served by any registry): a small working
// replacement that reads the version name from PackageManager.
package com.xiong.infrastructure.commom.tools;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtil {

    /**
     * The app's android:versionName, or "" if the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
