/*
 * Loads the Questrial-Regular.ttf asset into a Typeface on the first call and caches it in a
 * static field; later calls ignore their AssetManager and return the same instance.
 */
package com.obsavel.watchair.android.mobile.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class MyFontUtils {

    private static Typeface mQuestrial = null;
    public static Typeface getQuestrialFont(AssetManager assetManager) {
        if(mQuestrial == null) {
            mQuestrial = Typeface.createFromAsset(assetManager, "Questrial-Regular.ttf");
        }
        return mQuestrial;
    }
}
