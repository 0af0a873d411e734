/*
 * Runs a TV channel scan on a connected device and lets the user pick which of the found services
 * to keep. After that it downloads guide data and uploads the scan result to a web API. onAttach
 * stores the Activity, onCreate builds the Protocol, and onViewCreated either jumps straight to
 * the completion dialog and download (quick mode) or fetches the saved "serviceList" extra and
 * then loads the device's service list. A scan started from the scan-again button is polled once a
 * second through the handler mH, each poll on a fresh worker thread, until progress reaches 100.
 * The next button opens the completion dialog and runs downloadGN, which ends by chaining
 * extraSetMultipleForScanList, saveExtra and saveExtraSingle. Worker threads share mList,
 * mIsScanning, mDestroyed and the four quality flags with the UI thread, and post view changes
 * back through runOnUiThread.
 */
package com.obsavel.watchair.android.mobile.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.android.volley.VolleyError;
import com.obsavel.watchair.android.mobile.AConnect;
import com.obsavel.watchair.android.mobile.AMain;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.FChannelCompleted;
import com.obsavel.watchair.android.mobile.IDialogInterface;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.WAConfig;
import com.obsavel.watchair.android.mobile.adapter.AdapterScannedChannel;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.db.Channel;
import com.obsavel.watchair.android.mobile.db.Lineup;
import com.obsavel.watchair.android.mobile.db.MyData;
import com.obsavel.watchair.android.mobile.db.Program;
import com.obsavel.watchair.android.mobile.db.TServiceInformation;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.object.ScanList;
import com.obsavel.watchair.android.mobile.protocol.BaseHelper;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.DeviceInfo;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.task.ChannelTask;
import com.obsavel.watchair.android.mobile.task.LineupTask;
import com.obsavel.watchair.android.mobile.task.ProgramTask;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyToast;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;
import com.obsavel.watchair.android.mobile.xml.web.Extra;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetParam;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetMultipleOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetMultipleParam;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetParam;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Handles clicks for the scan_again, stop_scan and next buttons in onClick, dispatching on the
 * view id.
 */
public class FChannel extends Fragment implements View.OnClickListener {
    private final static String TAG = "FChannel";
    QuestrialTextView total_channel_count;
    ProgressBar scanning_progress;
    QuestrialTextView excellent_channel;
    QuestrialTextView good_channel;
    QuestrialTextView bad_channel;
    QuestrialTextView poor_channel;
    RecyclerView list;
    QuestrialTextView next;
    QuestrialTextView stop_scan;
    QuestrialTextView scan_again;
    /**
     * Current scanned services. It is handed to the adapter in initUI and later replaced by the
     * protocol's list in onUIUpdate, updateChannelStatus and updateChannelStatusForPercent100,
     * each of which then pushes the new list into the adapter with addItems. The replacement can
     * be null when the protocol has no list.
     */
    List<ServiceInformation> mList = new ArrayList<>();
    AdapterScannedChannel mAdapter;
    private Activity mActivity;
    /**
     * Read from the "progress" argument, default true. In onDialogBtnEvent it chooses between
     * starting AMain and returning RESULT_OK to the calling activity.
     */
    private boolean mIsProgress = true;
    /**
     * Read from the "quick" argument, default false. When true, onViewCreated skips fetching the
     * saved list and goes straight to the completion dialog and downloadGN, and downloadGN clears
     * every table instead of only TServiceInformation.
     */
    private boolean mIsQuick = false;
    /**
     * Built lazily in onScanCompletedGoToNext and reused on later calls. It is cancelled in
     * onDestroy and released through deInit when the dialog reports onDialogDestroy.
     */
    private FChannelCompleted mFChannelCompleted = null;
    /**
     * Orders services by major channel number compared as integers, so "7" sorts before "11",
     * where string order would put "11" first. Equal majors return 0, and Collections.sort is
     * stable, so they keep the protocol's order. A major number that is not a decimal integer
     * makes parseInt throw NumberFormatException out of the sort.
     */
    private final static Comparator myComparator = new Comparator<ServiceInformation>() {
        @Override
        public int compare(ServiceInformation object1, ServiceInformation object2) {
            int object_major1 = Integer.parseInt(object1.get_major_channel_number());
            int object_major2 = Integer.parseInt(object2.get_major_channel_number());

            int num = 0;

            if (object_major1 < object_major2) {
                num = -1;
            } else if (object_major1 > object_major2) {
                num = +1;
            }

            return num;
        }
    };
    /**
     * Last state of each quality checkbox, applied by onScanItemSetChecked to services that show
     * up while a scan runs. mCheckExcellent follows check_excellent_channel, mCheckStrong follows
     * check_good_channel, mCheckGood follows check_bad_channel and mCheckWeak follows
     * check_poor_channel.
     */
    private boolean mCheckExcellent = false;
    private boolean mCheckStrong = false;
    private boolean mCheckGood = false;
    private boolean mCheckWeak = false;
    /**
     * The protocol is created in onCreate. mDeviceInfo is filled in by downloadGN and read by
     * extraSetMultipleForScanList for the software version.
     */
    ProtocolManager mProtocolManager;
    Protocol mProtocol;
    private DeviceInfo mDeviceInfo = null;

