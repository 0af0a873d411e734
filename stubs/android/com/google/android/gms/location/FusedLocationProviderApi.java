// Stand-in for Google Play services' FusedLocationProviderApi. It hands on to Android's
// LocationManager (GPS_PROVIDER); fixes reach the listener on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    /** Throws SecurityException without the location permission, as the real one does. */
    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        android.location.LocationListener forward = mListeners.get(listener);
        if (forward == null) {
            forward = listener::onLocationChanged;
        }
        // Fixes always go to the main looper, while the real API delivers them on the calling
        // thread, which must be a prepared looper thread.
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.mInterval, 0f, forward, Looper.getMainLooper());
        mListeners.put(listener, forward);
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = mListeners.remove(listener);
        if (forward != null) {
            locationManager(client).removeUpdates(forward);
        }
        return new PendingResult<>(new Status(Status.SUCCESS));
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
