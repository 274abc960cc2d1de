// Stands in for com.xiong.infrastructure's SizeUtils (not served by any registry): a small working
// replacement for the time formatting the player uses.
package com.xiong.infrastructure.commom.tools;

import java.util.Locale;

public class SizeUtils {

    /**
     * Milliseconds as "mm:ss", e.g. 83000 -> "01:23"; minutes keep counting past 59.
     */
    public static String generateTime(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
