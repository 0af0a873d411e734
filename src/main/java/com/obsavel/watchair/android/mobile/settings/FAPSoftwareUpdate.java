/*
 * Walks the user through pushing a firmware archive bundled in the app's assets to a connected
 * device and restarting it, with timed percentage progress for both steps. When the view is
 * created, a background thread connects through the protocol and either shows the device's current
 * software version or offers a dialog to reconnect. Tapping update copies the archive into app
 * storage if it is not already there and uploads it with the session id; a "0" result code leads
 * to reboot(). reboot() asks the device to prepare on a worker thread, then sends the reboot and
 * schedules the closing dialog. The handler mH drives the progress text, and a preference flag
 * plus a marker file record that this screen is in use.
 */
package com.obsavel.watchair.android.mobile.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.volley.VolleyError;
import com.obsavel.watchair.android.mobile.AConnect;
import com.obsavel.watchair.android.mobile.ASetup;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.dialog.NeoLoading;
import com.obsavel.watchair.android.mobile.net.MyClient;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.storage.DeviceInfo;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.LibFileIO;
import com.obsavel.watchair.android.mobile.utils.LogFunc;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyToast;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;
import com.obsavel.watchair.android.mobile.xml.XMLBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Handles its three buttons itself through onClick; its fields are touched both on the UI thread
 * and from the worker threads started in initUI and reboot.
 */
public class FAPSoftwareUpdate extends Fragment implements View.OnClickListener {
    private static final String TAG = "FAPSoftwareUpdate";

    /**
     * Update hides layout 1 and shows layout 2, and showUpgradeFailed switches them back.
     */
    private View mLayout1 = null;
    private View mLayout2 = null;
    /**
     * Shows the current version once the device info arrives, and also carries that DeviceInfo as
     * a tag under R.id.id_object.
     */
    private QuestrialTextView mSoftwareDesc = null;
    private QuestrialTextView mStep2 = null;
    private QuestrialTextView mStep3 = null;

    /**
     * The manager supplies the host address, and the protocol session made in onCreate is used for
     * connect, device info, the session id and reboot.
     */
    private ProtocolManager mProtocolManager = null;
    private Protocol mProtocol = null;

    /**
     * Read from the "progress" argument, and true when no arguments are given; true moves on to
     * FHomeNetwork inside ASetup, false finishes the activity.
     */
    private boolean mIsProgress = true;
    /**
     * Set to null by hideLoading, so every use checks it or recreates it.
     */
    private NeoLoading mLoading = null;
    private DeviceInfo mDeviceInfo = null;
    /**
     * Progress counters: each tick shows the value and then increments it, so the text runs from
     * 0% to 95% and then stops (96 ticks).
     */
    private int mStep2Counter = 0;
    private int mStep3Counter = 0;

    /**
     * Message codes: 3 ticks step 2, 2 ticks step 3, 1 ends the update; the handler is bound to
     * the looper of the thread that constructs the fragment.
     */
    private Handler mH = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                hideLoading();
                // Jumps straight to 100%, whatever value the step 3 counter had reached.
                String desc = String.format(getActivity().getString(R.string.software_update_step_3_2), "100%");
                mStep3.setText(desc);

