/*
 * Checks and asks for the camera and fine-location runtime permissions on behalf of the one
 * activity passed in. Checks read the grant state at call time through ContextCompat; requests
 * show the system prompt through ActivityCompat, each tagged with its own request code so the
 * activity's permission-result callback could tell them apart.
 */
package com.obsavel.watchair.android.mobile.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Camera and location permission checks and requests. Nobody handles the answer; the user taps
 * again.
 */
public class MarshMallowPermission {
    /**
     * The two codes differ so a result for one permission cannot be mistaken for the other.
     */
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 1;
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 2;

    private final Activity mActivity;

    public MarshMallowPermission(Activity activity) {
        mActivity = activity;
    }

    public boolean checkPermissionForCamera() {
        return isGranted(Manifest.permission.CAMERA);
    }

    public void requestPermissionForCamera() {
        // The prompt appears asynchronously and this returns at once, so a check made right after
        // still reports not granted.
        ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
    }

    public boolean checkPermissionForLocation() {
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public void requestPermissionForLocation() {
        ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
    }

    private boolean isGranted(String permission) {
        // Anything other than PERMISSION_GRANTED, including a denial, counts as not granted.
        return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
