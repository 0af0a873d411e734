/*
 * Drives the support settings screen: it inflates the layout, shows the device software version
 * read over the device protocol, and wires buttons for a firmware check, FAQ and web pages,
 * support email, factory reset and a hidden debug switch. Device calls run on worker threads, and
 * their results reach the views through runOnUiThread. The firmware check chains firmware/get, a
 * fresh device connect and a version compare that opens either the up-to-date dialog or the update
 * screen. Factory reset chains schedule removal, a device reset, two server extra updates, local
 * wipes and a logout that returns to ASetup. The loading indicator stays up across that chain
 * until its last step or a failure hides it.
 */
package com.obsavel.watchair.android.mobile.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.android.volley.VolleyError;
import com.obsavel.watchair.android.mobile.AConnect;
import com.obsavel.watchair.android.mobile.AContainer;
import com.obsavel.watchair.android.mobile.ASetup;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.BaseActivity;
import com.obsavel.watchair.android.mobile.CheckNetwork;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.SUtils;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.db.MyData;
import com.obsavel.watchair.android.mobile.db.Schedule;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.gracenote.GNAiringDownload;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.DeviceInfo;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.LibFileIO;
import com.obsavel.watchair.android.mobile.utils.MarshMallowPermission;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.utils.ReserveUtils;
import com.obsavel.watchair.android.mobile.xml.web.Extra;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetMultipleOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetMultipleParam;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetParam;
import com.obsavel.watchair.android.mobile.xml.web.FirmwareGetOk;
import com.obsavel.watchair.android.mobile.xml.web.FirmwareGetParam;
import com.obsavel.watchair.android.mobile.xml.web.UserLogoutParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Registered as the click listener for six views, and onClick dispatches on the clicked view's id.
 */
public class SupportView implements View.OnClickListener {

    private static final String TAG = "SupportView";

    private View mView = null;

    private QuestrialTextView mCheckSoftDesc = null;
    private MarshMallowPermission mMarshMallowPermission = null;
    private Activity mActivity = null;
    private boolean isActive = false;

    /**
     * Counts taps on the app version label, from DEBUG_MODE_INIT up to DEBUG_MODE_FLAG_ON; the tap
     * that finds it at DEBUG_MODE_FLAG_ON resets it and turns debug mode on.
     */
    private int mDebugModeFlag = 0;
    private static final int DEBUG_MODE_INIT = 0;
    private static final int DEBUG_MODE_FLAG_ON = 9;

    /**
     * Holds the last parsed firmware/get reply; checkServerSoftware writes it and
     * checkLocalSoftware's version compare reads it.
     */
    private FirmwareGetOk mOk = null;
    /**
     * Written on checkLocalSoftware's worker thread and read in the UI-thread runnable that thread
     * posts.
     */
    private DeviceInfo mDeviceInfo = null;

    ProtocolManager mProtocolManager;
    Protocol mProtocol;

    public SupportView(Activity activity) {
        mActivity = activity;

        mMarshMallowPermission = new MarshMallowPermission(mActivity);

        mView = activity.getLayoutInflater().inflate(R.layout.f_settings_support, null);

        mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
        // Empty strings are passed when the email or nickname preference is unset.
        String userId = MyPref.getInstance(activity).getString("email", "");
        String profileId = MyPref.getInstance(activity).getString("nickname", "");
        // Built once here; checkSoftwareVersion and the click handlers use it until
        // checkLocalSoftware replaces it with a fresh instance.
        mProtocol = mProtocolManager.createProtocol(userId, profileId);

        mCheckSoftDesc = (QuestrialTextView)mView.findViewById(R.id.check_software_desc);

        // Shows the label with a blank version until checkSoftwareVersion posts the real one.
        String desc = String.format(activity.getString(R.string.watch_air_software_version), " ");
        mCheckSoftDesc.setText(desc);

        // At construction the version read only runs when the manager reports no connection;
        // onResume runs it again either way.
        if (!mProtocolManager.is_connected()) {
            checkSoftwareVersion();
        }

        QuestrialTextView appVersion = (QuestrialTextView) mView.findViewById(R.id.app_version);
        appVersion.setText(String.format(mActivity.getString(R.string.watchair_app_version), MyUtils.getAppVersion(mActivity)));

        mView.findViewById(R.id.check_software).setOnClickListener(this);
        mView.findViewById(R.id.go_to_faq).setOnClickListener(this);
        mView.findViewById(R.id.email_us).setOnClickListener(this);

        mView.findViewById(R.id.enabled).setVisibility(View.GONE);
        mView.findViewById(R.id.factory_reset).setOnClickListener(this);
        
        mView.findViewById(R.id.resonian).setOnClickListener(this);
        appVersion.setOnClickListener(this);

        // In TV-over-IP mode the factory reset and software check buttons are only greyed out;
        // they stay clickable, and onClick skips their final step when the same preference is set.
        if (MyPref.getInstance(mActivity).getBoolean("tvoverip", false)) {
            QuestrialTextView factory = (QuestrialTextView) mView.findViewById(R.id.factory_reset);
            factory.setBackground(mView.getResources().getDrawable(R.drawable.button_background_disable));
            factory.setTextColor(mView.getResources().getColor(R.color.spinner_disable));

            QuestrialTextView check_software = (QuestrialTextView) mView.findViewById(R.id.check_software);
            check_software.setBackground(mView.getResources().getDrawable(R.drawable.button_background_disable));
            check_software.setTextColor(mView.getResources().getColor(R.color.spinner_disable));
        }

        mDebugModeFlag = DEBUG_MODE_INIT;

        isActive = true;
    }

