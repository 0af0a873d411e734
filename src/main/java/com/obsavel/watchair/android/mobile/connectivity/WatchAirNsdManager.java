/*
 * Runs as an Android Service that drives a Bonjour discovery through BonjourUtil and waits for a
 * host whose IPv4 address equals ApplicationHelper's stored Neo IP. Starting it begins discovery
 * and posts a timeout message NSD_MANAGER_TIMEOUT ms later. If onFoundBonjourServices sees a
 * matching address first, it cancels that message and stops both discovery and the service. If the
 * timeout fires instead, the collected items are checked once more; when none match and the
 * home-network running file is absent, NeoConnectDialog is opened. The static getInstance
 * singleton is a separate object from the system-created service, and whichever last calls
 * setInterface on the shared BonjourUtil receives its callbacks.
 */
package com.obsavel.watchair.android.mobile.connectivity;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.github.druk.rxdnssd.BonjourService;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.connectivity.bonjour.BonjourUtil;
import com.obsavel.watchair.android.mobile.dialog.NeoConnectDialog;
import com.obsavel.watchair.android.mobile.settings.IBonjourItem;
import com.obsavel.watchair.android.mobile.utils.IOnHandlerMessage;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.LibFileIO;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.WeakRefHandler;

import java.util.ArrayList;

public class WatchAirNsdManager extends Service implements IOnHandlerMessage, IBonjourItem {

    private static final String TAG = "WatchAirNsdManager";

    /****************************************//*
	 * Singleton
	 ****************************************/
    private static WatchAirNsdManager mWatchAirNsdManager = null;
    private static String mCurrentWatchAirName = null;
    private Context mContext = null;
    private WeakRefHandler handler = null;
    private BonjourUtil mBonjourUtils = null;
    /**
     * NONE until discovery starts, START once startDiscovery has been called, and STOP after any
     * stop path. onStartCommand and onDestroy both branch on it.
     */
    private int status = NSD_STATUS_NONE;

    /**
     * The value 2 is shared by NSD_STATUS_NONE and the message code, but one is only compared with
     * status and the other with msg.what, so they never clash.
     */
    private static final int NSD_STATUS_NONE = 2;
    private static final int NSD_STATUS_START = 3;
    private static final int NSD_STATUS_STOP = 4;
    private static final int NSD_MANAGER_EVENT_SERVICE_TIMEOUT = 2;

    public static final int NSD_MANAGER_TIMEOUT = 20000;

    /**
     * The system uses this public no-argument form to create the service, and its fields stay
     * unset until onCreate calls init.
     */
    public WatchAirNsdManager() {
        LibDebug.e(TAG, "WatchAirNsdManager()");

    }

    public WatchAirNsdManager(Context context) {
        LibDebug.e(TAG, "WatchAirNsdManager(Context context)");
        mContext = context;
        init();
    }

    /**
     * Lazily creates one instance from the first context. Later calls only reread the stored name,
     * which defaults to empty.
     */
    public static WatchAirNsdManager getInstance(Context context) {
        if (mWatchAirNsdManager == null) {
            mWatchAirNsdManager = new WatchAirNsdManager(context);
        }
        mCurrentWatchAirName = MyPref.getInstance(context).getString("current_watch_air_name", "");
        return mWatchAirNsdManager;
    }

    /**
     * Returns null until getInstance(Context) has run.
     */
    public static WatchAirNsdManager getInstance() {
        return mWatchAirNsdManager;
    }

    private void init() {
        if (handler == null) {
            handler = new WeakRefHandler(this);
        }

        mBonjourUtils = BonjourUtil.getInstance(mContext.getApplicationContext());
        mBonjourUtils.setInterface(WatchAirNsdManager.this);
    }

