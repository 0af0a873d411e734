/*
 * Builds a banner panel for one selected airing and turns taps on its play, recording and more
 * buttons into actions. The panel shows the airing's channel, title, descriptions, time range and
 * image. Taps launch the player, start or stop a live recording, change schedules on the device or
 * open a detail dialog. setProgram stores the airing with its Program row and calls refresh, and
 * onClick does nothing until a Program row has been found. Device work runs on new background
 * threads through mProtocol, and icon changes and dialogs are posted back with runOnUiThread.
 * Before a schedule is added, the device is asked for conflicting schedules, and dialogs settle
 * each conflict by removing, trimming or re-adding schedules before addSchedule runs.
 */
package com.obsavel.watchair.android.mobile.view;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.activeandroid.query.Select;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.obsavel.watchair.android.mobile.AContainer;
import com.obsavel.watchair.android.mobile.APlayer;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.BaseActivity;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.Channel;
import com.obsavel.watchair.android.mobile.db.MyData;
import com.obsavel.watchair.android.mobile.db.PreferredImage;
import com.obsavel.watchair.android.mobile.db.Program;
import com.obsavel.watchair.android.mobile.db.RecordingFile;
import com.obsavel.watchair.android.mobile.db.Schedule;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.dialog.NeoDialogConflict;
import com.obsavel.watchair.android.mobile.dialog.NeoDialogProgramEpisode;
import com.obsavel.watchair.android.mobile.dialog.NeoDialogProgramMovie;
import com.obsavel.watchair.android.mobile.dialog.NeoDialogProgramShow;
import com.obsavel.watchair.android.mobile.dialog.NeoDialogProgramSports;
import com.obsavel.watchair.android.mobile.dialog.NeoDialogResolved;
import com.obsavel.watchair.android.mobile.gracenote.GNAiring;
import com.obsavel.watchair.android.mobile.gracenote.GNChannel;
import com.obsavel.watchair.android.mobile.gracenote.GNUtils;
import com.obsavel.watchair.android.mobile.net.MyClient;
import com.obsavel.watchair.android.mobile.net.reqlistener.IResponseListener;
import com.obsavel.watchair.android.mobile.net.request.ReqAddSchedule;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.convert.ProtocolUtils;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.storage.MediaDevice;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.LogFunc;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyToast;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.utils.ReserveUtils;
import com.obsavel.watchair.android.mobile.xml.XMLScheduleItem;
import com.obsavel.watchair.android.mobile.xml.XMLSchedules;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetMultipleOk;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Listens for clicks on its own three buttons and for responses to the ReqAddSchedule it creates.
 * mAiring, mProgram, mType, mForce and mRecordingStarted are read and written both on the UI
 * thread and on the worker threads that the click handlers start.
 */
public class BannerView extends IBannerView implements View.OnClickListener, IResponseListener {
    private static final String TAG = "BannerView";
    /**
     * Supplies the host address for the conflicted-schedule URL and creates mProtocol in the
     * constructor.
     */
    ProtocolManager mProtocolManager = null;
    /**
     * One protocol object is shared by every worker thread started here. addSchedule and the
     * conflict handlers use get_session_id without connecting first, so they rely on a connect
     * made earlier on the same path.
     */
    Protocol mProtocol = null;

    private final int STATE_RECORDING = 0;
    private final int STATE_RECORDABLE = 1;
    private final int STATE_RES_RECORDING = 2;
    private final int STATE_RECORDING_DELETE = 3;

    /**
     * STATE_RES_WATCHING, which is 2, also serves as the mType value for watching reservations.
     * onClick assigns it before play, and the mType == 2 checks after a removal then reset the
     * play icon instead of the recording icon.
     */
    private final int STATE_WATCHING = 0;
    private final int STATE_WATCHABLE = 1;
    private final int STATE_RES_WATCHING = 2;

    private View mView = null;
    private Program mProgram = null;
    private Airing mAiring = null;
    private Activity mActivity = null;

    private View play = null;
    private View recording = null;
    private View more = null;

    /**
     * Schedule type passed to addSchedule and saved with the local schedule. onClick sets 2 for
     * the play button and 1 for the recording button. Icon updates branch on 1 versus anything
     * else. It starts at 1.
     */
    private int mType = 1;
    /**
     * Force flag sent as text to startStreamingData and startRecording. recording() resets it to
     * "0" before a fresh start. It is set to "1" when a start is retried after the device reports
     * it is already paired or has no free resources.
     */
    private String mForce = "0";

    /**
     * Receives onExpired when a past, unrecorded program is tapped, and onFileRemoved after a
     * recorded file is deleted.
     */
    private OnChancedListener mListener = null;

    /**
     * Looked up once in the constructor and rewritten on every refresh.
     */
    private ImageView banner_image;
    private QuestrialTextView banner_title;
    private QuestrialTextView banner_sub_title;
    private QuestrialTextView banner_desc;
    private QuestrialTextView banner_status_message;

    /**
     * Created with this view as its listener, so its results arrive at onReqResponseSucc and
     * onReqResponseError.
     */
    private ReqAddSchedule mReqAddSchedule = null;

    /**
     * Needs an Activity that is also a BaseActivity, because connect failures later cast mActivity
     * to show the connect dialog. The layout is inflated here once, and the same view is reused
     * for every airing passed to setProgram.
     */
    public BannerView(Activity activity, OnChancedListener listener) {
        mListener = listener;
        mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
        // The protocol is created for the user and profile stored under the "email" and "nickname"
        // preferences, read with an empty default.
        String userId = MyPref.getInstance(activity).getString("email", "");
        String profileId = MyPref.getInstance(activity).getString("nickname", "");
        mProtocol = mProtocolManager.createProtocol(userId, profileId);

        mActivity = activity;
        // Inflating with a null parent means the layout attributes on the banner root take effect
        // only once the caller adds getView() to a container.
        mView = activity.getLayoutInflater().inflate(R.layout.banner, null);

        banner_title = (QuestrialTextView) mView.findViewById(R.id.banner_title);
        banner_sub_title = (QuestrialTextView) mView.findViewById(R.id.banner_sub_title);
        banner_desc = (QuestrialTextView) mView.findViewById(R.id.banner_desc);
        banner_status_message = (QuestrialTextView) mView.findViewById(R.id.banner_status_message);
        banner_image = (ImageView) mView.findViewById(R.id.banner_image);

        play = mView.findViewById(R.id.play);
        recording = mView.findViewById(R.id.recording);
        more = mView.findViewById(R.id.more);
        // All three buttons share onClick, which tells them apart by view id.
        play.setOnClickListener(this);
        recording.setOnClickListener(this);
        more.setOnClickListener(this);
        // The add-schedule request is sent once, when the banner is built, not on each setProgram.
        mReqAddSchedule = new ReqAddSchedule(mActivity, this);
        if (mReqAddSchedule != null)
            mReqAddSchedule.request_add_schedule();

    }

    @Override
    public void onReqResponseSucc(ExtraGetMultipleOk reqgetmultipleok) {
    }

    @Override
    public void onReqResponseError() {
    }

    @Override
    public void onSetStartStreamingData() {
    }

