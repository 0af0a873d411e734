/*
 * Runs the WatchAir firmware update screen. It fetches the latest firmware record from the web API
 * and reads the device's current version over the local protocol. When the user taps update and
 * the server version is newer, it downloads the archive, pushes it to the device, asks the device
 * to prepare and reboot, then searches the local network until the device reappears. Step 1 tracks
 * real download bytes, while steps 2 and 3 are timed counters driven by the handler mH that stop
 * when the next stage begins or the device is found. mOk, mDeviceInfo, the protocol session id and
 * mFoundWatchAir are shared by web callbacks, worker threads and handler messages, so update does
 * nothing until both mOk and mDeviceInfo are filled. Next records the new version with the web API
 * and then leaves, either to the setup flow or to the main screen.
 */
package com.obsavel.watchair.android.mobile.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.github.druk.rxdnssd.BonjourService;
import com.obsavel.watchair.android.mobile.AConnect;
import com.obsavel.watchair.android.mobile.AMain;
import com.obsavel.watchair.android.mobile.ASetup;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.connectivity.bonjour.BonjourUtil;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.net.MyClient;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.nsd.NsdUtils;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.storage.DeviceInfo;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.LibFileIO;
import com.obsavel.watchair.android.mobile.utils.LogFunc;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyToast;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;
import com.obsavel.watchair.android.mobile.xml.XMLBase;
import com.obsavel.watchair.android.mobile.xml.web.Extra;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetMultipleOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetMultipleParam;
import com.obsavel.watchair.android.mobile.xml.web.FirmwareGetOk;
import com.obsavel.watchair.android.mobile.xml.web.FirmwareGetParam;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Implements IBonjourItem so BonjourUtil can report discovered services back through
 * onFoundBonjourServices, and acts as the click listener for all four buttons set up in initUI.
 */
public class FSoftwareUpdate extends Fragment implements IBonjourItem, View.OnClickListener {

    private static final String TAG = "FSoftwareUpdate";
    /**
     * Inflated in onCreateView; if no inflater was given it stays null and initUI skips every
     * setup step, including the device connection.
     */
    private View _view = null;
    /**
     * Captured in onCreateView and then used from worker threads, async callbacks and handler
     * messages alike.
     */
    private Activity mActivity = null;
    /**
     * Application context when an activity is attached, otherwise the inflater's context; used for
     * the WifiManager and BonjourUtil lookups.
     */
    private Context mContext = null;

    /**
     * layout_1 is the pre-update screen and layout_2 the step-progress screen; each path here that
     * toggles them sets one VISIBLE and the other GONE.
     */
    private View mLayout1 = null;
    private View mLayout2 = null;

    private QuestrialTextView mSoftwareDesc = null;
    private QuestrialTextView mStep1 = null;
    private QuestrialTextView mStep2 = null;
    private QuestrialTextView mStep3 = null;
    private QuestrialTextView mNext2 = null;
    private QuestrialTextView mNext = null;
    private QuestrialTextView mUpdate = null;
    private QuestrialTextView mReleaseNote = null;

    /**
     * Held only while discovery runs; released in networkDiscoveryStop or onDestroy.
     */
    private WifiManager.MulticastLock mWiFiLock = null;
    private BonjourUtil mBonjourUtils = null;
    private WifiManager wifimanager = null;

    private static final int HANDLER_MSG_DISCOVERY_START = 1;
    private static final int HANDLER_MSG_CANNOT_CONNECT_WATCHAIR = 2;
    /**
     * Parsed firmware/get response; only its first firmware entry is read (version, download URL,
     * title, description), and it stays null until a response parses.
     */
    private FirmwareGetOk mOk = null;

    ProtocolManager mProtocolManager = null;
    Protocol mProtocol = null;
    /**
     * Defaults to true, so with no arguments the fragment behaves as part of the setup flow and
     * expects an ASetup host when it leaves.
     */
    private boolean mIsProgress = true;
    private boolean mIsUpdate = false;
    /**
     * Set when Bonjour reports the matching device; the retry loop in mH checks it, and
     * networkDiscoveryStart clears it.
     */
    private boolean mFoundWatchAir = false;

    /**
     * Filled on the connect thread in initUI; onClick needs its software version before an update
     * can start.
     */
    private DeviceInfo mDeviceInfo = null;

