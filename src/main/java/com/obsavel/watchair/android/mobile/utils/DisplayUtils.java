/*
 * Static helpers for screen geometry: dp/px conversion through the display density, screen width
 * and height read from Utils.getDisplaySize, and integer ratio scaling.
 */
package com.obsavel.watchair.android.mobile.utils;

import android.content.Context;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static int pxFromDp(Context context, float dp) {
        // Rounds to nearest: at density 1.5, 3 dp is 4.5 and becomes 5 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dpFromPx(Context context, float px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static int getSystemWidth(Context context) {
        return Utils.getDisplaySize(context).x;
    }

    public static int getSystemHeight(Context context) {
        return Utils.getDisplaySize(context).y;
    }

    /**
     * value scaled by target/base, e.g. getCodi(16, width, 9) is the 16:9 height of width.
     */
    public static int getCodi(int base, int value, int target) {
        // Multiplying first keeps the single truncation at the end: getCodi(16, 1080, 9) is 9720 /
        // 16 = 607. A base of 0 throws ArithmeticException.
        return value * target / base;
    }
}
