// Stand-in for the Flurry analytics agent. Analytics are sent nowhere, so init does nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
    }
}
