// Stands in for com.xiong.infrastructure's VibratorUtil (not served by any registry): a small working
// replacement over the system Vibrator.
package com.xiong.infrastructure.commom.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

public class VibratorUtil {

    @SuppressWarnings("deprecation")
    public static void Vibrate(Activity activity, long milliseconds) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }
}
