/*
 * Shows a device's recordings in three horizontal lists and a search grid: finished files not
 * being recorded, files matched to an active recording, and scheduled airings, plus a banner for
 * the selected item and a TVoIP row. onCreateView calls init, which opens a protocol session and
 * checks the network on a worker thread, then starts polling through the handler mH; each poll
 * runs getRecordingFileList on a new thread. That thread calls getStatusAll, refetches the PVR
 * list and the schedule list only when their sequence numbers changed, posts resetRecordings and
 * resetSchedules to the UI thread, and re-arms mH while the fragment is resumed. mRecordings,
 * mSchedules and mRecInfos are written on worker threads and read on the UI thread, and the maps
 * from GNChannel to PVRFile or XMLScheduleItem let the click listeners and banner find the data
 * behind a list item. The tab filter, keyword search, "see all" expansion and TVoIP sync all
 * rebuild from this cached state, with no extra device request.
 */
package com.obsavel.watchair.android.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.obsavel.watchair.android.mobile.adapter.AdapterXMLAiring;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.db.MyData;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.dialog.NeoLoading;
import com.obsavel.watchair.android.mobile.gracenote.GNAiring;
import com.obsavel.watchair.android.mobile.gracenote.GNChannel;
import com.obsavel.watchair.android.mobile.gracenote.GNProgram;
import com.obsavel.watchair.android.mobile.net.MyClient;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.storage.PVRFile;
import com.obsavel.watchair.android.mobile.protocol.storage.PVRFiles;
import com.obsavel.watchair.android.mobile.protocol.storage.RecInfo;
import com.obsavel.watchair.android.mobile.protocol.storage.RecordingStatus;
import com.obsavel.watchair.android.mobile.protocol.storage.StatusAll;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.DisplayUtils;
import com.obsavel.watchair.android.mobile.utils.GridSpacingItemDecoration;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;
import com.obsavel.watchair.android.mobile.view.RecordingBannerView;
import com.obsavel.watchair.android.mobile.xml.XMLScheduleItem;
import com.obsavel.watchair.android.mobile.xml.XMLSchedules;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaGetOK;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaGetParam;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaNewOK;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaNewParam;
import com.obsavel.watchair.android.mobile.xml.web.Antennameta;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class FRecording extends FragmentBase implements View.OnClickListener {
    private static final String TAG = "FRecording";

    /**
     * Polling interval in milliseconds; with 3000 the handler runs getRecordingFileList about
     * every three seconds, but only while mIsActivated is true.
     */
    private static final int SEND_MESSAGE_DELAY = 3000;

    /**
     * Codes passed to onListSorting; its switch has cases only for the watch-now and
     * recording-later codes, so the recording-now code would leave every list untouched.
     */
    private static final int TARGET_WATCH_NOW_LIST = 1;
    private static final int TARGET_RECORDING_NOW_LIST = 2;
    private static final int TARGET_RECORDING_LATER_LIST = 3;

    /**
     * Root view inflated in onCreateView; initUI does nothing while it is null.
     */
    private View _view = null;
    /**
     * Captured in onCreateView; the worker threads post every UI change through its runOnUiThread,
     * and getRecordingFileList only reschedules itself while it is null.
     */
    private Activity mActivity = null;
    private Context mContext = null;

    /**
     * Set by init; onResume restarts polling only once init has run, so a resume before the view
     * exists schedules nothing.
     */
    private boolean isOnCreate = false;

    private ProtocolManager mProtocolManager = null;
    /**
     * Session used by the polling thread; init creates it, and setTvoIpRunnable replaces it with a
     * new one that later polls then use.
     */
    private Protocol mProtocol = null;

    private String mKeyword = null;

    private LinearLayout mContainerSearch = null;
    private QuestrialTextView mSearchKeyword = null;
    private QuestrialTextView mSearchBack = null;
    private AdapterXMLAiring mAdapterSearch = null;
    /**
     * Points at the search adapter's own list via getItems, so clearing or adding here changes the
     * adapter's data directly; the other three list fields follow the same aliasing rule.
     */
    private List<GNChannel> mListSearch = null;
    private RecyclerView mRecyclerSearch = null;

    private LinearLayout mContainerWatchNow = null;
    private QuestrialTextView mSeeAllWatchNow = null;
    private AdapterXMLAiring mAdapterWatchNow = null;
    /**
     * Finished PVR files that no active RecInfo matches.
     */
    private List<GNChannel> mListWatchNow = null;
    private RecyclerView mRecyclerWatchNow = null;

    private LinearLayout mContainerRecordingNow = null;
    private QuestrialTextView mSeeAllRecordingNow = null;
    private AdapterXMLAiring mAdapterRecordingNow = null;
    /**
     * PVR files whose station id and start time match an active RecInfo from the last status.
     */
    private List<GNChannel> mListRecordingNow = null;
    private RecyclerView mRecyclerRecordingNow = null;

    private LinearLayout mContainerRecordingLater = null;
    private QuestrialTextView mSeeAllRecordingLater = null;
    private AdapterXMLAiring mAdapterRecordingLater = null;
    /**
     * Scheduled airings, limited by addByStartTime to those starting after the current time.
     */
    private List<GNChannel> mListRecordingLater = null;
    private RecyclerView mRecyclerRecordingLater = null;

    private NestedScrollView mScrollView = null;

    /**
     * The list currently expanded into a grid by "see all", or null; onConfigurationChanged
     * re-expands it so the column count follows the new orientation.
     */
    private RecyclerView mCurrentRecycler = null;

    private LinearLayout mBannerContainer = null;
    /**
     * Replaced by a new instance on every setBanner call, so its setters must be called after
     * setBanner or they act on a discarded view.
     */
    private RecordingBannerView mBannerView = null;

    /**
     * Row shown while TVoIP is on; clicking it asks the user to turn TVoIP off.
     */
    private LinearLayout mTvoIP = null;

    /**
     * Tab filter as the decimal string of a tab number from 0 to 5 computed in the rebuild loops;
     * null or empty means every item is shown.
     */
    private String mCurrentTab = null;

    private XMLSchedules mSchedules = null;
    /**
     * Last PVR list read from the protocol; written on the polling thread and read by
     * resetRecordings on the UI thread.
     */
    private PVRFiles mRecordings = null;
    /**
     * Keys are the GNChannel objects built during the last resetRecordings and placed in
     * mListWatchNow, so a click or sort looks up the file behind that exact list entry.
     */
    private HashMap<GNChannel, PVRFile> mRecordingMap = new HashMap<GNChannel, PVRFile>();
    private HashMap<GNChannel, PVRFile> mRecordingNowMap = new HashMap<GNChannel, PVRFile>();
    /**
     * Filled by resetSchedules and onKeywordChanged; resetSchedules puts every parsed schedule
     * item here, including ones its filters keep out of the list.
     */
    private HashMap<GNChannel, XMLScheduleItem> mSchedulesMap = new HashMap<GNChannel, XMLScheduleItem>();

    private NeoLoading mLoading = null;

    /**
     * File count from the PVR list; reset to 0 in initUI and set only inside the onCreate thread
     * body.
     */
    private int mGetRecordingFileNum = 0;
    /**
     * Active recordings from the last successful status; resetRecordings matches each PVR file
     * against this list, and it keeps its previous value when a status carries no recording block.
     */
    ArrayList<RecInfo> mRecInfos = null;
    /**
     * Station id taken from the last RecInfo examined in resetRecordings; cleared whenever status
     * fails or carries no recording block.
     */
    private Long mCurrentStationId = null;
    private String mRecordingStartTime = "";

    /**
     * Last schedule and PVR sequence numbers seen; starting at -1 means the first status reporting
     * any other value sets both fetch flags, and init resets them so a new view refetches
     * everything.
     */
    private int mScheduleListSeqNumber = -1;
    private int mPVRListSeqNumber = -1;
    /**
     * Set by getStatusAll when a sequence number changes, then consumed and cleared by the polling
     * thread after its fetch.
     */
    private boolean mIsGetScheduleList = false;
    private boolean mIsGetPVRList = false;

    /**
     * True between onResume and onPause; every reschedule of mH checks it, so polling stops after
     * the pass that is running when the fragment pauses.
     */
    private boolean mIsActivated = false;

    /**
     * Used by the recording-now list: the banner shows the item, then receives its file from
     * mRecordingNowMap through setRecordingPvrFile rather than setPvrFile.
     */
    private AdapterXMLAiring.OnAiringClickListener mOnRecordingClickListener = new AdapterXMLAiring.OnAiringClickListener() {
        @Override
        public void onClick(GNChannel item) {
            if (item != null) {
                setBanner(item);
                mBannerView.setRecordingPvrFile(mRecordingNowMap.get(item));
            }
        }
    };

    /**
     * Used by the watch-now list: the banner receives the item's finished file from mRecordingMap.
     */
    private AdapterXMLAiring.OnAiringClickListener mOnWatchClickListener = new AdapterXMLAiring.OnAiringClickListener() {
        @Override
        public void onClick(GNChannel item) {
            if (item != null) {
                setBanner(item);
                mBannerView.setPvrFile(mRecordingMap.get(item));
            }
        }
    };

    /**
     * Shared by the search and recording-later lists; both store their items in mSchedulesMap, so
     * one lookup serves both.
     */
    private AdapterXMLAiring.OnAiringClickListener mOnAiringClickListener = new AdapterXMLAiring.OnAiringClickListener() {
        @Override
        public void onClick(GNChannel item) {
            if (item != null) {
                setBanner(item);
                mBannerView.setSchedule(mSchedulesMap.get(item));
            }
        }
    };

    /**
     * Rebuilds the recording and schedule lists from the cached mRecordings and mSchedules with
     * the new tab filter, without a device request; ignored until onCreateView has captured the
     * Activity.
     */
    @Override
    public void onTabChanged(String tab) {
        if (mActivity != null) {
            mCurrentTab = tab;

            resetSchedules();
            resetRecordings();
        }
    }

    /**
     * An empty keyword leaves search mode: hide() then show() ends with the search container gone
     * and the three sections visible. Otherwise the search grid is rebuilt from the cached
     * schedule items whose first airing's title contains the keyword, with the same tab filter as
     * the other lists.
     */
    @Override
    public void onKeywordChanged(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            hide();
            show();
        } else {
            mKeyword = keyword;
            mListSearch = mAdapterSearch.getItems();
            // Cleared first, so when there are no schedules the grid ends empty and the three
            // sections stay visible, since hide() below is skipped.
            mListSearch.clear();

            if (mSchedules != null && mSchedules.scheduleBody != null && mSchedules.scheduleBody.ScheduleList != null
                    && mSchedules.scheduleBody.ScheduleList.scheduleItem != null
                    && !mSchedules.scheduleBody.ScheduleList.scheduleItem.isEmpty()) {

                XMLScheduleItem xsi = null;
                GNChannel channel = null;
                GNAiring airing = null;
                GNProgram program = null;
                for (int i = 0; i < mSchedules.scheduleBody.ScheduleList.scheduleItem.size(); i++) {
                    xsi = mSchedules.scheduleBody.ScheduleList.scheduleItem.get(i);
                    // Type comes from the schedule item, while every other field of the channel
                    // comes from the JSON in UserParams.
                    channel = new GNChannel();
                    channel.type = xsi.Type;
                    try {
                        // UserParams holds a JSON array; only its first object is parsed, and an
                        // empty array adds nothing.
                        JSONArray array = new JSONArray(xsi.UserParams);
                        if (array != null && array.length() != 0) {
                            JSONObject job = array.getJSONObject(0);
                            channel.parse(job);
                            List<GNAiring> airings = channel.airings;
                            if (airings != null && !airings.isEmpty()) {
                                airing = airings.get(0);
                                program = airing.program;
                                if (program != null) {
                                    if (TextUtils.isEmpty(mCurrentTab)) {
                                        // String.contains is case-sensitive: keyword "News"
                                        // matches the title "Evening News" but not "evening news".
                                        if (program.title.contains(keyword)) {
                                            // Stored in mSchedulesMap as well, so
                                            // mOnAiringClickListener can show the schedule for a
                                            // search hit.
                                            mSchedulesMap.put(channel, xsi);
                                            mListSearch.add(channel);
                                        }
                                    } else {
                                        // Tab numbers: a Show is 5 if news, else 4 if family, else
                                        // 0; an Episode 5, 4 or 1 by the same checks; a Movie 4 if
                                        // family, else 2, with no news check; Sports 3; any other
                                        // entity type stays -1 and matches no tab. An Episode that
                                        // is family but not news gets 4, so it appears only when
                                        // mCurrentTab is "4".
                                        int tab = -1;
                                        if (program.entityType.equals("Show")) {
                                            if (MyData.getInstance().isNewsAiring(airing.program)) {
                                                tab = 5;
                                            } else if (MyData.getInstance().isFamilyProgram(airing, airing.program)) {
                                                tab = 4;
                                            } else {
                                                tab = 0;
                                            }
                                        } else if (program.entityType.equals("Episode")) {
                                            if (MyData.getInstance().isNewsAiring(airing.program)) {
                                                tab = 5;
                                            } else if (MyData.getInstance().isFamilyProgram(airing, airing.program)) {
                                                tab = 4;
                                            } else {
                                                tab = 1;
                                            }
                                        } else if (program.entityType.equals("Movie")) {
                                            if (MyData.getInstance().isFamilyProgram(airing, airing.program)) {
                                                tab = 4;
                                            } else {
                                                tab = 2;
                                            }
                                        } else if (program.entityType.equals("Sports")) {
                                            tab = 3;
                                        }

                                        // The tab is compared as a string, so mCurrentTab must be
                                        // the plain decimal form such as "3".
                                        if (mCurrentTab.equals("" + tab)) {
                                            if (program.title.contains(keyword)) {
                                                mSchedulesMap.put(channel, xsi);
                                                mListSearch.add(channel);
                                            }

                                        }
                                    }
                                }
                            }

                        }
                    } catch (JSONException e) {
                        // A malformed UserParams skips only this schedule item; the loop goes on
                        // with the next.
                        e.printStackTrace();
                    }
                }

                // Summary with the hit count and the keyword, e.g. 2 matches for "News" fills the
                // format with "2" and "News".
                String txt = String.format(getString(R.string.search_result_programs_by), String.valueOf(mListSearch.size()), keyword);
                mSearchKeyword.setText(txt);
                mKeyword = keyword;

                // Switches to search mode only when there were schedules to search.
                hide();
            }
            mAdapterSearch.notifyDataSetChanged();

        }
    }

    /**
     * Every message runs a poll whatever its content; all senders use what 0, so removeMessages(0)
     * cancels any pending poll.
     */
    private Handler mH = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            getRecordingFileList();

            return true;
        }
    });

    /**
     * Without an Activity it only re-arms the timer while resumed. Otherwise one worker thread
     * runs status, the conditional PVR and schedule fetches, the UI rebuilds and the re-arm in
     * that order.
     */
    public void getRecordingFileList() {
        if (mActivity == null) {
            mH.removeMessages(0);
            if (mIsActivated) {
                mH.sendEmptyMessageDelayed(0, SEND_MESSAGE_DELAY);
            }
            return;
        }

        Thread th = new Thread(new Runnable() {

            @Override
            public void run() {

                // Must come first: it sets the two flags that decide which lists are refetched
                // below.
                getStatusAll();

                if (mIsGetPVRList) {
                    mProtocol.getPvrFileList(mProtocol.get_session_id());
                    // Read on the worker thread; the rebuild posted below reads mRecordings when
                    // it runs, which may be after a later poll has replaced it.
                    mRecordings = mProtocol.get_pvr_files();
                    if (mRecordings != null) {
                        // A null list posts no rebuild, so the lists keep their last contents.
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                resetRecordings();

                            }
                        });
                    }

                    mIsGetPVRList = false;
                }

                if (mIsGetScheduleList) {
                    // Blocking HTTP call; this is why the whole poll runs on a worker thread.
                    getScheduleList();

                    // Posted even when the fetch or parse failed; resetSchedules then works from
                    // the previous mSchedules or clears the later list.
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            resetSchedules();
                        }
                    });

                    mIsGetScheduleList = false;
                }


                // Dismisses the loader shown by init after every pass, so the first completed pass
                // ends it.
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (mLoading != null && mLoading.isShowing()) {
                            mLoading.loadingDismiss();
                        }
                    }
                });


                // Removing first keeps at most one pending poll even if onResume also queued one.
                mH.removeMessages(0);
                if (mIsActivated) {
                    mH.sendEmptyMessageDelayed(0, SEND_MESSAGE_DELAY);
                }

            }
        });

        th.start();
    }

    /**
     * Builds the host address plus "/mml.do?cmd=getschedulelist&sessionid=" and the session id,
     * fetches it synchronously through MyClient and parses the XML with the Simple XML Persister.
     * An empty response or a parse error leaves mSchedules at its previous value; it blocks, so it
     * runs only on worker threads.
     */
    private void getScheduleList() {

        StringBuffer url = new StringBuffer();
        url.append(mProtocolManager.get_host_addr());
        url.append("/mml.do?cmd=getschedulelist");

        url.append("&sessionid=" + mProtocol.get_session_id());

        String response = MyClient.getInstance().requestSync(url.toString(), RequestTag.REQUEST_TAG_GET_SCHEDULE_LIST);
        if (!TextUtils.isEmpty(response)) {
            Serializer serializer = new Persister();
            try {
                mSchedules = serializer.read(XMLSchedules.class, response);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void getStatusAll() {

        // Cleared first so a failed status call never leaves a flag from an earlier pass.
        mIsGetScheduleList = false;
        mIsGetPVRList = false;

        // Zero means success; any other result only clears mCurrentStationId below.
        int result = mProtocol.getStatusAll(mProtocol.get_session_id());

        if (result == 0) {
            StatusAll statusAll = mProtocol.get_status_all();

            if (statusAll == null) {
                mCurrentStationId = null;
            } else {
                // Stored -1 and a reported "7" sets the flag and stores 7; the next poll reporting
                // "7" leaves the flag false, so the list is refetched only after the device
                // reports a change.
                if (mScheduleListSeqNumber != Integer.parseInt(statusAll.getScheduleListSeqNumber())) {
                    LibDebug.e(TAG, "mIsGetScheduleList " + "[" + statusAll.getScheduleListSeqNumber() + "]");

                    mScheduleListSeqNumber = Integer.parseInt(statusAll.getScheduleListSeqNumber());
                    mIsGetScheduleList = true;
                }

                if (mPVRListSeqNumber != Integer.parseInt(statusAll.getPvrListSeqNumber())) {
                    LibDebug.e(TAG, "mIsGetPVRList " + "[" + statusAll.getPvrListSeqNumber() + "]");

                    mPVRListSeqNumber = Integer.parseInt(statusAll.getPvrListSeqNumber());
                    mIsGetPVRList = true;
                }

                // Runs on the polling thread; onWatchAirTVoIPEnable posts its own work to the UI
                // thread.
                onWatchAirTVoIPEnable(statusAll.getTVoIPOnOffEnable());

                // Without a recording block mRecInfos keeps its previous value; only
                // mCurrentStationId is cleared.
                RecordingStatus recordingStatus = statusAll.getRecordingtatus();
                if (recordingStatus != null) {
                    ArrayList<RecInfo> recInfos = recordingStatus.getRecInfoList();
                    mRecInfos = recInfos;
                } else {
                    mCurrentStationId = null;
                }
            }
        } else {
            mCurrentStationId = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This thread is created but never started.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Connects with the device id, 1 and the configured timeout; E_API_CONNECT hides
                // the loader and shows the activity's connect dialog, while other failures do
                // nothing.
                int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                if (result != 0) {
                    //failed connect
                    if (result == Protocol.E_API_CONNECT) {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLoading.hide();
                                    ((BaseActivity) mActivity).showConnectDialog();
                                }
                            });
                        }
                    }
                } else {
                    // After a connection it loads status, the PVR list and the schedule list in
                    // turn, posting a recording rebuild and then a schedule rebuild that also
                    // selects the first watch-now item for the banner.
                    getStatusAll();

                    mProtocol.getPvrFileList(mProtocol.get_session_id());

                    mRecordings = mProtocol.get_pvr_files();

                    if (mRecordings != null) {
                        mGetRecordingFileNum = mRecordings.get_number_of_pvrfiles();

                    }
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                if (mActivity != null) {
                                    resetRecordings();
                                }
                            }
                        });


                        StringBuffer url = new StringBuffer();
                        url.append(mProtocolManager.get_host_addr());
                        url.append("/mml.do?cmd=getschedulelist");

                        url.append("&sessionid=" + mProtocol.get_session_id());

                        String response = MyClient.getInstance().requestSync(url.toString(), RequestTag.REQUEST_TAG_GET_SCHEDULE_LIST);
                        if (!TextUtils.isEmpty(response)) {
                            Serializer serializer = new Persister();
                            try {
                                mSchedules = serializer.read(XMLSchedules.class, response);
                                if (mSchedules != null && mActivity != null) {
                                    mActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (mActivity != null) {
                                                mLoading.hide();
                                                resetSchedules();
                                                if (mListWatchNow != null && !mListWatchNow.isEmpty()) {
                                                    setBanner(mListWatchNow.get(0));
                                                    mBannerView.setPvrFile(mRecordingMap.get(mListWatchNow.get(0)));
                                                }
                                            }
                                        }
                                    });

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }
        });

    }


    @Override
    public void onResume() {

        super.onResume();
        LibDebug.e(TAG, "onResume()");
        mIsActivated = true;
        // Polling resumes three seconds after a resume, not at once; only init starts an immediate
        // poll.
        if (isOnCreate) {
            mH.removeMessages(0);
            mH.sendEmptyMessageDelayed(0, SEND_MESSAGE_DELAY);
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        LibDebug.e(TAG, "onPause()");
        // A poll thread already running finishes its pass but does not reschedule, because it
        // checks this flag.
        mIsActivated = false;
        mH.removeMessages(0);
    }

    @Override
    public void onLowMemory() {

        // Asks the runtime for a collection before the base handling.
        System.gc();
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {

        // Dismisses the loader so it does not outlive the fragment's window.
        if (mLoading != null) {
            mLoading.dismiss();
        }
        mLoading = null;


        System.gc();

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LibDebug.e(TAG, "onCreateView()");
        // Stores the application context when an Activity is present, and uses the inflater's
        // context only when none was set.
        if (getActivity() != null) {
            mActivity = getActivity();
            mContext = getActivity().getApplicationContext();
        }

        if (inflater != null) {
            if (mContext == null) {
                mContext = inflater.getContext();
            }

            _view = inflater.inflate(R.layout.f_recording, container, false);
        }

        // Starts the protocol session and network check before initUI binds the views; the first
        // poll is posted to the UI thread from that check.
        init();

        return _view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        LibDebug.e(TAG, "onViewCreated()");

        super.onViewCreated(view, savedInstanceState);
        // Binds views after inflation; runs on every view creation, while lists and adapters
        // persist across views.
        initUI();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Re-expands the open grid so its column count follows the new orientation.
        if (mCurrentRecycler != null) {
            expandRecyclerView(mCurrentRecycler);
        }
    }

    /**
     * Switches a list to a grid with 5 columns in landscape and 3 in portrait (5 for any other
     * value), with no spacing. Its height becomes two thirds of the system height, e.g. 1920
     * becomes 1920 - 640 = 1280. Only the container of mCurrentRecycler stays visible, so callers
     * must set mCurrentRecycler before calling it.
     */
    private void expandRecyclerView(RecyclerView recyclerView) {
        int orientation = getResources().getConfiguration().orientation;

        int displayCount = 5;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            displayCount = 5;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            displayCount = 3;
        }

        GridLayoutManager gm = new GridLayoutManager(mActivity, displayCount);
        int spacing = 0;
        boolean includeEdge = true;
        // Adds a new decoration on every call rather than replacing one.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(
                displayCount, spacing, includeEdge));
        recyclerView.setLayoutManager(gm);

        int systemHeight = DisplayUtils.getSystemHeight(mActivity);
        systemHeight = systemHeight - systemHeight / 3;
        recyclerView.getLayoutParams().height = systemHeight;

        mContainerSearch.setVisibility(View.GONE);
        mContainerWatchNow.setVisibility(View.GONE);
        mContainerRecordingNow.setVisibility(View.GONE);
        mContainerRecordingLater.setVisibility(View.GONE);

        // Compares against mCurrentRecycler, not the argument, so the container shown is the one
        // recorded by onClick.
        if (mCurrentRecycler == mRecyclerSearch) {
            mContainerSearch.setVisibility(View.VISIBLE);
        }

        if (mCurrentRecycler == mRecyclerWatchNow) {
            mContainerWatchNow.setVisibility(View.VISIBLE);
        }

        if (mCurrentRecycler == mRecyclerRecordingNow) {
            mContainerRecordingNow.setVisibility(View.VISIBLE);
        }

        if (mCurrentRecycler == mRecyclerRecordingLater) {
            mContainerRecordingLater.setVisibility(View.VISIBLE);
        }

        Handler handler = new Handler();
        // The scroll to top is deferred 200 ms so it follows the relayout caused by the new
        // manager and height.
        handler.postDelayed(new Runnable() {
            public void run() {
                mScrollView.fullScroll(NestedScrollView.FOCUS_UP);
            }
        }, 200);

    }

    /**
     * Returns a list to a single horizontal row with wrap-content height, then show() makes all
     * three sections visible and hides the search grid.
     */
    private void unExpandRecyclerView(RecyclerView recyclerView) {
        LinearLayoutManager lm = new LinearLayoutManager(mActivity);
        lm.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(lm);
        recyclerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mScrollView.fullScroll(NestedScrollView.FOCUS_UP);
            }
        }, 200);

    }

    /**
     * Builds the protocol from the stored "email" and "nickname" preferences, defaulting to empty
     * strings. It shows the loader that the first poll pass dismisses and resets the sequence
     * numbers so the first status refetches both lists. The network check runs on a worker thread,
     * and only a passing check starts polling.
     */
    private void init() {
        isOnCreate = true;

        mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();

        String userId = MyPref.getInstance(mActivity).getString("email", "");
        String profileId = MyPref.getInstance(mActivity).getString("nickname", "");
        mProtocol = mProtocolManager.createProtocol(userId, profileId);

        mLoading = new NeoLoading(mActivity);
        mCurrentStationId = null;
        mLoading.show();


        mScheduleListSeqNumber = -1;
        mPVRListSeqNumber = -1;

        // Drops any poll queued for an earlier view before the new session starts.
        mH.removeMessages(0);

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                // Checked off the UI thread; it receives the new protocol.
                if (CheckNetwork.onCheckNetwork(mActivity, mProtocol)) {

                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                            // Delay 0 starts the first poll at once instead of waiting the usual
                            // interval.
                            mH.sendEmptyMessageDelayed(0, 0);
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
    }

    /**
     * Binds the search grid with the same column rule as expandRecyclerView and the three sections
     * as horizontal rows. Lists and adapters are created only when null, so items loaded for an
     * earlier view reappear in the new one.
     */
    private void initUI() {

        if (_view != null) {
            mGetRecordingFileNum = 0;

            mBannerContainer = (LinearLayout) _view.findViewById(R.id.banner);

            mContainerSearch = (LinearLayout) _view.findViewById(R.id.search_container);
            mSearchKeyword = (QuestrialTextView) _view.findViewById(R.id.search_keyword);
            mSearchBack = (QuestrialTextView) _view.findViewById(R.id.search_back);
            mRecyclerSearch = (RecyclerView) _view.findViewById(R.id.search_list);

            mScrollView = (NestedScrollView) _view.findViewById(R.id.scroll);

            mTvoIP = (LinearLayout) _view.findViewById(R.id.tvoip);
            mTvoIP.setOnClickListener(this);
            mTvoIP.setVisibility(View.GONE);


            LinearLayoutManager lm = new LinearLayoutManager(mActivity);
            lm.setOrientation(LinearLayoutManager.HORIZONTAL);

            int orientation = getResources().getConfiguration().orientation;

            int displayCount = 5;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                displayCount = 5;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                displayCount = 3;
            }

            GridLayoutManager gm = new GridLayoutManager(mActivity, displayCount);
            int spacing = 0;
            boolean includeEdge = true;
            // The search list is always a grid; only the three sections switch between row and
            // grid.
            mRecyclerSearch.addItemDecoration(new GridSpacingItemDecoration(
                    displayCount, spacing, includeEdge));
            mRecyclerSearch.setLayoutManager(gm);

            if (mListSearch == null) {
                mListSearch = new ArrayList<GNChannel>();
            }

            if (mAdapterSearch == null) {
                mAdapterSearch = new AdapterXMLAiring(mActivity, mListSearch);
            }
            mRecyclerSearch.setAdapter(mAdapterSearch);
            mAdapterSearch.setListener(mOnAiringClickListener);

            /**
             * Watch Now
             */
            mContainerWatchNow = (LinearLayout) _view.findViewById(R.id.watch_now_container);
            mSeeAllWatchNow = (QuestrialTextView) _view.findViewById(R.id.see_all_watch_now);
            // The tag holds the expanded state as a Boolean, which onClick casts and flips; each
            // "see all" view starts collapsed.
            mSeeAllWatchNow.setTag(false);
            mSeeAllWatchNow.setOnClickListener(this);
            mRecyclerWatchNow = (RecyclerView) _view.findViewById(R.id.watch_now_list);

            LinearLayoutManager lm1 = new LinearLayoutManager(mActivity);
            lm1.setOrientation(LinearLayoutManager.HORIZONTAL);
            mRecyclerWatchNow.setLayoutManager(lm1);

            if (mListWatchNow == null) {
                mListWatchNow = new ArrayList<GNChannel>();
            }

            if (mAdapterWatchNow == null) {
                mAdapterWatchNow = new AdapterXMLAiring(mActivity, mListWatchNow);
            }
            mRecyclerWatchNow.setAdapter(mAdapterWatchNow);
            // Called only on the watch-now adapter; the recording-now adapter gets
            // setRecordingStatus instead.
            mAdapterWatchNow.setPvrStatus();
            mAdapterWatchNow.setListener(mOnWatchClickListener);

            /*******************************Recording Now******************************/
            mContainerRecordingNow = (LinearLayout) _view.findViewById(R.id.recording_now_container);
            mSeeAllRecordingNow = (QuestrialTextView) _view.findViewById(R.id.see_all_recording_now);
            mSeeAllRecordingNow.setTag(false);
            mSeeAllRecordingNow.setOnClickListener(this);
            mRecyclerRecordingNow = (RecyclerView) _view.findViewById(R.id.recording_now_list);

            LinearLayoutManager lm2 = new LinearLayoutManager(mActivity);
            lm2.setOrientation(LinearLayoutManager.HORIZONTAL);
            mRecyclerRecordingNow.setLayoutManager(lm2);

            if (mListRecordingNow == null) {
                mListRecordingNow = new ArrayList<GNChannel>();
            }
            if (mAdapterRecordingNow == null) {
                mAdapterRecordingNow = new AdapterXMLAiring(mActivity, mListRecordingNow);
            }
            mRecyclerRecordingNow.setAdapter(mAdapterRecordingNow);
            mAdapterRecordingNow.setRecordingStatus();
            mAdapterRecordingNow.setListener(mOnRecordingClickListener);


			/*******************************Recording Later******************************/
            mContainerRecordingLater = (LinearLayout) _view.findViewById(R.id.recording_later_container);
            mSeeAllRecordingLater = (QuestrialTextView) _view.findViewById(R.id.see_all_recording_later);
            mSeeAllRecordingLater.setTag(false);
            mSeeAllRecordingLater.setOnClickListener(this);
            mRecyclerRecordingLater = (RecyclerView) _view.findViewById(R.id.recording_later_list);

            LinearLayoutManager lm3 = new LinearLayoutManager(mActivity);
            lm3.setOrientation(LinearLayoutManager.HORIZONTAL);
            mRecyclerRecordingLater.setLayoutManager(lm3);

            if (mListRecordingLater == null) {
                mListRecordingLater = new ArrayList<GNChannel>();
            }
            if (mAdapterRecordingLater == null) {
                mAdapterRecordingLater = new AdapterXMLAiring(mActivity, mListRecordingLater);
            }
            mRecyclerRecordingLater.setAdapter(mAdapterRecordingLater);
            // The later list shares the schedule listener with the search grid, since both map to
            // mSchedulesMap.
            mAdapterRecordingLater.setListener(mOnAiringClickListener);



            // The search back button gets its listener only here.
            mSearchBack.setOnClickListener(this);
            mSeeAllWatchNow.setOnClickListener(this);
            mSeeAllRecordingNow.setOnClickListener(this);
            mSeeAllRecordingLater.setOnClickListener(this);
        }
    }

    /**
     * A null item falls back to the first watch-now item, then the first recording-now item, then
     * the first recording-later item; if all lists are empty it stays null. A new banner view
     * replaces the old one each time, so callers set its file or schedule afterwards.
     */
    private void setBanner(GNChannel item) {

        if (item == null) {
            if (mListWatchNow != null && !mListWatchNow.isEmpty()) {
                item = mListWatchNow.get(0);
            } else if (mListRecordingNow != null && !mListRecordingNow.isEmpty()) {
                item = mListRecordingNow.get(0);
            } else if (mListRecordingLater != null && !mListRecordingLater.isEmpty()) {
                item = mListRecordingLater.get(0);
            }
        }

        mBannerContainer.removeAllViews();
        mBannerView = new RecordingBannerView(mActivity, mBannerChangeListener);
        mBannerContainer.addView(mBannerView.getView());
        mBannerView.setProgram(item);
        mBannerContainer.invalidate();

    }

    /**
     * Callbacks from the banner after a file or schedule is deleted; they remove the item from the
     * lists, maps and cached data so the next rebuild from cache does not bring it back.
     */
    private RecordingBannerView.OnChancedListener mBannerChangeListener = new RecordingBannerView.OnChancedListener() {
        @Override
        public void onFileRemoved(GNChannel item) {
            // Matches by identity (==), so only the exact channel object shown in the list is
            // removed, along with its file in mRecordingMap and the same file object in
            // mRecordings.
            if (mListWatchNow != null && !mListWatchNow.isEmpty()) {
                try {
                    for (GNChannel ch : mListWatchNow) {
                        if (ch == item) {
                            mListWatchNow.remove(item);
                            PVRFile pvrFile = mRecordingMap.remove(item);
                            for (PVRFile f : mRecordings.get_pvrFileList()) {
                                if (pvrFile == f) {
                                    mRecordings.get_pvrFileList().remove(f);
                                }
                            }
                            // Stops after the first match, since each channel object appears once
                            // in the list.
                            break;
                        }
                    }
                } catch (ConcurrentModificationException e) {
                }
                mAdapterWatchNow.notifyDataSetChanged();
            }

            // Resets the banner to the first remaining item, then gives it that item's file.
            setBanner(null);

            if (mListWatchNow != null && !mListWatchNow.isEmpty()) {
                mBannerView.setPvrFile(mRecordingMap.get(mListWatchNow.get(0)));
            }

        }

        @Override
        public void onScheduleRemoved(GNChannel item) {

            // Removes the channel from the later list and its schedule item from both
            // mSchedulesMap and mSchedules, so a rebuild from cache omits it.
            if (mListRecordingLater != null && mAdapterRecordingLater != null && !mListRecordingLater.isEmpty()) {
                for (GNChannel ch : mListRecordingLater) {
                    if (ch == item) {
                        mListRecordingLater.remove(item);
                        mSchedules.scheduleBody.ScheduleList.scheduleItem.remove(mSchedulesMap.remove(item));
                        break;
                    }
                }

                mAdapterRecordingLater.notifyDataSetChanged();
            }

            // The same channel object can sit in the search grid too, so it is removed there by
            // identity.
            if (mListSearch != null && mAdapterSearch != null && !mListSearch.isEmpty()) {
                for (GNChannel ch : mListSearch) {
                    if (ch == item) {
                        mListSearch.remove(item);
                        break;
                    }
                }

                mAdapterSearch.notifyDataSetChanged();
            }


            setBanner(null);
        }
    };

    /**
     * Search mode: only the search container is visible.
     */
    private void hide() {
        mContainerSearch.setVisibility(View.VISIBLE);
        mContainerWatchNow.setVisibility(View.GONE);
        mContainerRecordingNow.setVisibility(View.GONE);
        mContainerRecordingLater.setVisibility(View.GONE);
    }

    /**
     * Normal mode: the three sections are visible and the search grid is gone.
     */
    private void show() {
        mContainerSearch.setVisibility(View.GONE);
        mContainerWatchNow.setVisibility(View.VISIBLE);
        mContainerRecordingNow.setVisibility(View.VISIBLE);
        mContainerRecordingLater.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the watch-now and recording-now lists and their maps from the cached PVR list. A
     * file whose station id and start time match an active RecInfo goes to recording-now, the rest
     * to watch-now, both filtered by tab; then watch-now is sorted and the banner is reset.
     */
    private void resetRecordings() {

        mListWatchNow = mAdapterWatchNow.getItems();
        mListWatchNow.clear();

        mListRecordingNow = mAdapterRecordingNow.getItems();
        mListRecordingNow.clear();

        mRecordingMap.clear();

        mRecordingNowMap.clear();

        if (mRecordings != null && mRecordings.get_pvrFileList() != null) {

            PVRFile pvr = null;
            GNChannel channel = null;
            GNAiring airing = null;
            GNProgram program = null;
            boolean isRecording = false;
            String userParam = null;
            for (int i = 0; i < mRecordings.get_pvrFileList().size(); i++) {

                isRecording = false;
                pvr = mRecordings.get_pvrFileList().get(i);

                // Files without meta info or with empty user params are skipped, so they appear in
                // neither list.
                if (pvr.get_meta_info() != null && pvr.get_meta_info().get_userParams() != null
                        && !TextUtils.isEmpty(pvr.get_meta_info().get_userParams())) {

                    userParam = pvr.get_meta_info().get_userParams();

                    // Each run of four quote characters becomes two before the string is parsed as
                    // a JSON array.
                    userParam = userParam.replace("\"\"\"\"", "\"\"");
                    channel = new GNChannel();

                    try {
                        JSONArray array = new JSONArray(userParam);
                        if (array != null && array.length() != 0) {
                            JSONObject job = array.getJSONObject(0);
                            channel.parse(job);
                            // The channel carries the file's thumbnail URI for the list item.
                            channel.temp_image = pvr.get_thumbnail_uri();

                            List<GNAiring> airings = channel.airings;

                            if (airings != null && !airings.isEmpty()) {

                                airing = airings.get(0);
                                program = airing.program;

                                // Each RecInfo's own user params are parsed into a second channel
                                // to get the station id being recorded; mCurrentStationId and
                                // mRecordingStartTime end up holding the last RecInfo examined.
                                if (mRecInfos != null && !mRecInfos.isEmpty()) {
                                    for (int j = 0; j < mRecInfos.size(); j++) {
                                        RecInfo recInfo = mRecInfos.get(j);
                                        GNChannel channel_find = new GNChannel();
                                        try {
                                            JSONArray ch_array = new JSONArray(recInfo.getUserParams());
                                            JSONObject ch_obj = ch_array.getJSONObject(0);
                                            channel_find.parse(ch_obj);

                                            // The station id must parse as a long before
                                            // Long.valueOf runs; otherwise this RecInfo is not
                                            // compared.
                                            if (SUtils.isStringLong(channel.stationId)) {
                                                mCurrentStationId = Long.valueOf(channel_find.stationId);
                                                mRecordingStartTime = recInfo.getStartTime();

                                                // A file on station "501" whose start time string
                                                // equals the RecInfo's start time counts as
                                                // recording; the same station with another start
                                                // time stays in watch-now.
                                                if (channel.stationId.equals(String.valueOf(mCurrentStationId))
                                                        && pvr.get_meta_info().get_start_time().equals(mRecordingStartTime)) {
                                                    isRecording = true;
                                                    break;
                                                }
                                            }

                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // Files without a program are dropped; the tab numbers below
                                // follow the same table as in onKeywordChanged.
                                if (program != null) {
                                    if (TextUtils.isEmpty(mCurrentTab)) {
                                        if (isRecording) {
                                            mRecordingNowMap.put(channel, pvr);
                                            mListRecordingNow.add(channel);
                                        } else {
                                            mRecordingMap.put(channel, pvr);
                                            mListWatchNow.add(channel);
                                        }
                                    } else {
                                        int tab = -1;
                                        if (program.entityType.equals("Show")) {
                                            if (MyData.getInstance().isNewsAiring(airing.program)) {
                                                tab = 5;
                                            } else if (MyData.getInstance().isFamilyProgram(airing, airing.program)) {
                                                tab = 4;
                                            } else {
                                                tab = 0;
                                            }
                                        } else if (program.entityType.equals("Episode")) {
                                            if (MyData.getInstance().isNewsAiring(airing.program)) {
                                                tab = 5;
                                            } else if (MyData.getInstance().isFamilyProgram(airing, airing.program)) {
                                                tab = 4;
                                            } else {
                                                tab = 1;
                                            }
                                        } else if (program.entityType.equals("Movie")) {
                                            if (MyData.getInstance().isFamilyProgram(airing, airing.program)) {
                                                tab = 4;
                                            } else {
                                                tab = 2;
                                            }
                                        } else if (program.entityType.equals("Sports")) {
                                            tab = 3;
                                        }

                                        if (mCurrentTab.equals("" + tab)) {
                                            if (isRecording) {
                                                mRecordingNowMap.put(channel, pvr);
                                                mListRecordingNow.add(channel);
                                            } else {
                                                mRecordingMap.put(channel, pvr);
                                                mListWatchNow.add(channel);
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }


            // Only watch-now is reordered; recording-now keeps the order of the PVR list.
            onListSorting(TARGET_WATCH_NOW_LIST, mListWatchNow);


            // Shows the three sections without hiding the search grid, so a rebuild while
            // searching shows both.
            mContainerWatchNow.setVisibility(View.VISIBLE);
            mContainerRecordingNow.setVisibility(View.VISIBLE);
            mContainerRecordingLater.setVisibility(View.VISIBLE);

            mAdapterRecordingNow.notifyDataSetChanged();
            mAdapterWatchNow.notifyDataSetChanged();

            // The banner prefers the first watch-now file, then the first recording-now file, and
            // otherwise setBanner's own fallback to the later list.
            if (!mListWatchNow.isEmpty() && !mListWatchNow.isEmpty()) {
                setBanner(mListWatchNow.get(0));
                mBannerView.setPvrFile(mRecordingMap.get(mListWatchNow.get(0)));
            } else if (!mListRecordingNow.isEmpty() && !mListRecordingNow.isEmpty()) {
                setBanner(mListRecordingNow.get(0));
                mBannerView.setPvrFile(mRecordingNowMap.get(mListRecordingNow.get(0)));
            } else {
                setBanner(null);
            }


        }
    }

    /**
     * Reorders a list by its backing data: it gathers each item's file or schedule, sorts them
     * with the SUtils comparator and reverses them, so the order is the comparator's descending
     * order. It then maps each sorted entry back to the first item with the same key fields and
     * rebuilds list and map in that order. Null or empty input changes nothing, and the result is
     * always null.
     */
    private List<GNChannel> onListSorting(int target, List<GNChannel> items) {
        if (items == null || items.isEmpty()) return null;
        List<PVRFile> pvrFiles = new ArrayList<>();
        List<XMLScheduleItem> scheduleItems = new ArrayList<>();
        List<GNChannel> channels = new ArrayList<>();
        switch (target) {
            case TARGET_WATCH_NOW_LIST:

                for (int i = 0; i < items.size(); i++) {
                    PVRFile pvrFile = mRecordingMap.get(items.get(i));
                    pvrFiles.add(pvrFile);
                }

                // Comparator then reverse: files sorted A, B, C become C, B, A, and their channels
                // follow in that order.
                Collections.sort(pvrFiles, SUtils.comparator_pvrfile);
                Collections.reverse(pvrFiles);

                for (int i = 0; i < pvrFiles.size(); i++) {
                    PVRFile pvrFile = pvrFiles.get(i);
                    for (int j = 0; j < items.size(); j++) {
                        // A file is matched back to a channel by start time, minor number and
                        // major number together.
                        if (pvrFile.get_meta_info().get_start_time().equals(mRecordingMap.get(items.get(j)).get_meta_info().get_start_time())
                                && pvrFile.get_meta_info().get_minor_number().equals(mRecordingMap.get(items.get(j)).get_meta_info().get_minor_number())
                                && pvrFile.get_meta_info().get_major_number().equals(mRecordingMap.get(items.get(j)).get_meta_info().get_major_number())) {
                            channels.add(items.get(j));
                            break;
                        }

                    }
                }

                mListWatchNow = mAdapterWatchNow.getItems();
                mListWatchNow.clear();
                mRecordingMap.clear();

                for (int i = 0; i < channels.size(); i++) {
                    // Pairs the i-th channel with the i-th sorted file, so both lists must line up
                    // one-to-one.
                    mRecordingMap.put(channels.get(i), pvrFiles.get(i));
                    mListWatchNow.add(channels.get(i));
                }

                mAdapterWatchNow.notifyDataSetChanged();
                break;
            case TARGET_RECORDING_LATER_LIST:
                // Recording-later keys the schedules through mSchedulesMap, which resetSchedules
                // has already filled.
                for (int i = 0; i < items.size(); i++) {
                    XMLScheduleItem scheduleItem = mSchedulesMap.get(items.get(i));
                    scheduleItems.add(scheduleItem);
                }

                Collections.sort(scheduleItems, SUtils.myComparator_schedule);
                Collections.reverse(scheduleItems);

                for (int i = 0; i < scheduleItems.size(); i++) {
                    XMLScheduleItem scheduleItem = scheduleItems.get(i);
                    for (int j = 0; j < items.size(); j++) {
                        // A schedule is matched back to a channel by stop time, service UID and
                        // unique id together.
                        if (scheduleItem.StopTime.equals(mSchedulesMap.get(items.get(j)).StopTime)
                                && scheduleItem.ServiceUID.equals(mSchedulesMap.get(items.get(j)).ServiceUID)
                                && scheduleItem.UniqueID.equals(mSchedulesMap.get(items.get(j)).UniqueID)) {
                            channels.add(items.get(j));
                            break;
                        }

                    }
                }

                mListRecordingLater = mAdapterRecordingLater.getItems();
                mListRecordingLater.clear();
                mSchedulesMap.clear();
                LibDebug.e(TAG, "channels size " + String.valueOf(channels.size()));
                for (int i = 0; i < channels.size(); i++) {
                    // The map is cleared above and refilled here, so it then holds only the listed
                    // channels; schedules filtered out earlier are dropped from it.
                    mSchedulesMap.put(channels.get(i), scheduleItems.get(i));
                    mListRecordingLater.add(channels.get(i));
                }

                mAdapterRecordingLater.notifyDataSetChanged();
                break;
        }

        return null;
    }

    /**
     * Rebuilds the recording-later list from the cached schedules: each item's UserParams is
     * parsed into a channel, stored in mSchedulesMap, then added through addByStartTime if it
     * passes the tab filter, and finally sorted. With no schedule items the list and map are
     * simply cleared.
     */
    private void resetSchedules() {

        if (mSchedules != null && mSchedules.scheduleBody != null && mSchedules.scheduleBody.ScheduleList != null
                && mSchedules.scheduleBody.ScheduleList.scheduleItem != null
                && !mSchedules.scheduleBody.ScheduleList.scheduleItem.isEmpty()) {

            mListRecordingLater = mAdapterRecordingLater.getItems();
            mListRecordingLater.clear();
            mSchedulesMap.clear();

            XMLScheduleItem xsi = null;
            GNChannel channel = null;
            GNAiring airing = null;
            GNProgram program = null;

            for (int i = 0; i < mSchedules.scheduleBody.ScheduleList.scheduleItem.size(); i++) {
                xsi = mSchedules.scheduleBody.ScheduleList.scheduleItem.get(i);
                channel = new GNChannel();
                channel.type = xsi.Type;
                try {
                    LibDebug.e(TAG, "i=" + String.valueOf(i) + "::" + xsi.UserParams);
                    JSONArray array = new JSONArray(xsi.UserParams);
                    if (array != null && array.length() != 0) {
                        JSONObject job = array.getJSONObject(0);
                        channel.parse(job);
                        // Stored before any filtering, so even items left out of the list keep an
                        // entry until onListSorting rebuilds the map.
                        mSchedulesMap.put(channel, xsi);
                        List<GNAiring> airings = channel.airings;
                        if (airings != null && !airings.isEmpty()) {
                            airing = airings.get(0);
                            program = airing.program;
                            if (program != null) {
                                if (TextUtils.isEmpty(mCurrentTab)) {
                                    addByStartTime(channel);
                                } else {
                                    int tab = -1;
                                    if (program.entityType.equals("Show")) {
                                        if (MyData.getInstance().isNewsAiring(airing.program)) {
                                            tab = 5;
                                        } else if (MyData.getInstance().isFamilyProgram(airing, airing.program)) {
                                            tab = 4;
                                        } else {
                                            tab = 0;
                                        }
                                    } else if (program.entityType.equals("Episode")) {
                                        if (MyData.getInstance().isNewsAiring(airing.program)) {
                                            tab = 5;
                                        } else if (MyData.getInstance().isFamilyProgram(airing, airing.program)) {
                                            tab = 4;
                                        } else {
                                            tab = 1;
                                        }
                                    } else if (program.entityType.equals("Movie")) {
                                        if (MyData.getInstance().isFamilyProgram(airing, airing.program)) {
                                            tab = 4;
                                        } else {
                                            tab = 2;
                                        }
                                    } else if (program.entityType.equals("Sports")) {
                                        tab = 3;
                                    }

                                    if (mCurrentTab.equals("" + tab)) {
                                        addByStartTime(channel);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed item is skipped and the loop continues.
                    e.printStackTrace();
                }
            }

            // Sorting rebuilds the list and mSchedulesMap, so only listed channels keep their
            // schedule entries.
            onListSorting(TARGET_RECORDING_LATER_LIST, mListRecordingLater);

            mAdapterRecordingLater.notifyDataSetChanged();

        } else {
            mListRecordingLater = mAdapterRecordingLater.getItems();
            mListRecordingLater.clear();
            mSchedulesMap.clear();
            mAdapterRecordingLater.notifyDataSetChanged();
        }
    }

    /**
     * Excludes airings that ended or are in progress and adds any that start later. The later
     * branches tell apart a start within the "ava_soon" window (default 10800000 ms, three hours),
     * a local start hour at or after "ava_tonight" (default 22), and anything else, but each adds
     * to the same list. At 12:00, an airing from 12:30 to 13:00 is added and one from 11:30 to
     * 12:15 is skipped.
     */
    private void addByStartTime(GNChannel channel) {
        long current = DateUtils.utc();
        long ava_soon = MyPref.getInstance(getContext()).getLong("ava_soon", 10800000L);

        // Turns the window length into an absolute deadline: now plus three hours by default.
        ava_soon = ava_soon + current;

        int ava_tonight = MyPref.getInstance(getContext()).getInt("ava_tonight", 22);

        if (channel != null && channel.airings != null && !channel.airings.isEmpty()) {
            GNAiring airing = channel.airings.get(0);
            long endTime = DateUtils.dateToMs(airing.endTime);
            long startTime = DateUtils.dateToMs(airing.startTime);

            Calendar c = Calendar.getInstance();
            // The hour check uses local time, while the start and end comparisons use
            // milliseconds.
            c.setTimeInMillis(DateUtils.toLocal(startTime));

            if (current > endTime) {
                //Old program, exclude
                LibDebug.e(TAG, "Old program");
            } else if (current >= startTime && current < endTime) {
                // Current program, exclude
                LibDebug.e(TAG, "current program");
            } else if (ava_soon >= startTime) {
                // TODAY
                mListRecordingLater.add(channel);
            } else {

                if (ava_tonight <= c.get(Calendar.HOUR_OF_DAY)) {
                    // TONIGHT
                    mListRecordingLater.add(channel);
                } else {
                    // UPCOMING
                    mListRecordingLater.add(channel);
                }
            }
        }
    }

    /**
     * The "see all" buttons flip their Boolean tag and switch their list between grid and row.
     * Expanding sets mCurrentRecycler before expandRecyclerView, which uses it to choose the
     * visible container; collapsing clears it first so a later orientation change does not
     * re-expand the list.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.search_back) {
            show();
        } else if (v.getId() == R.id.see_all_watch_now) {
            boolean isExpand = (boolean) v.getTag();
            v.setTag(!isExpand);
            if (isExpand) {
                mCurrentRecycler = null;
                mSeeAllWatchNow.setText(R.string.see_all_);
                unExpandRecyclerView(mRecyclerWatchNow);
            } else {
                mCurrentRecycler = mRecyclerWatchNow;
                mSeeAllWatchNow.setText(R.string.back_);
                expandRecyclerView(mCurrentRecycler);
                mContainerWatchNow.setVisibility(View.VISIBLE);
                mScrollView.fullScroll(NestedScrollView.FOCUS_UP);

            }
        } else if (v.getId() == R.id.see_all_recording_now) {
            boolean isExpand = (boolean) v.getTag();
            v.setTag(!isExpand);
            if (isExpand) {
                mCurrentRecycler = null;
                mSeeAllRecordingNow.setText(R.string.see_all_);
                unExpandRecyclerView(mRecyclerRecordingNow);
            } else {
                mCurrentRecycler = mRecyclerRecordingNow;
                mSeeAllRecordingNow.setText(R.string.back_);
                expandRecyclerView(mCurrentRecycler);
                mContainerRecordingNow.setVisibility(View.VISIBLE);
                mScrollView.fullScroll(NestedScrollView.FOCUS_UP);
            }
        } else if (v.getId() == R.id.see_all_recording_later) {
            boolean isExpand = (boolean) v.getTag();
            v.setTag(!isExpand);
            if (isExpand) {
                mCurrentRecycler = null;
                mSeeAllRecordingLater.setText(R.string.see_all_);
                unExpandRecyclerView(mRecyclerRecordingLater);
            } else {
                mCurrentRecycler = mRecyclerRecordingLater;
                mSeeAllRecordingLater.setText(R.string.back_);
                expandRecyclerView(mCurrentRecycler);
                mContainerRecordingLater.setVisibility(View.VISIBLE);
                mScrollView.fullScroll(NestedScrollView.FOCUS_UP);
            }
        } else if (v.getId() == R.id.tvoip) {
            onDisableTVoIP();
        }
    }

    /**
     * Runs on the polling thread and posts to the UI thread. Device state "on" and stored
     * "tvoverip" agreeing just sets the row's visibility; on while stored off, or off while stored
     * on, fetches antenna metadata, which updates the preferences and reports the device state to
     * the web API.
     */
    public void onWatchAirTVoIPEnable(final boolean on) {
        LibDebug.e(TAG, "WatchAir TVoIP[" + String.valueOf(on) + "]");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean serverTVoIP = MyPref.getInstance(mContext).getBoolean("tvoverip", false);
                if (on) {
                    if (serverTVoIP) {
                        if (mTvoIP != null && mTvoIP.getVisibility() != View.VISIBLE) {
                            mTvoIP.setVisibility(View.VISIBLE);
                        }
                    } else {
                        getAntennametaInfo(on);
                    }
                } else {
                    if (serverTVoIP) {
                        getAntennametaInfo(on);
                    } else {
                        if (mTvoIP != null && mTvoIP.getVisibility() != View.GONE) {
                            mTvoIP.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    //TVoverIP
    private void getAntennametaInfo(final boolean onoff) {
        // Calls the web API "antennameta/get" for the SSID stored as "current_watch_air_name". For
        // each entry with that SSID it copies TVoIP state, port status, IPs and ports into
        // preferences, then reports the state with setAntennaMataInfo. Parse errors and request
        // errors are only logged, so the preferences and the row stay as they were.
        LibDebug.e(TAG, "getAntennametaInfo()");
        AntennaMetaGetParam param = new AntennaMetaGetParam();
        param.antennaSSID = MyPref.getInstance(mActivity).getString("current_watch_air_name", "");

        LibDebug.e(TAG, "Antenna SSID :: " + MyPref.getInstance(mActivity).getString("current_watch_air_name", ""));

        WebApi.getInstance().callApi(mActivity, "antennameta/get", param, new WebApi.ApiCallBack() {

            @Override
            public void onResponse(String response) {

                Serializer serializer = new Persister();

                try {
                    AntennaMetaGetOK ok = serializer.read(AntennaMetaGetOK.class, response);

                    for (Antennameta meta : ok.antennameta) {
                        if (meta.ssid.equals(MyPref.getInstance(mActivity).getString("current_watch_air_name", ""))) {

                            // Empty or unknown TVoIP values: empty stores false, and values other
                            // than "on" and "off" leave the stored flag unchanged.
                            if (TextUtils.isEmpty(meta.tvoverip)) {
                                MyPref.getInstance(mActivity).putBoolean("tvoverip", false);
                            } else {
                                if (meta.tvoverip.equals("on"))
                                    MyPref.getInstance(mActivity).putBoolean("tvoverip", true);
                                if (meta.tvoverip.equals("off"))
                                    MyPref.getInstance(mActivity).putBoolean("tvoverip", false);
                            }

                            // Port status strings become integers: NotSupport 1, Direct 2,
                            // SingleNAT 3, DoubleNAT 4; empty or unknown strings store 1.
                            if (TextUtils.isEmpty(meta.portstatus)) {
                                MyPref.getInstance(mActivity).putInt("portstatus", 1);
                            } else {
                                MyPref.getInstance(mActivity).putInt("portstatus", 1);
                                if (meta.portstatus.equals("NotSupport"))
                                    MyPref.getInstance(mActivity).putInt("portstatus", 1);
                                if (meta.portstatus.equals("Direct"))
                                    MyPref.getInstance(mActivity).putInt("portstatus", 2);
                                if (meta.portstatus.equals("SingleNAT"))
                                    MyPref.getInstance(mActivity).putInt("portstatus", 3);
                                if (meta.portstatus.equals("DoubleNAT"))
                                    MyPref.getInstance(mActivity).putInt("portstatus", 4);
                            }

                            // Empty fields are stored as empty strings, so setAntennaMataInfo
                            // always has a value to send.
                            if (TextUtils.isEmpty(meta.privateip)) {
                                MyPref.getInstance(mActivity).putString("privateip", "");
                            } else {
                                MyPref.getInstance(mActivity).putString("privateip", meta.privateip);
                            }

                            if (TextUtils.isEmpty(meta.publicip)) {
                                MyPref.getInstance(mActivity).putString("publicip", "");
                            } else {
                                MyPref.getInstance(mActivity).putString("publicip", meta.publicip);
                            }

                            if (TextUtils.isEmpty(meta.ctrlport)) {
                                MyPref.getInstance(mActivity).putString("ctrlport", "");
                            } else {
                                MyPref.getInstance(mActivity).putString("ctrlport", meta.ctrlport);
                            }

                            if (TextUtils.isEmpty(meta.sysport)) {
                                MyPref.getInstance(mActivity).putString("sysport", "");
                            } else {
                                MyPref.getInstance(mActivity).putString("sysport", meta.sysport);
                            }

                            if (TextUtils.isEmpty(meta.strmport)) {
                                MyPref.getInstance(mActivity).putString("strmport", "");
                            } else {
                                MyPref.getInstance(mActivity).putString("strmport", meta.strmport);
                            }

                            // Called once per matching entry, so an SSID that appears twice sends
                            // two updates.
                            setAntennaMataInfo(onoff);

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String url, final VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                LibDebug.e(TAG, "=====> Antennameta/get onError");
                LibDebug.e(TAG, "\t\tURL: " + url);
                LibDebug.e(TAG, "\t\terror: " + error.getMessage());
            }
        });
    }

    /**
     * Turns the stored port status back into its string (1 NotSupport, 2 Direct, 3 SingleNAT, 4
     * DoubleNAT, any other value NotSupport; e.g. 3 gives "SingleNAT") and sends it with "on" or
     * "off" and the stored IPs and ports to "antennameta/new". The row's visibility is then set
     * from onoff.
     */
    private void setAntennaMataInfo(final boolean onoff) {
        int port_status = MyPref.getInstance(mActivity).getInt("portstatus", 1);
        String s_port_status;
        if (port_status == 1) {
            s_port_status = "NotSupport";
        } else if (port_status == 2) {
            s_port_status = "Direct";
        } else if (port_status == 3) {
            s_port_status = "SingleNAT";
        } else if (port_status == 4) {
            s_port_status = "DoubleNAT";
        } else {
            s_port_status = "NotSupport";
        }

        AntennaMetaNewParam param = new AntennaMetaNewParam();
        param.antennaSSID = MyPref.getInstance(mActivity).getString("current_watch_air_name", "");
        if (onoff) {
            param.tvoverip = "on";
        } else {
            param.tvoverip = "off";
        }

        param.portstatus = s_port_status;
        param.sysport = MyPref.getInstance(mActivity).getString("sysport", "");
        param.ctrlport = MyPref.getInstance(mActivity).getString("ctrlport", "");
        param.strmport = MyPref.getInstance(mActivity).getString("strmport", "");
        param.privateip = MyPref.getInstance(mActivity).getString("privateip", "");
        param.publicip = MyPref.getInstance(mActivity).getString("publicip", "");

        WebApi.getInstance().callApi(mActivity, "antennameta/new", param, new WebApi.ApiCallBack() {

            @Override
            public void onResponse(String response) {

                Serializer serializer = new Persister();

                try {
                    AntennaMetaNewOK ok = serializer.read(AntennaMetaNewOK.class, response);
                    // Applies the state only when the response names the current SSID; a parse
                    // error or another SSID changes nothing.
                    if (ok.ssid.equals(MyPref.getInstance(mActivity).getString("current_watch_air_name", ""))) {

                        setTVoIP(onoff);

                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onError(String url, final VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {

                // A failed request still applies onoff, so the row follows the device state even
                // when the web API is unreachable.
                setTVoIP(onoff);
            }
        });
    }

    /**
     * Shows or hides the TVoIP row through runOnUiThread, so it works from the polling thread and
     * from web callbacks; the visibility checks skip redundant changes.
     */
    private void setTVoIP(boolean onoff) {
        if (onoff) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mTvoIP != null && mTvoIP.getVisibility() != View.VISIBLE) {
                        mTvoIP.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mTvoIP != null && mTvoIP.getVisibility() != View.GONE) {
                        mTvoIP.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Asks for confirmation; "yes" shows the global loader and runs setTvoIpRunnable on a new
     * thread, and "no" only closes the dialog.
     */
    private void onDisableTVoIP() {
        LibDebug.e(TAG, "onDisableTVoIP()");
        final NeoDialog dialog = new NeoDialog(mActivity);
        dialog.setTitle(R.string.tv_over_ip_title);
        dialog.setDesc(R.string.tvoip_diable);
        dialog.addButton(R.string.no, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.addButton(R.string.yes, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyUtils.showLoading(mActivity);
                Thread t = new Thread(new setTvoIpRunnable(0));
                t.start();
                dialog.dismiss();
            }
        });
        // Showing can throw BadTokenException when the Activity's window is gone; it is caught and
        // logged so the click does not crash.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Worker task that opens a new protocol session from the stored "email" and "nickname",
     * replacing the fields the polling thread also uses, then sends setTvoIp with 0. On result 0
     * it reports "off" to the web API and hides the loader; on failure it only logs and hides the
     * loader.
     */
    public class setTvoIpRunnable implements Runnable {
        private int _onoff = 0;

        public setTvoIpRunnable(int onoff) {
            this._onoff = onoff;
        }

        @Override
        public void run() {
            mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();

            String userId = MyPref.getInstance(mActivity).getString("email", "");
            String profileId = MyPref.getInstance(mActivity).getString("nickname", "");

            mProtocol = mProtocolManager.createProtocol(userId, profileId);

            int result = mProtocol.setTvoIp(mProtocol.get_session_id(), 0);
            if (result == 0) {
                // Runs on this worker thread; the web request and setTVoIP handle their own
                // threading.
                setAntennaMataInfo(false);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyUtils.hideLoading();
                    }
                });
            } else {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LibDebug.e(TAG, "=======> Set TVOverIP fail");
                        MyUtils.hideLoading();
                    }
                });
            }

        }
    }
}