    /**
     * Teardown order matters: the dialog is cancelled first, then polling is blocked, then workers
     * are interrupted, and last the device is told to stop any running scan.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "FChannel => onDestroy()");

        if (mFChannelCompleted != null) {
            mFChannelCompleted.cancel();
        }
        mFChannelCompleted = null;

        // Set before removing messages so that a handleMessage already dispatched, and a poll
        // thread checking before it posts to the UI, both see the fragment as gone.
        mDestroyed = true;
        mH.removeMessages(0);

        // Interrupting only wakes a worker blocked in its Thread.sleep(1) or another interruptible
        // wait. A worker already inside a protocol call keeps running until that call returns.
        onThreadStop(mStartScan_t);
        onThreadStop(mStopScan_t);
        onThreadStop(mGetServiceList_t);
        onThreadStop(mGetServiceInformationList_t);
        onThreadStop(mScanStatus_t);
        onThreadStop(mScanCompletedStatus_s);
        onThreadStop(mDownloadGN_t);

        // mIsScanning is true only after startScan's worker has issued the scan, so stopScan here
        // sends the matching stop to the device.
        if (mIsScanning) {
            stopScan();
        }

        System.gc();

        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach runs before onCreate in the fragment lifecycle, so mActivity is set here
        // whenever the fragment is attached to an Activity.
        if (mActivity != null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                mIsProgress = bundle.getBoolean("progress", true);
                mIsQuick = bundle.getBoolean("quick", false);
            }

            // The protocol is built from the stored email and nickname, each defaulting to an
            // empty string.
            mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();

            String email = MyPref.getInstance(mActivity).getString("email", "");
            String nick = MyPref.getInstance(mActivity).getString("nickname", "");
            mProtocol = mProtocolManager.createProtocol(email, nick);

            // Locking the current orientation stops a rotation from recreating the activity and
            // this fragment while scan threads are running.
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            // A new instance starts with no worker threads.
            mStartScan_t = null;
            mStopScan_t = null;
            mGetServiceList_t = null;
            mGetServiceInformationList_t = null;
            mScanStatus_t = null;
            mScanCompletedStatus_s = null;
            mDownloadGN_t = null;
        }
    }

    //*****************************************
    // Thread Area
    //*****************************************
    private Thread mStartScan_t = null;

    /**
     * Null-safe helper, because any worker field may still be null if its step never ran.
     */
    private void onThreadStop(Thread _t) {
        if (_t != null) {
            _t.interrupt();

            LibDebug.e(TAG, "Thread Stop");
        }
    }