    @Override
    public void onCreate() {
        LibDebug.e(TAG, "onCreate()");
        mContext = ApplicationHelper.getInstance().getContext();
        init();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LibDebug.e(TAG, "onStartCommand() nsdService Start!");
        // A start request while discovery is running stops the service rather than restarting
        // discovery.
        if (status != NSD_STATUS_START) {
            networkDiscoveryStart();
        } else {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Removing the pending timeout keeps handleMessage from running after the service is gone.
        if (handler != null) {
            handler.removeMessages(NSD_MANAGER_EVENT_SERVICE_TIMEOUT);
        }
        if (mBonjourUtils != null) {
            if (status == NSD_STATUS_START) {
                mBonjourUtils.stopDiscovery();
                status = NSD_STATUS_STOP;
            }
            mBonjourUtils.setInterface(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**************************************************
     * NSD
     **************************************************/
    public void networkDiscoveryStart() {
        // With no BonjourUtil, status is left as it was, but the timeout is still posted, so
        // handleMessage still runs 20,000 ms later.
        if (mBonjourUtils != null) {
            mBonjourUtils.setInterface(WatchAirNsdManager.this);
            mBonjourUtils.startDiscovery();
            status = NSD_STATUS_START;

        }
        WeakRefHandler.sendHandler(handler, NSD_MANAGER_EVENT_SERVICE_TIMEOUT, 0, 0, null, NSD_MANAGER_TIMEOUT);
    }

    /**
     * Returns true when any collected item's host address equals the stored Neo IP. The service is
     * stopped whatever the result.
     */
    public boolean networkDiscoveryStop() {
        boolean result = false;
        status = NSD_STATUS_STOP;

        if (mBonjourUtils != null) {
            mBonjourUtils.stopDiscovery();
            ArrayList<BonjourService> items = mBonjourUtils.getItems();

            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getInet4Address().getHostAddress().equals(ApplicationHelper.getInstance().getNeoIp())) {
                        LibDebug.e(TAG, "Host Found!!");
                        result = true;
                    }
                }
            }
            mBonjourUtils.setInterface(null);
        }
        stopSelf();
        return result;
    }

    /**
     * Unlike networkDiscoveryStop, this neither checks the items nor clears the listener.
     */
    public void networkDiscoveryStopAndStopService() {
        status = NSD_STATUS_STOP;
        if (mBonjourUtils != null) {
            mBonjourUtils.stopDiscovery();
        }
        stopSelf();
    }

    public boolean getFile(Context context) {
        boolean result = true;

        if (context == null) {
            LibDebug.e(TAG, "getFile(), context is null...");
            result = false;
        } else {
            String filePathAndFileName = LibFileIO.getHomeNetworkRunningFilePath(context);
            result = parseLine(filePathAndFileName);
        }
        return result;
    }

    /**
     * Only checks that the path is non-empty and that the file exists, so true means the file is
     * there.
     */
    private boolean parseLine(String filePathAndFileName) {
        boolean result = true;

        if (filePathAndFileName == null || filePathAndFileName.length() < 1) {
            result = false;
        } else {
            if (!LibFileIO.isFileExist(filePathAndFileName)) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;

    }

    @Override
    public void handleMessage(Message msg) {
        if (msg == null) {
            Log.e(TAG, "handleMessage - msg is null...");
            return;
        }

        int messageType = msg.what;
        switch (messageType) {
            case NSD_MANAGER_EVENT_SERVICE_TIMEOUT:
                // The order relies on short-circuiting: networkDiscoveryStop runs first and stops
                // the service, getFile runs only when no host matched, and the dialog opens only
                // when both return false.
                if (!networkDiscoveryStop() && !getFile(getApplicationContext())) {
                    LibDebug.e(TAG, "show connect popup");

                    Intent popupIntent = new Intent(getApplicationContext(), NeoConnectDialog.class);

                    PendingIntent pie = PendingIntent.getActivity(getApplicationContext(), 0, popupIntent, PendingIntent.FLAG_ONE_SHOT);

                    try {
                        pie.send();
                    } catch (PendingIntent.CanceledException e) {
                        LibDebug.e(TAG, e.getMessage());
                    }

                }
                break;
        }
    }

    @Override
    public void onFoundBonjourServices(ArrayList<BonjourService> services) {

        // Reads BonjourUtil's accumulated items rather than the services argument. The loop does
        // not break, so several matching items repeat the cancel and stop.
        ArrayList<BonjourService> items = mBonjourUtils.getItems();

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getInet4Address().getHostAddress().equals(ApplicationHelper.getInstance().getNeoIp())) {
                    LibDebug.e(TAG, "Host Found!!");
                    handler.removeMessages(NSD_MANAGER_EVENT_SERVICE_TIMEOUT);
                    networkDiscoveryStopAndStopService();
                }
            }
        }

    }

}
