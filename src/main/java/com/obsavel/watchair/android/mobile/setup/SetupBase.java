/*
 * Holds the Activity each setup page was built with, for subclasses to reach through getActivity.
 */
package com.obsavel.watchair.android.mobile.setup;

import android.app.Activity;

public class SetupBase {
    private Activity activity;

    public SetupBase(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
