/*
 * Measures intervals with SystemClock.elapsedRealtime, which counts milliseconds since boot,
 * including deep sleep, and ignores wall-clock changes. start sets the base time, and each lapTime
 * returns the milliseconds since the previous lap or since start, then moves the lap mark.
 */
package com.obsavel.watchair.android.mobile.utils;

import android.os.SystemClock;

public class StopWatch {

    private static final String TAG = "StopWatch";
    private static final boolean DEBUG = false;

    private long mStartTime = 0;
    private long mElapsed = 0;
    private long mLastLap = 0;

    public StopWatch() {
        reset();
    }

    public void start() {
        reset();
        mStartTime = SystemClock.elapsedRealtime();
        mLastLap = mStartTime;
        mElapsed = mStartTime;
    }

    public void reset() {
        mStartTime = 0;
        mElapsed = 0;
        mLastLap = 0;
    }

    /**
     * Called before start, mLastLap is 0, so the result is the full time since boot.
     */
    public long lapTime() {

        long systemTime = SystemClock.elapsedRealtime();
        long lapElapsed = systemTime - mLastLap;

        mLastLap = systemTime;

        return lapElapsed;
    }

    public void stop() {

        long systemTime = SystemClock.elapsedRealtime();
        long lapElapsed = systemTime - mLastLap;
        long totalElapsed = systemTime - mStartTime;

        mLastLap = systemTime;
    }

}