    public View getView() {
        return mView;
    }

    /**
     * Each resume re-reads the device software version on a new thread.
     */
    public void onResume() {
        LibDebug.e(TAG, "======================> Support View onResume()");
        checkSoftwareVersion();
    }

    public void onStop() {
        LibDebug.e(TAG, "======================> Support View onStop()");
    }

    private void checkSoftwareVersion() {

        // Returns without work when the protocol, activity or label is missing, or when neither
        // Wi-Fi nor TV-over-IP is on.
        if ( mProtocol == null || mActivity == null || mCheckSoftDesc == null ) {
            return;
        } else {

            if ( !SUtils.isWiFiConnected() && !SUtils.isTVoverIPON() )
                return;

            // Connect and device info calls block, so they run off the UI thread; the label update
            // and the swVer upload are posted back to the UI thread.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                    mProtocol.getDeviceInfo(mProtocol.get_session_id());
                    DeviceInfo di = mProtocol.get_device_info();

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With null device info the label keeps its previous text and nothing
                            // is uploaded.
                            if (di != null) {
                                saveExtra(di.get_sw_version());
                                String desc = String.format(mActivity.getString(R.string.watch_air_software_version), di.get_sw_version());
                                mCheckSoftDesc.setText(desc);
                            }
                        }
                    });
                }
            });
            t.start();
        }
    }

    /**
     * Writes "1" to the home-network running file and returns LibFileIO.write's result; with a
     * null context nothing is written and -1 is returned.
     */
    public int setFile(Context context) {
        int ret = -1;
        if (context == null) {
            LibDebug.e(TAG, "setFile(), context is null...");
        }else {
            String line = "1";

            if (line != null && line.length() > 0) {
                ret = LibFileIO.write(LibFileIO.getHomeNetworkRunningFilePath(context), line, false);
            }else {
                // delete file
                if (LibFileIO.isFileExist(LibFileIO.getHomeNetworkRunningFilePath(context))) {
                    LibDebug.e(TAG, "setFile(), remove file...");
                    LibFileIO.deleteFile(LibFileIO.getHomeNetworkRunningFilePath(context));
                }
            }
        }

        return ret;
    }

    @Override
    public void onClick(final View v) {
        // The network and device check runs on a worker thread; the loading indicator is hidden
        // either way, and only when the check passes, outside TV-over-IP mode, does the server
        // firmware check start.
        if (v.getId() == R.id.check_software) {

            MyUtils.showLoading(mActivity);

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Only proceeds when the device connection check succeeds
                    if ( CheckNetwork.onCheckNetwork(mActivity, mProtocol) == true) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();

                                if ( !MyPref.getInstance(mActivity).getBoolean( "tvoverip", false) )
                                    checkServerSoftware();
                            }
                        });
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                            }
                        });
                    }
                }
            });
            t.start();

        } else if (v.getId() == R.id.go_to_faq) {
            MyUtils.goToWebPage(v.getContext(), Configs.WATCH_AIR_WEB_PAGE_FAQ);
        } else if (v.getId() == R.id.email_us) {
            MyUtils.sendEmail(v.getContext(), "support@support.example");
        } else if (v.getId() == R.id.resonian) {
            MyUtils.goToWebPage(v.getContext(), Configs.WATCH_AIR_WEB_PAGE);
        } else if (v.getId() == R.id.factory_reset) {
            // Only proceeds when the device connection check succeeds
            MyUtils.showLoading(mActivity);

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if ( CheckNetwork.onCheckNetwork(mActivity, mProtocol) == true) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();

                                // The TV-over-IP preference is read again here, so in that mode
                                // the confirmation dialog never opens even after the network check
                                // passes.
                                if ( !MyPref.getInstance(mActivity).getBoolean( "tvoverip", false) )
                                    onClickedFactoryReset(v.getContext());
                            }
                        });
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                            }
                        });
                    }
                }
            });
            t.start();
        } else  if (v.getId() == R.id.app_version) {
            if ( mDebugModeFlag == DEBUG_MODE_FLAG_ON ) {
                mDebugModeFlag = DEBUG_MODE_INIT;

                Toast toast = Toast.makeText(getView().getContext(), "디버그 모드 활성화", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                SUtils.createDirectory();
                SUtils.setDebugFile();
                Log.d("Dev_TEST::", "Debug mode ON");
            } else {
                mDebugModeFlag++;
            }
        }
    }

    /**
     * Asks for confirmation: No only dismisses, while OK starts the reset chain on a worker thread
     * and dismisses the dialog at once as the loading indicator stays shown.
     */
    private void onClickedFactoryReset(Context context) {
        final NeoDialog dialog = new NeoDialog(context);

        dialog.setTitle(R.string.factory_data_reset);
        dialog.setDesc(R.string.factory_data_reset_desc);
        dialog.addButton(R.string.no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.addButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MyUtils.showLoading(mActivity);

                // The home-network running file is written before any device or server step, so it
                // exists even if a later step of the reset fails.
                setFile(ApplicationHelper.getInstance().getContext());

                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Remove all recording schedules first
                        removeRecorde();

                        // Result 0 means connected and 1001 opens the connect dialog. Other values
                        // end the chain with a message.
                        int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                        if( result != 0  ) {
                            switch( result ) {
                                case Protocol.E_API_CONNECT:
                                    mActivity.runOnUiThread( new Runnable() {
                                        @Override
                                        public void run() {
                                            MyUtils.hideLoading();
                                            ((BaseActivity) mActivity).showConnectDialog();
                                        }
                                    });
                                    break;
                                default:
                                    mActivity.runOnUiThread( new Runnable() {
                                        @Override
                                        public void run() {
                                            MyUtils.hideLoading();
                                            Toast.makeText(mActivity, R.string.can_not_connect_watch_air_desc, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    break;
                            }
                        } else {
                            // The reset call's outcome is not read; the UI-thread cleanup and
                            // server steps below start once it returns.
                            mProtocol.factoryReset( mProtocolManager.get_session_id() );
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Clears the saved device name and points the app back at the
                                    // default device IP before the server extras are cleared.
                                    MyPref.getInstance(mActivity).putString("current_watch_air_name", "");
                                    ApplicationHelper.getInstance().setNeoIp(ApplicationHelper.DEFALUT_NEO_IP);

                                    setExtraInit();
                                }
                            });
                        }
                    }
                });

                th.start();

                dialog.dismiss();
            }
        });

        // show() can throw BadTokenException when the activity's window is no longer valid; the
        // exception is only logged so the screen keeps running.
        try {
            dialog.show();
        }catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeRecorde() {
        // Removes every stored schedule from the device and the local database
        List< Schedule > scheduleList = new Select().from(Schedule.class).execute();

        // The schedule list is read, and the device removals run, on the calling thread, so they
        // end before the caller goes on.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // A null or empty query result skips the loop, and the reset goes on with nothing
                // removed.
                if ( scheduleList != null && !scheduleList.isEmpty() ) {
                    // Each schedule is removed from the device by its serviceUID before its
                    // database row is deleted; the matching reservation cleanup is only queued to
                    // the UI thread, so it may run after this method returns.
                    for (final Schedule schedule : scheduleList) {
                        mProtocol.removeSchedule(mProtocol.get_session_id(), schedule.serviceUID);
                        schedule.delete();

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ReserveUtils.delReserve(mActivity, 1, schedule.startTime, schedule.endTime, schedule.serviceUID);
                            }
                        });
                    }
                }
            }
        });

        t.run();

    }

    /**
     * GNAiringDownload is handled as a Thread here; interrupt only sets its interrupt flag, and
     * the download stops when its own code reacts to that flag.
     */
    public void interruptGNDownloadThread() {
        GNAiringDownload mAiringDownload = GNAiringDownload.getInstance(mActivity);
        if ( mAiringDownload != null) {
            Thread thread = mAiringDownload;
            thread.interrupt();
            LibDebug.e(TAG, "gn download thread stop");
        }
    }

    /**
     * First server step of the reset: clears installed_wa through extra/set; a reply that parses
     * moves on to setExtraMultipleInit, while a parse error or network error hides the loading
     * indicator and ends the chain.
     */
    private void setExtraInit() {
        ExtraSetParam es = new ExtraSetParam();
        es.key = "installed_wa";
        es.value = ""; // empty

        WebApi.getInstance().callApi(mActivity, "extra/set", es, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String response) {
                Serializer serializer = new Persister();
                try {
                    ExtraSetOk ok = serializer.read(ExtraSetOk.class, response);
                    setExtraMultipleInit();
                } catch (Exception e) {
                    e.printStackTrace();
                    MyUtils.hideLoading();
                }
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                MyUtils.hideLoading();
            }
        });
    }

    /*
     * Clears 'installed_wa' and the related extras on the server
     */
    private void setExtraMultipleInit() {
        Collection<Extra> extras = new ArrayList<Extra>();
        Extra extra = new Extra();
        extra.key = "installed_wa";
        extra.value = "";
        extras.add(extra);

        Extra extra1 = new Extra();
        extra1.key = "serviceList";
        extra1.value = "";
        extras.add(extra1);

        Extra extra2 = new Extra();
        extra2.key = "autoStorageManage";
        extra2.value = "";
        extras.add(extra2);

        Extra extra3 = new Extra();
        extra3.key = "serviceListCreated";
        extra3.value = "";
        extras.add(extra3);

        ExtraSetMultipleParam esmp = new ExtraSetMultipleParam();
        esmp.extra = extras;

        // On a parsed reply the GN airing download is stopped, app state and all local tables are
        // wiped, then onLogout finishes the chain; an exception anywhere in that block hides the
        // loading indicator and stops before logout.
        WebApi.getInstance().callApi(mActivity, "extra/setmultiple", esmp, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String response) {
                Serializer serializer = new Persister();
                try {
                    ExtraSetMultipleOk ok = serializer.read(ExtraSetMultipleOk.class, response);
                    interruptGNDownloadThread();//gn 다운로드 쓰레드 먼저 중지

                    ApplicationHelper.getInstance().factoryReset();

                    MyData.getInstance().deleteAllTable();

                    onLogout();
                } catch (Exception e) {
                    MyUtils.hideLoading();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                MyUtils.hideLoading();
            }
        });
    }

    /**
     * Logs out, clears the preferences and returns to the setup screen.
     */
    private void onLogout() {
        // An unset token is sent as an empty string.
        UserLogoutParam param = new UserLogoutParam();
        param.token = MyPref.getInstance(mActivity).getString("token", "");
        WebApi.getInstance().callApi(mActivity, "user/logout", param, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String response) {
                // Only a logout reply clears the preferences and swaps to ASetup; on error the
                // loading indicator hides and the user stays on this screen with local tables
                // already wiped.
                MyUtils.hideLoading();
                MyPref.getInstance(mActivity).removePref(mActivity.getApplicationContext(), "token");
                MyPref.getInstance(mActivity).clear(mActivity.getApplicationContext());

                mActivity.startActivity(new Intent(mActivity, ASetup.class));
                mActivity.finish();
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                MyUtils.hideLoading();
            }
        });
    }

    /**
     * Fetches the server firmware list with an empty parameter object; a reply that parses is kept
     * in mOk and triggers checkLocalSoftware, and any failure ends with a toast.
     */
    private void checkServerSoftware() {
        FirmwareGetParam params = new FirmwareGetParam();
        WebApi.getInstance().callApi(mActivity, "firmware/get", params, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String response) {
                // The loading indicator is hidden here and shown again by checkLocalSoftware for
                // the device step.
                if ( mActivity != null ) {
                    MyUtils.hideLoading();
                    Serializer serializer = new Persister();
                    try {
                        mOk = serializer.read(FirmwareGetOk.class, response);
                        checkLocalSoftware();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mActivity, "Unable to check for software updates.", Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Errors end with a short message to the user.
            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                MyUtils.hideLoading();
                Toast.makeText(mActivity, "Unable to check for software updates.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Connects to the device on a worker thread, reads its software version and compares it with
     * the first server firmware entry to choose between the update screen and the up-to-date
     * dialog.
     */
    private void checkLocalSoftware() {
        MyUtils.showLoading(mActivity);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                String userId = MyPref.getInstance(mActivity).getString("email", "");
                String profileId = MyPref.getInstance(mActivity).getString("nickname", "");
                // A fresh protocol replaces mProtocol on each check, built from the current stored
                // email and nickname.
                mProtocol = mProtocolManager.createProtocol(userId, profileId);

                int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                if( result != 0  ) {
                    switch( result ) {
                        // E_API_CONNECT gives a dialog whose Connect button opens AConnect; any
                        // other nonzero result only shows a toast.
                        case Protocol.E_API_CONNECT:
                            mActivity.runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    MyUtils.hideLoading();

                                    final NeoDialog dialog = new NeoDialog(mActivity);
                                    dialog.setTitle(R.string.warning);
                                    dialog.setDesc(R.string.can_not_connect_watch_air_desc);
                                    dialog.addButton(R.string.close, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.addButton(R.string.connect, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mActivity.startActivity(new Intent(mActivity, AConnect.class));
                                            dialog.dismiss();
                                        }
                                    });

                                    try {
                                        dialog.show();
                                    }catch (WindowManager.BadTokenException e) {
                                        e.printStackTrace();
                                    }catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            break;
                        default:
                            mActivity.runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    MyUtils.hideLoading();
                                    Toast.makeText(mActivity, R.string.can_not_connect_watch_air_desc, Toast.LENGTH_LONG).show();
                                }
                            });
                            break;
                    }
                } else {
                    mProtocol.getDeviceInfo(mProtocol.get_session_id());

                    mDeviceInfo = mProtocol.get_device_info();

                    // With no device info the update screen opens directly from this worker
                    // thread, with no version compare.
                    if ( mActivity != null && mDeviceInfo == null ) {
                        MyUtils.hideLoading();
                        goToFWUpdate();
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                                if (mActivity != null) {
                                    // Both versions start at "0" and are replaced only by
                                    // non-empty values.
                                    String serverVersion = "0";
                                    String watchAirVersion = "0";
                                    if (mOk != null && mOk.firmware != null && !mOk.firmware.isEmpty()
                                            && !TextUtils.isEmpty(mOk.firmware.get(0).firmwareVersion)) {
                                        // Versions are compared segment by segment, so "1.2.4" is
                                        // read as 1, 2, 4.
                                        serverVersion = mOk.firmware.get(0).firmwareVersion;
                                    }

                                    if (mDeviceInfo != null && !TextUtils.isEmpty(mDeviceInfo.get_sw_version())) {
                                        watchAirVersion = mDeviceInfo.get_sw_version();
                                    }

                                    // With server 1.2.4 and device 1.2.3 the update screen opens.
                                    // Equal versions, or a device ahead of the server, show the
                                    // up-to-date dialog. With no server data the server side is 0,
                                    // so the up-to-date dialog shows.
                                    if (MyUtils.compareVersion(serverVersion, watchAirVersion) <= 0) {
                                        showUpdateDialog();
                                    } else {
                                        goToFWUpdate();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Uploads the device software version under the swVer extra; the reply is parsed only so a
     * parse error gets logged, and network errors are ignored.
     */
    private void saveExtra(String swVer) {

        Collection< Extra > extras = new ArrayList<Extra>();

        Extra extra = new Extra();
        extra.key = "swVer";
        extra.value = swVer;
        extras.add(extra);

        ExtraSetMultipleParam esmp = new ExtraSetMultipleParam();
        esmp.extra = extras;

        WebApi.getInstance().callApi(mActivity, "extra/setmultiple", esmp, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String response) {
                Serializer serializer = new Persister();
                try {
                    ExtraSetMultipleOk ok = serializer.read(ExtraSetMultipleOk.class, response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {

            }
        });
    }

    /**
     * Single-button dialog telling the user the device already has the latest software; OK only
     * dismisses it.
     */
    private void showUpdateDialog() {
        final NeoDialog dialog = new NeoDialog(mActivity);
        dialog.setTitle(R.string.watchair_software);
        dialog.setDesc(R.string.your_watchair_currently_has_the_latest_software);
        dialog.addButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        try {
            dialog.show();
        }catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens AContainer with "type" set to 1 and does not finish this activity, so back returns
     * here.
     */
    private void goToFWUpdate() {
        final Intent intent = new Intent(mActivity, AContainer.class);
        intent.putExtra("type", 1);
        mActivity.startActivity(intent);
    }
}
