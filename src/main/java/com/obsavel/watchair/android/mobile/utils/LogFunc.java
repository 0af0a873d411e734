/*
 * Wraps android.util.Log with a fixed tag and a "# ==> " prefix. Each method logs only when its
 * level is at least LOG_LEVEL. With LOG_LEVEL set to Log.ERROR (6), only e prints, since DEBUG 3,
 * INFO 4 and WARN 5 fall below it.
 */
package com.obsavel.watchair.android.mobile.utils;

import android.util.Log;

public class LogFunc {

    private static final String TAG = "neo_android";
    private static final int LOG_LEVEL = Log.ERROR;

    public static void d(String value) {
        if (Log.DEBUG >= LOG_LEVEL) {
            Log.d(TAG, "# ==> " + value);
        }
    }

    public static void e(String value) {
        if (Log.ERROR >= LOG_LEVEL) {
            Log.e(TAG, "# ==> " + value);
        }
    }

    public static void w(String value) {
        if (Log.WARN >= LOG_LEVEL) {
            Log.w(TAG, "# ==> " + value);
        }
    }

    public static void i(String value) {
        if (Log.INFO >= LOG_LEVEL) {
            Log.i(TAG, "# ==> " + value);
        }
    }
}
