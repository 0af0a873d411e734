package com.obsavel.watchair.android.mobile.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class MyVideoUtils {

    public final static void playVideo(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        intent.setDataAndType(uri, "video/*");
        activity.startActivity(intent);
    }
}
