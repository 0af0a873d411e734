/*
 * Two-way callback a setup page uses to report a positive or negative choice.
 */
package com.obsavel.watchair.android.mobile.setup;

public interface StatusChangeListener {
    public void onPositive();
    public void onNegative();
}
