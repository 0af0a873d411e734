/*
 * Queries, on its own thread, the storage locations the connected device reports, using a protocol
 * session built from the e-mail and nickname stored in preferences. The constructor prepares the
 * protocol, and run() fetches the media devices, reorders them and publishes the list with a
 * success flag. Callers should read getResult() and getMediaPath() only after the thread has
 * finished. deInit() drops all state and clears the shared instance, so the next getInstance()
 * builds a fresh object.
 */
package com.obsavel.watchair.android.mobile;

import android.content.Context;

import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.MediaDevice;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.MyPref;

import java.util.Collections;
import java.util.List;

public class AutoStoragePathCheck extends Thread {

    private static final String TAG = "AutoStoragePathCheck";

    private static AutoStoragePathCheck sInstance = null;

    private Context mContext = null;

    private static final String STORAGE_INTERNAL = "data"; //internal mem
    private static final String STORAGE_SDCARD = "sd"; //external mem sd
    private static final String STORAGE_USB = "usb"; //external mem usb

    private ProtocolManager mProtocolManager = null;
    private Protocol mProtocol = null;
    /**
     * Reset to false at the start of each query and set true only when the device reports at least
     * one media device.
     */
    private boolean mProtocolResult = false;

    /**
     * Stays null until a non-empty list arrives; an empty reply leaves any earlier list in place
     * while the result flag turns false.
     */
    private List<MediaDevice> mMediaPath = null;

    public AutoStoragePathCheck(Context context) {
        // Holds the application context, so the shared instance does not keep an Activity alive.
        mContext = context.getApplicationContext();
        init();
    }

    /**
     * A Thread can be started only once, so after the shared instance has run, deInit() must be
     * called before getInstance() returns one that can be started again.
     */
    public static synchronized AutoStoragePathCheck getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AutoStoragePathCheck(context.getApplicationContext());
        }
        return sInstance;
    }

    private void init() {
        // ApplicationHelper must already hold its protocol manager; a missing "email" or
        // "nickname" preference is passed on as an empty string.
        mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
        String userId = MyPref.getInstance(mContext).getString("email", "");
        String profileId = MyPref.getInstance(mContext).getString("nickname", "");
        mProtocol = mProtocolManager.createProtocol(userId, profileId);
    }

    public void deInit() {
        mProtocolResult = false;
        mProtocolManager = null;
        mProtocol = null;
        if (mMediaPath != null) {
            mMediaPath.clear();
        }
        mMediaPath = null;
        mContext = null;
        sInstance = null;
    }

    public boolean getResult() { return mProtocolResult; }
    public List<MediaDevice> getMediaPath() { return mMediaPath; }

    /**
     * First asks the protocol to fetch media paths for the current session, then reads the devices
     * it stored; a null reply changes nothing but the flag.
     */
    private void getMediaPaths() {
        mProtocolResult = false;
        mProtocol.getMediaPaths(mProtocol.get_session_id());
        List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();
        if (mediaDevices != null) {
            if (mediaDevices.size() != 0) {
                LibDebug.e(TAG, "mediaDevice size :: " + mediaDevices.size());
                // Sorting with the shared comparator and then reversing yields the opposite of the
                // comparator's order; if it sorted ascending by available size, the largest device
                // would end up first.
                Collections.sort(mediaDevices, SUtils.comparator_auto_storage_size);
                Collections.reverse(mediaDevices);
                mProtocolResult = true;
                mMediaPath = mediaDevices;
            }
            for (int i = 0; i < mediaDevices.size(); i++) {
                MediaDevice media = mediaDevices.get(i);
                LibDebug.e(TAG, "======================================================");
                LibDebug.e(TAG, "Media Path :: " + media.get_path());
                LibDebug.e(TAG, "Available Size :: " + media.get_available());
                LibDebug.e(TAG, "======================================================");
            }
        }
    }

    @Override
    public void run() {
        getMediaPaths();
    }
}
