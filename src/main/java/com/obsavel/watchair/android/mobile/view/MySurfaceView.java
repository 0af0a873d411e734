/*
 * Shows a camera preview on a SurfaceView that registers itself as its own holder callback, so the
 * camera follows the surface's life. On creation it opens a camera if none is held and starts the
 * preview; on each size or format change it stops the preview, reapplies orientation and restarts
 * it; on destruction it stops, releases and drops the camera. mCamera is the only state, shared by
 * the three callbacks, and after a release the next creation opens the default camera afresh.
 */
package com.obsavel.watchair.android.mobile.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Live camera preview behind the antenna-aiming compass. The camera is released when the surface
 * goes away and opened again when it comes back.
 */
public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Either given at construction or opened here; this view releases it in surfaceDestroyed, so
     * the caller must not use it after that.
     */
    private Camera mCamera;

    public MySurfaceView(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        // The callbacks start only once the view is attached and its surface exists.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (mCamera == null) {
                // Camera.open() without an id opens the first back-facing camera and returns null
                // when there is none.
                mCamera = Camera.open();
            }
            if (mCamera != null) {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Without a camera or a surface there is nothing to restart the preview into.
        if (mCamera == null || holder.getSurface() == null) {
            return;
        }
        try {
            mCamera.stopPreview();
            // Reapplied on every change, for example after a rotation, so the image stays upright
            // before the preview restarts on the same holder.
            mCamera.setDisplayOrientation(getDisplayOrientation());
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            // Clearing the field makes the next surfaceCreated open the camera again instead of
            // using a released one.
            mCamera = null;
        }
    }

    /**
     * Turns the back camera's image upright for the current screen rotation.
     */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The sensor orientation is read for camera id 0.
        Camera.getCameraInfo(0, info);
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        // Adding 360 keeps the result non-negative: sensor 90 with rotation 0 gives 90, with
        // rotation 90 gives 0, and with rotation 270 gives (90 - 270 + 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }
}
