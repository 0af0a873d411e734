/*
 * Two no-argument callbacks: one for a found service, one for a failure.
 */
package com.obsavel.watchair.android.mobile.connectivity;

public interface IWatchAirNsdListener {
    public void onServiceFound();
    public void onServiceFailed();
}
