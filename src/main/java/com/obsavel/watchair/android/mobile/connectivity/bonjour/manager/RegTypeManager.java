package com.obsavel.watchair.android.mobile.connectivity.bonjour.manager;

import android.content.Context;

/**
 * Describes DNS-SD reg types. The app only constructs it and looks nothing up.
 */
public class RegTypeManager {
    public RegTypeManager(Context context) {
    }
}
