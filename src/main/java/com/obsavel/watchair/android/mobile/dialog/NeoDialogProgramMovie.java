/*
 * Shows a dimmed detail dialog for one movie and lets the user record or schedule it, along with
 * the later airings of its series. One constructor starts from a stored Program and the other from
 * a remote channel listing that is matched to a stored Airing. Both fill the same layout and queue
 * a list of upcoming series rows. Record taps go through recording(): an on-air airing starts or
 * stops a live recording, and a future one is checked for conflicts, then scheduled by addSchedule
 * or routed through showConflict and showResolved. Protocol calls run on new threads that post UI
 * work back through runOnUiThread and share mProtocol, mRecordingStarted and mForce.
 */
package com.obsavel.watchair.android.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.activeandroid.query.Select;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.obsavel.watchair.android.mobile.AContainer;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.BaseActivity;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.SUtils;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.Channel;
import com.obsavel.watchair.android.mobile.db.MyData;
import com.obsavel.watchair.android.mobile.db.PreferredImage;
import com.obsavel.watchair.android.mobile.db.Program;
import com.obsavel.watchair.android.mobile.db.QualityRating;
import com.obsavel.watchair.android.mobile.db.Schedule;
import com.obsavel.watchair.android.mobile.gracenote.GNAiring;
import com.obsavel.watchair.android.mobile.gracenote.GNChannel;
import com.obsavel.watchair.android.mobile.gracenote.GNProgram;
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
import com.obsavel.watchair.android.mobile.utils.LogFunc;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyToast;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.utils.ReserveUtils;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;
import com.obsavel.watchair.android.mobile.xml.XMLScheduleItem;
import com.obsavel.watchair.android.mobile.xml.XMLSchedules;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetMultipleOk;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class NeoDialogProgramMovie extends Dialog implements View.OnClickListener, IResponseListener {
    /**
     * Request object that takes this dialog as its listener. Each constructor builds it and calls
     * request_add_schedule once, so every dialog instance sends that request on creation.
     */
    private ReqAddSchedule mReqAddSchedule = null;
    private Activity mActivity = null;
    ProtocolManager mProtocolManager = null;
    /**
     * Protocol session object created per dialog from the saved email and nickname. Every connect,
     * schedule, streaming and recording call in this class goes through this one instance, and
     * recording() also uses it as the lock for its scheduling threads.
     */
    Protocol mProtocol = null;

    /**
     * Schedule type passed to addSchedule and saved with MyData. Nothing in this class changes it,
     * and the lookup that finds a saved schedule for removal filters on type '1', which matches
     * this value.
     */
    private int mType = 1;
    /**
     * Maps each inflated series-row record button to its Airing. It is created lazily when the
     * first row is added, so it stays null when no later airing qualifies, and 'record all' then
     * does nothing beyond closing the popup.
     */
    private HashMap<View, Airing> mAiringHashMap = null;
    /**
     * One live-recording flag for the whole dialog. recording() reads it to decide between
     * starting and stopping for whichever on-air airing was tapped, and it is set or cleared by
     * the recording threads and the error dialogs.
     */
    private boolean mRecordingStarted = false;
    /**
     * Force argument for startStreamingData and startRecording. It starts as "0" and becomes "1"
     * after the user confirms taking over, or after startRecording reports
     * E_WATCHAIR_ALREADY_PAIRED, and it then stays "1" for later starts from this dialog.
     */
    private String mForce = "0";

    /**
     * Builds the dialog from a stored Program. The Program's airing is looked up by
     * program.airingId, and when none is found only the outside tap and the record listener are
     * set, so the content stays empty and the record button carries no tag.
     */
    public NeoDialogProgramMovie(final Activity context, final Program program) {
        super(context, R.style.NeoDialog);

        mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();

        // The protocol session is created with the saved email and nickname, which fall back to
        // empty strings when none are stored.
        String email = MyPref.getInstance(context).getString("email", "");
        String name = MyPref.getInstance(context).getString("nickname", "");
        mProtocol = mProtocolManager.createProtocol(email, name);

        mActivity = context;

        // The title feature has to be requested before setContentView, or the window throws. The
        // transparent background lets the layout draw its own card shape.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // FLAG_DIM_BEHIND is what makes the dimAmount set below take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = getWindow().getAttributes();

        // this is opacity of dimmed area in background
        lp.dimAmount = 0.7f;
        getWindow().setAttributes(lp);

        setContentView(R.layout.program_detail_movie);
        // Taps on the outside view reach onClick, which dismisses the dialog.
        findViewById(R.id.outside).setOnClickListener(this);

        // Fires the add-schedule request once for this dialog. Its results land in
        // onReqResponseSucc and onReqResponseError, which are both empty.
        mReqAddSchedule = new ReqAddSchedule(mActivity, this);
        if (mReqAddSchedule != null) {
            mReqAddSchedule.request_add_schedule();
        }

        // Main record button. onClick opens a popup anchored to it that offers this airing alone
        // or every listed series row.
        final View record = findViewById(R.id.record);
        record.setOnClickListener(this);

        // Looks up the Airing row whose ID equals program.airingId. executeSingle returns null
        // when nothing matches, and then every step below is skipped.
        Airing temp = new Select().from(Airing.class).where("ID = " + program.airingId).executeSingle();

        if (temp != null) {
            final Airing airing = temp;
            // The Airing travels as a view tag so onClick can read it back, and recording() later
            // repaints this same view.
            record.setTag(R.id.id_object, airing);

            // Initial icon: reservation_recording when MyData reports isRecording for this service
            // and time range, and recordable otherwise.
            boolean isRecording = MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime);
            if (isRecording) {
                record.setBackgroundResource(R.drawable.reservation_recording);
            } else {
                record.setBackgroundResource(R.drawable.recordable);
            }

            final View main = findViewById(R.id.main);

            DisplayMetrics dm = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;

            // Card width is the screen width minus a fraction: a third in landscape and a fifth in
            // portrait or any other orientation. For example, a 1920 px landscape screen gives
            // 1920 - 640 = 1280, and a 1080 px portrait screen gives 1080 - 216 = 864. Integer
            // division drops any remainder.
            switch (context.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    width = width - (width / 3);
                    height = height - (height / 9);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    width = width - (width / 5);
                    height = height - (height / 7);
                    break;
                default: {
                    width = width - (width / 5);
                    height = height - (height / 9);
                }
            }
            // The params object is changed in place before the first layout pass, and only its
            // width is written.
            RelativeLayout.LayoutParams rll = (RelativeLayout.LayoutParams) main.getLayoutParams();
            rll.width = width;

            ImageView image = (ImageView) findViewById(R.id.image);
            // When a preferred image row exists for the program, Glide loads its URI through
            // GNUtils.getImage, keeps every cache level on disk and center-crops it into the view.
            // Without one, the view keeps whatever the layout gives it.
            PreferredImage preferredImage = new Select().from(PreferredImage.class).where("programId = " + program.getId()).executeSingle();
            if (preferredImage != null) {
                Glide.with(getContext()).load(GNUtils.getImage(preferredImage.uri)).diskCacheStrategy(DiskCacheStrategy.ALL).bitmapTransform(new CenterCrop(getContext())).into(image);
            }

            QuestrialTextView title = (QuestrialTextView) findViewById(R.id.title);
            title.setText(program.title);

            QuestrialTextView extra_1 = (QuestrialTextView) findViewById(R.id.title_extra_1);
            QuestrialTextView extra_2 = (QuestrialTextView) findViewById(R.id.title_extra_2);

            // extra_1 joins each ';'-separated genre with a trailing space and then adds the
            // rating as 'body : value'. For example, genres "Drama;Comedy" with rating body B and
            // value 7 give "Drama Comedy B : 7". An empty genres string adds nothing.
            StringBuffer sb = new StringBuffer();

            if (!TextUtils.isEmpty(program.genres)) {
                String[] genres = program.genres.split(";");
                if (genres != null) {
                    for (String genre : genres) {
                        sb.append(genre + " ");
                    }
                }
            }
            // The program id is bound as a parameter here. When no rating is found, extra_1 holds
            // only the genres.
            QualityRating qualityRating = new Select().from(QualityRating.class).where("programId = ?", program.getId()).executeSingle();

            if (qualityRating != null) {
                sb.append(qualityRating.ratingsBody + " : " + qualityRating.value);
            }

            extra_1.setText(sb.toString());
            // Run time and release date are joined by one space, exactly as stored.
            extra_2.setText(program.runTime + " " + program.releaseDate);

            QuestrialTextView story_board = (QuestrialTextView) findViewById(R.id.story_board);
            story_board.setText(program.longDescription);

            // Channel row for the program. Without it, neither the channel name nor the series
            // list is shown.
            Channel channel = new Select().from(Channel.class).where("ID = " + program.channelId).executeSingle();
            if (channel != null) {
                QuestrialTextView channel_name = (QuestrialTextView) findViewById(R.id.channel_name);
                // Display name built by MyUtils from the major and minor channel numbers and the
                // call sign.
                channel_name.setText(MyUtils.makeChannelName(channel.major_channel, channel.minor_channel, channel.callSign));

                final Channel channel_ = channel;

                // The series list is queued on the looper of the thread running the constructor,
                // so its queries and inflation run after the constructor has returned, in a later
                // pass of that loop.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Every program of the same series on this channel, earliest start first.
                        // The series id is bound as the LIKE value with no wildcards added.
                        List<Program> programs = new Select().from(Program.class).where("seriesId LIKE ? AND channelId = " + channel_.getId(), String.valueOf(program.seriesId)).orderBy("startTime ASC").execute();

                        if (programs != null) {
                            LinearLayout schedule_container = null;
                            // One listener shared by every series row. The row's Airing comes from
                            // its tag; a row that MyData reports as recording is removed from the
                            // host's schedule, and any other row is sent to recording().
                            View.OnClickListener click = new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    final Airing airing = (Airing) v.getTag(R.id.id_object);
                                    if (airing != null) {
                                        boolean isRecording = MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime);
                                        if (isRecording) {

                                            // Removal runs on a new thread because connect and
                                            // removeSchedule are synchronous protocol calls. No
                                            // loading indicator is shown for this path.
                                            Thread th = new Thread(new Runnable() {

                                                @Override
                                                public void run() {

                                                    // The connect result is checked only in the
                                                    // condition below, after the local schedule lookup.
                                                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 60 * 60 * 24);

                                                    StringBuffer query = new StringBuffer();
                                                    // Finds the saved schedule by start and end each
                                                    // within 5000 ms of the airing's, type '1', and the
                                                    // service id bound to the single '?'. For example,
                                                    // an airing starting at 7,200,000 matches saved
                                                    // starts from 7,195,000 to 7,205,000.
                                                    query.append("(startTime BETWEEN " + (airing.startTime - 5000) + " AND " + (airing.startTime + 5000) + ")");
                                                    query.append(" AND ");
                                                    query.append("(endTime BETWEEN " + (airing.endTime - 5000) + " AND " + (airing.endTime + 5000) + ")");
                                                    query.append(" AND ");
                                                    query.append("type = '1'");
                                                    query.append(" AND ");
                                                    query.append("serviceUID = ?");

                                                    LogFunc.e(query.toString());

                                                    Schedule schedule = new Select().from(Schedule.class).where(query.toString(), String.valueOf(airing.serviceInformationId)).executeSingle();

                                                    // Short-circuit order matters here. removeSchedule
                                                    // is sent only when a local schedule exists and
                                                    // connect returned 0, and the local row is deleted
                                                    // only after the remote removal returns 0. Otherwise
                                                    // nothing changes and the icon stays as it is.
                                                    if (schedule != null && result == 0 && mProtocol.removeSchedule(mProtocol.get_session_id(), schedule.uniqueID) == 0) {
                                                        schedule.delete();
                                                        // The reservation and icon updates touch UI state,
                                                        // so they are posted to the UI thread after the
                                                        // local row is gone.
                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ReserveUtils.delReserve(mActivity, 1, airing.startTime, airing.endTime, airing.serviceInformationId);
                                                            }
                                                        });

                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                v.setBackgroundResource(R.drawable.recordable);
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                            th.start();
                                        } else {
                                            recording(v, airing);
                                        }
                                    }
                                }
                            };
                            // Rows are built only for other programs that have not ended yet. The
                            // program this dialog shows is skipped, and so is any program whose
                            // endTime is at or before the current UTC time.
                            for (Program p : programs) {
                                if (!p.getId().equals(program.getId()) && p.endTime > DateUtils.utc()) {
                                    // The container is looked up once, at the first qualifying
                                    // row.
                                    if (schedule_container == null) {
                                        schedule_container = (LinearLayout) findViewById(R.id.schedule_container);
                                    }
                                    // A program without a stored Airing gets no row.
                                    Airing airing = new Select().from(Airing.class).where("ID = " + p.airingId).executeSingle();
                                    if (airing != null) {
                                        // The row is inflated without a parent, and addView below
                                        // attaches it.
                                        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_program_detailed_schedule, null);
                                        QuestrialTextView date = (QuestrialTextView) view.findViewById(R.id.program_date);
                                        QuestrialTextView time = (QuestrialTextView) view.findViewById(R.id.program_time);
                                        final View program_record = view.findViewById(R.id.program_record);

                                        boolean isRecording = MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime);
                                        if (isRecording) {
                                            program_record.setBackgroundResource(R.drawable.reservation_recording);
                                        } else {
                                            program_record.setBackgroundResource(R.drawable.recordable);
                                        }
                                        // The tag and the shared listener let the click handler
                                        // recover this row's Airing.
                                        program_record.setTag(R.id.id_object, airing);
                                        program_record.setOnClickListener(click);

                                        // Date and time come from the airing start after
                                        // DateUtils.toLocal. With these patterns they read, for
                                        // example, like 'Mon, Jan 5' and 'PM 08:30', depending on
                                        // locale.
                                        date.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "EEE, MMM d"));
                                        time.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "a hh:mm"));

                                        if (mAiringHashMap == null) {
                                            mAiringHashMap = new HashMap<>();
                                        }
                                        // Registered here so that 'record all' in onClick also
                                        // passes this row to recording().
                                        mAiringHashMap.put(program_record, airing);
                                        schedule_container.addView(view);
                                    }
                                }
                            }

                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the same dialog from a remote channel listing and uses only its first airing, so
     * airings must hold at least one entry or get(0) throws. Here only the outside view gets this
     * dialog as its click listener, and record actions come from the series rows.
     */
    public NeoDialogProgramMovie(final Activity context, final GNChannel gnChannel) {
        super(context, R.style.NeoDialog);
        mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();

        String email = MyPref.getInstance(context).getString("email", "");
        String name = MyPref.getInstance(context).getString("nickname", "");
        mProtocol = mProtocolManager.createProtocol(email, name);

        mActivity = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Same window setup as the Program constructor: no title, a transparent background and a
        // dimmed area behind.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = getWindow().getAttributes();

        // this is opacity of dimmed area in background
        lp.dimAmount = 0.7f;
        getWindow().setAttributes(lp);

        setContentView(R.layout.program_detail_movie);
        findViewById(R.id.outside).setOnClickListener(this);

        // Same once-per-dialog request as in the Program constructor.
        mReqAddSchedule = new ReqAddSchedule(mActivity, this);
        if (mReqAddSchedule != null) {
            mReqAddSchedule.request_add_schedule();
        }

        final View main = findViewById(R.id.main);

        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Same width rule as the Program constructor: a third off in landscape and a fifth off
        // otherwise.
        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                width = width - (width / 3);
                height = height - (height / 9);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                width = width - (width / 5);
                height = height - (height / 7);
                break;
            default: {
                width = width - (width / 5);
                height = height - (height / 9);
            }
        }
        RelativeLayout.LayoutParams rll = (RelativeLayout.LayoutParams) main.getLayoutParams();
        rll.width = width;

        // The first airing of the listing supplies both the program shown and the times used to
        // find the stored Airing.
        GNAiring gnAiring = gnChannel.airings.get(0);
        GNProgram program = gnAiring.program;

        ImageView image = (ImageView) findViewById(R.id.image);
        // The remote program's preferred image is loaded the same way as in the Program
        // constructor when it is present.
        if (program.preferredImage != null) {
            Glide.with(getContext()).load(GNUtils.getImage(program.preferredImage.uri)).diskCacheStrategy(DiskCacheStrategy.ALL).bitmapTransform(new CenterCrop(getContext())).into(image);
        }

        QuestrialTextView title = (QuestrialTextView) findViewById(R.id.title);
        title.setText(program.title);

        QuestrialTextView extra_1 = (QuestrialTextView) findViewById(R.id.title_extra_1);
        QuestrialTextView extra_2 = (QuestrialTextView) findViewById(R.id.title_extra_2);

        StringBuffer sb = new StringBuffer();
        // Genres arrive here as a list, so a null or empty list adds nothing. The rating is
        // appended in the same 'body : value' form as in the Program constructor.
        if (program.genres != null) {
            if (!program.genres.isEmpty()) {
                for (String genre : program.genres) {
                    sb.append(genre + " ");
                }
            }
        }
        if (program.qualityRating != null)
            sb.append(program.qualityRating.ratingsBody + " : " + program.qualityRating.value);
        extra_1.setText(sb.toString());
        extra_2.setText(program.runTime + " " + program.releaseDate);

        QuestrialTextView story_board = (QuestrialTextView) findViewById(R.id.story_board);
        story_board.setText(program.longDescription);

        // To find channel object
        long startTime = DateUtils.dateToMs(gnAiring.startTime);
        // The remote start and end strings become milliseconds so they can be compared for exact
        // equality with stored Airing times.
        long endTimes = DateUtils.dateToMs(gnAiring.endTime);

        Airing temp = null;
        // The lookup runs only when stationId parses as a long. Otherwise temp stays null, and the
        // channel name and series list stay empty.
        if(SUtils.isStringLong(gnChannel.stationId)) {
            // Matches a stored Airing only on an identical start, an identical end and the parsed
            // station id. A difference of even 1 ms in either time finds nothing.
            temp = new Select().from(Airing.class).where("startTime = " + startTime + " AND endTime = " + endTimes + " AND stationId = " + Long.valueOf(gnChannel.stationId)).executeSingle();
        }
        LogFunc.e("" + temp);
        if(temp != null) {
            // The stored Program that points at this airing supplies the channel and the series
            // id. Without one, the constructor returns with only the remote details shown.
            Program program_ = new Select().from(Program.class).where("airingId = " + temp.getId()).executeSingle();
            if (program_ == null) {
                return;
            }
            Channel channel = new Select().from(Channel.class).where("ID = " + program_.channelId).executeSingle();

            if (channel != null) {
                QuestrialTextView channel_name = (QuestrialTextView) findViewById(R.id.channel_name);
                channel_name.setText(MyUtils.makeChannelName(channel.major_channel, channel.minor_channel, channel.callSign));

                final Program program___ = program_;
                final Channel tempChannel = channel;

                // Same deferred series list as in the Program constructor, keyed here on the
                // stored program's series id and channel.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        List<Program> programs = new Select().from(Program.class).where("seriesId LIKE ? AND channelId = " + tempChannel.getId(), String.valueOf(program___.seriesId)).orderBy("startTime ASC").execute();

                        if(programs != null) {
                            LinearLayout schedule_container = null;

                            // Same shared row listener as in the Program constructor: rows that
                            // are recording are removed on a new thread, and any other row goes to
                            // recording().
                            View.OnClickListener click = new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    final Airing airing = (Airing) v.getTag(R.id.id_object);

                                    if(airing != null) {
                                        boolean isRecording = MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime);
                                        if(isRecording) {
                                            Thread th = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 60 * 60 * 24);

                                                    StringBuffer query = new StringBuffer();
                                                    query.append("(startTime BETWEEN " + (airing.startTime - 5000) + " AND " + (airing.startTime + 5000) + ")");
                                                    query.append(" AND ");
                                                    query.append("(endTime BETWEEN " + (airing.endTime - 5000) + " AND " + (airing.endTime + 5000) + ")");
                                                    query.append(" AND ");
                                                    query.append("type = '1'");
                                                    query.append(" AND ");
                                                    query.append("serviceUID = ?");

                                                    LogFunc.e(query.toString());

                                                    Schedule schedule = new Select().from(Schedule.class).where(query.toString(), String.valueOf(airing.serviceInformationId)).executeSingle();

                                                    if(schedule != null && result == 0 && mProtocol.removeSchedule(mProtocol.get_session_id(), schedule.uniqueID) == 0) {
                                                        schedule.delete();

                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ReserveUtils.delReserve(mActivity, 1, airing.startTime, airing.endTime, airing.serviceInformationId);
                                                            }
                                                        });

                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                v.setBackgroundResource(R.drawable.recordable);
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                            th.start();
                                        } else {
                                            recording(v, airing);
                                        }
                                    }
                                }
                            };

                            for(Program p : programs) {
                                // The stored program found above is the one left out of this list.
                                if(!p.getId().equals(program___.getId()) && p.endTime > DateUtils.utc()) {
                                    if(schedule_container == null) {
                                        schedule_container = (LinearLayout) findViewById(R.id.schedule_container);
                                    }
                                    Airing airing = new Select().from(Airing.class).where("ID = " + p.airingId).executeSingle();
                                    if(airing != null) {
                                        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_program_detailed_schedule, null);
                                        QuestrialTextView date = (QuestrialTextView) view.findViewById(R.id.program_date);
                                        QuestrialTextView time = (QuestrialTextView) view.findViewById(R.id.program_time);
                                        final View program_record = view.findViewById(R.id.program_record);

                                        boolean isRecording = MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime);
                                        if(isRecording) {
                                            program_record.setBackgroundResource(R.drawable.reservation_recording);
                                        } else {
                                            program_record.setBackgroundResource(R.drawable.recordable);
                                        }
                                        program_record.setTag(R.id.id_object, airing);
                                        program_record.setOnClickListener(click);

                                        date.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "EEE, MMM d"));
                                        time.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "a hh:mm"));

                                        if(mAiringHashMap == null) {
                                            mAiringHashMap = new HashMap<>();
                                        }
                                        mAiringHashMap.put(program_record, airing);
                                        schedule_container.addView(view);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Both callbacks of the request started in each constructor are empty, so its outcome does not
     * affect this dialog.
     */
    @Override
    public void onReqResponseSucc(ExtraGetMultipleOk result) {
    }

    @Override
    public void onReqResponseError() {
    }

    /**
     * Handles the main record button and the outside area. For the record button, a popup below it
     * offers this airing or every series row in mAiringHashMap, and any choice dismisses the
     * popup.
     */
    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.record) {
            // Null when the Program constructor found no Airing, in which case 'record item' does
            // nothing.
            final Airing airing = (Airing) v.getTag(R.id.id_object);

            View view = getLayoutInflater().inflate(R.layout.record_menu, null);
            final PopupWindow popupWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.record_item && airing != null) {
                        recording(v, airing);
                    } else if (view.getId() == R.id.record_all_items) {
                        if (mAiringHashMap != null && !mAiringHashMap.isEmpty()) {
                            // Each listed row goes through recording() in HashMap key order, which
                            // follows no row order. Future airings each start their own thread,
                            // and the lock in recording() makes them run one after another.
                            for (View record : mAiringHashMap.keySet()) {
                                recording(record, mAiringHashMap.get(record));
                            }
                        }
                    }
                    popupWindow.dismiss();
                }
            };

            View item1 = view.findViewById(R.id.record_item);
            item1.setOnClickListener(click);
            View item2 = view.findViewById(R.id.record_all_items);
            item2.setOnClickListener(click);

            // A background drawable is set along with outside touch, which PopupWindow relies on
            // to dismiss when the user taps outside it.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.showAsDropDown(v);
        } else if (v.getId() == R.id.outside) {
            // Tapping the outside view closes the dialog, and onStop then hides any loading
            // indicator.
            dismiss();
        }
    }

    /**
     * True while the current UTC time lies in [startTime, endTime). For example, start 7,200,000
     * and end 10,800,000 give true at 7,200,000 and false at 10,800,000.
     */
    private boolean isPlayNow(Airing airing) {
        long utc = DateUtils.utc();
        return (airing.startTime <= utc && airing.endTime > utc) ? true : false;
    }

    /**
     * Posts hideLoading to the UI thread, for calls made from the worker threads.
     */
    private void postHideLoading() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyUtils.hideLoading();
            }
        });
    }

    /**
     * Routes a record tap. An on-air airing toggles a live recording based on the dialog-wide
     * mRecordingStarted flag; a future airing is checked for conflicts on a new thread before it
     * is scheduled.
     */
    private void recording(final View recordView, final Airing airing) {
        if (isPlayNow(airing)) {
            if (mRecordingStarted) {
                stopRecording(recordView, "0", airing);
            } else {
                startRecording(recordView, airing);
            }
        } else {
            // The loading indicator is shown on the UI thread before the worker starts, and the
            // ending branches below hide it again.
            MyUtils.showLoading(mActivity);
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Locks on the shared protocol object so that several of these threads, such
                    // as those started by 'record all', connect, query and schedule one after
                    // another instead of interleaving their calls on the same session.
                    synchronized (mProtocol) {
                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 60 * 60 * 24);

                    // A failed connect hides loading. When the result is E_API_CONNECT, mActivity
                    // must be a BaseActivity for showConnectDialog, or the cast throws on the UI
                    // thread.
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
                                    ((BaseActivity)mActivity).showConnectDialog();
                                }
                            });
                        }
                        return;
                    }

                    // Asks the host for schedules that conflict with this airing, in whole
                    // seconds: startTime/1000 as the start and endTime/1000 - 1 as the stop. For
                    // example, 7,200,000 to 10,800,000 ms gives startutctime=7200 and
                    // stoputctime=10799.
                    StringBuffer url = new StringBuffer();
                    url.append(mProtocolManager.get_host_addr());
                    url.append("/mml.do?cmd=getconflictedschedulelist");
                    url.append("&sessionid=" + mProtocol.get_session_id());
                    url.append("&startutctime=" + (airing.startTime / 1000));
                    url.append("&stoputctime=" + ((airing.endTime / 1000) - 1));

                    // requestSync holds this worker until the reply arrives. An empty or null
                    // reply hides loading and schedules nothing.
                    String response = MyClient.getInstance().requestSync(url.toString(), RequestTag.REQUEST_TAG_GET_CONFLICTED_SCHEDULE_LIST);
                    if (!TextUtils.isEmpty(response)) {
                        // The XML reply is read with Simple XML. A reply with no body or no
                        // schedule list hides loading and stops.
                        Serializer serializer = new Persister();

                        try {
                            final XMLSchedules schedules = serializer.read(XMLSchedules.class, response);
                            if (schedules == null || schedules.scheduleBody == null
                                    || schedules.scheduleBody.ScheduleList == null) {
                                postHideLoading();
                                return;
                            }
                            // A non-empty list opens one conflict dialog per conflicting item, and
                            // nothing is scheduled until the user resolves them.
                            if (!schedules.scheduleBody.ScheduleList.scheduleItem.isEmpty()) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyUtils.hideLoading();
                                        ArrayList<XMLScheduleItem> items = schedules.scheduleBody.ScheduleList.scheduleItem;
                                        for (XMLScheduleItem item : items) {
                                            showConflict(recordView, airing, item);
                                        }
                                    }
                                });
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Still runs on this worker and inside the lock.
                        addSchedule(recordView, airing, mType);
                    } else {
                        postHideLoading();
                    }
                    }
                }
            });
            th.start();
        }
    }

    /**
     * Schedules one future airing on the host from the calling worker thread. It fetches the
     * service's tuning data, checks the chosen storage path, sends addSchedule, and on success
     * saves the schedule locally and marks the button.
     */
    private void addSchedule(final View recordView, final Airing airing, int type) {
        int result = mProtocol.getServiceInformation(mProtocol.get_session_id(), airing.serviceInformationId);
        // A failed service lookup first hides loading, then branches on the protocol's error code.
        if (result != 0) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyUtils.hideLoading();
                }
            });

            // Error code 119 and E_UNIQUE_ID_NOT_EXIST both show the missing-channel warning,
            // whose OK opens AContainer with type 0. Any other error only hides the loading
            // indicator.
            if(mProtocol.get_error_code() == 119 || mProtocol.get_error_code() == Protocol.E_UNIQUE_ID_NOT_EXIST) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final NeoDialog dialog = new NeoDialog(mActivity);
                        dialog.setTitle(R.string.warning);
                        dialog.setDesc(R.string.can_not_find_channel_information_desc);
                        dialog.addButton(R.string.close, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.addButton(R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(view.getContext(), AContainer.class);
                                intent.putExtra("type", 0);
                                view.getContext().startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                        try {
                            dialog.show();
                        } catch(WindowManager.BadTokenException e) {
                            e.printStackTrace();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                return;
            }
            return;
        }

        // Tuning values from the service info are sent as strings. This path always sends the sub
        // audio pid, whereas startRecording sends "0" when there is a single track.
        ServiceInformation si = mProtocol.get_service_info();
        int utcTimeOffset = 0;
        long maxFileSize = Integer.parseInt("3000000");
        String freq = String.valueOf(si.get_frequency());
        String channeltsid = String.valueOf(si.get_channel_ts_id());
        String sourceId = String.valueOf(si.get_source_id());
        String uniqueid = String.valueOf(si.get_unique_id());
        String vpid = String.valueOf(si.get_video_pid());
        String apid = String.valueOf(si.get_audio_pid_main());
        String apid2 = String.valueOf(si.get_audio_pid_sub());
        // Priority, force and the UTC offset are all sent as 0 for scheduled recordings.
        int priority = 0;
        int force = 0;
        // Times go to the host in seconds after DateUtils.toLocal, trimmed by one second at each
        // end. For example, if toLocal returns 7,200,000 and 10,800,000 ms, the host gets 7201 and
        // 10799.
        long startUtcTime = (DateUtils.toLocal(airing.startTime) / 1000) + 1;
        long stopUtcTime = (DateUtils.toLocal(airing.endTime) / 1000) - 1;

        // The bitrate setting is stored as a string, and a non-numeric value makes parseInt throw
        // on this worker.
        int video_quality = Integer.parseInt(ApplicationHelper.getInstance().getSetupVideoBitrate());

        boolean auto_storage_management = MyPref.getInstance(mActivity).getBoolean("auto_storage_manage_check", false);
        String recordPath;
        // Storage path preference: the auto-managed one when auto_storage_manage_check is on,
        // otherwise the default recording device, with 'data' when the key is unset.
        if (auto_storage_management) {
            recordPath = MyPref.getInstance(mActivity).getString("auto_storage_manage", "data");
        } else {
            recordPath = MyPref.getInstance(mActivity).getString("default_recording_device", "data");
        }

        String path = recordPath;

        boolean isValidPath = false;
        // The path counts as valid only when some media device from mProtocol reports exactly the
        // same path string. getMediaPaths is called before the device list is read.
        result = mProtocol.getMediaPaths(mProtocol.get_session_id());

        List<MediaDevice> list = mProtocol.getMediaDevices();
        for (MediaDevice device : list) {
            if (device.get_path().equals(path)) {
                isValidPath = true;
                break;
            }
        }

        // An invalid path resets mRecordingStarted, hides loading and shows an error dialog, and
        // nothing is sent to the host.
        if (!isValidPath) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRecordingStarted = false;
                    MyUtils.hideLoading();
                    final NeoDialog dialog = new NeoDialog(mActivity);
                    dialog.setTitle(R.string.record_dialog_title);
                    dialog.setDesc(R.string.record_invalid_storage_path);
                    dialog.addButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    try {
                        dialog.show();
                    } catch(WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return;
        }

        // The Airing is sent as URL-encoded JSON user params. The one-argument URLEncoder.encode
        // uses the platform default charset.
        String userParams = ProtocolUtils.toJson(airing);
        userParams = URLEncoder.encode(userParams);
        result = mProtocol.addSchedule(mProtocol.get_session_id(), freq, channeltsid, sourceId, uniqueid, vpid, apid, apid2, type, priority, force, utcTimeOffset, startUtcTime, stopUtcTime, path, userParams, video_quality);
        // On failure, loading is hidden first. E_FILE_NOT_EXIST shows the chosen path in a storage
        // warning, E_NOT_ENOUGH_SPACE shows a space warning, and other codes end silently because
        // the success block below needs result 0.
        if (result != 0) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyUtils.hideLoading();
                }
            });

            if (mProtocol.get_error_code() == Protocol.E_FILE_NOT_EXIST) {
                final String finPath = path;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final NeoDialog dialog = new NeoDialog(mActivity);
                        dialog.setTitle(R.string.warning);
                        String desc = String.format(mActivity.getString(R.string.please_check_your_storage_device), finPath);
                        dialog.setDesc(desc);
                        dialog.addButton(R.string.close, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        try {
                            dialog.show();
                        } catch(WindowManager.BadTokenException e) {
                            e.printStackTrace();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                return;
            } else if (mProtocol.get_error_code() == Protocol.E_NOT_ENOUGH_SPACE) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRecordingStarted = false;
                        final NeoDialog dialog = new NeoDialog(mActivity);
                        dialog.setTitle(R.string.warning);
                        dialog.setDesc(R.string.there_is_not_enough_storage_space);
                        dialog.addButton(R.string.close, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        try {
                            dialog.show();
                        } catch(WindowManager.BadTokenException e) {
                            e.printStackTrace();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                return;
            }
        }
        // On success, the record id from the host is saved with the airing's original millisecond
        // times and mType. The reservation is then added through both ReserveUtils.newReserve
        // forms, and the button turns to reservation_recording.
        if (result == 0) {
            String uniqueID = mProtocol.getRecordId();
            MyData.getInstance().saveSchedule(uniqueID, airing.serviceInformationId, mType + "", airing.startTime, airing.endTime);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyUtils.hideLoading();

                    ReserveUtils.newReserve(mActivity, mType, airing);
                    recordView.setBackgroundResource(R.drawable.reservation_recording);
                    ReserveUtils.newReserve(mActivity, mType, airing.startTime, airing.endTime, airing.title, airing.serviceInformationId);
                }
            });
        }
    }

    /**
     * Starts a live recording of an on-air airing on a new thread in this order: connect, fetch
     * service info, start streaming with mForce, verify the storage path, then startRecording on
     * the host. The recovery dialogs call this method again.
     */
    private void startRecording(final View recordView, final Airing _airing) {
        MyUtils.showLoading(mActivity);

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // The Airing is read again from the database by id, so its stored title and times
                // are used rather than the fields of the passed object.
                final Airing airing = new Select().from(Airing.class).where("ID = " + _airing.getId()).executeSingle();

                // The file name is the title plus '_', cleaned by removeSpecialCharacters, cut to
                // 10 characters plus '...' when longer, then URL-encoded. For example, a
                // 15-character cleaned name keeps its first 10 characters and becomes 13
                // characters before encoding.
                StringBuffer title = new StringBuffer();
                title.append(airing.title + "_");
                String filename = title.toString();
                filename = MyUtils.removeSpecialCharacters(filename);

                if (filename.length() > 10) {
                    filename = filename.substring(0, 10);
                    filename = filename + "...";
                }
                filename = URLEncoder.encode(filename);

                String userParams = ProtocolUtils.toJson(airing);
                userParams = URLEncoder.encode(userParams);

                int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 60 * 60 * 24);
                // A failed connect hides loading and, for E_API_CONNECT, opens the activity's
                // connect dialog; mActivity must be a BaseActivity for that cast.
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
                                ((BaseActivity)mActivity).showConnectDialog();
                            }
                        });
                    }
                    return;
                }

                result = mProtocol.getServiceInformation(mProtocol.get_session_id(), airing.serviceInformationId);
                if (result != 0) {
                    // As in addSchedule, error code 119 and E_UNIQUE_ID_NOT_EXIST show the
                    // missing-channel warning, and any other failure only hides loading.
                    if (mProtocol.get_error_code() == 119 || mProtocol.get_error_code() == Protocol.E_UNIQUE_ID_NOT_EXIST) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                                final NeoDialog dialog = new NeoDialog(mActivity);
                                dialog.setTitle(R.string.warning);
                                dialog.setDesc(R.string.can_not_find_channel_information_desc);
                                dialog.addButton(R.string.close, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.addButton(R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(view.getContext(), AContainer.class);
                                        intent.putExtra("type", 0);
                                        view.getContext().startActivity(intent);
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

                ServiceInformation si = mProtocol.get_service_info();
                // A null service info only hides the loading indicator.
                if (si != null) {
                    String freq = String.valueOf(si.get_frequency());
                    String channeltsid = String.valueOf(si.get_channel_ts_id());
                    String sourceId = String.valueOf(si.get_source_id());
                    String vpid = String.valueOf(si.get_video_pid());
                    String apid = String.valueOf(si.get_audio_pid_main());
                    // The secondary audio pid is sent only when the service has more than one
                    // audio track; otherwise "0" is sent.
                    String apid2 = "0";
                    if (si.get_audio_track_count() > 1) {
                        apid2 = String.valueOf(si.get_audio_pid_sub());
                    }

                    int videoBitrate = Integer.valueOf(ApplicationHelper.getInstance().getSetupVideoBitrate());

                    // Streaming has to start first. Its URI is then only checked for being
                    // non-empty, after which path is reused for the storage location.
                    result = mProtocol.startStreamingData(mProtocol.get_session_id(), mForce, freq, channeltsid, sourceId, si.get_unique_id(), vpid, apid, apid2, videoBitrate, "0");

                    // Already paired or no resources opens a confirm dialog whose OK sets mForce
                    // to "1" and retries. A weak signal opens a try-again dialog. Any other code
                    // ends with only the hidden loading indicator.
                    if (result != 0) {
                        postHideLoading();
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
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.addButton(R.string.ok, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                            mForce = "1";
                                            startRecording(recordView, _airing);
                                        }
                                    });
                                    try {
                                        dialog.show();
                                    } catch(WindowManager.BadTokenException e) {
                                        e.printStackTrace();
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            return;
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
                                        public void onClick(View view) {
                                            startRecording(recordView, _airing);
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.addButton(R.string.close, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    });
                                    try {
                                        dialog.show();
                                    } catch(WindowManager.BadTokenException e) {
                                        e.printStackTrace();
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else {
                        String path = mProtocol.get_streaming_uri();
                        if (!TextUtils.isEmpty(path)) {
                            // Recording length in minutes, taken by
                            // DateUtils.getRecordingDurationMin from the full airing start and
                            // end.
                            int duration = DateUtils.getRecordingDurationMin(airing.startTime, airing.endTime);
                            boolean auto_storage_management = MyPref.getInstance(mActivity).getBoolean("auto_storage_manage_check", false);
                            // Same storage-path choice and exact-match device check as in
                            // addSchedule.
                            String recordPath;
                            if(auto_storage_management) {
                                recordPath = MyPref.getInstance(mActivity).getString("auto_storage_manage", "data");
                            } else {
                                recordPath = MyPref.getInstance(mActivity).getString("default_recording_device", "data");
                            }

                            path = recordPath;

                            boolean isValidPath = false;
                            result = mProtocol.getMediaPaths(mProtocol.get_session_id());

                            List<MediaDevice> list = mProtocol.getMediaDevices();
                            for(MediaDevice device : list) {
                                if(device.get_path().equals(path)) {
                                    isValidPath = true;
                                    break;
                                }
                            }

                            if (!isValidPath) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mRecordingStarted = false;
                                        MyUtils.hideLoading();
                                        final NeoDialog dialog = new NeoDialog(mActivity);
                                        dialog.setTitle(R.string.record_dialog_title);
                                        dialog.setDesc(R.string.record_invalid_storage_path);
                                        dialog.addButton(R.string.ok, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                dialog.dismiss();
                                            }
                                        });
                                        try {
                                            dialog.show();
                                        } catch(WindowManager.BadTokenException e) {
                                            e.printStackTrace();
                                        } catch(Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                return;
                            }

                            result = mProtocol.startRecording(mProtocol.get_session_id(), path, filename, duration, mForce, userParams);
                            // Each failure posts its own handling, followed by a second runnable
                            // that hides loading and dismisses this dialog. Posted runnables run
                            // in order, so the error dialog or retry is queued first.
                            // E_REC_ALREADY_FINISHED still shows the recording icon and sets the
                            // flag.
                            if (result != 0) {
                                if (mProtocol.get_error_code() == Protocol.E_REC_ALREADY_FINISHED) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            recordView.setBackgroundResource(R.drawable.recording);
                                            mRecordingStarted = true;
                                        }
                                    });
                                } else if (mProtocol.get_error_code() == Protocol.E_INVALID_PARAMS) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyToast.show(mActivity, "Invalid input parameters");
                                        }
                                    });
                                } else if (mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED) {
                                    // Here an already-paired result retries at once with mForce
                                    // "1", without asking the user.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mForce = "1";

                                            MyUtils.hideLoading();
                                            startRecording(recordView, _airing);
                                        }
                                    });
                                } else if(mProtocol.get_error_code() == Protocol.E_NOT_ENOUGH_SPACE) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mRecordingStarted = false;
                                            final NeoDialog dialog = new NeoDialog(mActivity);
                                            dialog.setTitle(R.string.warning);
                                            dialog.setDesc(R.string.there_is_not_enough_storage_space);
                                            dialog.addButton(R.string.close, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            try {
                                                dialog.show();
                                            } catch(WindowManager.BadTokenException e) {
                                                e.printStackTrace();
                                            } catch(Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyUtils.hideLoading();
                                        // dismiss() here is the dialog's own, reached from the
                                        // inner Runnable.
                                        dismiss();
                                    }
                                });
                                return;
                            }
                            // Success sets the dialog-wide flag, so the next tap on any on-air
                            // airing stops the recording instead of starting another.
                            mRecordingStarted = true;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MyUtils.hideLoading();
                                    recordView.setBackgroundResource(R.drawable.recording);
                                }
                            });
                            return;
                        }
                        // An empty streaming URI is handled like a weak signal: the user can try
                        // again, which calls startRecording anew, or close.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                                final NeoDialog dialog = new NeoDialog(mActivity);
                                dialog.setTitle(R.string.try_again_);
                                dialog.setDesc(R.string.the_signal_is_weak_try_again);
                                dialog.addButton(R.string.try_again, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        startRecording(recordView, _airing);
                                        dialog.dismiss();
                                    }
                                });
                                dialog.addButton(R.string.close, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                });
                                try {
                                    dialog.show();
                                } catch(WindowManager.BadTokenException e) {
                                    e.printStackTrace();
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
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
		});
		th.start();
	}

	/**
	 * Stops the live recording for the airing's service on a new thread. Force is a parameter
	 * here: "0" when called from recording() and "1" after the user confirms, and mForce is not
	 * touched.
	 */
	private void stopRecording(final View recordView, final String force, final Airing airing) {
		MyUtils.showLoading(mActivity);
		Thread th = new Thread(new Runnable() {
		@Override
		public void run() {
			int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 60 * 60 * 24);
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
								((BaseActivity)mActivity).showConnectDialog();
							}
						});
				}
				return;
			}
			String channelUID = airing.serviceInformationId;
			// The stop call is keyed by the airing's service information id, not by a record id.
			result = mProtocol.stopRecording(mProtocol.get_session_id(), force, channelUID);
			if (result != 0) {
				postHideLoading();
				// Only E_WATCHAIR_ALREADY_PAIRED gets a dialog, and only while the activity is not
				// finishing; this is checked before posting and again on the UI thread. Other
				// errors leave the flag and the icon unchanged.
				if (mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED) {
					if(!mActivity.isFinishing()) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyUtils.hideLoading();
								if(!mActivity.isFinishing()) {
									final NeoDialog dialog = new NeoDialog(mActivity);
									dialog.setTitle(R.string.warning);
									dialog.setDesc(R.string.there_is_already_another_channel_desc);
									dialog.addButton(R.string.title_cancel, new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											dialog.dismiss();
										}
									});
									dialog.addButton(R.string.ok, new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											stopRecording(recordView, "1", airing);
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
					return;
				}
			} else {
				// Success clears the flag and restores the recordable icon.
				mRecordingStarted = false;
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MyUtils.hideLoading();
						recordView.setBackgroundResource(R.drawable.recordable);
					}
				});
			}

			}
		});
		th.start();
	}

	/**
	 * Shows one conflict dialog for a single existing schedule. Choosing the airing or the
	 * existing schedule passes isCurrent true or false to showResolved, together with the same
	 * button.
	 */
	private void showConflict(final View recordView, Airing airing, final XMLScheduleItem item) {

		NeoDialogConflict dialogConflict = new NeoDialogConflict(mActivity, airing, item, new NeoDialogConflict.OnSelectListener() {

			@Override
			public void onSelectCurrent(Airing current, XMLScheduleItem existing) {
				showResolved(recordView, true, current, existing);
			}

			@Override
			public void onSelectExisting(Airing current, XMLScheduleItem existing) {
				showResolved(recordView, false, current, existing);
			}
		});
		dialogConflict.show();
	}

	/**
	 * Offers ways to resolve the overlap between the airing and the existing item, where isCurrent
	 * says which of the two the user prefers. Item times arrive as UTC-second strings and are
	 * scaled to milliseconds before they are compared with Airing times.
	 */
	private void showResolved(final View recordView, final boolean isCurrent, final Airing current, final XMLScheduleItem item) {
        // When the existing schedule is preferred and DateUtils.getBetween of the two ranges
        // equals the airing's full length, no dialog opens and nothing is scheduled.
        if(!isCurrent) {
            // For example, "7200" and "10800" become 7,200,000 and 10,800,000 ms.
            long start = Long.parseLong(item.StartUTCTime);
            long end = Long.parseLong(item.StopUTCTime);
            start *= 1000;
            end *= 1000;
            LogFunc.e("NAME A start : " + DateUtils.msToDate(start) + "  end :" + DateUtils.msToDate(end));
            LogFunc.e("NAME B start : " + DateUtils.msToDate(current.startTime) + "  end :" + DateUtils.msToDate(current.endTime));
            long between = DateUtils.getBetween(start, end, current.startTime, current.endTime);
            // For example, an airing from 7,200,000 to 10,800,000 has a length of 3,600,000, which
            // is compared with between.
            long duration = current.endTime - current.startTime;

            LogFunc.e("duration : " + duration + " between : " + between);

            if (between == duration) {
                return;
            }
        }

		NeoDialogResolved dialog = new NeoDialogResolved(mActivity, current, item, new NeoDialogResolved.OnSelectListener() {
            @Override
            public void onFullyDelete(final Airing current, XMLScheduleItem existing) {
                if(isCurrent) {
                    MyUtils.showLoading(mActivity);
                    Thread th = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            int result = mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID);
                            if (result == 0) {
                                // The local delete uses the item's unique id together with the
                                // airing's service and times.
                                MyData.getInstance().deleteSchedule(item.UniqueID, current.serviceInformationId, mType + "", current.startTime, current.endTime);

                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        ReserveUtils.delReserve(mActivity, item);
                                    }
                                });

                                addSchedule(recordView, current, mType);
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
                    th.start();
                }
            }

			@Override
			public void onPartiallyExecute(final Airing current, final XMLScheduleItem existing) {
				Thread th = new Thread(new Runnable() {

					@Override
					public void run() {
                        if(isCurrent) {
                            long start = Long.parseLong(existing.StartUTCTime);
                            long end = Long.parseLong(existing.StopUTCTime);

                            start *= 1000;
                            end *= 1000;

                            LogFunc.e("SAM : Not Changed ADD  : " + DateUtils.msToDate(start) + "  " + DateUtils.msToDate(end) + "  " + DateUtils.msToDate(current.startTime) + "  " + DateUtils.msToDate(current.endTime));

                            // Cases compare the existing range [start, end] with the airing. When
                            // the airing covers it (same start and longer, same end and an earlier
                            // start, or strictly around it), the existing schedule is dropped and
                            // the airing is added. Otherwise the existing range keeps its part
                            // outside the airing; for example, existing 7,200,000 to 14,400,000
                            // with an airing from 7,200,000 to 10,800,000 becomes 10,800,000 to
                            // 14,400,000.
                            if (current.startTime == start && current.endTime > end) {
                                mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID);
                                MyData.getInstance().deleteSchedule(item.UniqueID, current.serviceInformationId, mType + "", current.startTime, current.endTime);

                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        ReserveUtils.delReserve(mActivity, item);
                                    }
                                });
                                addSchedule(recordView, current, mType);
                                return;
                            } else if (current.startTime == start && current.endTime < end) {
                                start = current.endTime;
                            } else if (current.endTime == end && current.startTime > start) {
                                end = current.startTime;
                            } else if (current.endTime == end && current.startTime < start) {
                                mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID);
                                MyData.getInstance().deleteSchedule(item.UniqueID, current.serviceInformationId, mType + "", current.startTime, current.endTime);

                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        ReserveUtils.delReserve(mActivity, item);
                                    }
                                });
                                addSchedule(recordView, current, mType);
                                return;
                            } else if (current.startTime > start && current.endTime > end) {
                                end = current.startTime;
                            } else if (current.startTime < start && current.endTime < end) {
                                start = current.endTime;
                            } else if (current.startTime > start && current.endTime < end) {
                                end = current.startTime;
                            } else if (current.startTime < start && current.endTime > end) {
                                mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID);
                                MyData.getInstance().deleteSchedule(item.UniqueID, current.serviceInformationId, mType + "", current.startTime, current.endTime);

                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        ReserveUtils.delReserve(mActivity, item);
                                    }
                                });
                                addSchedule(recordView, current, mType);
                                return;
                            }

                            // The millisecond bounds are kept for saveSchedule. The host gets
                            // seconds after toLocal, one second in from each end, as in
                            // addSchedule.
                            long startMs = start;
                            long endMs = end;
                            start = (DateUtils.toLocal(start) / 1000) + 1;
                            end = (DateUtils.toLocal(end) / 1000) - 1;

                            LogFunc.e("start : " + start + "  end : " + end);
                            LogFunc.e("Modfiy : " + DateUtils.msToDate(start * 1000) + "  " + DateUtils.msToDate(end * 1000));

                            // The old existing schedule is removed before the trimmed copy is
                            // added. A failed removal is only logged, and the flow continues.
                            int result = mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID);
                            if (result == 0) {
                                MyData.getInstance().deleteSchedule(item.UniqueID, current.serviceInformationId, mType + "", current.startTime, current.endTime);

                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        ReserveUtils.delReserve(mActivity, item);
                                    }
                                });
                            }
                            LogFunc.e("removeSchedule " + result);
                            // Service info is fetched for the existing item's service, because the
                            // re-added schedule belongs to that item and not to the airing.
                            result = mProtocol.getServiceInformation(mProtocol.get_session_id(), item.ServiceUID);
							if (result != 0) {
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										MyUtils.hideLoading();
									}
								});

								if(mProtocol.get_error_code() == 119 || mProtocol.get_error_code() == Protocol.E_UNIQUE_ID_NOT_EXIST) {
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											MyUtils.hideLoading();
											final NeoDialog dialog = new NeoDialog(mActivity);
											dialog.setTitle(R.string.warning);
											dialog.setDesc(R.string.can_not_find_channel_information_desc);
											dialog.addButton(R.string.close, new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													dialog.dismiss();
												}
											});
											dialog.addButton(R.string.ok, new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													Intent intent = new Intent(view.getContext(), AContainer.class);
													intent.putExtra("type", 0);
													view.getContext().startActivity(intent);
													dialog.dismiss();
												}
											});
											try {
												dialog.show();
											} catch(WindowManager.BadTokenException e) {
												e.printStackTrace();
											} catch(Exception e) {
												e.printStackTrace();
											}
										}
									});
									return;
								}
								return;
							}
                            LogFunc.e("getServiceInformation " + result);
                            ServiceInformation si = mProtocol.get_service_info();
                            int utcTimeOffset = 0;
                            // The item's stored user params and type are reused unchanged for the
                            // trimmed copy.
                            String userParams = item.UserParams;
                            long maxFileSize = Integer.parseInt("3000000");
                            String freq = String.valueOf(si.get_frequency());
                            String channeltsid = String.valueOf(si.get_channel_ts_id());
                            String sourceId = String.valueOf(si.get_source_id());
                            String uniqueid = String.valueOf(si.get_unique_id());
                            String vpid = String.valueOf(si.get_video_pid());
                            String apid = String.valueOf(si.get_audio_pid_main());
                            String apid2 = String.valueOf(si.get_audio_pid_sub());
                            int priority = 0;
                            int force = 0;

                            int video_quality = Integer.parseInt(ApplicationHelper.getInstance().getSetupVideoBitrate());

                            // Same storage-path choice and exact-match device check as in
                            // addSchedule.
                            boolean auto_storage_management = MyPref.getInstance(mActivity).getBoolean("auto_storage_manage_check", false);
                            String recordPath;
                            if (auto_storage_management) {
                                recordPath = MyPref.getInstance(mActivity).getString("auto_storage_manage", "data");
                            } else {
                                recordPath = MyPref.getInstance(mActivity).getString("default_recording_device", "data");
                            }

                            String path = recordPath;

                            boolean isValidPath = false;
                            result = mProtocol.getMediaPaths(mProtocol.get_session_id());

                            List<MediaDevice> list = mProtocol.getMediaDevices();
                            for (MediaDevice device : list) {
                                if (device.get_path().equals(path)) {
                                    isValidPath = true;
                                    break;
                                }
                            }

                            if (!isValidPath) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mRecordingStarted = false;
                                        MyUtils.hideLoading();
                                        final NeoDialog dialog = new NeoDialog(mActivity);
                                        dialog.setTitle(R.string.record_dialog_title);
                                        dialog.setDesc(R.string.record_invalid_storage_path);
                                        dialog.addButton(R.string.ok, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                dialog.dismiss();
                                            }
                                        });
                                        try {
                                            dialog.show();
                                        } catch(WindowManager.BadTokenException e) {
                                            e.printStackTrace();
                                        } catch(Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                return;
                            }

                            // Re-adds the trimmed existing schedule with the second-based start
                            // and end computed above.
                            result = mProtocol.addSchedule(mProtocol.get_session_id(), freq, channeltsid, sourceId, uniqueid, vpid, apid, apid2, Integer.parseInt(item.Type), priority, force, utcTimeOffset, start, end, path, userParams, video_quality);
                            if (result != 0) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyUtils.hideLoading();
                                    }
                                });
                                if (mProtocol.get_error_code() == Protocol.E_FILE_NOT_EXIST) {
                                    final String finPath = path;
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final NeoDialog dialog = new NeoDialog(mActivity);
                                            dialog.setTitle(R.string.warning);
                                            String desc = String.format(mActivity.getString(R.string.please_check_your_storage_device), finPath);
                                            dialog.setDesc(desc);
                                            dialog.addButton(R.string.close, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            try {
                                                dialog.show();
                                            } catch(WindowManager.BadTokenException e) {
                                                e.printStackTrace();
                                            } catch(Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                    return;
                                } else if (mProtocol.get_error_code() == Protocol.E_NOT_ENOUGH_SPACE) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mRecordingStarted = false;
                                            final NeoDialog dialog = new NeoDialog(mActivity);
                                            dialog.setTitle(R.string.warning);
                                            dialog.setDesc(R.string.there_is_not_enough_storage_space);
                                            dialog.addButton(R.string.close, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            try {
                                                dialog.show();
                                            } catch(WindowManager.BadTokenException e) {
                                                e.printStackTrace();
                                            } catch(Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                    return;
                                }
                            }
                            if (result == 0) {
                                // The millisecond range from before the conversion above is saved.
                                MyData.getInstance().saveSchedule(mProtocol.getRecordId(), item.ServiceUID, mType + "", startMs, endMs);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The reservation is rebuilt from the item's user params;
                                        // when they yield no airing, no reservation is added.
                                        GNAiring airing = GNUtils.userParamToAiring(item.UserParams);
                                        if (airing != null) {
                                            ReserveUtils.newReserve(mActivity, Integer.parseInt(item.Type), airing, item.ServiceUID);
                                        }
                                    }
                                });
                            }
                            LogFunc.e("addSchedule " + result);
                        } else {
                            // When the existing schedule is preferred, the airing is cut so it
                            // stays 1 ms clear of that schedule, or nothing is added when it lies
                            // inside the existing range. The Airing object is changed in place.
                            long start = Long.parseLong(existing.StartUTCTime);
                            long end = Long.parseLong(existing.StopUTCTime);
                            start *= 1000;
                            end *= 1000;

                            if(current.startTime == start && current.endTime > end) {
                                // Same start, and the current airing runs longer: only its tail,
                                // from 1 ms after the existing end, is kept.
                                current.startTime = end + 1;
                            } else if (current.startTime == start && current.endTime < end) {
                                return;
                            } else if (current.endTime == end && current.startTime > start) {
                                return;
                            } else if (current.endTime == end && current.startTime < start) {
                                // Same end with an earlier start keeps the head of the airing,
                                // ending 1 ms before the existing start. For example, existing
                                // 9,000,000 to 10,800,000 and an airing from 7,200,000 to
                                // 10,800,000 give an airing end of 8,999,999.
                                current.endTime = start - 1;
                            } else if (current.startTime > start && current.endTime > end) {
                                // An airing that starts inside the existing range and runs past it
                                // keeps its tail, starting 1 ms after the existing end.
                                current.startTime = end + 1;
                            } else if (current.startTime < start && current.endTime < end) {
                                current.endTime = start - 1;
                            } else if (current.startTime > start && current.endTime < end) {
                                return;
                            } else if (current.startTime < start && current.endTime > end) {
                                // An airing that spans the existing one also keeps only its head,
                                // so the part after the existing end is dropped.
                                current.endTime = start - 1;
                            }
                        }
                        // Reached after the isCurrent branch finishes its re-add and after any
                        // trim here; the early returns in either branch skip it.
                        addSchedule(recordView, current, mType);
					}
				});
				th.start();
			}
		});
		// BadTokenException is caught in case the activity's window is already gone when the
		// dialog shows.
		try {
			dialog.show();
		} catch(WindowManager.BadTokenException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Hides the loading indicator when the dialog stops, so it does not stay on screen after the
     * dialog closes.
     */
    @Override
    protected void onStop() {
        MyUtils.hideLoading();
        super.onStop();
    }
}
