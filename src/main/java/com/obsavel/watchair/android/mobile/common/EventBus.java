package com.obsavel.watchair.android.mobile.common;

import com.squareup.otto.Bus;

/**
 * The app's one otto Bus (main thread only).
 */
public final class EventBus {
    private static final Bus sBus = new Bus();

    private EventBus() {
    }

    public static Bus getInstance() {
        return sBus;
    }
}
