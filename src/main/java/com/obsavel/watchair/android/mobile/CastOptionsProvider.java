package com.obsavel.watchair.android.mobile;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;

/**
 * Cast options named in the manifest. Streams are cast to Google's Default Media Receiver, which
 * plays the HLS URLs that APlayer sends.
 */
public class CastOptionsProvider implements OptionsProvider {

    private static final String DEFAULT_MEDIA_RECEIVER_APPLICATION_ID = "CC1AD845";

    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder()
                .setReceiverApplicationId(DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .build();
    }
}
