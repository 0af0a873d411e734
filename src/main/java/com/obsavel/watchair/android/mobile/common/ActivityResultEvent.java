/*
 * Holds one onActivityResult call so it can be posted as an event: the constructor sets the
 * request code, result code and intent once, and the three getters return them unchanged.
 */
package com.obsavel.watchair.android.mobile.common;

import android.content.Intent;

/**
 * An activity result passed on over the EventBus to fragments.
 */
public class ActivityResultEvent {
    private final int mRequestCode;
    private final int mResultCode;
    private final Intent mData;

    /**
     * data is stored as passed, so it can be null when the result carried no intent.
     */
    public ActivityResultEvent(int requestCode, int resultCode, Intent data) {
        mRequestCode = requestCode;
        mResultCode = resultCode;
        mData = data;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public Intent getData() {
        return mData;
    }
}
