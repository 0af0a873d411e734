/*
 * Callback contract for handing an Android Message to whichever object implements it.
 */
package com.obsavel.watchair.android.mobile.utils;

import android.os.Message;

public interface IOnHandlerMessage {
    public void handleMessage(Message msg);
}
