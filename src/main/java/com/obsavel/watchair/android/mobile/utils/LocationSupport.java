/*
 * Requests high-accuracy fused location updates for an activity through Google Play services and
 * delivers them to the supplied LocationListener. The constructor builds and connects a
 * GoogleApiClient, then checks the device location settings against the request. Both a successful
 * connection and a successful settings check call startLocationUpdates. When the settings need
 * changing, a resolution dialog is started with REQUEST_CHECK_SETTINGS, so the host activity must
 * pass its onActivityResult here for updates to start after the user agrees. clear stops the
 * updates and disconnects the client.
 */
package com.obsavel.watchair.android.mobile.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class LocationSupport {

    /**
     * Request code for the settings resolution dialog; onActivityResult acts only on this code.
     */
    private static final int REQUEST_CHECK_SETTINGS = 88;
    private GoogleApiClient mGoogleApiClient = null;
    private Activity mActivity = null;

    private LocationRequest mLocationRequest = null;
    private LocationListener mLocationListener = null;

    /**
     * Consulted before each update request; it is created in the constructor from the same
     * activity.
     */
    private MarshMallowPermission mMarshMallowPermission = null;

    /**
     * The activity and listener are stored before checkGoogleApi runs, because its callbacks reach
     * both of them through startLocationUpdates.
     */
    public LocationSupport(Activity activity, LocationListener locationlistener) {
        mActivity = activity;
        mLocationListener = locationlistener;
        mMarshMallowPermission = new MarshMallowPermission(activity);

        checkGoogleApi();
    }

    private Activity getActivity() {
        return mActivity;
    }

    private void checkGoogleApi() {
        Activity activity = getActivity();

        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // Requests updates on connection; the settings callback also calls
                        // startLocationUpdates, so both paths can request them.
                        startLocationUpdates();
                    }
                    @Override
                    public void onConnectionSuspended(int i) {
                        LogFunc.e("onConnectionSuspended");
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        LogFunc.e("onConnectionFailed");
                    }
                })
                .build();
        // connect returns immediately and the connection completes later through onConnected, so
        // the lines below run while the connection is still pending.
        mGoogleApiClient.connect();

        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The preferred rate is 30000 ms, while updates may arrive as often as every 5000 ms when
        // other requests produce them.
        mLocationRequest.setInterval(30 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        // Asks for the settings dialog to be shown without a "never" option.
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                result.getLocationSettingsStates();
                // Only SUCCESS starts updates directly. RESOLUTION_REQUIRED waits for
                // onActivityResult, and SETTINGS_CHANGE_UNAVAILABLE only logs, so that case
                // requests no updates.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        LogFunc.e("LocationSettingsStatusCodes.SUCCESS:");
                        startLocationUpdates();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        LogFunc.e("LocationSettingsStatusCodes.RESOLUTION_REQUIRED:");
                        try {
                            // Opens the system settings dialog; its outcome comes back to the
                            // activity with request code 88.
                            status.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        LogFunc.e("LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:");
                        break;
                }
            }
        });
    }

    private void startLocationUpdates() {
        // The permission request is asynchronous, so the update request below runs anyway. Without
        // the permission it throws SecurityException, which is caught, and updates start only on a
        // later call.
        if(mMarshMallowPermission.checkPermissionForLocation() == false) {
            mMarshMallowPermission.requestPermissionForLocation();
        }

        try {
            // An IllegalStateException, which is raised when the client is not connected, is
            // caught and printed the same way as a permission failure.
            PendingResult<Status> result = LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, mLocationListener);
            result.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                }
            });
        } catch(SecurityException ex) {
            ThrowableExtension.printStackTrace(ex);
        } catch(IllegalStateException ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    private void stopLocationUpdates() {
        // Removes the same listener instance that was passed at construction; clear calls this
        // only while the client is connected.
        PendingResult<Status> result = LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
        result.setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                LogFunc.e("stopLocationUpdates onResult " + status);
            }
        });
    }

    public void clear() {
        // Removes updates only while the client is connected; a still pending connection is
        // cancelled by the disconnect.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                stopLocationUpdates();
            }
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Returns true only for REQUEST_CHECK_SETTINGS with RESULT_OK, after requesting updates again.
     * A cancel or any other request code returns false and requests nothing.
     */
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        boolean activityReturned = false;

        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        activityReturned = true;
                        startLocationUpdates();
                        break;
                    case Activity.RESULT_CANCELED:
                        break;
                }
                break;
        }

        return activityReturned;
    }
}