                final NeoDialog dialog = new NeoDialog(getActivity());
                dialog.setTitle(R.string.connect_to_the_watchair_again);
                dialog.setDesc(R.string.connect_to_the_watchair_again_desc);
                dialog.addButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same routing as the next buttons in onClick, but without setting the
                        // skip flag.
                        if (mIsProgress == true) {
                            ((ASetup) getActivity()).switchFragment(new FHomeNetwork());
                        } else {
                            getActivity().finish();
                        }
                        dialog.dismiss();
                    }
                });
                // show() can fail if the activity's window is already gone; the error is only
                // printed and the dialog is dropped.
                try {
                    dialog.show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == 2) {
                // Step 3 ticks once a second, so reaching 95% takes about 96 s, which is shorter
                // than the 120 s before message 1 arrives.
                if (mStep3Counter <= 95) {
                    if (getActivity() != null) {
                        String desc = String.format(getActivity().getString(R.string.software_update_step_3_2), mStep3Counter + "%");
                        mStep3.setText(desc);
                    }
                    mStep3Counter++;

                    // Re-posts itself, so the chain runs until the counter passes 95 or onDestroy
                    // removes message 2.
                    mH.sendEmptyMessageDelayed(2, 1000);

                    // Shows the loading dialog again if it exists but was closed; if hideLoading
                    // set it to null, nothing is shown.
                    if (mLoading != null && !mLoading.isShowing()) {
                        mLoading.show();
                    }
                }
            } else if (msg.what == 3) {
                if (mStep2Counter <= 95) {
                    String desc = String.format(getString(R.string.software_update_step_2_2), mStep2Counter + "%");
                    mStep2.setText(desc);
                    mStep2Counter++;

                    // At 130 ms a tick, the 96 ticks take about 12.5 s; reboot() stops this chain
                    // early once the upload succeeds.
                    mH.sendEmptyMessageDelayed(3, 130);
                }
            }
            // Returning true marks every message as handled, including codes with no branch.
            return true;
        }

    });

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
        // Both ids come from preferences and default to an empty string.
        String userId = MyPref.getInstance(getActivity()).getString("email", "");
        String profileId = MyPref.getInstance(getActivity()).getString("nickname", "");
        mProtocol = mProtocolManager.createProtocol(userId, profileId);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mIsProgress = bundle.getBoolean("progress");
        }

        // Created now so that showLoading and the message 2 ticker have a dialog to use.
        mLoading = new NeoLoading(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume rewrites the marker file and sets the flag, and onPause clears the flag, so
        // the flag is true only while this screen is in the foreground.
        setFile(ApplicationHelper.getInstance().getContext());
        MyPref.getInstance(getActivity()).putBoolean("is_launched_ap_update", true);
    }

    @Override
    public void onPause() {
        super.onPause();
        MyPref.getInstance(getActivity()).putBoolean("is_launched_ap_update", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root view's layout parameters from the XML are not
        // applied by the container.
        return inflater.inflate(R.layout.f_ap_software_update, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initUI();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setBodySize();
    }

    private void initUI() {
        setBodySize();

        mSoftwareDesc = (QuestrialTextView) getView().findViewById(R.id.software_desc);
        mLayout1 = getView().findViewById(R.id.layout_1);
        mLayout2 = getView().findViewById(R.id.layout_2);

        mStep2 = (QuestrialTextView) getView().findViewById(R.id.software_update_step_2);
        mStep3 = (QuestrialTextView) getView().findViewById(R.id.software_update_step_3);

        // Both steps start at 0%; showUpgradeFailed puts them back to these values.
        String desc = String.format(getString(R.string.software_update_step_2_2), "0%");
        mStep2.setText(desc);

        desc = String.format(getString(R.string.software_update_step_3_2), "0%");
        mStep3.setText(desc);

        QuestrialTextView last = (QuestrialTextView) getView().findViewById(R.id.last_software_desc);
        MyPref.getInstance(getActivity()).getString("server_wa_version", "");
        desc = String.format(getActivity().getString(R.string.the_latest_watch_air_software_version), "1.7.2");
        last.setText(desc);

        // All three buttons go to onClick, which tells them apart by id.
        getView().findViewById(R.id.update).setOnClickListener(this);
        getView().findViewById(R.id.next).setOnClickListener(this);
        getView().findViewById(R.id.next2).setOnClickListener(this);

        // The protocol calls block for up to Configs.PROTOCOL_TIMEOUT, so they run off the UI
        // thread, and UI changes are posted back with runOnUiThread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int result = 0;

                // A result of 0 means connected; only then is device info fetched.
                result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);

                if (result != 0) {
                    // Only E_API_CONNECT produces a dialog; other non-zero results leave the
                    // screen unchanged.
                    if (result == Protocol.E_API_CONNECT) {
                        if (getActivity() != null) {
                            Log.d("Jordan_Debug", "Cant connect watchair :: FAPSoftwareUpdate");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final NeoDialog dialog = new NeoDialog(getActivity());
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
                                            // go to a connect activity
                                            startActivity(new Intent(getActivity(), AConnect.class));
                                            dialog.dismiss();
                                        }
                                    });

                                    try {
                                        dialog.show();
                                    } catch (WindowManager.BadTokenException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // Asks the device for its info under the current session, then reads the
                    // stored copy; if it is null, the version text is not set.
                    mProtocol.getDeviceInfo(mProtocol.get_session_id());
                    mDeviceInfo = mProtocol.get_device_info();

                    if (getActivity() != null && mDeviceInfo != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the fragment may detach between posting
                                // and running.
                                if (getActivity() != null) {
                                    String desc = String.format(getActivity().getString(R.string.the_current_watch_air_software_version), mDeviceInfo.get_sw_version());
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

    /**
     * Writes the line "2" to the home-network running file and returns the write result, or -1
     * when context is null.
     */
    public int setFile(Context context) {
        int ret = -1;

        if (context != null) {
            String line = "2";
            if (line != null && line.length() > 0) {
                LibDebug.d(TAG, "setFile(), line : [" + line + "]");
                ret = LibFileIO.write(LibFileIO.getHomeNetworkRunningFilePath(context), line, false);

            } else {
                // check and delete file
                if (LibFileIO.isFileExist(LibFileIO.getHomeNetworkRunningFilePath(context))) {
                    LibDebug.e(TAG, "setFile(), remove file...");
                    LibFileIO.deleteFile(LibFileIO.getHomeNetworkRunningFilePath(context));
                }
            }
        } else {
            LibDebug.e(TAG, "setFile(), context is null...");
        }
        return ret;
    }

    /**
     * Removes the marker file if it exists; onDestroy calls this so the marker lasts only for the
     * fragment's lifetime.
     */
    public void deleteFile(Context context) {

        if (LibFileIO.isFileExist(LibFileIO.getHomeNetworkRunningFilePath(context))) {
            LibDebug.e(TAG, "setFile(), remove file...");
            LibFileIO.deleteFile(LibFileIO.getHomeNetworkRunningFilePath(context));
        }
    }

    private void setBodySize() {

    }

    private void upload() {
        showLoading();
        // The counter is reset and the step 2 ticker started before the copy and upload, so
        // progress shows at once.
        mStep2Counter = 0;
        mH.sendEmptyMessage(3);
        mStep2.setTextColor(Color.parseColor("#328ca0"));

        // The archive is copied out of assets only once and reused on later attempts.
        File f = new File(getActivity().getFilesDir().getPath() + "/firmware.zip");
        if (!f.exists()) {
            try {
                InputStream is = getActivity().getAssets().open("firmware/firmware.zip");
                // The whole asset is read into a single buffer sized by available(), then written
                // out in one call.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(buffer);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                // A copy that fails part way is neither sent nor kept for a later attempt.
                f.delete();
                showUpgradeFailed();
                hideLoading();
                return;
            }
        }

        // Builds the pushfile request: host, session id, force=1 and the target path
        // data/firmware.zip on the device.
        StringBuffer url = new StringBuffer();
        url.append(mProtocolManager.get_host_addr());
        url.append("/mml.do?cmd=pushfile");
        url.append("&sessionid=" + mProtocol.get_session_id());
        url.append("&force=1");
        url.append("&fullpath=data/firmware.zip");

        try {
            MyClient.getInstance().upload(url.toString(), f, new MyClient.ApiCallBack() {
                @Override
                public void onResponse(String response) {
                    // The user may have left the screen while the box was taking the file.
                    if (getActivity() == null) {
                        return;
                    }
                    hideLoading();

                    Serializer serializer = new Persister();
                    try {
                        XMLBase base = serializer.read(XMLBase.class, response);
                        // With no header or result in the reply, the method returns with the
                        // loading dialog hidden and no other change to the screen.
                        if (base == null || base.hdr == null || base.hdr.result == null) {
                            return;
                        }

                        // Only the code "0" counts as success; any other code shows the failure.
                        if (base.hdr.result.Code.equals("0")) {
                            reboot();
                        } else {
                            showUpgradeFailed();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showUpgradeFailed();
                    }
                }

                @Override
                public void onError(String url, VolleyError error, Map<String, String> params, MyClient.ApiCallBack cb) {
                    if (getActivity() == null) {
                        return;
                    }
                    hideLoading();
                    LogFunc.e("onError : " + error.toString());

                    showUpgradeFailed();
                }
            });
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            showUpgradeFailed();
        }
    }

    /** Tells the user the update failed and shows the first layout again, with both steps at 0%. */
    private void showUpgradeFailed() {
        MyToast.show(getActivity(), R.string.upgrade_fail_desc);
        String desc = String.format(getString(R.string.software_update_step_2_2), "0%");
        mStep2.setText(desc);

        desc = String.format(getString(R.string.software_update_step_3_2), "0%");
        mStep3.setText(desc);
        mLayout1.setVisibility(View.VISIBLE);
        mLayout2.setVisibility(View.GONE);
    }

    private void reboot() {
        showLoading();
        // Setting the counter to 100 makes any message 3 still queued fail the <=95 check, in
        // addition to removing them.
        mStep2Counter = 100;
        mH.removeMessages(3);
        mStep2.setText(R.string.software_update_step_2_2_done);

        mStep3Counter = 0;
        // Starts the step 3 ticker while the prepare request and the reboot run.
        mH.sendEmptyMessage(2);
        mStep3.setTextColor(Color.parseColor("#328ca0"));

        // Kept for the worker thread, as getActivity() is null there once the user has left.
        final Activity activity = getActivity();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuffer url = new StringBuffer();
                url.append(mProtocolManager.get_host_addr());
                url.append("/mml.do?cmd=upgradefirmwareprepare");
                url.append("&sessionid=" + mProtocol.get_session_id());

                // A synchronous request, which is why this runs on its own thread.
                String response = MyClient.getInstance().requestSync(url.toString(), RequestTag.REQUEST_TAG_UPGRADE_FIRMWARE_PREPARE);

                Serializer serializer = new Persister();
                try {
                    XMLBase base = serializer.read(XMLBase.class, response);
                    // the reboot only proceeds on an explicit success code
                    if (base == null || base.hdr == null || base.hdr.result == null
                            || !"0".equals(base.hdr.result.Code)) {
                        // Failure is posted to the UI thread and checked against detachment there,
                        // because showUpgradeFailed changes views.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) {
                                    return;
                                }
                                showUpgradeFailed();
                                hideLoading();
                            }
                        });

                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) {
                                return;
                            }
                            showUpgradeFailed();
                            hideLoading();
                        }
                    });

                    return;
                }

                // The reboot address is built from the device IP, not from the protocol host used
                // for the other requests.
                StringBuffer rebootUrl = new StringBuffer();
                rebootUrl.append("http://" + ApplicationHelper.getInstance().getNeoIp());
                mProtocol.reboot(mProtocol.get_session_id(), rebootUrl.toString());

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        // Message 1 arrives 120 s after the reboot and shows 100% with the
                        // reconnect dialog; message 0 has no branch in the handler.
                        mH.sendEmptyMessageDelayed(0, 5000);
                        mH.sendEmptyMessageDelayed(1, 120000);
                    }
                });
            }
        });

        thread.start();

    }

    @Override
    public void onClick(View v) {
        // Update switches to layout 2 and starts the upload.
        if (v.getId() == R.id.update) {
            mLayout1.setVisibility(View.GONE);
            mLayout2.setVisibility(View.VISIBLE);

            upload();
        } else if (v.getId() == R.id.next || v.getId() == R.id.next2) {
            // Both skip buttons record the skip in preferences before leaving.
            MyPref.getInstance(getActivity()).putBoolean("is_skip_ap_update", true);

            if (mIsProgress == true) {
                ((ASetup) getActivity()).switchFragment(new FHomeNetwork());
            } else {
                getActivity().finish();
            }
        }
    }

    private void showLoading() {
        // Recreated here because hideLoading drops the instance each time.
        if (mLoading == null) {
            mLoading = new NeoLoading(getActivity());
        }

        if (!mLoading.isShowing()) {
            try {
                mLoading.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
    }

    private void hideLoading() {
        if (mLoading != null) {
            // The instance is dropped so that the next showLoading builds a new dialog.
            mLoading.dismiss();
            mLoading = null;
        }
    }

    @Override
    public void onLowMemory() {
        System.gc();
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Removes the marker and every message code (0 to 3), so no handler work runs after
        // destroy, then closes the loading dialog.
        deleteFile(ApplicationHelper.getInstance().getContext());

        mH.removeMessages(0);
        mH.removeMessages(1);
        mH.removeMessages(2);
        mH.removeMessages(3);

        hideLoading();

        System.gc();

        super.onDestroy();
    }
}