    /**
     * Fills the banner from mProgram and mAiring. It does nothing when no Program row was found.
     * When no Channel row matches the airing's channelId, the banner keeps its previous text,
     * image and icons.
     */
    @Override
    public void refresh() {
        if (mProgram != null) {

            // mAiring is never null here when mProgram is set, because setProgram assigns both
            // together just before calling refresh.
            Channel channel = new Select().from(Channel.class).where("ID = " + mAiring.channelId).executeSingle();
            LogFunc.e("channel " + channel);
            if (channel != null) {

                // Example: major channel "7", minor "2" and program title "News" give "7.2 News".
                // With an empty minor channel the result is "7 News".
                String title = channel.major_channel;
                if (!TextUtils.isEmpty(channel.minor_channel)) {
                    title += "." + channel.minor_channel;
                }
                title += " " + mProgram.title;
                banner_title.setText(title);
                banner_sub_title.setText(mProgram.shortDescription);
                banner_desc.setText(mProgram.longDescription);
                banner_sub_title.setVisibility(View.VISIBLE);

                // The subtitle is hidden rather than gone, so the layout keeps its space. This
                // happens only when both descriptions are non-empty and identical, which avoids
                // showing the same text twice.
                if (!TextUtils.isEmpty(mProgram.shortDescription) && !TextUtils.isEmpty(mProgram.longDescription)) {
                    if (mProgram.shortDescription.equals(mProgram.longDescription)) {
                        banner_sub_title.setVisibility(View.INVISIBLE);
                    }
                }

                // The status line starts with "Ch." plus the channel number, then the call sign if
                // one is set, for example "Ch.7.2" followed by the call sign.
                title = "Ch." + channel.major_channel;
                if (!TextUtils.isEmpty(channel.minor_channel)) {
                    title += "." + channel.minor_channel;
                }
                if (!TextUtils.isEmpty(channel.callSign)) {
                    title += " " + channel.callSign;
                }

                // Program start and end times go through DateUtils.toLocal before formatting with
                // "M/d h:mm aa". A program shown as "3/4 8:00 PM - 3/4 9:00 PM" is an example of
                // the result.
                String status_message = String.format("%s - %s", DateUtils.msToDate(DateUtils.toLocal(this.mProgram.startTime), "M/d h:mm aa"),
                        DateUtils.msToDate(DateUtils.toLocal(this.mProgram.endTime), "M/d h:mm aa"));
                banner_status_message.setText(title + " " + status_message);

                // A recorded airing shows the thumbnail of its RecordingFile, and any other airing
                // shows the program's PreferredImage. If the matching row is missing, no load is
                // made and the image view keeps whatever it showed before. Glide caches both the
                // source and the center-cropped result on disk.
                if (mAiring.isRecording) {
                    RecordingFile rf = new Select().from(RecordingFile.class).where("airingId = " + mAiring.getId()).executeSingle();
                    if (rf != null) {
                        Glide.with(mActivity).load(rf.thumbnailUri).diskCacheStrategy(DiskCacheStrategy.ALL).bitmapTransform(new CenterCrop(mActivity)).into(banner_image);
                    }
                } else {
                    PreferredImage preferredImage = new Select().from(PreferredImage.class).where("programId = " + mProgram.getId()).executeSingle();
                    if (preferredImage != null) {
                        Glide.with(mActivity).load(GNUtils.getImage(preferredImage.uri)).diskCacheStrategy(DiskCacheStrategy.ALL).bitmapTransform(new CenterCrop(mActivity)).into(banner_image);
                    }
                }
                banner_image.invalidate();

                // Icons are set here for recorded airings and for airings that are not on air now.
                // Reservation state is applied first. The next block then overrides it, so the
                // final icons depend on that order.
                if (mAiring.isRecording || isPlayNow() == false) {

                    if (MyData.getInstance().isReservation(mAiring.serviceInformationId, mAiring.startTime, mAiring.endTime)) {
                        play.setBackgroundResource(R.drawable.reservations_watching);
                        recording.setBackgroundResource(R.drawable.recordable);
                    } else {
                        play.setBackgroundResource(R.drawable.watching_possible);
                    }

                    // Because this block runs after the reservation block, a recorded airing or an
                    // existing recording schedule always leaves the play icon as
                    // watching_possible. In that case the recording icon shows recording_delete or
                    // reservation_recording.
                    if (mAiring.isRecording) {
                        recording.setBackgroundResource(R.drawable.recording_delete);
                        play.setBackgroundResource(R.drawable.watching_possible);
                    } else if (MyData.getInstance().isRecording(mAiring.serviceInformationId, mAiring.startTime, mAiring.endTime)) {
                        recording.setBackgroundResource(R.drawable.reservation_recording);
                        play.setBackgroundResource(R.drawable.watching_possible);
                    } else {
                        recording.setBackgroundResource(R.drawable.recordable);
                    }
                } else {
                    // For an airing on air now that is not a recorded file, the icons are left
                    // unchanged here. The call below only connects in the background.
                    getRecordingState();
                }
                LogFunc.e("watchair connect");
            }
        }
    }