    /**
     * Kicks off a device scan: it records the start time, uploads the device extra, then connects
     * and starts the scan on a worker thread.
     */
    private void startScan() {
        if (mActivity != null) {
            //save time
            MyPref.getInstance(mActivity).putString("service_list_created", "" + DateUtils.utc());

            //set extra
            saveExtraSingle();

            mStartScan_t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The 1 ms sleep is an interruption point: if the thread was interrupted
                        // before it got here, InterruptedException skips the whole body.
                        Thread.sleep(1L);

                        int result = 0;

                        //connect
                        result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                        // A result of 0 means connected. Only E_API_CONNECT shows the warning
                        // dialog; any other non-zero result ends the thread silently with no scan
                        // started.
                        if (result != 0) {
                            if (result == Protocol.E_API_CONNECT) {
                                if (mActivity != null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (mActivity != null) {
                                                // The dialog offers Close, which only dismisses it,
                                                // and Connect, which opens AConnect so the user can
                                                // reconnect the device.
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
                                                        startActivity(new Intent(mActivity, AConnect.class));
                                                        dialog.dismiss();
                                                    }
                                                });

                                                // show() throws BadTokenException when the activity
                                                // window is already gone; it is caught and printed
                                                // so the worker does not crash.
                                                try {
                                                    dialog.show();
                                                } catch (WindowManager.BadTokenException e) {
                                                    e.printStackTrace();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            //start scan
                            mProtocol.startScan(mProtocol.get_session_id(), 1, ApplicationHelper.getInstance().getATSCFrequencies(), BaseHelper.DEFAULT_LOCATION);
                            // Set only after startScan has been sent, so the poll loop and
                            // onDestroy treat the scan as running from this point on.
                            mIsScanning = true;

                            // Message 0 starts the poll loop in mH, which runs handleMessage on
                            // the looper of the thread that created this fragment. The first
                            // status query happens one second later.
                            mH.sendEmptyMessageDelayed(0, 1000L);
                        }
                    } catch (InterruptedException e) {
                        // thread.interrupt() 호출시 clean-up코드
                        LibDebug.e(TAG, "mStartScan_t :: interrupt()");
                        Thread.currentThread().interrupt();
                    }
                }
            });
            mStartScan_t.start();
        }
    }

    private Thread mStopScan_t = null;

    /**
     * mIsScanning is cleared at once on the calling thread, so the next poll sets progress to 100
     * and does not reschedule. The device call itself runs on a worker so the caller never waits
     * on the protocol.
     */
    private void stopScan() {
        mIsScanning = false;

        mStopScan_t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same interruption point as in startScan: an interrupt that is already
                    // pending cancels the stop request.
                    Thread.sleep(1L);

                    //stop scan
                    mProtocol.stopScan(mProtocol.get_session_id(), 0, 1);
                } catch (InterruptedException e) {
                    // thread.interrupt() 호출시 clean-up코드
                    LibDebug.e(TAG, "mStopScan_t :: interrupt()");
                    Thread.currentThread().interrupt();
                }
            }
        });
        mStopScan_t.start();
    }

    //*****************************************
    // BASE Operator
    //*****************************************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null root returns the view unattached, without layout params derived
        // from the container.
        return inflater.inflate(R.layout.f_scanned_channel, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initUI must run first, because the quick path and the list callbacks both use the
        // adapter and views it binds.
        initUI();

        // Quick mode skips the saved-list fetch and the list display and goes straight to the
        // completion dialog and guide download.
        if (mIsQuick) {
            onScanCompletedGoToNext();
            downloadGN();
        } else {
            // The thread is built when the field is null or holds a thread already started, since a
            // Thread can be started only once.
            if (mGetServiceList_t == null || mGetServiceList_t.getState() != Thread.State.NEW) {
                // The worker shows the loading indicator on the UI thread, then asks the server
                // for the "serviceList" extra. On success it stores the value and calls
                // onUIUpdate; on failure it only hides the loading indicator.
                mGetServiceList_t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1L);

                            if (mActivity != null) {
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        MyUtils.showLoading(mActivity);
                                    }
                                });

                                // getExtra is asynchronous through WebApi, so this thread ends
                                // right after issuing the request and the listener runs later.
                                getExtra("serviceList", new GetExtraListener() {
                                    @Override
                                    public void ok(final String value) {
                                        LibDebug.d(TAG, value);
                                        // The raw server value is kept in preferences, where
                                        // getSavedServiceList and downloadGN parse it later.
                                        MyPref.getInstance(mActivity).putString("serviceList", value);
                                        onUIUpdate();
                                    }

                                    @Override
                                    public void fail(String key) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                MyUtils.hideLoading();
                                            }
                                        });
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            // thread.interrupt() 호출시 clean-up코드
                            LibDebug.e(TAG, "mGetServiceList_t :: interrupt()");
                            Thread.currentThread().interrupt();
                        }
                    }
                });
            }
            mGetServiceList_t.start();
        }
    }

    private Thread mGetServiceList_t = null;
    private Thread mGetServiceInformationList_t = null;

    /**
     * Stamps "latest_gn_updated_time" with now, then on a worker loads the device's service list
     * into mList. If a saved list can be parsed, it rebuilds guide data for every lineup from that
     * list, and finally fills the list view on the UI thread.
     */
    private void onUIUpdate() {
        if (mActivity != null) {
            MyPref.getInstance(mActivity.getApplicationContext()).putLong("latest_gn_updated_time", DateUtils.now());

            mGetServiceInformationList_t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1L);

                        mProtocol.getServiceInformationList(mProtocol.get_session_id());
                        // mList is replaced by whatever the protocol returned after
                        // getServiceInformationList, which may be null.
                        mList = mProtocol.get_service_info_list();

                        ArrayList<ServiceInformation> serviceInformationList = getSavedServiceList();

                        if (serviceInformationList != null) {
                            // Existing guide data is deleted before the per-lineup ChannelTask and
                            // ProgramTask runs rebuild it.
                            MyData.getInstance().deleteGN();

                            List<Lineup> lineupList = new Select().from(Lineup.class).execute();

                            for (Lineup lineup : lineupList) {
                                // Each lineup gets a ChannelTask over the saved services. Its
                                // Channel rows are then queried to build a comma-separated station
                                // list; for example, stations 101, 202 and 303 give "101,202,303".
                                ChannelTask chTask = new ChannelTask(lineup.lineupId, serviceInformationList);
                                chTask.start();

                                //get stationIds
                                List<Channel> stationids = new Select().from(Channel.class).where("lineupId = ?", lineup.lineupId).execute();

                                if (stationids != null && !stationids.isEmpty()) {
                                    StringBuffer stationIds = new StringBuffer();

                                    for (int i = 0; i < stationids.size(); i++) {
                                        if (i != 0) {
                                            stationIds.append(",");
                                        }

                                        stationIds.append(stationids.get(i).stationId + "");
                                    }

                                    LibDebug.e(TAG, stationIds.toString());

                                    // A ProgramTask is started only for lineups that have at least
                                    // one Channel row, with the window from getGNHourAgo to
                                    // getGNNextDate and "16x9" passed as given.
                                    ProgramTask ptask = new ProgramTask(lineup.lineupId, stationIds.toString(), DateUtils.getGNHourAgo(), DateUtils.getGNNextDate(), "16x9");
                                    ptask.start();
                                }
                            }
                        } else {
                            LibDebug.e(TAG, "getServiceList is null..");
                        }

                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // A null list only hides the loading indicator; the adapter
                                    // and the counts keep their previous contents.
                                    if (mList == null) {
                                        MyUtils.hideLoading();
                                    } else {
                                        Collections.sort(mList, myComparator);

                                        mAdapter.addItems(mList);
                                        mAdapter.notifyDataSetChanged();

                                        String count = String.valueOf(mList.size());
                                        // The plural string is used only for more than one
                                        // service, so a count of 0 or 1 uses the singular string;
                                        // for example, 0 shows "0" with the singular wording.
                                        if (mList.size() > 1) {
                                            total_channel_count.setText(String.format(mActivity.getString(R.string.live_tv_channel_scanning_channels), count));
                                        } else {
                                            total_channel_count.setText(String.format(mActivity.getString(R.string.live_tv_channel_scanning_channel), count));
                                        }

                                        // While scanning, the flag comes from the quality
                                        // checkboxes. Otherwise a service is flagged when isSaved
                                        // matches it by unique id, and isSaved also returns true
                                        // when no saved list could be parsed.
                                        for (ServiceInformation si : mList) {
                                            if (mIsScanning) {
                                                onScanItemSetChecked(si);
                                            } else if (isSaved(si)) { // saved
                                                si.set_need_save(new Boolean(true));
                                            } else {
                                                si.set_need_save(new Boolean(false));
                                            }
                                        }

                                        MyUtils.hideLoading();
                                    }
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        // thread.interrupt() 호출시 clean-up코드
                        LibDebug.e(TAG, "mGetServiceInformationList_t :: interrupt()");
                        Thread.currentThread().interrupt();
                    }
                }
            });
            mGetServiceInformationList_t.start();
        }
    }

    /**
     * Binds the views, builds the list adapter over the current mList, and wires the four quality
     * checkboxes to one shared listener.
     */
    private void initUI() {
        total_channel_count = (QuestrialTextView) getView().findViewById(R.id.total_channel_count);
        scanning_progress = (ProgressBar) getView().findViewById(R.id.scanning_progress);
        // Stretches the progress bar to three times its height.
        scanning_progress.setScaleY(3.0f);
        excellent_channel = (QuestrialTextView) getView().findViewById(R.id.excellent_channel);
        good_channel = (QuestrialTextView) getView().findViewById(R.id.good_channel);
        bad_channel = (QuestrialTextView) getView().findViewById(R.id.bad_channel);
        poor_channel = (QuestrialTextView) getView().findViewById(R.id.poor_channel);
        list = (RecyclerView) getView().findViewById(R.id.list);
        next = (QuestrialTextView) getView().findViewById(R.id.next);
        stop_scan = (QuestrialTextView) getView().findViewById(R.id.stop_scan);
        scan_again = (QuestrialTextView) getView().findViewById(R.id.scan_again);

        scan_again.setOnClickListener(this);
        next.setOnClickListener(this);
        stop_scan.setOnClickListener(this);

        // The adapter starts with the mList reference held at this moment; later lists reach it
        // through addItems.
        mAdapter = new AdapterScannedChannel(mActivity, mList);
        LinearLayoutManager lm = new LinearLayoutManager(mActivity);
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(lm);
        list.setAdapter(mAdapter);

        final CheckBox check_excellent_channel = (CheckBox) getView().findViewById(R.id.check_excellent_channel);
        final CheckBox check_good_channel = (CheckBox) getView().findViewById(R.id.check_good_channel);
        final CheckBox check_bad_channel = (CheckBox) getView().findViewById(R.id.check_bad_channel);
        final CheckBox check_poor_channel = (CheckBox) getView().findViewById(R.id.check_poor_channel);

        excellent_channel.setText(R.string.excellent_channels);
        good_channel.setText(R.string.good_channels);
        bad_channel.setText(R.string.bad_channels);
        poor_channel.setText(R.string.poor_channels);

        // One listener serves all four boxes and branches on the view id. Each box records its
        // state in one quality flag and sets need_save on every listed service in its quality
        // band, then the list is refreshed once.
        CompoundButton.OnCheckedChangeListener checker = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mAdapter != null && mAdapter.getItems() != null) {
                    if (buttonView.getId() == R.id.check_bad_channel) {
                        mCheckGood = isChecked;
                        for (ServiceInformation si : mAdapter.getItems()) {
                            // The "bad" box covers quality above QUALITY_WEAK up to and including
                            // QUALITY_GOOD, and it writes mCheckGood.
                            if (si.get_quality() > WAConfig.QUALITY_WEAK && si.get_quality() <= WAConfig.QUALITY_GOOD) {
                                si.set_need_save(new Boolean(isChecked));
                            }
                        }
                    }

                    if (buttonView.getId() == R.id.check_good_channel) {
                        mCheckStrong = isChecked;
                        for (ServiceInformation si : mAdapter.getItems()) {
                            // The "good" box covers quality above QUALITY_GOOD up to and including
                            // QUALITY_STRONG, and it writes mCheckStrong.
                            if (si.get_quality() > WAConfig.QUALITY_GOOD && si.get_quality() <= WAConfig.QUALITY_STRONG) {
                                si.set_need_save(new Boolean(isChecked));
                            }
                        }
                    }

                    if (buttonView.getId() == R.id.check_excellent_channel) {
                        mCheckExcellent = isChecked;
                        for (ServiceInformation si : mAdapter.getItems()) {
                            // The "excellent" box covers every quality above QUALITY_STRONG, with
                            // no upper limit.
                            if (si.get_quality() > WAConfig.QUALITY_STRONG) {
                                si.set_need_save(new Boolean(isChecked));
                            }
                        }
                    }

                    if (buttonView.getId() == R.id.check_poor_channel) {
                        mCheckWeak = isChecked;
                        for (ServiceInformation si : mAdapter.getItems()) {
                            // The "poor" box covers every quality up to and including
                            // QUALITY_WEAK.
                            if (si.get_quality() <= WAConfig.QUALITY_WEAK) {
                                si.set_need_save(new Boolean(isChecked));
                            }
                        }
                    }

                    mAdapter.notifyDataSetChanged();
                }
            }
        };

        check_excellent_channel.setOnCheckedChangeListener(checker);
        check_good_channel.setOnCheckedChangeListener(checker);
        check_bad_channel.setOnCheckedChangeListener(checker);
        check_poor_channel.setOnCheckedChangeListener(checker);

        // setChecked calls the listener only when the state actually changes, so all four flags
        // become true here only if the layout leaves the boxes unchecked.
        check_excellent_channel.setChecked(true);
        check_good_channel.setChecked(true);
        check_bad_channel.setChecked(true);
        check_poor_channel.setChecked(true);
    }

    private Thread mScanStatus_t = null;
    /**
     * Poll loop for a running scan. Each message starts a new worker that queries scan status and
     * the service list, refreshes the UI, and either schedules the next poll one second later or
     * finishes the scan. The mScanStatus_t field keeps only the newest worker.
     */
    private Handler mH = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Once the fragment is destroyed, messages that are still queued or arriving late
            // start no new worker.
            if (mDestroyed) {
                return false;
            }

            mScanStatus_t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1L);

                        if (mActivity != null) {
                            // When the scan has already been stopped, the bar is filled to 100 and
                            // no further message is scheduled, which ends the loop.
                            if (!mIsScanning) {
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        scanning_progress.setProgress(100);
                                    }
                                });
                            } else {
                                //get scan status
                                mProtocol.getScanStatus(mProtocol.get_session_id());

                                //get service information list
                                mProtocol.getServiceInformationList(mProtocol.get_session_id());

                                // mDestroyed is checked again after the blocking protocol calls,
                                // because the fragment may have been destroyed while they ran.
                                if (mActivity != null && !mDestroyed) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            updateChannelStatus();
                                        }
                                    });

                                    final int progress;
                                    // A missing scan status counts as 0 percent, so the loop keeps
                                    // polling.
                                    if (mProtocol.get_scan_status() != null) {
                                        progress = mProtocol.get_scan_status().get_progress();
                                    } else {
                                        progress = 0;
                                    }

                                    if (mActivity != null) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                scanning_progress.setProgress(progress);
                                            }
                                        });

                                        // For example, progress 40 schedules another poll in one
                                        // second, while progress 100 stops the scan on the UI
                                        // thread, swaps the buttons and runs one final list
                                        // refresh.
                                        if (progress < 100) {
                                            mH.sendEmptyMessageDelayed(0, 1000L);
                                        } else {
                                            if (mActivity != null) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        stopScan();

                                                        stop_scan.setVisibility(View.GONE);
                                                        scan_again.setVisibility(View.VISIBLE);
                                                        next.setVisibility(View.VISIBLE);

                                                        getChannelsForPercent100();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        // thread.interrupt() 호출시 clean-up코드
                        LibDebug.e(TAG, "mScanStatus_t :: interrupt()");
                        Thread.currentThread().interrupt();
                    }
                }
            });
            mScanStatus_t.start();

            // Returning false lets the Handler also call its own handleMessage, which by default
            // does nothing.
            return false;
        }
    });

    /**
     * Set true by startScan's worker once the scan is sent. Cleared by stopScan and by the stop
     * button.
     */
    private boolean mIsScanning = false;
    /**
     * volatile because poll workers read it while onDestroy sets it on another thread.
     */
    private volatile boolean mDestroyed = false;
    private Thread mScanCompletedStatus_s = null;

    /**
     * Runs one last service-list fetch after the scan reaches 100 percent and applies the result
     * with updateChannelStatusForPercent100.
     */
    private void getChannelsForPercent100() {
        if (mScanCompletedStatus_s == null || mScanCompletedStatus_s.getState() == Thread.State.TERMINATED) {
            mScanCompletedStatus_s = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1L);

                        //get service information list
                        mProtocol.getServiceInformationList(mProtocol.get_session_id());

                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    updateChannelStatusForPercent100();
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        // thread.interrupt() 호출시 clean-up코드
                        LibDebug.e(TAG, "mScanCompletedStatus_s :: interrupt()");
                        Thread.currentThread().interrupt();
                    }
                }
            });
        }
        // A Thread can be started only once. This thread is built on the first call and again once
        // it has finished. A later call while it still runs is skipped by isAlive; an
        // IllegalThreadStateException from start() lands in the catch and is only logged.
        try {
            if (!mScanCompletedStatus_s.isAlive()) {
                mScanCompletedStatus_s.start();
            }
        } catch (RuntimeException e) {
            LibDebug.e(TAG, "getChannelsForPercent100() " + e.getMessage());
        }
    }

    private void getChannels() {
    }

    /**
     * Runs on the UI thread after each poll: it takes the protocol's current list, sorts it, shows
     * it with the count, and sets need_save for each non-null service.
     */
    private void updateChannelStatus() {
        if (mActivity != null) {
            mList = mProtocol.get_service_info_list();

            if (mList != null) {
                Collections.sort(mList, myComparator);

                mAdapter.addItems(mList);
                mAdapter.notifyDataSetChanged();

                String count = String.valueOf(mList.size());
                if (mList.size() > 1) {
                    total_channel_count.setText(String.format(mActivity.getString(R.string.live_tv_channel_scanning_channels), count));
                } else {
                    total_channel_count.setText(String.format(mActivity.getString(R.string.live_tv_channel_scanning_channel), count));
                }

                ListIterator<ServiceInformation> service = mList.listIterator();
                if (service != null) {
                    while (service.hasNext()) {
                        ServiceInformation si = service.next();
                        if (si != null) {
                            // getSavedServiceList parses the stored JSON again for every service.
                            // When it yields null, every service is marked for saving.
                            if (getSavedServiceList() == null) {
                                si.set_need_save(new Boolean(true));
                            } else {
                                if (mIsScanning) {
                                    onScanItemSetChecked(si);
                                } else if (isSaved(si)) {
                                    si.set_need_save(new Boolean(true));
                                } else {
                                    si.set_need_save(new Boolean(false));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same display as updateChannelStatus, but when a saved list exists every flag comes from the
     * quality checkboxes, whether or not mIsScanning is set.
     */
    private void updateChannelStatusForPercent100() {
        if (mActivity != null) {
            mList = mProtocol.get_service_info_list();

            if (mList != null) {
                Collections.sort(mList, myComparator);

                mAdapter.addItems(mList);
                mAdapter.notifyDataSetChanged();

                String count = String.valueOf(mList.size());
                if (mList.size() > 1) {
                    total_channel_count.setText(String.format(mActivity.getString(R.string.live_tv_channel_scanning_channels), count));
                } else {
                    total_channel_count.setText(String.format(mActivity.getString(R.string.live_tv_channel_scanning_channel), count));
                }

                for (ServiceInformation si : mList) {
                    if (getSavedServiceList() == null) {
                        si.set_need_save(new Boolean(true));
                    } else {
                        onScanItemSetChecked(si);
                    }
                }
            }
        }
    }

    /**
     * Maps quality onto the four checkbox flags. Any value outside the three upper bands,
     * including one above QUALITY_MAX, falls through to mCheckWeak.
     */
    private void onScanItemSetChecked(ServiceInformation serviceInformation) {
        if (serviceInformation.get_quality() > WAConfig.QUALITY_STRONG && serviceInformation.get_quality() <= WAConfig.QUALITY_MAX) {
            serviceInformation.set_need_save(new Boolean(mCheckExcellent));
        } else if (serviceInformation.get_quality() > WAConfig.QUALITY_GOOD && serviceInformation.get_quality() <= WAConfig.QUALITY_STRONG) {
            serviceInformation.set_need_save(new Boolean(mCheckStrong));
        } else if (serviceInformation.get_quality() > WAConfig.QUALITY_WEAK && serviceInformation.get_quality() <= WAConfig.QUALITY_GOOD) {
            serviceInformation.set_need_save(new Boolean(mCheckGood));
        } else {
            serviceInformation.set_need_save(new Boolean(mCheckWeak));
        }
    }

    /**
     * Returns true when no saved list can be parsed, and false when one is parsed but no entry
     * shares this service's unique id. An empty id on either side never counts as a match. The
     * local list shadows the field mList.
     */
    private boolean isSaved(ServiceInformation si) {
        boolean result = true;

        ArrayList<ServiceInformation> mList = getSavedServiceList();
        if (mList != null) {
            for (ServiceInformation s : mList) {
                String uniq_id_1 = s.get_unique_id();
                String uniq_id_2 = si.get_unique_id();

                if (TextUtils.isEmpty(uniq_id_1) || TextUtils.isEmpty(uniq_id_2)) {
                } else if (uniq_id_1.equals(uniq_id_2)) {
                    return true;
                }
            }

            result = false;
        }

        return result;
    }

    /**
     * Clears guide data, starts the asynchronous fetch that only stores "serviceList" in
     * preferences, then rebuilds channels and programs for each lineup from the field mList. Its
     * ChannelTask and ProgramTask steps match onUIUpdate.
     */
    private void getServerSaveServiceList() {
        MyData.getInstance().deleteGN();

        getServiceList();

        List<Lineup> lineupList = new Select().from(Lineup.class).execute();

        for (Lineup lineup : lineupList) {
            ChannelTask chTask = new ChannelTask(lineup.lineupId, mList);
            chTask.start();

            //get stationIds
            List<Channel> stationids = new Select().from(Channel.class).where("lineupId = ?", lineup.lineupId).execute();

            if (stationids != null && !stationids.isEmpty()) {
                StringBuffer stationIds = new StringBuffer();

                for (int i = 0; i < stationids.size(); i++) {
                    if (i != 0) {
                        stationIds.append(",");
                    }

                    stationIds.append(stationids.get(i).stationId + "");
                }

                ProgramTask ptask = new ProgramTask(lineup.lineupId, stationIds.toString(), DateUtils.getGNHourAgo(), DateUtils.getGNNextDate(), "16x9");
                ptask.start();
            }
        }
    }

    /**
     * Parses the "serviceList" preference through MyUtils.getServiceListFromJson and returns
     * whatever that produces. The stored string comes from getExtra or saveExtra.
     */
    private ArrayList<ServiceInformation> getSavedServiceList() {

        String serviceList = MyPref.getInstance(mActivity).getString("serviceList", "");
        ArrayList<ServiceInformation> mList = null;

        if (serviceList == null) {
            mList = null;
        } else {
            mList = MyUtils.getServiceListFromJson(serviceList);
        }

        return mList;
    }

    /**
     * Fetches the "serviceList" extra and only stores it; a failure is ignored.
     */
    private void getServiceList() {
        getExtra("serviceList", new GetExtraListener() {
            @Override
            public void ok(final String value) {
                LibDebug.d(TAG, value);
                MyPref.getInstance(mActivity).putString("serviceList", value);
            }

            @Override
            public void fail(String key) {
            }
        });
    }

    /**
     * Posts the key to "extra/get" and reads the XML reply into ExtraGetOk with the Simple XML
     * Persister. A null result, an empty key, a parse exception or a network error each call
     * fail(key); otherwise ok receives the returned value. The network-error path also hides the
     * loading indicator.
     */
    private void getExtra(final String key, final GetExtraListener listener) {
        ExtraGetParam es = new ExtraGetParam();
        es.key = key;

        WebApi.getInstance().callApi(mActivity, "extra/get", es, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String response) {
                Serializer serializer = new Persister();

                try {
                    ExtraGetOk ok = serializer.read(ExtraGetOk.class, response);
                    if (ok != null) {
                        if (TextUtils.isEmpty(ok.key)) {
                            listener.fail(key);
                        } else {
                            listener.ok(ok.value);
                        }
                    } else {
                        listener.fail(key);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.fail(key);
                }
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                MyUtils.hideLoading();
                listener.fail(key);
            }
        });
    }

    /**
     * Callback pair for getExtra: ok carries the returned value, fail carries the requested key.
     */
    interface GetExtraListener {
        public void ok(String value);

        public void fail(String key);
    }

    private Thread mDownloadGN_t = null;

    /**
     * Downloads guide data for the chosen services, then reports to the completion dialog. The
     * service list comes from mList if that is non-empty, else from the stored JSON, else from the
     * device after a fresh connect. A failed connect returns early, showing the warning dialog
     * only for E_API_CONNECT.
     */
    private void downloadGN() {
        mDownloadGN_t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1L);

                    // getContext() is used here while other reads use mActivity; both resolve to
                    // the hosting activity's preferences when the fragment is attached.
                    String postal_code = MyPref.getInstance(getContext()).getString("current_postal_code", "90001");

                    List<ServiceInformation> list = null;
                    if (mList == null || mList.isEmpty()) {
                        String json = MyPref.getInstance(mActivity).getString("serviceList", "");
                        if (TextUtils.isEmpty(json)) {
                            int result = 0;

                            //connect
                            result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                            if (result != 0) {
                                if (result == Protocol.E_API_CONNECT) {
                                    if (mActivity != null) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (mActivity != null) {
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
                                                            startActivity(new Intent(mActivity, AConnect.class));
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
                                            }
                                        });
                                    }
                                }

                                return;
                            } else {
                                //get service information list
                                mProtocol.getServiceInformationList(mProtocol.get_session_id());

                                list = mProtocol.get_service_info_list();
                            }
                        } else {
                            list = MyUtils.getServiceListFromJson(json);
                        }
                    } else {
                        list = mList;
                    }

                    // A normal run clears only the service information table, while quick mode
                    // wipes every table through deleteAllTable.
                    if (!mIsQuick) {
                        new Delete().from(TServiceInformation.class).execute();
                    } else {
                        MyData.getInstance().deleteAllTable();
                    }

                    // The lineup lookup runs for "USA" and the stored postal code before the
                    // Lineup table is queried for the per-lineup channel and program downloads.
                    LineupTask ltask = new LineupTask("USA", postal_code);
                    ltask.start();

                    List<Lineup> lineupList = new Select().from(Lineup.class).execute();

                    for (Lineup lineup : lineupList) {
                        ChannelTask chTask = new ChannelTask(lineup.lineupId, list);
                        chTask.start();

                        //get stationIds
                        List<Channel> stationids = new Select().from(Channel.class).where("lineupId = ?", lineup.lineupId).execute();

                        if (stationids != null && !stationids.isEmpty()) {
                            StringBuffer stationIds = new StringBuffer();

                            for (int i = 0; i < stationids.size(); i++) {
                                if (i != 0) {
                                    stationIds.append(",");
                                }

                                stationIds.append(stationids.get(i).stationId + "");
                            }

                            ProgramTask ptask = new ProgramTask(lineup.lineupId, stationIds.toString(), DateUtils.getGNHourAgo(), DateUtils.getGNNextDate(), "16x9");
                            ptask.start();
                        }
                    }

                    // With no Program rows the dialog is still told the download is complete, but
                    // no timestamps are saved and no scan list is uploaded.
                    long count = new Select().from(Program.class).count();
                    if (count < 1) {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (mActivity != null) {
                                        if (mFChannelCompleted != null) {
                                            mFChannelCompleted.setChannelInfoStatusTxt(getResources().getString(R.string.channel_info_download_complete));
                                            mFChannelCompleted.setGoToNextVisible(true);
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        // "last_gn_updated_time" records now, and "latest_gn_updated_time" records
                        // the millisecond value of getGNNextDate.
                        MyPref.getInstance(mActivity).putLong("last_gn_updated_time", DateUtils.now());
                        MyPref.getInstance(mActivity).putLong("latest_gn_updated_time", DateUtils.dateToMs(DateUtils.getGNNextDate()));

                        //get device info
                        mProtocol.getDeviceInfo(mProtocol.get_session_id());
                        // mDeviceInfo is assigned before the UI post below, so
                        // extraSetMultipleForScanList can read its software version.
                        mDeviceInfo = mProtocol.get_device_info();

                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (mActivity != null) {
                                        if (mFChannelCompleted != null) {
                                            mFChannelCompleted.setChannelInfoStatusTxt(getResources().getString(R.string.channel_info_download_complete));
                                            mFChannelCompleted.setGoToNextVisible(true);
                                        }

                                        extraSetMultipleForScanList();
                                    }
                                }
                            });
                        }
                    }
                } catch (InterruptedException e) {
                    // thread.interrupt() 호출시 clean-up코드
                    LibDebug.e(TAG, "mDownloadGN_t :: interrupt()");
                    Thread.currentThread().interrupt();
                }
            }
        });
        mDownloadGN_t.start();
    }

    /**
     * Uploads one ScanList record per service in the field mList as the "scanList" extra, then
     * calls saveExtra whether the request succeeds or fails. With an empty or null mList nothing
     * is sent and saveExtra does not run.
     */
    private void extraSetMultipleForScanList() {
        if (mList != null && !mList.isEmpty()) {
            //set extra
            String zip = MyPref.getInstance(mActivity).getString("current_postal_code", "90001");

            List<ScanList> scanLists = new ArrayList<>();
            for (int i = 0; i < mList.size(); i++) {
                ScanList scanList = new ScanList();

                scanList.setUniqueId(mList.get(i).get_unique_id());
                scanList.setMajorNo(mList.get(i).get_major_channel_number());
                scanList.setMinorNo(mList.get(i).get_minor_channel_number());
                // activeEnable is "1" for a service marked for saving and "0" otherwise.
                if (mList.get(i).get_need_save()) {
                    scanList.setActiveEnable("1");
                } else {
                    scanList.setActiveEnable("0");
                }

                // gnExist is "1" when some Channel row's serviceInformationId equals this
                // service's unique id, which marks services that got guide data.
                Channel exist = new Select().from(Channel.class).where("serviceInformationId = ?", mList.get(i).get_unique_id()).executeSingle();
                if (exist == null) {
                    scanList.setGnExist("0");
                } else {
                    scanList.setGnExist("1");
                }

                scanList.setZip(zip);
                scanList.setShortName(mList.get(i).get_short_name());
                scanList.setFrequency(String.valueOf(mList.get(i).get_frequency()));
                scanList.setQuality(String.valueOf(mList.get(i).get_quality()));
                scanLists.add(scanList);
            }

            Collection<Extra> extras = new ArrayList<>();
            Extra extra = new Extra();
            extra.key = "scanList";

            // The JSON is built with the device's software version and URL-encoded before it is
            // sent.
            String json = MyUtils.makeExtraSetForScanList(mActivity, scanLists, mDeviceInfo.get_sw_version()).toString();
            LibDebug.e(TAG, json);
            extra.value = URLEncoder.encode(json);

            extras.add(extra);

            ExtraSetMultipleParam pa = new ExtraSetMultipleParam();
            pa.extra = extras;

            WebApi.getInstance().callApi(mActivity, "extra/setmultiple", pa, new WebApi.ApiCallBack() {
                @Override
                public void onResponse(String response) {
                    saveExtra();
                }

                @Override
                public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                    saveExtra();
                }
            });
        }
    }

    /**
     * Sends one extra to "extra/set", keyed by the stored device name. Its value is URL-encoded
     * JSON of the device IP, postal code, Wi-Fi SSID, smart-install flag and scan time. Parse
     * errors in the reply are only printed.
     */
    private void saveExtraSingle() {
        ExtraSetParam es = new ExtraSetParam();
        es.key = MyPref.getInstance(mActivity).getString("current_watch_air_name", "");

        String neo_ip = ApplicationHelper.getInstance().getNeoIp();
        String zip = MyPref.getInstance(mActivity).getString("current_postal_code", "90001");
        String ssid = MyPref.getInstance(mActivity).getString("connected_wifi_router", "");
        String smart_installled = MyPref.getInstance(mActivity).getString("smart_installed", "1");
        String service_list_created = MyPref.getInstance(mActivity).getString("service_list_created", "0");

        JSONObject object = MyUtils.makeExtraString(neo_ip, zip, ssid, smart_installled, service_list_created);
        String enc = object.toString();

        es.value = URLEncoder.encode(enc);

        WebApi.getInstance().callApi(mActivity, "extra/set", es, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String response) {
                Serializer serializer = new Persister();

                try {
                    ExtraSetOk ok = serializer.read(ExtraSetOk.class, response);
                } catch (Exception e) {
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
     * Sends "serviceListCreated" and the current service list as JSON to "extra/setmultiple". On a
     * reply that parses, it continues with saveExtraSingle; a network error only hides the loading
     * indicator.
     */
    private void saveExtra() {
        Collection<Extra> extras = new ArrayList<>();
        Extra extra = new Extra();
        extra.key = "serviceListCreated";
        // Falls back to the current UTC time when startScan never stored a scan time.
        extra.value = MyPref.getInstance(mActivity).getString("service_list_created", "" + DateUtils.utc());
        extras.add(extra);

        Extra extra1 = new Extra();
        extra1.key = "serviceList";
        String json = MyUtils.getServiceListToJson().toString();
        extra1.value = URLEncoder.encode(json);
        extras.add(extra1);

        // The URL-encoded string is what is stored here, while getExtra stores the server's value
        // as returned.
        MyPref.getInstance(mActivity).putString("serviceList", extra1.value);

        ExtraSetMultipleParam pa = new ExtraSetMultipleParam();
        pa.extra = extras;

        WebApi.getInstance().callApi(mActivity, "extra/setmultiple", pa, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String response) {

                Serializer serializer = new Persister();

                try {
                    ExtraSetMultipleOk ok = serializer.read(ExtraSetMultipleOk.class, response);
                    // saveExtraSingle sits after the read inside the try, so a reply that fails to
                    // parse skips it.
                    saveExtraSingle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                MyUtils.hideLoading();
            }
        });
    }
    //*****************************************
    // Click Listener
    //*****************************************
    @Override
    public void onClick(View v) {
        // A scan starts only when none is running, but the buttons switch to the scanning layout
        // either way.
        if (v.getId() == R.id.scan_again) {
            if (!mIsScanning) {
                startScan();
            }

            stop_scan.setVisibility(View.VISIBLE);
            scan_again.setVisibility(View.GONE);
            next.setVisibility(View.GONE);
        } else if (v.getId() == R.id.stop_scan) {
            // Pending poll messages are removed first so no new poll worker starts after the stop.
            mH.removeMessages(0);

            scanning_progress.setProgress(100);
            mIsScanning = false;

            stopScan();

            stop_scan.setVisibility(View.GONE);
            scan_again.setVisibility(View.VISIBLE);
            next.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.next) {
            // With at least one item, next proceeds only if one or more services are marked for
            // saving; a null item list skips the check.
            if (mAdapter.getItems() != null) {
                int count = 0;

                for (ServiceInformation si : mAdapter.getItems()) {
                    if (si.get_need_save()) {
                        count++;
                    }
                }

                if (count == 0) {
                    MyToast.show(mActivity, R.string.please_select_more_than_one);

                    return;
                }
            }

            onScanCompletedGoToNext();

            downloadGN();
        }
    }

    /**
     * Callbacks from the completion dialog. Back and cancel both cancel the dialog, destroy
     * releases it, and only button id 2 leaves this screen.
     */
    private IDialogInterface mIDialogInterface = new IDialogInterface() {
        @Override
        public int onDialogReady() {
            return 0;
        }

        @Override
        public int onDialogDestroy() {
            if (mFChannelCompleted != null) {
                mFChannelCompleted.deInit();
                mFChannelCompleted = null;
            }

            return 0;
        }

        @Override
        public int onDialogResult(int popup_id) {
            return 0;
        }

        @Override
        public int onDialogBackPressed() {
            Log.d("Robin_Debug", "onDialogBackPressed()");
            if (mFChannelCompleted != null) {
                mFChannelCompleted.cancel();
            }

            // Shows layout_1 again, undoing the hide in onScanCompletedGoToNext so the scan list
            // is visible after backing out.
            getView().findViewById(R.id.layout_1).setVisibility(View.VISIBLE);

            return 0;
        }

        @Override
        public int onDialogCancelPressed() {
            Log.d("Robin_Debug", "onDialogCancelPressed()");

            if (mFChannelCompleted != null) {
                mFChannelCompleted.cancel();
            }

            return 0;
        }

        @Override
        public int onDialogBtnEvent(int id) {
            switch (id) {
                case 2:
                    if (mFChannelCompleted != null) {
                        mFChannelCompleted.cancel();
                    }

                    // With "progress" set, the app goes on to AMain; otherwise RESULT_OK goes back
                    // to the activity that opened this one. Either way the current activity
                    // finishes.
                    if (mIsProgress) {
                        startActivity(new Intent(mActivity, AMain.class));
                        mActivity.finish();
                    } else {
                        mActivity.setResult(Activity.RESULT_OK);
                        mActivity.finish();
                    }
                    break;
            }

            return 0;
        }
    };

    /**
     * Needs the view to exist, since it hides layout_1. It is called from onViewCreated and from
     * the next button, and the dialog created here is reused on later calls.
     */
    public void onScanCompletedGoToNext() {
        getView().findViewById(R.id.layout_1).setVisibility(View.GONE);

        if (mFChannelCompleted == null) {
            mFChannelCompleted = new FChannelCompleted(mActivity, mIDialogInterface);
        }

        if (mFChannelCompleted != null) {
            mFChannelCompleted.show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only an Activity context is stored, and it is the guard that most methods check before
        // touching the UI or preferences.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onStart() {
        LibDebug.d(TAG, "FChannel => onStart()");

        super.onStart();
    }

    @Override
    public void onResume() {
        LibDebug.d(TAG, "FChannel => onResume()");

        super.onResume();
    }

    @Override
    public void onPause() {
        LibDebug.d(TAG, "FChannel => onPause()");

        super.onPause();
    }

    @Override
    public void onStop() {
        LibDebug.d(TAG, "FChannel => onStop()");

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        LibDebug.d(TAG, "FChannel => onDestroyView()");

        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        // System.gc only asks the runtime for a collection before the default low-memory handling
        // runs.
        System.gc();

        super.onLowMemory();
    }
}