    /**
     * Percentages shown by the timed steps 2 and 3; any value above 95 makes the next tick stop
     * rescheduling itself.
     */
    private int mStep2Counter = 0;
    private int mStep3Counter = 0;
    private static final int HANDLER_MSG_STEP_3 = 3;
    private static final int HANDLER_MSG_STEP_2 = 4;
    private static final int HANDLER_MSG_RETRY_DISCOVERY_START = 5;
    /**
     * 5000 ms, used both as the first discovery delay after reboot and as the retry interval.
     */
    private static final int DISCOVERY_START_DELAY = 5 * 1000;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With arguments present, a missing key reads as false; with no arguments, the field
        // defaults above remain.
        Bundle args = getArguments();
        if(args != null)
        {
            mIsProgress = args.getBoolean("progress");
            mIsUpdate = args.getBoolean("update");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(getActivity() != null) {
            mActivity = getActivity();
            mContext = getActivity().getApplicationContext();
        }

        if (inflater != null) {
            if (mContext == null) {
                mContext = inflater.getContext();
            }

            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            _view = inflater.inflate(R.layout.f_software_update, container, false);
        }
        return _view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initUI must run before the firmware request, because that request's parse-failure path
        // touches mNext, which initUI assigns.
        initUI();


        FirmwareGetParam param = new FirmwareGetParam();

        // Fetches the latest firmware record; the response fills mOk, which update, next and
        // release-notes all depend on.
        WebApi.getInstance().callApi(mActivity, "firmware/get", param, new WebApi.ApiCallBack()
        {
            @Override
            public void onResponse(String response) {
                LogFunc.e("FW onResponse : " + response);
                if(mActivity != null) {
                    Serializer s = new Persister();
                    try {
                        mOk = s.read(FirmwareGetOk.class, response);

                        QuestrialTextView des = (QuestrialTextView)_view.findViewById(R.id.last_software_desc);
                        // The label changes only when at least one firmware entry exists; the
                        // first entry is taken as the latest.
                        if( mOk != null && mOk.firmware != null && !mOk.firmware.isEmpty()) {
                            String result = String.format(mActivity.getString(R.string.the_latest_watch_air_software_version), mOk.firmware.get(0).firmwareVersion);
                            des.setText(result);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(mActivity != null) {
                            // A parse failure hides Next, so the user can't leave through it with
                            // no firmware record loaded.
                            mNext.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onError(String requestURL, VolleyError error, Map<String, String> param, WebApi.ApiCallBack cb) {}
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setBodySize();
    }

    private void initUI() {
        if(_view != null) {
            setBodySize();

            // Locks the screen to its current orientation for the rest of the flow.
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            mSoftwareDesc = (QuestrialTextView)_view.findViewById(R.id.software_desc);

            mLayout1 = _view.findViewById(R.id.layout_1);
            mLayout2 = _view.findViewById(R.id.layout_2);

            mStep1 = (QuestrialTextView)_view.findViewById(R.id.software_update_step_1);
            mStep2 = (QuestrialTextView)_view.findViewById(R.id.software_update_step_2);
            mStep3 = (QuestrialTextView)_view.findViewById(R.id.software_update_step_3);
            mNext2 = (QuestrialTextView)_view.findViewById(R.id.next2);
            mNext = (QuestrialTextView)_view.findViewById(R.id.next);
            mUpdate = (QuestrialTextView)_view.findViewById(R.id.update);
            mReleaseNote = (QuestrialTextView)_view.findViewById(R.id.release_notes);

            // Both timed steps start out labelled 0% before any update begins.
            String desc = String.format(getString(R.string.software_update_step_2), "0%");
            mStep2.setText(desc);

            desc = String.format(getString(R.string.software_update_step_3), "0%");
            mStep3.setText(desc);

            mReleaseNote.setOnClickListener(this);
            mUpdate.setOnClickListener(this);
            mNext.setOnClickListener(this);
            mNext2.setOnClickListener(this);

            // The protocol session is keyed by the stored email and nickname preferences, each
            // defaulting to an empty string.
            mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
            String userId = MyPref.getInstance(mActivity).getString("email", "");
            String profileId = MyPref.getInstance(mActivity).getString("nickname", "");
            mProtocol = mProtocolManager.createProtocol(userId, profileId);

            // connect blocks, so it runs on a worker thread; every view change hops back through
            // runOnUiThread.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 60 * 60 * 24);
                    // Zero means connected. E_API_CONNECT brings up the dialog below, and any
                    // other non-zero code is left without a message.
                    if(result != 0) {
                        if (result == Protocol.E_API_CONNECT) {
                            if (mActivity != null) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Lets the user either dismiss the warning or open
                                        // AConnect to reconnect the device.
                                        final NeoDialog dialog = new NeoDialog(mActivity);
                                        dialog.setTitle(R.string.warning);
                                        dialog.setDesc(R.string.can_not_connect_watch_air_desc);
                                        dialog.addButton(R.string.close, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                dialog.dismiss();
                                            }
                                        });

                                        dialog.addButton(R.string.connect, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                Intent connect = new Intent(mActivity, AConnect.class);
                                                startActivity(connect);

                                                dialog.dismiss();
                                            }
                                        });

                                        dialog.show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // getDeviceInfo loads the device record for the current session, and
                        // get_device_info then returns it; mDeviceInfo is written here and read
                        // later by onClick.
                        mProtocol.getDeviceInfo(mProtocol.get_session_id());
                        mDeviceInfo = mProtocol.get_device_info();
                        if(mActivity != null && mDeviceInfo != null)
                        {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(mActivity != null) {
                                        String desc = String.format(mActivity.getString(R.string.the_current_watch_air_software_version), mDeviceInfo.get_sw_version());
                                        // The device record is also kept on the label's tag under
                                        // R.id.id_object.
                                        mSoftwareDesc.setTag(R.id.id_object, mDeviceInfo);
                                        mSoftwareDesc.setText(desc);
                                    }
                                }
                            });
                        }
                    }
                }
            });
            t.start();
        }
    }

    private void setBodySize() {
    }


    private void download() {
        // Only the first firmware entry's downloadUrl is fetched; with no entry the tap has no
        // effect.
        if(mOk != null && mOk.firmware != null && !mOk.firmware.isEmpty()) {
            new DownloadFileAsync(mActivity).execute(mOk.firmware.get(0).downloadUrl);
        }
    }

    /**
     * Downloads the firmware archive into app-private storage, reports percent progress on step 1,
     * and on success hands over to upload; a null result means success and "failed" means an
     * error.
     */
    private class DownloadFileAsync extends AsyncTask<String, String, String> {

        private Context context = null;
        public DownloadFileAsync(Context c) {
            context = c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Colours the step 1 label as the active stage; upload and reboot do the same for
            // steps 2 and 3.
            mStep1.setTextColor(Color.parseColor("#328ca0"));
        }

        @Override
        protected String doInBackground(String... aurl) {
            int count;
            try {
                Thread.sleep(100);
                URL url = new URL(aurl[0].toString());
                URLConnection conexion = url.openConnection();
                conexion.connect();

                // The length from this first connection is the divisor for every progress value
                // published below.
                int lenghtOfFile = conexion.getContentLength();

                InputStream input = new BufferedInputStream(url.openStream());
                // MODE_PRIVATE replaces any earlier firmware.zip in the app's files directory, the
                // same path upload reads from.
                OutputStream output = context.openFileOutput("firmware.zip", Context.MODE_PRIVATE);

                // Reads in 1 KB chunks and publishes progress after each chunk.
                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1)
                {
                    total += count;

                    // Example: with a length of 524288 bytes, after 262144 bytes the value is
                    // 262144*100/524288 = 50, shown as "50%".
                    publishProgress(""+(int)((total*100)/lenghtOfFile));

                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                // null signals success to onPostExecute.
                return null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only after an interruption or I/O error; onPostExecute treats any non-null
            // value as failure.
            return "failed";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            if(mActivity != null) {
                // Feeds the percentage string into the step 1 template, for example "50%".
                String desc = String.format(mActivity.getString(R.string.software_update_step_1), progress[0] + "%");
                mStep1.setText(desc);
            }
        }

        @Override
        protected void onPostExecute(String failed) {
            // The user may have left the screen while the file came down.
            if (getActivity() == null) {
                return;
            }
            // A failed download toasts and returns to layout_1; the step labels are left as they
            // were.
            if (failed != null) {
                MyToast.show(mActivity, R.string.upgrade_fail_desc);

                mLayout1.setVisibility(View.VISIBLE);
                mLayout2.setVisibility(View.GONE);
                return;
            }
            // Pushing to the device starts only after the whole file is on disk.
            upload();
        }
    }

    /**
     * Pushes the downloaded archive to the device, starts the timed step 2 counter, and on a zero
     * result code moves on to reboot; the other outcomes reset the step labels and return to
     * layout_1.
     */
    private void upload() {
        // The loading overlay stays up until the device is found, the five-minute timeout fires,
        // or a failure path hides it.
        MyUtils.showLoading(mActivity);

        mStep2Counter = 0;
        // Step 2 is timed rather than measured: 96 ticks of 130 ms (0% to 95%) take about 12.5 s,
        // then it holds at 95% until reboot.
        mH.sendEmptyMessage(HANDLER_MSG_STEP_2);

        mStep1.setText(R.string.software_update_step_1_done);
        mStep2.setTextColor(Color.parseColor("#328ca0"));

        File file = new File(mActivity.getFilesDir().getPath() + "/firmware.zip");
        StringBuffer url = new StringBuffer();
        // Builds, for session id S, host +
        // "/mml.do?cmd=pushfile&sessionid=S&force=1&fullpath=data/firmware.zip".
        url.append(mProtocolManager.get_host_addr());
        url.append("/mml.do?cmd=pushfile");
        url.append("&sessionid=" + mProtocol.get_session_id());
        url.append("&force=1");
        url.append("&fullpath=data/firmware.zip");

        LogFunc.e("upload start");

        try {
            MyClient.getInstance().upload(url.toString(), file, new MyClient.ApiCallBack() {
                @Override
                public void onResponse(String response) {
                    LogFunc.e("response");

                    Serializer s = new Persister();
                    try {
                        XMLBase base = s.read(XMLBase.class, response);
                        // A response without a header result takes neither branch below.
                        if (base != null && base.hdr != null && base.hdr.result != null) {
                            // Code "0" is the only success; reboot then takes over the progress
                            // display.
                            if (base.hdr.result.Code.equals("0")) {
                                reboot();
                            } else {
                                MyToast.show(mActivity, R.string.upgrade_fail_desc);
                                String desc = String.format(getString(R.string.software_update_step_2), "0%");
                                mStep2.setText(desc);

                                desc = String.format(getString(R.string.software_update_step_3), "0%");
                                mStep3.setText(desc);

                                mLayout1.setVisibility(View.VISIBLE);
                                mLayout2.setVisibility(View.GONE);

                                MyUtils.hideLoading();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        MyToast.show(mActivity, R.string.upgrade_fail_desc);

                        String desc = String.format(getString(R.string.software_update_step_2), "0%");
                        mStep2.setText(desc);

                        desc = String.format(getString(R.string.software_update_step_3), "0%");
                        mStep3.setText(desc);

                        mLayout1.setVisibility(View.VISIBLE);
                        mLayout2.setVisibility(View.GONE);

                        MyUtils.hideLoading();
                    }
                }

                @Override
                public void onError(String requestURL, VolleyError error, Map<String, String> param, MyClient.ApiCallBack cb) {
                    LogFunc.e("onError : " + error.toString());

                    MyToast.show(mActivity, R.string.upgrade_fail_desc);

                    String desc = String.format(getString(R.string.software_update_step_2), "0%");
                    mStep2.setText(desc);

                    desc = String.format(getString(R.string.software_update_step_3), "0%");
                    mStep3.setText(desc);

                    mLayout1.setVisibility(View.VISIBLE);
                    mLayout2.setVisibility(View.GONE);

                    MyUtils.hideLoading();
                }
            });
        } catch (OutOfMemoryError e) {
            e.printStackTrace();

            MyToast.show(mActivity, R.string.upgrade_fail_desc);

            String desc = String.format(getString(R.string.software_update_step_2), "0%");
            mStep2.setText(desc);

            desc = String.format(getString(R.string.software_update_step_3), "0%");
            mStep3.setText(desc);

            mLayout1.setVisibility(View.VISIBLE);
            mLayout2.setVisibility(View.GONE);

            MyUtils.hideLoading();
        }
    }

    /**
     * Stops step 2, starts timed step 3, asks the device to prepare the firmware and reboot, then
     * schedules discovery and the timeout.
     */
    private void reboot() {


        // Setting the counter above 95 stops any STEP_2 tick that still runs, and removeMessages
        // drops those still queued.
        mStep2Counter = 100;
        mH.removeMessages(HANDLER_MSG_STEP_2);
        mStep2.setText(R.string.software_update_step_2_done);

        mStep3Counter = 0;
        // Step 3 ticks every 880 ms, so reaching 95% takes 96 ticks, about 84.5 s, unless
        // discovery sets it to 100 first.
        mH.sendEmptyMessage(HANDLER_MSG_STEP_3);
        mStep3.setTextColor(Color.parseColor("#328ca0"));

        // requestSync blocks, so the prepare and reboot calls run on a worker thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuffer url = new StringBuffer();
                url.append(mProtocolManager.get_host_addr());
                url.append("/mml.do?cmd=upgradefirmwareprepare");
                url.append("&sessionid=" + mProtocol.get_session_id());

                String ok = MyClient.getInstance().requestSync(url.toString(), RequestTag.REQUEST_TAG_UPGRADE_FIRMWARE_PREPARE);
                Serializer s = new Persister();
                try {
                    XMLBase xmlBase = s.read(XMLBase.class, ok);

                    // Only a present, non-zero code counts as failure; a response that parses
                    // without a header result continues on to the reboot.
                    if (xmlBase != null && xmlBase.hdr != null && xmlBase.hdr.result != null && !xmlBase.hdr.result.Code.equals("0")) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyToast.show(mActivity, R.string.upgrade_fail_desc);

                                String desc = String.format(getString(R.string.software_update_step_2), "0%");
                                mStep2.setText(desc);

                                desc = String.format(getString(R.string.software_update_step_3), "0%");
                                mStep3.setText(desc);

                                mLayout1.setVisibility(View.VISIBLE);
                                mLayout2.setVisibility(View.GONE);

                                MyUtils.hideLoading();
                            }
                        });

                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToast.show(mActivity, R.string.upgrade_fail_desc);

                            String desc = String.format(getString(R.string.software_update_step_2), "0%");
                            mStep2.setText(desc);

                            desc = String.format(getString(R.string.software_update_step_3), "0%");
                            mStep3.setText(desc);

                            mLayout1.setVisibility(View.VISIBLE);
                            mLayout2.setVisibility(View.GONE);

                            MyUtils.hideLoading();
                        }
                    });

                    return;
                }

                StringBuffer url2 = new StringBuffer();
                url2.append("http://" + ApplicationHelper.getInstance().getNeoIp());
                mProtocol.reboot(mProtocol.get_session_id(), url2.toString());

                if(mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Discovery starts 5 s after the reboot request. The cannot-connect
                            // dialog fires after 300000 ms (five minutes) unless finding the
                            // device removes it first.
                            mH.sendEmptyMessageDelayed(HANDLER_MSG_DISCOVERY_START, DISCOVERY_START_DELAY);
                            mH.sendEmptyMessageDelayed(HANDLER_MSG_CANNOT_CONNECT_WATCHAIR, 300000);
                        }
                    });
                }
            }
        });

        thread.start();
    }

    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.update)
        {
            if (mOk != null && mOk.firmware != null && !mOk.firmware.isEmpty() && !TextUtils.isEmpty(mOk.firmware.get(0).firmwareVersion)) {
                String serverVersion = mOk.firmware.get(0).firmwareVersion;
                String watchAirVersion = "0";
                // Without a known device version the tap does nothing; watchAirVersion is used
                // only inside this branch.
                if (mDeviceInfo != null && !TextUtils.isEmpty(mDeviceInfo.get_sw_version())) {
                    watchAirVersion = mDeviceInfo.get_sw_version();

                    LibDebug.e(TAG, "" + serverVersion +
                            watchAirVersion);

                    // A comparison result of zero or below is treated as the device already having
                    // the server's version or newer, so only a toast is shown.
                    if (MyUtils.compareVersion(serverVersion, watchAirVersion) <= 0) {
                        MyToast.show(mActivity, R.string.it_is_already_the_newest_version);
                    } else {
                        // Switches to the progress layout before the download begins.
                        mLayout1.setVisibility(View.GONE);
                        mLayout2.setVisibility(View.VISIBLE);

                        download();
                    }
                }
            }
        }
        else if(view.getId() == R.id.next || view.getId() == R.id.next2)
        {
            // Both Next buttons record the first entry's version and then leave; with no firmware
            // record they do nothing.
            if(mOk != null && mOk.firmware != null && !mOk.firmware.isEmpty()) {
                saveFWVersion( mOk.firmware.get(0).firmwareVersion );
            }
        }
        else if(view.getId() == R.id.release_notes)
        {
            if(mOk != null && mOk.firmware != null && !mOk.firmware.isEmpty()) {
                // Shows the first firmware entry's title and description in a dialog with one
                // close button.
                final NeoDialog dialog = new NeoDialog(mActivity);

                dialog.setTitle(mOk.firmware.get(0).title);
                dialog.setDesc(mOk.firmware.get(0).description);
                dialog.addButton(R.string.close, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        }
    }

    /**
     * Stores the version with the web API under the extra key "swVer", then leaves the screen
     * whatever the outcome.
     */
    private void saveFWVersion(String version) {
        // Shown here and hidden in both callbacks before navigating.
        MyUtils.showLoading(mActivity);

        Collection<Extra> extra = new ArrayList<>();
        Extra e = new Extra();
        e.key = "swVer";
        e.value = String.valueOf(version);
        extra.add(e);

        ExtraSetMultipleParam param = new ExtraSetMultipleParam();
        param.extra = extra;

        WebApi.getInstance().callApi(mActivity, "extra/setmultiple", param, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String response) {
                MyUtils.hideLoading();

                Serializer s = new Persister();
                try {
                    ExtraSetMultipleOk ok = s.read(ExtraSetMultipleOk.class, response);
                    // The parsed reply isn't inspected; success, a parse error and a request error
                    // all end in returnToBack.
                    returnToBack();
                } catch (Exception e) {
                    e.printStackTrace();

                    returnToBack();
                }
            }

            @Override
            public void onError(String requestURL, VolleyError error, Map<String, String> param, WebApi.ApiCallBack cb) {
                MyUtils.hideLoading();

                returnToBack();
            }
        });
    }

    private void returnToBack()
    {
        // In the setup flow the host must be an ASetup, since the activity is cast to switch to
        // FZipCode.
        if(mIsProgress) {
            ((ASetup) mActivity).switchFragment(new FZipCode());
        }else{
            // Outside setup, AMain is started only when the update flag was passed, and the
            // activity finishes in both cases.
            if(mIsUpdate) {
                Intent main = new Intent(mActivity, AMain.class);
                startActivity(main);
            }

            mActivity.finish();
        }
    }

    /**
     * Writes the line "2" to the home-network-running file; returns -1 for a null context,
     * otherwise the result of LibFileIO.write.
     */
    public int setFile(Context context) {
        int result = -1;

        if(context == null) {
            LibDebug.e(TAG, "setFile(), context is null...");
        }
        else {
            // The line is a non-empty constant, so the write branch is the one that runs.
            String line = "2";
            if(line == null || line.length() <= 0) {
                if(LibFileIO.isFileExist(LibFileIO.getHomeNetworkRunningFilePath(context))) {
                    LibDebug.e(TAG, "setFile(), remove file...");
                    LibFileIO.deleteFile(LibFileIO.getHomeNetworkRunningFilePath(context));
                }
            }
            else {
                LibDebug.d(TAG, "setFile(), line : [" + line + "]");
                result = LibFileIO.write(LibFileIO.getHomeNetworkRunningFilePath(context), line, false);
            }
        }
        return result;
    }

    /**
     * Removes the file written by setFile, if it exists.
     */
    public void deleteFile(Context context)
    {
        if(LibFileIO.isFileExist(LibFileIO.getHomeNetworkRunningFilePath(context))) {
            LibDebug.e(TAG, "setFile(), remove file...");
            LibFileIO.deleteFile(LibFileIO.getHomeNetworkRunningFilePath(context));
        }
    }

    @Override
    public void onResume() {
        // Writes the file on every resume; onDestroy deletes it, so it exists while the fragment
        // is alive.
        setFile(ApplicationHelper.getInstance().getContext());
        super.onResume();
    }

    @Override
    public void onLowMemory() {
        // Asks the runtime to collect garbage before the default low-memory handling.
        System.gc();
        super.onLowMemory();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        deleteFile(ApplicationHelper.getInstance().getContext());

        // Clears each of the five message kinds so no delayed tick, retry or timeout touches views
        // or starts discovery after destruction.
        mH.removeMessages(HANDLER_MSG_DISCOVERY_START);
        mH.removeMessages(HANDLER_MSG_CANNOT_CONNECT_WATCHAIR);
        mH.removeMessages(HANDLER_MSG_STEP_3);
        mH.removeMessages(HANDLER_MSG_STEP_2);
        mH.removeMessages(HANDLER_MSG_RETRY_DISCOVERY_START);


        // Releasing and nulling the lock here means networkDiscoveryStop below finds it null and
        // does not release it a second time.
        if(mWiFiLock != null) {
            mWiFiLock.release();
            mWiFiLock = null;
        }

        if(mBonjourUtils != null){
            // Detaches this fragment so later Bonjour results are no longer delivered to it.
            mBonjourUtils.setInterface(null);
        }
        networkDiscoveryStop();
        wifimanager = null;

        System.gc();
        super.onDestroy();
    }

    /**
     * Restarts Bonjour discovery under a fresh multicast lock; called at the first discovery
     * message and again on each retry.
     */
    private void networkDiscoveryStart() {
        mFoundWatchAir = false;

        // Stops any earlier run first, which releases its lock, so repeated restarts don't pile up
        // acquisitions on the reference-counted lock.
        networkDiscoveryStop();

        if (wifimanager == null) {
            wifimanager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        }

        // Android drops multicast Wi-Fi packets unless a multicast lock is held, and Bonjour
        // discovery needs those packets.
        mWiFiLock = wifimanager.createMulticastLock("wifiLock");
        // Reference counting means each acquire needs its own release, which networkDiscoveryStop
        // and onDestroy provide.
        mWiFiLock.setReferenceCounted(true);
        mWiFiLock.acquire();

        mBonjourUtils = BonjourUtil.getInstance(mContext);
        if (mBonjourUtils != null) {
            // Clears earlier results and re-initialises the shared BonjourUtil before attaching
            // this fragment and starting discovery.
            mBonjourUtils.onBonjourClear();
            mBonjourUtils.init();
            mBonjourUtils.setInterface(FSoftwareUpdate.this);
            mBonjourUtils.startDiscovery();
        }
    }

    private void networkDiscoveryStop() {
        // The lock is released only when a BonjourUtil exists, which holds whenever
        // networkDiscoveryStart has run.
        if(mBonjourUtils != null){
            mBonjourUtils.stopDiscovery();

            if(mWiFiLock != null) {
                mWiFiLock.release();
                mWiFiLock = null;
            }
        }
    }

    @Override
    public void onFoundBonjourServices(ArrayList<BonjourService> arrayList) {
        for(BonjourService item : arrayList) {
            ApplicationHelper.getInstance().getNeoIp();
            // Example: "WatchAir-Living-A1B2C3" becomes "Living-A1B2C3", which is compared with
            // the stored current_watch_air_name preference.
            String current = item.getServiceName().replace("WatchAir-", "");
            String last = MyPref.getInstance(mActivity).getString("current_watch_air_name", "");

            // When both names are longer than 6 characters, only their last 6 are compared
            // ("Living-A1B2C3" gives "A1B2C3"); otherwise the whole strings must match.
            if(current.length() > 6 && last.length() > 6)
            {
                current = current.substring(current.length()-6, current.length());
                last = last.substring(last.length()-6, last.length());
            }

            if (item != null && current.equals(last)) {
                // Setting the flag makes any retry message already queued skip restarting
                // discovery.
                mFoundWatchAir = true;

                if(mActivity != null && !mActivity.isFinishing()) {
                    // Views are updated on the UI thread inside runOnUiThread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                            // 100 is above 95, so the next step 3 tick stops rescheduling itself.
                            mStep3Counter = 100;
                            mH.removeMessages(HANDLER_MSG_STEP_2);
                            // Cancels the five-minute timeout dialog and any pending discovery
                            // retry.
                            mH.removeMessages(HANDLER_MSG_CANNOT_CONNECT_WATCHAIR);
                            mH.removeMessages(HANDLER_MSG_RETRY_DISCOVERY_START);
                            String desc = String.format(getString(R.string.software_update_step_3), "100%");
                            mStep3.setText(desc);
                            mNext2.setVisibility(View.VISIBLE);
                        }
                    });
                }

                // Only the first matching service is handled.
                break;
            }
        }

    }

    /**
     * Runs the timed progress ticks, the discovery start and retry loop, and the five-minute
     * timeout; the plain constructor binds it to the looper of the thread that creates the
     * fragment.
     */
    private Handler mH = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if(msg.what == HANDLER_MSG_DISCOVERY_START) {
                // Drops duplicate start messages so only one discovery start runs for this
                // trigger.
                mH.removeMessages(HANDLER_MSG_DISCOVERY_START);
                networkDiscoveryStart();

                // Arms the retry loop, which restarts discovery every 5 s until the device is
                // found.
                mH.sendEmptyMessageDelayed(HANDLER_MSG_RETRY_DISCOVERY_START, DISCOVERY_START_DELAY);
            }
            else if(msg.what == HANDLER_MSG_CANNOT_CONNECT_WATCHAIR)
            {
                // Timeout after reboot with no matching device: clears the loading overlay, shows
                // Next2 and offers to reconnect.
                MyUtils.hideLoading();

                mNext2.setVisibility(View.VISIBLE);
                LibDebug.e(TAG, "Cant connect watchair :: FSoftwareUpdate");

                final NeoDialog dialog = new NeoDialog(mActivity);
                dialog.setTitle(R.string.warning);
                dialog.setDesc(R.string.can_not_connect_watch_air_desc);
                dialog.addButton(R.string.close, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.addButton(R.string.connect, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Freezes the step 3 label at "--%" before leaving for the home-network
                        // setup or the main screen.
                        mH.removeMessages(HANDLER_MSG_STEP_2);
                        String desc = String.format(getString(R.string.software_update_step_3), "--%");
                        mStep3.setText(desc);

                        // In the setup flow this goes to FHomeNetwork rather than the FZipCode
                        // used by returnToBack, and again requires an ASetup host.
                        if(mIsProgress) {
                            ((ASetup) mActivity).switchFragment(new FHomeNetwork());
                        }else{
                            if(mIsUpdate) {
                                Intent main = new Intent(mActivity, AMain.class);
                                startActivity(main);
                            }

                            mActivity.finish();
                        }

                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
            else if(msg.what == HANDLER_MSG_STEP_3)
            {
                // Shows the current percentage and reschedules every 880 ms until the counter
                // passes 95.
                if(mStep3Counter <= 95) {
                    if(mActivity != null) {
                        String desc = String.format(mActivity.getString(R.string.software_update_step_3), mStep3Counter + "%");
                        mStep3.setText(desc);
                    }

                    mStep3Counter++;
                    mH.sendEmptyMessageDelayed(HANDLER_MSG_STEP_3, 880);
                }
            }
            else if(msg.what == HANDLER_MSG_STEP_2)
            {
                // Same pattern as step 3, but ticking every 130 ms.
                if(mStep2Counter <= 95) {

                    String desc = String.format(getString(R.string.software_update_step_2), mStep2Counter + "%");
                    mStep2.setText(desc);

                    mStep2Counter++;
                    mH.sendEmptyMessageDelayed(HANDLER_MSG_STEP_2, 130);
                }
            }
            else if(msg.what == HANDLER_MSG_RETRY_DISCOVERY_START)
            {
                // Once the device is found, the retry stops rescheduling and discovery stays
                // running.
                if(!mFoundWatchAir) {
                    mH.removeMessages(HANDLER_MSG_RETRY_DISCOVERY_START);
                    networkDiscoveryStart();
                    mH.sendEmptyMessageDelayed(HANDLER_MSG_RETRY_DISCOVERY_START, DISCOVERY_START_DELAY);
                }
            }
            // Returning true marks each message as handled here.
            return true;
        }
    });

    /**
     * An NSD listener where only onServiceResolved does any work: it applies the same name-suffix
     * match as the Bonjour callback and completes step 3 on a match.
     */
    private NsdUtils.Listener mNsdListener = new NsdUtils.Listener() {
        @Override
        public void onDiscoveryStarted(String s) {
        }

        @Override
        public void onServiceFound(NsdServiceInfo nsdServiceInfo) {

        }

        @Override
        public void onServiceLost(NsdServiceInfo nsdServiceInfo) {

        }

        @Override
        public void onDiscoveryStopped(String s) {

        }

        @Override
        public void onStartDiscoveryFailed(String s, int i) {

        }

        @Override
        public void onStopDiscoveryFailed(String s, int i) {

        }

        @Override
        public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
            LogFunc.e("onServiceResolved " + nsdServiceInfo);

            ApplicationHelper.getInstance().getNeoIp();
            // Same "WatchAir-" strip and six-character suffix rule as onFoundBonjourServices.
            String current = nsdServiceInfo.getServiceName().replace("WatchAir-", "");
            String last = MyPref.getInstance(mActivity).getString("current_watch_air_name", "");

            if(current.length() > 6 && last.length() > 6)
            {
                current = current.substring(current.length()-6, current.length());
                last = last.substring(last.length()-6, last.length());
            }

            LogFunc.e("onServiceResolved : " + current + "  vs " + last);

            if (nsdServiceInfo != null && current.equals(last)) {

                if (mActivity != null && !mActivity.isFinishing()) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                            // Unlike the Bonjour path, this leaves mFoundWatchAir and any pending
                            // retry messages as they are.
                            mStep3Counter = 100;
                            mH.removeMessages(HANDLER_MSG_STEP_2);
                            mH.removeMessages(HANDLER_MSG_CANNOT_CONNECT_WATCHAIR);
                            String desc = String.format(getString(R.string.software_update_step_3), "100%");
                            mStep3.setText(desc);
                            mNext2.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }else{
                // Services whose names don't match are only logged.
                LogFunc.e("SKIP" );

            }
        }

        @Override
        public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int i) {

        }
    };
}
