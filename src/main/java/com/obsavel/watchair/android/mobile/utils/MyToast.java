/*
 * Thin helpers that show a short toast, taking either a string resource id or literal text.
 */
package com.obsavel.watchair.android.mobile.utils;

import android.content.Context;
import android.widget.Toast;

public class MyToast {
    public static void show(Context context, int strId) {
        Toast.makeText(context, strId, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