    /**
     * Connects on a new thread and, on an E_API_CONNECT failure, posts the activity's connect
     * dialog. Any other non-zero result is dropped silently.
     */
    private void getRecordingState() {
        LibDebug.d("BannerView", "watchair connect for getRecordingState");
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                // Every connect in this class uses the same arguments: the device id, 1 and
                // Configs.PROTOCOL_TIMEOUT. The call blocks, which is why it runs off the UI
                // thread.
                int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                if (result != 0) {
                    if (result == Protocol.E_API_CONNECT) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((BaseActivity) mActivity).showConnectDialog();
                            }
                        });
                    }
                }
            }
        });
        t.start();
    }

    private void getRecordingState_2() {
    }

    private void setRecodingIcon(final int state) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state == STATE_RECORDING) {
                    recording.setBackgroundResource(R.drawable.recording);
                    mRecordingStarted = true;
                } else if (state == STATE_RECORDABLE) {
                    recording.setBackgroundResource(R.drawable.recordable);
                } else if (state == STATE_RES_RECORDING) {
                    recording.setBackgroundResource(R.drawable.reservation_recording);
                } else if (state == STATE_RECORDING_DELETE) {
                    recording.setBackgroundResource(R.drawable.recording_delete);
                }
            }
        });
    }

    private void setWatchingIcon(final int state) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state == STATE_WATCHING) {
                    play.setBackgroundResource(R.drawable.watching);
                }
            }
        });
    }

    /**
     * A null airing hides all three buttons but leaves mAiring and mProgram as they were, and it
     * does not refresh. A non-null airing shows the buttons, reloads its Program row and
     * refreshes. When no Program row exists, mProgram becomes null and the banner and clicks stop
     * responding.
     */
    @Override
    public void setProgram(Airing airing) {
        if (airing == null) {
            play.setVisibility(View.GONE);
            recording.setVisibility(View.GONE);
            more.setVisibility(View.GONE);
        } else {
            LogFunc.e("getRecordingDurationMin " + DateUtils.getRecordingDurationMin(airing.startTime, airing.endTime));
            play.setVisibility(View.VISIBLE);
            recording.setVisibility(View.VISIBLE);
            more.setVisibility(View.VISIBLE);
            // The Program row is found by the airing's id, and only the first match is used.
            Program item = new Select().from(Program.class).where("airingId = " + airing.getId()).executeSingle();
            // mRecordingStarted is kept when the same airing is set again, so the recording button
            // still knows to stop a live recording it started. It is cleared only when the airing
            // id changes.
            if (mAiring == null || !mAiring.getId().equals(airing.getId())) {
                mRecordingStarted = false;
            }
            mProgram = item;
            mAiring = airing;
            refresh();
        }
    }

    @Override
    public void setProgramForBeforeSchedule(Airing airing) {
    }

    /**
     * Returns the root inflated in the constructor. The caller attaches it and keeps it across
     * setProgram calls.
     */
    @Override
    public View getView() {
        return mView;
    }

    /**
     * Nothing happens until a Program row is loaded. mType is assigned before play or recording
     * run, because their worker threads and addSchedule read it later.
     */
    @Override
    public void onClick(View v) {
        if (mProgram != null) {
            // An unrecorded airing whose program ended before the current UTC time is reported as
            // expired, and no button action runs. For example, an end time of 1000 with the clock
            // at 1500 triggers onExpired. A recorded airing stays playable after its end.
            if (mAiring.isRecording == false && mProgram.endTime < DateUtils.utc()) {
                mListener.onExpired();
            } else {
                if (v.getId() == R.id.play) {
                    // STATE_RES_WATCHING is 2, so a schedule added from this path is saved as a
                    // watching reservation.
                    mType = STATE_RES_WATCHING;
                    play();
                } else if (v.getId() == R.id.recording) {
                    mType = 1;
                    recording();
                } else if (v.getId() == R.id.more) {
                    showByGenre();
                }
            }
        }
    }

    /**
     * Branches are tried in order. A recorded file is streamed. An airing on air now is played
     * live. An existing watching reservation is removed. An existing recording schedule is turned
     * into a watching reservation. Otherwise the device is checked for conflicts and a watching
     * reservation is added.
     */
    private void play() {
        // For a recorded airing with no RecordingFile row, the tap does nothing.
        if (mAiring.isRecording) {
            RecordingFile rf = new Select().from(RecordingFile.class).where("airingId = " + mAiring.getId()).executeSingle();

            if (rf != null) {
                Intent intent = new Intent(mActivity, APlayer.class);
                intent.putExtra("pvr_url", rf.streamingUri);
                intent.putExtra("pvr_title", mAiring.title);
                mActivity.startActivity(intent);
            }
        } else if (isPlayNow()) {
            RecordingFile rf = new Select().from(RecordingFile.class).where("airingId = " + mAiring.getId()).executeSingle();

            Intent intent = new Intent(mActivity, APlayer.class);
            // The live player gets ids only: service information id, airing id and program id. It
            // gets no stream address.
            intent.putExtra("service_information_id", mAiring.serviceInformationId);
            intent.putExtra("airing_id", mAiring.getId());
            intent.putExtra("program_id", mProgram.getId());
            mActivity.startActivity(intent);
        } else if (MyData.getInstance().isReservation(mAiring.serviceInformationId, mAiring.startTime, mAiring.endTime)) {
            // Tapping play on an airing that already has a watching reservation removes it, so the
            // button acts as a toggle.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                    if (result != 0) {
                        if (result == Protocol.E_API_CONNECT) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((BaseActivity) mActivity).showConnectDialog();
                                }
                            });
                        }
                    } else {
                        // The reservation is read again on the worker thread. Its uniqueID
                        // identifies it on the device, and the local copy is deleted only after
                        // removeSchedule returns 0.
                        final Schedule item = MyData.getInstance().getReservation(mAiring.serviceInformationId, mAiring.startTime, mAiring.endTime);
                        result = mProtocol.removeSchedule(mProtocol.get_session_id(), item.uniqueID);
                        if (result == 0) {
                            MyData.getInstance().deleteSchedule(item.uniqueID, null, null, 0, 0);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On this path mType is 2, set by onClick, so the play icon
                                    // goes back to watching_possible. delReserve receives the
                                    // stored schedule's type, times and service UID.
                                    if (mType == 1) {
                                        recording.setBackgroundResource(R.drawable.recordable);
                                    } else if (mType == 2) {
                                        play.setBackgroundResource(R.drawable.watching_possible);
                                    }
                                    ReserveUtils.delReserve(mActivity, Integer.parseInt(item.type), item.startTime, item.endTime, item.serviceUID);
                                }
                            });
                        }
                    }
                }
            });
            th.start();
        } else if (MyData.getInstance().isRecording(mAiring.serviceInformationId, mAiring.startTime, mAiring.endTime)) {
            // An airing that has a recording schedule is switched to a watching reservation. The
            // recording schedule is removed on the device and locally, and then a new schedule is
            // added.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                    if (result != 0) {
                        if (result == Protocol.E_API_CONNECT) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((BaseActivity) mActivity).showConnectDialog();
                                }
                            });
                        }
                    } else {
                        final Schedule item = MyData.getInstance().getRecording(mAiring.serviceInformationId, mAiring.startTime, mAiring.endTime);
                        result = mProtocol.removeSchedule(mProtocol.get_session_id(), item.uniqueID);
                        if (result == 0) {
                            MyData.getInstance().deleteSchedule(item.uniqueID, item.serviceUID, item.type, 0, 0);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The local reservation entry is cleared with type 1 and the
                                    // airing's own times and service id, not the stored schedule's
                                    // values.
                                    ReserveUtils.delReserve(mActivity, 1, mAiring.startTime, mAiring.endTime, mAiring.serviceInformationId);
                                }
                            });
                            // addSchedule runs on this worker thread, reusing the session just
                            // connected. It saves the schedule with mType, which is also 2 here.
                            addSchedule(STATE_RES_WATCHING);
                        }
                    }
                }
            });
            th.start();
        } else {
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                    if (result != 0) {
                        if (result == Protocol.E_API_CONNECT) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((BaseActivity) mActivity).showConnectDialog();
                                }
                            });
                        }
                    } else {
                        // The device is asked for schedules that clash with this airing. Times are
                        // sent as whole seconds of the DateUtils.toLocal value; for example,
                        // 1700000000123 ms becomes 1700000000. Unlike the recording path, the stop
                        // time is not reduced by one second.
                        StringBuffer url = new StringBuffer();
                        url.append(mProtocolManager.get_host_addr());
                        url.append("/mml.do?cmd=getconflictedschedulelist");
                        url.append("&sessionid=" + mProtocol.get_session_id());
                        url.append("&startutctime=" + DateUtils.toLocal(mAiring.startTime) / 1000);
                        url.append("&stoputctime=" + (DateUtils.toLocal(mAiring.endTime) / 1000));

                        // requestSync blocks until the response arrives. An empty response ends
                        // the thread without adding a schedule or showing anything.
                        String response = MyClient.getInstance().requestSync(url.toString(), RequestTag.REQUEST_TAG_GET_CONFLICTED_SCHEDULE_LIST);
                        if (!TextUtils.isEmpty(response)) {
                            Serializer serializer = new Persister();
                            try {
                                final XMLSchedules schedules = serializer.read(XMLSchedules.class, response);
                                // A response that parses but lacks the body or the schedule list
                                // also ends the thread silently.
                                if (schedules == null || schedules.scheduleBody == null || schedules.scheduleBody.ScheduleList == null) {
                                    return;
                                }

                                // Each conflicting schedule gets its own showConflict call on the
                                // UI thread, so several dialogs can open at once. No schedule is
                                // added here; adding happens later from the dialog choices.
                                if (schedules.scheduleBody.ScheduleList.scheduleItem.isEmpty() == false) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ArrayList<XMLScheduleItem> items = schedules.scheduleBody.ScheduleList.scheduleItem;
                                            for (XMLScheduleItem item : items) {
                                                showConflict(item);
                                            }
                                        }
                                    });
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Reached when the conflict list is empty or parsing threw.
                            addSchedule(mType);
                        }
                    }
                }
            });
            th.start();
        }
    }

    /**
     * Runs on the UI thread. It reads the first channel and first airing from the conflict's
     * UserParams JSON and compares them with mAiring. An exact match means the conflict is this
     * same airing already scheduled, so the tap removes it. Any difference opens the conflict
     * dialog. A JSON error also leads to the dialog.
     */
    private void showConflict(final XMLScheduleItem item) {
        GNChannel channel = new GNChannel();

        try {
            // An empty array, or a channel with no airings, returns without any dialog and without
            // adding a schedule.
            JSONArray array = new JSONArray(item.UserParams);
            if (array == null || array.length() == 0) {
                return;
            }
            JSONObject job = array.getJSONObject(0);
            channel.parse(job);
            List<GNAiring> airings = channel.airings;
            if (airings == null || airings.isEmpty()) {
                return;
            }
            GNAiring gnAiring = airings.get(0);
            // The station id lives on the channel object, so it is copied onto the airing before
            // the comparison below.
            gnAiring.stationId = channel.stationId;
            boolean isDuplicated = true;

            // The airing's date strings are converted to milliseconds and must equal mAiring's
            // start and end exactly. A one-millisecond difference counts as a different schedule.
            final long start = DateUtils.dateToMs(gnAiring.startTime);
            final long end = DateUtils.dateToMs(gnAiring.endTime);

            // 예약정보를 확인한다. 만약, 기존의 예약과 동일하다면 개별삭제로 동작해야 한다.
            if (start != mAiring.startTime) {
                LogFunc.e("if(start != mAiring.startTime)");
                isDuplicated = false;
            }

            if (end != mAiring.endTime) {
                LogFunc.e("if(end != mAiring.endTime)");
                isDuplicated = false;
            }

            // mAiring.stationId is turned into text with String.valueOf, so this is an exact,
            // case-sensitive string match against the parsed station id.
            if (gnAiring.stationId.equals(String.valueOf(mAiring.stationId)) == false) {
                LogFunc.e("if(!gnAiring.stationId.equals(mAiring.stationId))");
                isDuplicated = false;
            }

            LogFunc.e("11 : " + start + " " + end + " " + gnAiring.stationId);
            LogFunc.e("22 : " + mAiring.startTime + " " + mAiring.endTime + " " + mAiring.stationId);

            // All three checks passed, so the existing schedule is this airing. It is removed
            // instead of showing a dialog, and the method returns.
            if (isDuplicated) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Network work is moved to a new thread because this method runs on the UI
                        // thread. The session from the connect made by play or recording is
                        // reused.
                        int result = mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID);
                        if (result == 0) {
                            MyData.getInstance().deleteSchedule(item.UniqueID, null, null, 0, 0);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mType == 1) {
                                        recording.setBackgroundResource(R.drawable.recordable);
                                    } else if (mType == 2) {
                                        play.setBackgroundResource(R.drawable.watching_possible);
                                    }
                                    // The local reservation is cleared with the type and service
                                    // UID from the schedule item, but with the times parsed from
                                    // its UserParams.
                                    ReserveUtils.delReserve(mActivity, Integer.parseInt(item.Type), start, end, item.ServiceUID);
                                }
                            });
                        }
                    }
                }).start();
                return;
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // The user picks which schedule to keep. Choosing the current airing calls showResolved
        // with true, and choosing the existing schedule calls it with false.
        NeoDialogConflict dialog = new NeoDialogConflict(mActivity, mAiring, item, new NeoDialogConflict.OnSelectListener() {
            @Override
            public void onSelectCurrent(Airing current, XMLScheduleItem existing) {
                showResolved(true, current, existing);
            }

            @Override
            public void onSelectExisting(Airing current, XMLScheduleItem existing) {
                showResolved(false, current, existing);
            }
        });
        dialog.show();
    }

    /**
     * isCurrent tells whether the user kept the current airing (true) or the existing schedule
     * (false). When the existing schedule is kept and getBetween for the two windows equals the
     * current airing's whole duration, no dialog opens and nothing is added.
     */
    private void showResolved(final boolean isCurrent, final Airing current, final XMLScheduleItem item) {
        if (isCurrent == false) {
            // Device times are in seconds, so they are multiplied by 1000 to compare with airing
            // milliseconds; for example, 1700000000 becomes 1700000000000.
            long start = Long.parseLong(item.StartUTCTime);
            long end = Long.parseLong(item.StopUTCTime);
            start = start * 1000;
            end = end * 1000;
            LogFunc.e("NAME A start : " + DateUtils.msToDate(start) + "  end :" + DateUtils.msToDate(end));
            LogFunc.e("NAME B start : " + DateUtils.msToDate(current.startTime) + "  end :" + DateUtils.msToDate(current.endTime));

            long between = DateUtils.getBetween(start, end, current.startTime, current.endTime);
            long duration = current.endTime - current.startTime;
            if (between == duration) {
                return;
            }
        }

        // The follow-up dialog offers a full delete or a partial execution. Both callbacks use the
        // captured isCurrent and item, not the dialog's own arguments.
        NeoDialogResolved dialog = new NeoDialogResolved(mActivity, current, item, new NeoDialogResolved.OnSelectListener() {
            @Override
            public void onFullyDelete(Airing current, XMLScheduleItem existing) {
                // A full delete acts only when the current airing was chosen. It removes the
                // existing schedule and then adds the current one. When the existing schedule was
                // chosen, this callback does nothing.
                if (isCurrent) {
                    Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int result = mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID);
                            if (result == 0) {
                                MyData.getInstance().deleteSchedule(item.UniqueID, null, null, 0, 0);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ReserveUtils.delReserve(mActivity, item);
                                    }
                                });
                                addSchedule(mType);
                            }
                        }
                    });
                    th.start();
                }
            }

            @Override
            public void onPartiallyExecute(Airing current, XMLScheduleItem existing) {
                // Runs on a new thread because it calls the device. When isCurrent is true, the
                // existing schedule is trimmed or removed around the current airing. When it is
                // false, mAiring itself is trimmed around the existing schedule. Both paths end in
                // addSchedule(mType) unless a branch returns first.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Keeping the current airing: the existing window is cut to whatever lies
                        // outside the current one. If nothing remains, it is simply removed.
                        if (isCurrent) {
                            // 기존의 것은 삭제하고...
                            long start = Long.parseLong(existing.StartUTCTime);
                            long end = Long.parseLong(existing.StopUTCTime);
                            start = start * 1000;
                            end = end * 1000;
                            LogFunc.e("SAM : Not Changed ADD  : " + DateUtils.msToDate(start) + "  " + DateUtils.msToDate(end) + "  " + DateUtils.msToDate(mAiring.startTime) + "  " + DateUtils.msToDate(mAiring.endTime));
                            if (mAiring.startTime == start && mAiring.endTime > end) // 시작시간은 동일하고 종료시간이 다름..
                            {
                                // The existing schedule lies inside the current airing. It is
                                // removed without checking the result, and the current airing is
                                // added whole.
                                mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID);
                                MyData.getInstance().deleteSchedule(item.UniqueID, mAiring.serviceInformationId, "" + mType, mAiring.startTime, mAiring.endTime);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ReserveUtils.delReserve(mActivity, item);
                                    }
                                });
                                addSchedule(mType);
                                return;
                            } else if (mAiring.startTime == start && mAiring.endTime < end) //시작시간은 동일한데 종료시간이 작음...
                            {
                                // Example: current 20:00–21:00 and existing 20:00–22:00. The
                                // existing schedule is re-added as 21:00–22:00.
                                start = mAiring.endTime; // 종료시간을 시작시간으로 하고 mAiring.endTime~end까지를 예약해주자...
                            } else if (mAiring.endTime == end && mAiring.startTime > start) // 종료시간은 동일한데 시작시간이 다름..
                            {
                                // Example: current 20:30–21:00 and existing 20:00–21:00. The
                                // existing schedule is trimmed to 20:00–20:30.
                                end = mAiring.startTime;
                            } else if (mAiring.endTime == end && mAiring.startTime < start) // 시작시간이 작음..
                            {
                                // The existing schedule starts later and ends with the current
                                // airing, so it is covered. As in the first case, it is removed
                                // and the current airing is added.
                                mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID);
                                MyData.getInstance().deleteSchedule(item.UniqueID, mAiring.serviceInformationId, "" + mType, mAiring.startTime, mAiring.endTime);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ReserveUtils.delReserve(mActivity, item);
                                    }
                                });
                                addSchedule(mType);
                                return;
                            } else if (mAiring.startTime > start && mAiring.endTime > end) {
                                // The current airing starts and ends later, so the existing
                                // schedule keeps its head. Example: existing 20:00–21:00 and
                                // current 20:30–21:30 give 20:00–20:30.
                                end = mAiring.startTime;
                            } else if (mAiring.startTime < start && mAiring.endTime < end) {
                                // The current airing starts and ends earlier, so the existing
                                // schedule keeps its tail. Example: existing 20:30–21:30 and
                                // current 20:00–21:00 give 21:00–21:30.
                                start = mAiring.endTime;
                            } else if (mAiring.startTime > start && mAiring.endTime < end) {
                                // The current airing lies inside the existing window. Only the
                                // part before the current start is kept: existing 20:00–22:00 with
                                // current 20:30–21:00 becomes 20:00–20:30.
                                end = mAiring.startTime;
                            } else if (mAiring.startTime < start && mAiring.endTime > end) {
                                // The current airing covers the existing schedule on both sides,
                                // so the existing schedule is removed and the current one is
                                // added.
                                mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID);
                                MyData.getInstance().deleteSchedule(item.UniqueID, mAiring.serviceInformationId, "" + mType, mAiring.startTime, mAiring.endTime);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ReserveUtils.delReserve(mActivity, item);
                                    }
                                });
                                addSchedule(mType);
                                return;
                            }

                            // The trimmed window becomes whole seconds of the toLocal value and is
                            // shrunk by one second at each end. For example, 1700000000 to
                            // 1700003600 becomes 1700000001 to 1700003599, so it does not touch
                            // the neighbouring schedule's edges.
                            start = DateUtils.toLocal(start) / 1000;
                            end = DateUtils.toLocal(end) / 1000;

                            start += 1;
                            end -= 1;
                            // The old existing schedule must go before its trimmed copy is added.
                            // The local delete uses mAiring's service id, times and mType rather
                            // than the item's values.
                            int result = mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID);
                            if (result == 0) {
                                MyData.getInstance().deleteSchedule(item.UniqueID, mAiring.serviceInformationId, "" + mType, mAiring.startTime, mAiring.endTime);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ReserveUtils.delReserve(mActivity, item);
                                    }
                                });
                            }
                            LogFunc.e("removeSchedule " + result);
                            // Service data for the existing schedule's channel is required to
                            // re-add it. The trim goes ahead on success, or on any failure other
                            // than error code 119 or E_UNIQUE_ID_NOT_EXIST. Those two codes show
                            // the channel-not-found dialog and stop.
                            result = mProtocol.getServiceInformation(mProtocol.get_session_id(), item.ServiceUID);
                            if (result == 0 || (mProtocol.get_error_code() != 119 && mProtocol.get_error_code() != Protocol.E_UNIQUE_ID_NOT_EXIST)) {
                                LogFunc.e("getServiceInformation " + result);

                                ServiceInformation info = mProtocol.get_service_info();
                                String xmlUserParams = item.UserParams;
                                int tsId = Integer.parseInt("3000000");
                                String freq = String.valueOf(info.get_frequency());
                                String channeltsid = String.valueOf(info.get_channel_ts_id());
                                String sourceId = String.valueOf(info.get_source_id());
                                String uniqueid = String.valueOf(info.get_unique_id());
                                String vpid = String.valueOf(info.get_video_pid());
                                String apid = String.valueOf(info.get_audio_pid_main());
                                String apid2 = String.valueOf(info.get_audio_pid_sub());
                                // The re-added schedule is sent with priority, force and UTC
                                // offset all 0. addSchedule instead sends the device's offset from
                                // DateUtils.offset.
                                int priority = 0;
                                int force = 0;
                                int UtcTimeOffset = 0;
                                int videoBitrate = Integer.parseInt(ApplicationHelper.getInstance().getSetupVideoBitrate());

                                boolean found_storage = false;
                                // The storage path comes from "auto_storage_manage" when automatic
                                // storage is on, and from "default_recording_device" otherwise.
                                // Both default to "data".
                                boolean auto_storage = MyPref.getInstance(mActivity).getBoolean("auto_storage_manage_check", false);
                                String mediaPath = "data";
                                if (auto_storage) {
                                    mediaPath = MyPref.getInstance(mActivity).getString("auto_storage_manage", "data");
                                } else {
                                    mediaPath = MyPref.getInstance(mActivity).getString("default_recording_device", "data");
                                }
                                found_storage = false;
                                // The chosen path must exactly equal a path among the device's
                                // media devices. Otherwise a dialog reports an invalid storage
                                // path and nothing is added.
                                mProtocol.getMediaPaths(mProtocol.get_session_id());
                                List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();
                                for (MediaDevice md : mediaDevices) {
                                    if (md.get_path().equals(mediaPath)) {
                                        found_storage = true;
                                        break;
                                    }
                                }
                                if (found_storage == false) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mRecordingStarted = false;
                                            MyUtils.hideLoading();
                                            NeoDialog dialog = new NeoDialog(mActivity);
                                            dialog.setTitle(R.string.record_dialog_title);
                                            dialog.setDesc(R.string.record_invalid_storage_path);
                                            dialog.addButton(R.string.ok, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            dialog.show();
                                        }
                                    });
                                    return;
                                }


                                // The trimmed window is added with the existing schedule's own
                                // type and UserParams, in the shrunk seconds computed above.
                                result = mProtocol.addSchedule(mProtocol.get_session_id(), freq, channeltsid, sourceId, uniqueid, vpid, apid, apid2, Integer.parseInt(item.Type), priority, force, UtcTimeOffset, start, end, mediaPath, xmlUserParams, videoBitrate);
                                if (result == 0) {
                                    // The local copy stores the shrunk seconds times 1000, so its
                                    // times are one second inside the trimmed window; for example,
                                    // 1700000001 becomes 1700000001000.
                                    MyData.getInstance().saveSchedule(mProtocol.getRecordId(), item.ServiceUID, item.Type, start * 1000, end * 1000);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A reminder entry is created only if the UserParams
                                            // can be turned back into an airing.
                                            GNAiring gnAiring = GNUtils.userParamToAiring(item.UserParams);
                                            if (gnAiring != null)
                                                ReserveUtils.newReserve(mActivity, Integer.parseInt(item.Type), gnAiring, item.ServiceUID);
                                        }
                                    });
                                }
                                // A missing file shows the storage path in a warning, and a lack
                                // of space shows its own warning. Both return before the current
                                // airing is added. Any other failure is only logged, and the flow
                                // continues to addSchedule.
                                if (result != 0) {
                                    if (mProtocol.get_error_code() == Protocol.E_FILE_NOT_EXIST) {
                                        final String s = mediaPath;
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MyUtils.hideLoading();
                                                final NeoDialog dialog = new NeoDialog(mActivity);
                                                dialog.setTitle(R.string.warning);
                                                String desc = String.format(mActivity.getString(R.string.please_check_your_storage_device), s);
                                                dialog.setDesc(desc);
                                                dialog.addButton(R.string.close, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                dialog.show();
                                            }
                                        });
                                        return;
                                    } else if (mProtocol.get_error_code() == Protocol.E_NOT_ENOUGH_SPACE) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mRecordingStarted = false;
                                                MyUtils.hideLoading();
                                                NeoDialog dialog = new NeoDialog(mActivity);
                                                dialog.setTitle(R.string.warning);
                                                dialog.setDesc(R.string.there_is_not_enough_storage_space);
                                                dialog.addButton(R.string.close, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                dialog.show();
                                            }
                                        });
                                        return;
                                    }
                                }
                                LogFunc.e("addSchedule " + result);
                            } else {
                                // The channel of the existing schedule is unknown to the device.
                                // This is the same dialog used elsewhere, where OK opens
                                // AContainer with type 0. Nothing is added.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyUtils.hideLoading();
                                        final NeoDialog dialog = new NeoDialog(mActivity);
                                        dialog.setTitle(R.string.warning);
                                        dialog.setDesc(R.string.can_not_find_channel_information_desc);
                                        dialog.addButton(R.string.close, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.addButton(R.string.ok, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(v.getContext(), AContainer.class);
                                                intent.putExtra("type", 0);
                                                v.getContext().startActivity(intent);
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.show();
                                    }
                                });
                                return;
                            }
                        } else {
                            // Keeping the existing schedule: mAiring's own start or end is moved
                            // outside the existing window. The change stays in mAiring after this
                            // thread ends, so later refreshes and taps see the trimmed times.
                            long start = Long.parseLong(existing.StartUTCTime);
                            long end = Long.parseLong(existing.StopUTCTime);
                            start = start * 1000;
                            end = end * 1000;
                            if (mAiring.startTime == start && mAiring.endTime > end) // 시작시간은 동일하고 종료시간이 다름..
                            {
                                // Same start, and the current airing runs longer: only its tail,
                                // from 1 ms after the existing end, is kept.
                                mAiring.startTime = (end + 1);
                            } else if (mAiring.startTime == start && mAiring.endTime < end) //시작시간은 동일한데 종료시간이 작음...
                            {
                                // Same start, and the current airing ends first, so it lies inside
                                // the existing window. Nothing is added.
                                return; // 그냥 return 하여..
                            } else if (mAiring.endTime == end && mAiring.startTime > start) // 종료시간은 동일한데 시작시간이 다름..
                            {
                                // Same end and the current airing starts later, so it lies inside
                                // the existing window and nothing is added.
                                return; // 그냥 return 하여..
                            } else if (mAiring.endTime == end && mAiring.startTime < start) // 시작시간이 작음..
                            {
                                // Same end and the current airing starts earlier, so it is cut to
                                // end 1 ms before the existing start.
                                mAiring.endTime = (start - 1);
                            } else if (mAiring.startTime > start && mAiring.endTime > end) {
                                // Example: existing 20:00–21:00 and current 20:30–21:30. The
                                // current airing becomes 21:00:00.001–21:30.
                                mAiring.startTime = (end + 1);
                            } else if (mAiring.startTime < start && mAiring.endTime < end) {
                                // Example: existing 20:30–21:30 and current 20:00–21:00. The
                                // current airing becomes 20:00–20:29:59.999.
                                mAiring.endTime = (start - 1);
                            } else if (mAiring.startTime > start && mAiring.endTime < end) {
                                // The current airing lies wholly inside the existing window, so
                                // nothing is added.
                                return; // 그냥 return 하여...
                            } else if (mAiring.startTime < start && mAiring.endTime > end) {
                                // The current airing covers the existing schedule. Only its head,
                                // up to 1 ms before the existing start, is kept, and the part
                                // after the existing end is dropped.
                                mAiring.endTime = (start - 1);
                            }
                        }
                        // Both branches that do not return reach this point. addSchedule adds the
                        // possibly trimmed mAiring, reusing the session from the earlier connect.
                        addSchedule(mType);
                    }
                });
                th.start();
            }
        });
        dialog.show();
    }

    /**
     * Starts a live recording of the airing on air now. The device is connected and asked for
     * service information, streaming is started with mForce, the storage path is checked, and then
     * startRecording is called. A loading indicator is shown here and hidden on every exit that
     * posts to the UI.
     */
    private void startRecording() {
        MyUtils.showLoading(mActivity);
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {

                // The airing is reloaded from the database by id, so the recording uses the stored
                // title and times rather than the in-memory object.
                Airing airing = new Select().from(Airing.class).where("ID = " + mAiring.getId()).executeSingle();
                Channel channel = new Select().from(Channel.class).where("ID = " + airing.channelId).executeSingle();

                // The file name is the title plus "_" with special characters removed. If it is
                // longer than 10 characters, it is cut to 10 and "..." is appended; for example, a
                // 15-character result keeps its first 10 characters followed by "...".
                String filename = airing.title + "_";
                filename = MyUtils.removeSpecialCharacters(filename);
                if (filename.length() > 10) {
                    filename = filename.substring(0, 10);
                    filename = filename + "...";
                }
                // URLEncoder.encode without a charset uses the platform default encoding. The JSON
                // user parameter below is encoded the same way.
                filename = URLEncoder.encode(filename);
                String userParam = ProtocolUtils.toJson(airing);
                LogFunc.e("userParam :" + userParam);
                userParam = URLEncoder.encode(userParam);

                // A failed connect always hides the loading indicator. Only E_API_CONNECT also
                // shows the connect dialog.
                int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                if (result != 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                        }
                    });
                    if (result == Protocol.E_API_CONNECT) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((BaseActivity) mActivity).showConnectDialog();
                            }
                        });
                    }
                } else {
                    // Error code 119 or E_UNIQUE_ID_NOT_EXIST means the channel is unknown, which
                    // shows a dialog whose OK opens AContainer with type 0. Other failures
                    // continue with whatever get_service_info returns.
                    result = mProtocol.getServiceInformation(mProtocol.get_session_id(), airing.serviceInformationId);
                    if (result != 0 && (mProtocol.get_error_code() == 119 || mProtocol.get_error_code() == Protocol.E_UNIQUE_ID_NOT_EXIST)) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                                final NeoDialog dialog = new NeoDialog(mActivity);
                                dialog.setTitle(R.string.warning);
                                dialog.setDesc(R.string.can_not_find_channel_information_desc);
                                dialog.addButton(R.string.close, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.addButton(R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(v.getContext(), AContainer.class);
                                        intent.putExtra("type", 0);
                                        v.getContext().startActivity(intent);
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                        });
                        return;
                    }
                    {
                        // Without service information, the loading indicator is hidden and nothing
                        // else happens.
                        ServiceInformation si = mProtocol.get_service_info();
                        if (si != null) {
                            String freq = String.valueOf(si.get_frequency());
                            String channeltsid = String.valueOf(si.get_channel_ts_id());
                            String sourceId = String.valueOf(si.get_source_id());
                            String vpid = String.valueOf(si.get_video_pid());
                            String apid = String.valueOf(si.get_audio_pid_main());
                            // The secondary audio pid is sent as "0" unless the service has more
                            // than one audio track.
                            String apid2 = "0";
                            if (si.get_audio_track_count() > 1) {
                                apid2 = String.valueOf(si.get_audio_pid_sub());
                            }
                            int bitrate = Integer.valueOf(ApplicationHelper.getInstance().getSetupVideoBitrate());
                            // Streaming must start before recording, because a successful start
                            // supplies the streaming URI checked below.
                            result = mProtocol.startStreamingData(mProtocol.get_session_id(), mForce, freq, channeltsid, sourceId, si.get_unique_id(), vpid, apid, apid2, bitrate, "0");
                            if (result != 0) {
                                // When the device is already paired or out of resources, a dialog
                                // offers to retry. OK sets mForce to "1" and calls startRecording
                                // again, which starts a new thread.
                                if (mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED || mProtocol.get_error_code() == Protocol.E_NO_RESOURCES) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyUtils.hideLoading();
                                            final NeoDialog dialog = new NeoDialog(mActivity);
                                            dialog.setTitle(R.string.warning);
                                            dialog.setDesc(R.string.there_is_already_another_channel_desc);
                                            dialog.addButton(R.string.title_cancel, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            dialog.addButton(R.string.ok, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                    mForce = "1";
                                                    startRecording();
                                                }
                                            });
                                            dialog.show();
                                        }
                                    });
                                } else if (mProtocol.get_error_code() == Protocol.E_BAD_SIGNAL) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyUtils.hideLoading();
                                            final NeoDialog dialog = new NeoDialog(mActivity);
                                            dialog.setTitle(R.string.try_again_);
                                            dialog.setDesc(R.string.the_signal_is_weak_try_again);
                                            dialog.addButton(R.string.try_again, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    MyUtils.showLoading(mActivity);
                                                    startRecording();
                                                    dialog.dismiss();
                                                }
                                            });
                                            dialog.addButton(R.string.close, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            dialog.show();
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
                            } else {
                                // An empty streaming URI is treated like a weak signal and gets
                                // the same retry dialog.
                                String StreamingUri = mProtocol.get_streaming_uri();
                                {
                                    if (TextUtils.isEmpty(StreamingUri) == false) {
                                        // The recording length in minutes comes from the airing's
                                        // stored start and end, so recording always aims for the
                                        // full airing.
                                        int durationMin = DateUtils.getRecordingDurationMin(airing.startTime, airing.endTime);
                                        boolean found_storage = false;
                                        boolean auto_storage = MyPref.getInstance(mActivity).getBoolean("auto_storage_manage_check", false);
                                        String mediaPath = "data";
                                        if (auto_storage) {
                                            mediaPath = MyPref.getInstance(mActivity).getString("auto_storage_manage", "data");
                                        } else {
                                            mediaPath = MyPref.getInstance(mActivity).getString("default_recording_device", "data");
                                        }
                                        found_storage = false;
                                        mProtocol.getMediaPaths(mProtocol.get_session_id());
                                        List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();
                                        for (MediaDevice md : mediaDevices) {
                                            if (md.get_path().equals(mediaPath)) {
                                                found_storage = true;
                                                break;
                                            }
                                        }
                                        if (found_storage == false) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mRecordingStarted = false;
                                                    MyUtils.hideLoading();
                                                    NeoDialog dialog = new NeoDialog(mActivity);
                                                    dialog.setTitle(R.string.record_dialog_title);
                                                    dialog.setDesc(R.string.record_invalid_storage_path);
                                                    dialog.addButton(R.string.ok, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                    dialog.show();
                                                }
                                            });
                                            return;
                                        }
                                        // The storage path is the same one chosen for schedules.
                                        // The force flag is the one that succeeded for streaming.
                                        result = mProtocol.startRecording(mProtocol.get_session_id(), mediaPath, filename, durationMin, mForce, userParam);
                                        if (result != 0) {
                                            // A recording that the device reports as already
                                            // finished is treated as running: the icon shows
                                            // recording and the next tap stops it.
                                            if (mProtocol.get_error_code() == Protocol.E_REC_ALREADY_FINISHED) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        recording.setBackgroundResource(R.drawable.recording);
                                                        mRecordingStarted = true;
                                                        MyUtils.hideLoading();
                                                    }
                                                });
                                                return;
                                            } else if (mProtocol.get_error_code() == Protocol.E_INVALID_PARAMS) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        MyToast.show(mActivity, "Invalid input parameters");
                                                        MyUtils.hideLoading();
                                                    }
                                                });
                                            } else if (mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mForce = "1";
                                                        MyUtils.hideLoading();
                                                        startRecording();
                                                    }
                                                });
                                            } else if (mProtocol.get_error_code() == Protocol.E_NOT_ENOUGH_SPACE) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mRecordingStarted = false;
                                                        MyUtils.hideLoading();
                                                        final NeoDialog dialog = new NeoDialog(mActivity);
                                                        dialog.setTitle(R.string.warning);
                                                        dialog.setDesc(R.string.there_is_not_enough_storage_space);
                                                        dialog.addButton(R.string.close, new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                        dialog.show();
                                                    }
                                                });
                                                return;
                                            }
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    MyUtils.hideLoading();
                                                }
                                            });
                                            return;
                                        }
                                        // Set on the worker thread before the icon update is
                                        // posted. The next tap on the recording button for this
                                        // airing calls stopRecording.
                                        mRecordingStarted = true;
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MyUtils.hideLoading();
                                                recording.setBackgroundResource(R.drawable.recording);
                                            }
                                        });
                                    } else {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MyUtils.hideLoading();
                                                final NeoDialog dialog = new NeoDialog(mActivity);
                                                dialog.setTitle(R.string.try_again_);
                                                dialog.setDesc(R.string.the_signal_is_weak_try_again);
                                                dialog.addButton(R.string.try_again, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        MyUtils.showLoading(mActivity);
                                                        startRecording();
                                                        dialog.dismiss();
                                                    }
                                                });
                                                dialog.addButton(R.string.close, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                dialog.show();
                                            }
                                        });
                                    }
                                }
                            }
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MyUtils.hideLoading();
                                }
                            });
                        }
                    }
                }
            }
        });
        th.start();
    }

    /**
     * Stops the live recording on the airing's service. The force flag is "0" on a first attempt
     * and "1" after the user confirms the already-paired dialog.
     */
    private void stopRecording(final String force) {
        MyUtils.showLoading(mActivity);
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                if (result != 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                        }
                    });
                    if (result == Protocol.E_API_CONNECT) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((BaseActivity) mActivity).showConnectDialog();
                            }
                        });
                    }
                } else {
                    // The error code is checked before the result. A "not started" code counts as
                    // stopped, even though the call itself failed.
                    result = mProtocol.stopRecording(mProtocol.get_session_id(), force, mAiring.serviceInformationId);
                    // The recording is not running on the device, so the local flag and both icons
                    // go back to the start state.
                    if (mProtocol.get_error_code() == Protocol.E_REC_NOT_STARTED) {
                        mRecordingStarted = false;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                                play.setBackgroundResource(R.drawable.watching_possible);
                                recording.setBackgroundResource(R.drawable.recordable);
                            }
                        });
                    } else if (mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED) {
                        // isFinishing is checked before posting and again on the UI thread, so no
                        // dialog is shown on a closing activity.
                        if (mActivity.isFinishing() == false) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MyUtils.hideLoading();
                                    if (mActivity.isFinishing() == false) {
                                        final NeoDialog dialog = new NeoDialog(mActivity);
                                        dialog.setTitle(R.string.warning);
                                        dialog.setDesc(R.string.there_is_already_another_channel_desc);
                                        dialog.addButton(R.string.title_cancel, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.addButton(R.string.ok, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Retries with force "1" on a new thread, then
                                                // closes this dialog.
                                                stopRecording("1");
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.show();
                                    }
                                }
                            });
                        }
                    } else if (result == 0) {
                        mRecordingStarted = false;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                                play.setBackgroundResource(R.drawable.watching_possible);
                                recording.setBackgroundResource(R.drawable.recordable);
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
            }
        });
        th.start();
    }

    /**
     * First stop attempt, without force.
     */
    private void stopRecording() {
        stopRecording("0");
    }

    /**
     * Decides whether the recording button starts or stops a live recording of the airing on air
     * now. It becomes true after a successful start, or when the device says the recording already
     * finished. It becomes false after a stop, a storage or space failure, or a switch to a
     * different airing.
     */
    private boolean mRecordingStarted = false;

    /**
     * Branches in order. A recorded file is offered for deletion. An airing on air now has its
     * live recording toggled. An existing recording schedule is removed. An existing watching
     * reservation is turned into a recording schedule. Otherwise conflicts are checked and a
     * recording schedule is added.
     */
    private void recording() {
        if (mAiring.isRecording) {
            // Deleting a recorded file asks first. The message is formatted with the program
            // title.
            final NeoDialog dialog = new NeoDialog(mActivity);
            dialog.setTitle(R.string.warning);
            String desc = String.format(mActivity.getString(R.string.are_you_sure_you_want_to_delete), mProgram.title);
            dialog.setDesc(desc);
            dialog.addButton(R.string.title_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.addButton(R.string.title_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The dialog is dismissed right after this thread starts, without waiting for
                    // the result. If no RecordingFile row exists, nothing is sent to the device.
                    Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            RecordingFile rf = new Select().from(RecordingFile.class).where("airingId = " + mAiring.getId()).executeSingle();

                            if (rf != null) {
                                int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                                if (result != 0) {
                                    if (result == Protocol.E_API_CONNECT) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((BaseActivity) mActivity).showConnectDialog();
                                            }
                                        });
                                    }
                                } else {
                                    // The file is deleted on the device by its name and media
                                    // path. Only on success is the local row deleted and the
                                    // listener told, both on the UI thread. A failure is only
                                    // logged.
                                    result = mProtocol.deletePvrFile(mProtocol.get_session_id(), rf.name, rf.mediaPath);
                                    if (result == 0) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MyData.getInstance().deleteRecording(rf);
                                                if (mListener != null) {
                                                    mListener.onFileRemoved(mAiring);
                                                }
                                            }
                                        });
                                    } else {
                                        LogFunc.e("result : " + result);
                                    }
                                }
                            }
                        }
                    });
                    th.start();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (isPlayNow()) {
            // mRecordingStarted decides the toggle, so it must be accurate for this airing.
            // setProgram clears it when the airing changes.
            if (mRecordingStarted) {
                stopRecording();
            } else {
                // A fresh start never forces; only the retry paths set mForce to "1".
                mForce = "0";
                startRecording();
            }
        } else if (MyData.getInstance().isRecording(mAiring.serviceInformationId, mAiring.startTime, mAiring.endTime)) {
            // Tapping record on an airing that already has a recording schedule removes it, so the
            // button acts as a toggle.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                    if (result != 0) {
                        if (result == Protocol.E_API_CONNECT) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((BaseActivity) mActivity).showConnectDialog();
                                }
                            });
                        }
                    } else {
                        // mType is 1 on this path, so the recording icon goes back to recordable
                        // after the device confirms the removal.
                        final Schedule item = MyData.getInstance().getRecording(mAiring.serviceInformationId, mAiring.startTime, mAiring.endTime);
                        result = mProtocol.removeSchedule(mProtocol.get_session_id(), item.uniqueID);
                        if (result == 0) {
                            MyData.getInstance().deleteSchedule(item.uniqueID, null, null, 0, 0);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mType == 1) {
                                        recording.setBackgroundResource(R.drawable.recordable);
                                    } else if (mType == 2) {
                                        play.setBackgroundResource(R.drawable.watching_possible);
                                    }
                                    ReserveUtils.delReserve(mActivity, Integer.parseInt(item.type), item.startTime, item.endTime, item.serviceUID);
                                }
                            });
                        }
                    }
                }
            });
            th.start();
        } else if (MyData.getInstance().isReservation(mAiring.serviceInformationId, mAiring.startTime, mAiring.endTime)) {
            // A watching reservation is switched to a recording schedule. It is removed on the
            // device and locally, and then a type 1 schedule is added.
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                    if (result != 0) {
                        if (result == Protocol.E_API_CONNECT) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((BaseActivity) mActivity).showConnectDialog();
                                }
                            });
                        }
                    } else {
                        final Schedule item = MyData.getInstance().getReservation(mAiring.serviceInformationId, mAiring.startTime, mAiring.endTime);
                        result = mProtocol.removeSchedule(mProtocol.get_session_id(), item.uniqueID);
                        if (result == 0) {
                            MyData.getInstance().deleteSchedule(item.uniqueID, item.serviceUID, item.type, 0, 0);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The local reminder is cleared as type 2 with the airing's
                                    // own times and service id.
                                    ReserveUtils.delReserve(mActivity, 2, mAiring.startTime, mAiring.endTime, mAiring.serviceInformationId);
                                }
                            });
                            // Type 1 is passed explicitly, and mType is also 1 here, so
                            // addSchedule saves and shows a recording reservation.
                            addSchedule(1);
                        }
                    }
                }
            });
            th.start();
        } else {
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                    if (result != 0) {
                        if (result == Protocol.E_API_CONNECT) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((BaseActivity) mActivity).showConnectDialog();
                                }
                            });
                        }
                    } else {
                        // Same conflict query as the play path.
                        StringBuffer url = new StringBuffer();
                        url.append(mProtocolManager.get_host_addr());
                        url.append("/mml.do?cmd=getconflictedschedulelist");
                        url.append("&sessionid=" + mProtocol.get_session_id());
                        url.append("&startutctime=" + DateUtils.toLocal(mAiring.startTime) / 1000);
                        // Unlike the play path, the stop time is reduced by one second; for
                        // example, 1700003600 is sent as 1700003599.
                        url.append("&stoputctime=" + (DateUtils.toLocal(mAiring.endTime) / 1000 - 1));

                        String response = MyClient.getInstance().requestSync(url.toString(), RequestTag.REQUEST_TAG_GET_CONFLICTED_SCHEDULE_LIST);
                        if (!TextUtils.isEmpty(response)) {
                            Serializer serializer = new Persister();
                            try {
                                final XMLSchedules schedules = serializer.read(XMLSchedules.class, response);
                                if (schedules == null || schedules.scheduleBody == null || schedules.scheduleBody.ScheduleList == null) {
                                    return;
                                }
                                if (schedules.scheduleBody.ScheduleList.scheduleItem.isEmpty() == false) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ArrayList<XMLScheduleItem> items = schedules.scheduleBody.ScheduleList.scheduleItem;
                                            for (XMLScheduleItem item : items) {
                                                showConflict(item);
                                            }
                                        }
                                    });
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Reached when there are no conflicts or parsing threw. A recording
                            // schedule is added with mType, which is 1.
                            addSchedule(mType);
                        }
                    }
                }
            });
            th.start();
        }
    }

    /**
     * Adds mAiring as a schedule of the given type on the device and records it locally. It blocks
     * on the network, so it must run on a worker thread after a successful connect. Its callers in
     * play, recording and the conflict dialogs all do this.
     */
    private void addSchedule(int type) {
        // Error code 119 or E_UNIQUE_ID_NOT_EXIST aborts with the channel-not-found dialog. Any
        // other result continues with the service information the protocol holds.
        int result = mProtocol.getServiceInformation(mProtocol.get_session_id(), mAiring.serviceInformationId);
        if (result != 0 && (mProtocol.get_error_code() == 119 || mProtocol.get_error_code() == Protocol.E_UNIQUE_ID_NOT_EXIST)) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyUtils.hideLoading();
                    final NeoDialog dialog = new NeoDialog(mActivity);
                    dialog.setTitle(R.string.warning);
                    dialog.setDesc(R.string.can_not_find_channel_information_desc);
                    dialog.addButton(R.string.close, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.addButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(v.getContext(), AContainer.class);
                            intent.putExtra("type", 0);
                            v.getContext().startActivity(intent);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
            return;
        }

        {
            // Tuning parameters for the schedule come from the service information, each sent as
            // text, including both audio pids.
            ServiceInformation info = mProtocol.get_service_info();
            int tsId = Integer.parseInt("3000000");
            String freq = String.valueOf(info.get_frequency());
            String channeltsid = String.valueOf(info.get_channel_ts_id());
            String sourceId = String.valueOf(info.get_source_id());
            String uniqueid = String.valueOf(info.get_unique_id());
            String vpid = String.valueOf(info.get_video_pid());
            String apid = String.valueOf(info.get_audio_pid_main());
            String apid2 = String.valueOf(info.get_audio_pid_sub());
            int priority = 0;
            int force = 0;
            // The device offset from DateUtils.offset is sent in seconds; for example, -18000000
            // ms becomes -18000.
            int UtcTimeOffset = (int) (DateUtils.offset() / 1000);
            int videoBitrate = Integer.parseInt(ApplicationHelper.getInstance().getSetupVideoBitrate());
            // These calendars only log the airing's start and stop.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(mAiring.startTime);
            LogFunc.e("startUtcTime " + c.getTime());
            c = Calendar.getInstance();
            c.setTimeInMillis(mAiring.endTime);
            LogFunc.e("stopUtcTime " + c.getTime());
            boolean found_storage = false;
            // The path is chosen as in the other storage checks. It must exactly match a media
            // device path, or the invalid-storage dialog is shown and nothing is sent.
            boolean auto_storage = MyPref.getInstance(mActivity).getBoolean("auto_storage_manage_check", false);
            String mediaPath = "data";
            if (auto_storage) {
                mediaPath = MyPref.getInstance(mActivity).getString("auto_storage_manage", "data");
            } else {
                mediaPath = MyPref.getInstance(mActivity).getString("default_recording_device", "data");
            }
            found_storage = false;
            mProtocol.getMediaPaths(mProtocol.get_session_id());
            List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();
            for (MediaDevice md : mediaDevices) {
                if (md.get_path().equals(mediaPath)) {
                    found_storage = true;
                    break;
                }
            }
            if (found_storage == false) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRecordingStarted = false;
                        MyUtils.hideLoading();
                        NeoDialog dialog = new NeoDialog(mActivity);
                        dialog.setTitle(R.string.record_dialog_title);
                        dialog.setDesc(R.string.record_invalid_storage_path);
                        dialog.addButton(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });
                return;
            }

            // The whole airing travels as URL-encoded JSON user parameters. The conflict check
            // reads these back to recognise the same airing.
            String userParams = URLEncoder.encode(ProtocolUtils.toJson(mAiring));
            // Times sent to the device are whole seconds of the toLocal value, moved one second
            // inward at each end. An hour-long airing from 1700000000 to 1700003600 is therefore
            // sent as 1700000001 to 1700003599.
            long startUtcTime = DateUtils.toLocal(mAiring.startTime) / 1000;
            long stopUtcTime = DateUtils.toLocal(mAiring.endTime) / 1000;
            startUtcTime += 1;
            stopUtcTime -= 1;
            // The type argument is what the device stores, while the local save below uses mType.
            // Every caller passes a type equal to mType.
            result = mProtocol.addSchedule(mProtocol.get_session_id(), freq, channeltsid, sourceId, uniqueid, vpid, apid, apid2, type, priority, force, UtcTimeOffset, startUtcTime, stopUtcTime, mediaPath, userParams, videoBitrate);
            if (result == 0) {
                String id = mProtocol.getRecordId();
                // The local record keeps the airing's unshifted millisecond times, the same values
                // that the isReservation and isRecording checks later pass, so those lookups find
                // this schedule.
                MyData.getInstance().saveSchedule(id, mAiring.serviceInformationId, "" + mType, mAiring.startTime, mAiring.endTime);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // mType 1 marks a recording reservation on the recording button. Any other
                        // value marks a watching reservation on the play button.
                        if (mType == 1) {
                            play.setBackgroundResource(R.drawable.watching_possible);
                            recording.setBackgroundResource(R.drawable.reservation_recording);
                        } else {
                            play.setBackgroundResource(R.drawable.reservations_watching);
                            recording.setBackgroundResource(R.drawable.recordable);
                        }
                        ReserveUtils.newReserve(mActivity, mType, mAiring);
                    }
                });
            } else {
                // A lack of space, and a missing file (shown with the storage path), each get a
                // warning. Any other failure shows nothing.
                if (mProtocol.get_error_code() == Protocol.E_NOT_ENOUGH_SPACE) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                            final NeoDialog dialog = new NeoDialog(mActivity);
                            dialog.setTitle(R.string.warning);
                            dialog.setDesc(R.string.there_is_not_enough_storage_space);
                            dialog.addButton(R.string.close, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    });
                } else if (mProtocol.get_error_code() == Protocol.E_FILE_NOT_EXIST) {
                    final String s = mediaPath;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                            final NeoDialog dialog = new NeoDialog(mActivity);
                            dialog.setTitle(R.string.warning);
                            String desc = String.format(mActivity.getString(R.string.please_check_your_storage_device), s);
                            dialog.setDesc(desc);
                            dialog.addButton(R.string.close, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    });
                    return;
                }
            }
        }
    }

    /**
     * An airing is on air now when the current UTC time lies in [start, end). For example, with
     * start 1000 and end 2000, a time of 1000 counts and 2000 does not.
     */
    private boolean isPlayNow() {
        long current = DateUtils.utc();
        return mAiring.startTime <= current && mAiring.endTime > current;
    }

    private void show() {
        NeoDialog dialog = new NeoDialog(mView.getContext());
        dialog.setTitle(R.string.resolving_conflict);
        dialog.setDesc(R.string.resolving_conflict);
        dialog.addButton(R.string.close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Picks a detail dialog from the program's entity type. Movie, Kids and News use the movie
     * dialog; Show and Sports have their own; Episode and any other value use the episode dialog.
     */
    private void showByGenre() {

        // The literal is on the left, so a null entityType falls through to the episode dialog
        // instead of throwing. Matching is exact and case-sensitive.
        if ("Movie".equals(mProgram.entityType)) {
            NeoDialogProgramMovie dialog = new NeoDialogProgramMovie(mActivity, mProgram);
            dialog.show();
        } else if ("Episode".equals(mProgram.entityType)) {
            NeoDialogProgramEpisode dialog = new NeoDialogProgramEpisode(mActivity, mProgram);
            dialog.show();
        } else if ("Kids".equals(mProgram.entityType)) {
            NeoDialogProgramMovie dialog = new NeoDialogProgramMovie(mActivity, mProgram);
            dialog.show();
        } else if ("News".equals(mProgram.entityType)) {
            NeoDialogProgramMovie dialog = new NeoDialogProgramMovie(mActivity, mProgram);
            dialog.show();
        } else if ("Show".equals(mProgram.entityType)) {
            NeoDialogProgramShow dialog = new NeoDialogProgramShow(mActivity, mProgram);
            dialog.show();
        } else if ("Sports".equals(mProgram.entityType)) {
            NeoDialogProgramSports dialog = new NeoDialogProgramSports(mActivity, mProgram);
            dialog.show();
        } else {
            NeoDialogProgramEpisode dialog = new NeoDialogProgramEpisode(mActivity, mProgram);
            dialog.show();
        }

    }
}
