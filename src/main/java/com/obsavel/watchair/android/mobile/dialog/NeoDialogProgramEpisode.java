/*
 * Shows a dimmed detail dialog for one TV program, lists the same series' other upcoming airings
 * on the same channel, and lets the user record the program or any listed airing on a networked
 * device through Protocol. One constructor starts from a stored Program; the other starts from the
 * first airing of a GNChannel and tries to match it to a stored Airing. Each listed record button
 * carries its Airing as a view tag. A click on one either removes an existing schedule or goes
 * through recording(). That method streams and records at once when the airing is on air;
 * otherwise it asks the device for conflicting schedules before calling addSchedule() or opening
 * the conflict dialogs. Device work runs on plain threads that share mProtocol and its session and
 * post UI changes back with runOnUiThread, while mRecordingStarted and mForce carry the
 * live-recording toggle and the force flag from one call to the next.
 */
package com.obsavel.watchair.android.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Serves as its own click listener for the outside area and the main record button, and as the
 * IResponseListener handed to ReqAddSchedule in both constructors.
 */
public class NeoDialogProgramEpisode extends Dialog  implements View.OnClickListener , IResponseListener {

    /**
     * Host activity. Preferences, runOnUiThread, the loading indicator and every follow-up
     * NeoDialog go through it, including calls made from worker threads.
     */
    private Activity mActivity = null;

    /**
     * Shared manager that creates the Protocol and supplies the host address used in the
     * conflict-list URL built by recording().
     */
    ProtocolManager mProtocolManager = null;
    /**
     * Protocol built from the stored email and nickname. Every device call and session id in this
     * class goes through this one instance, and recording() locks on it while it checks conflicts.
     */
    Protocol mProtocol = null;

    /**
     * Schedule type sent to the device by addSchedule and stored as the string "1" by
     * saveSchedule. The Schedule lookups in the list click handlers also match type '1', and
     * nothing here changes the value.
     */
    private int mType = 1;
    /**
     * Maps each listed airing's record button to its Airing. The posted list-building runnable
     * fills it, and the "record all" popup choice walks it. It stays null when no row is added.
     */
    private HashMap<View, Airing> mAiringHashMap = null;

    private ReqAddSchedule mReqAddSchedule = null;

    /**
     * One flag for the whole dialog, not one per airing. recording() reads it to choose between
     * stopping and starting a live recording. It is set true after a successful start or
     * E_REC_ALREADY_FINISHED, and set false after a stop or a storage failure.
     */
    private boolean mRecordingStarted = false;

    /**
     * Force flag passed to startStreamingData and to the device's startRecording. It becomes "1"
     * after the user confirms a takeover, or on E_WATCHAIR_ALREADY_PAIRED during recording, and
     * nothing here sets it back to "0".
     */
    private String mForce = "0";

    /**
     * Builds the dialog for a stored Program: it finds the Program's Airing, fills the header,
     * then posts the series list. When no Airing row matches, only the outside and record
     * listeners are set, and the other views stay as the layout inflates them.
     */
    public NeoDialogProgramEpisode(Activity context, Program program) {
        super(context, R.style.NeoDialog);

        mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
        // Missing preferences give empty strings, and those empty values are still passed to
        // createProtocol.
        String userId = MyPref.getInstance(context).getString("email", "");
        String profileId = MyPref.getInstance(context).getString("nickname", "");
        mProtocol = mProtocolManager.createProtocol(userId, profileId);

        mActivity = context;

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A transparent window background with a 0.7 dim lets the layout's own panel show over a
        // darkened activity.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.7f;

        getWindow().setAttributes(lp);

        setContentView(R.layout.program_detail_episode);

        // The outside view fills the area around the panel, so a tap there reaches onClick and
        // dismisses the dialog.
        findViewById(R.id.outside).setOnClickListener(this);

        // The schedule request starts as soon as the dialog is built, and its results come back to
        // onReqResponseSucc or onReqResponseError.
        mReqAddSchedule = new ReqAddSchedule(mActivity, this);
        if(mReqAddSchedule != null) {
            mReqAddSchedule.request_add_schedule();
        }

        // The main record button always gets the listener, even when no Airing is found, so
        // onClick must cope with a missing tag.
        View record = findViewById(R.id.record);
        record.setOnClickListener(this);

        // Looks up the Airing by primary key taken from the Program's airingId. executeSingle
        // returns null when no row matches.
        Airing airing = new Select().from(Airing.class).where("ID = " + program.airingId).executeSingle();
        if(airing != null) {
            // The tag is how onClick later gets this Airing for the record popup.
            record.setTag(R.id.id_object, airing);

            // The icon shows whether MyData already holds a recording for this service id and time
            // range when the dialog opens.
            if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime)) {
                record.setBackgroundResource(R.drawable.reservation_recording);
            } else {
                record.setBackgroundResource(R.drawable.recordable);
            }

            View main = findViewById(R.id.main);

            // Reads the display size in pixels so the panel can take a fixed share of the screen
            // width.
            DisplayMetrics dm = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

            int width =  dm.widthPixels;
            int height = dm.heightPixels;

            // Width keeps 4/5 of the screen in portrait and unknown orientations, and 2/3 in
            // landscape, using integer division. For example, 1080 px in portrait gives 1080 - 216
            // = 864, and 1920 px in landscape gives 1920 - 640 = 1280. Only the width is applied
            // to the panel.
            switch (context.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    width =  width - (width / 5);
                    height = height - (height / 7);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    width =  width - (width / 3);
                    height = height - (height / 9);
                    break;
                default:
                    width =  width - (width / 5);
                    height = height - (height / 9);
                    break;
            }

            // The cast requires main to sit in a RelativeLayout. Changing the params in place
            // before the dialog is first laid out is enough for that first layout to use the new
            // width.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)main.getLayoutParams();
            params.width = width;

            ImageView image = (ImageView)findViewById(R.id.image);

            // The image comes from the program's PreferredImage row. Without a row, no load is
            // started and the ImageView keeps its inflated content.
            PreferredImage preferredImage = new Select().from(PreferredImage.class).where("programId = " + program.getId()).executeSingle();

            if (preferredImage != null) {
                // Glide caches both the source image and the transformed image on disk, and
                // center-crops to fill the view.
                Glide.with(getContext())
                        .load(GNUtils.getImage(preferredImage.uri))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .bitmapTransform(new CenterCrop(getContext()))
                        .into(image);
            }

            QuestrialTextView title = (QuestrialTextView)findViewById(R.id.title);
            title.setText(program.title);

            QuestrialTextView extra_1 = (QuestrialTextView)findViewById(R.id.title_extra_1);
            QuestrialTextView extra_2 = (QuestrialTextView)findViewById(R.id.title_extra_2);

            // extra_1 joins the genres and the rating. Genres "A;B" with rating body X and value Y
            // give "A B X : Y", because every genre is followed by a space.
            StringBuffer sb = new StringBuffer();

            if(!TextUtils.isEmpty(program.genres)) {
                String[] genres = program.genres.split(";");
                if (genres != null) {
                    for (String s : genres) {
                        sb.append(s + " ");
                    }
                }
            }

            // The rating is looked up with a bound parameter. A missing row adds nothing, so
            // extra_1 may hold only the genres or be empty.
            QualityRating qualityRating = new Select().from(QualityRating.class).where("programId = ?", program.getId()).executeSingle();
            if(qualityRating != null) {
                sb.append(qualityRating.ratingsBody + " : " + qualityRating.value);
            }

            extra_1.setText(sb.toString());
            // Run time and release date are joined by one space exactly as stored, so a null field
            // shows as the text "null".
            extra_2.setText(program.runTime + " " + program.releaseDate);

            QuestrialTextView story_board = (QuestrialTextView)findViewById(R.id.story_board);
            story_board.setText(program.longDescription);

            // The program's Channel row. Without it, neither the channel name nor the series list
            // is shown.
            final Channel channel = new Select().from(Channel.class).where("ID = " + program.channelId).executeSingle();
            if(channel != null) {
                QuestrialTextView channel_name = (QuestrialTextView) findViewById(R.id.channel_name);
                channel_name.setText(MyUtils.makeChannelName(channel.major_channel, channel.minor_channel, channel.callSign));

                // Posted to the Looper of the constructing thread, so the series query and row
                // inflation run after the constructor has returned rather than inside it.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Same series on the same channel, oldest start first. SQLite's LIKE
                        // without wildcards matches like equality but ignores ASCII case.
                        List<Program> programs = new Select().from(Program.class)
                                .where("seriesId LIKE ? AND channelId = ?", program.seriesId, channel.getId())
                                .orderBy("startTime ASC")
                                .execute();

                        if(programs != null) {
                            // The container is found lazily inside the loop, so it is only looked
                            // up when at least one row is added.
                            LinearLayout schedule_container = null;

                            // One listener shared by every row's record button. It reads the
                            // Airing from the button's tag rather than from a captured variable.
                            View.OnClickListener click = new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    final Airing airing = (Airing) v.getTag(R.id.id_object);
                                    if(airing != null) {
                                        // An airing that MyData already reports as recording is
                                        // unscheduled instead: a worker thread finds its stored
                                        // Schedule and removes it from the device.
                                        if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime)) {
                                            Thread th = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 60 * 60 * 24);

                                                    StringBuffer query = new StringBuffer();
                                                    // Matches the stored Schedule with a ±5000 ms
                                                    // tolerance on both ends, so a start of 1,000,000 ms
                                                    // accepts anything from 995,000 to 1,005,000.
                                                    // serviceUID is bound to the airing's service id
                                                    // through the ? placeholder.
                                                    query.append("(startTime BETWEEN " + (airing.startTime - 5000) + " AND " + (airing.startTime + 5000) + ")");
                                                    query.append(" AND ");
                                                    query.append("(endTime BETWEEN " + (airing.endTime - 5000) + " AND " + (airing.endTime + 5000) + ")");
                                                    query.append(" AND type = '1'");
                                                    query.append(" AND serviceUID = ?");

                                                    LogFunc.e(query.toString());

                                                    // executeSingle returns the first matching row, or
                                                    // null when the tolerance window finds none.
                                                    Schedule schedule = new Select().from(Schedule.class).where(query.toString(), airing.serviceInformationId).executeSingle();
                                                    // The order of the checks matters. The device is
                                                    // only asked to remove when a row was found and
                                                    // connect returned 0, and the local row is deleted
                                                    // only after the device returns 0. Any failure
                                                    // leaves the button, the local row and the
                                                    // reservation unchanged.
                                                    if(schedule != null && result == 0 && mProtocol.removeSchedule(mProtocol.get_session_id(), schedule.uniqueID) == 0) {
                                                        schedule.delete();

                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Drops the ReserveUtils reservation for type 1 with
                                                                // this time range and service id.
                                                                ReserveUtils.delReserve(mActivity, 1, airing.startTime, airing.endTime, airing.serviceInformationId);
                                                            }
                                                        });

                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // v is the clicked button, captured as final so the
                                                                // UI runnable can reset its icon to recordable.
                                                                v.setBackgroundResource(R.drawable.recordable);
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                            th.start();
                                        } else {
                                            // An airing that is not yet recording goes to
                                            // recording(), which picks between a live start or
                                            // stop and scheduling.
                                            recording(v, airing);
                                        }
                                    }
                                }
                            };

                            // Skips the program the dialog already shows and any airing whose end
                            // has passed in UTC, so only ongoing or future episodes are listed.
                            for(Program p : programs) {
                                if (!p.getId().equals(program.getId())) {
                                    if(p.endTime > DateUtils.utc()) {
                                        if (schedule_container == null) {
                                            schedule_container = (LinearLayout) findViewById(R.id.schedule_container);
                                        }

                                        // Rows whose Airing row is missing are skipped silently.
                                        Airing airing = new Select().from(Airing.class).where("ID = " + p.airingId).executeSingle();
                                        if (airing != null) {
                                            // Inflated with a null parent, so the row root's
                                            // layout_ attributes are dropped and the container's
                                            // default layout params apply once addView runs.
                                            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_program_detailed_schedule, null);
                                            QuestrialTextView date = (QuestrialTextView) view.findViewById(R.id.program_date);
                                            QuestrialTextView time = (QuestrialTextView) view.findViewById(R.id.program_time);
                                            View program_record = view.findViewById(R.id.program_record);

                                            // The icon reflects MyData at build time. After that,
                                            // only the click handlers change it.
                                            if (MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime)) {
                                                program_record.setBackgroundResource(R.drawable.reservation_recording);
                                            } else {
                                                program_record.setBackgroundResource(R.drawable.recordable);
                                            }

                                            // The tag and the shared listener together let the
                                            // click handler find this row's Airing.
                                            program_record.setTag(R.id.id_object, airing);
                                            program_record.setOnClickListener(click);

                                            // Both the date and the time text come from the start
                                            // time. The end time is not shown.
                                            date.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "EEE, MMM d"));
                                            time.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "a hh:mm"));

                                            // Created on the first added row, so the map stays
                                            // null when nothing is listed and "record all" then
                                            // does nothing.
                                            if (mAiringHashMap == null)
                                                mAiringHashMap = new HashMap<View, Airing>();
                                            mAiringHashMap.put(program_record, airing);

                                            // The row is added to the container found on the first
                                            // pass of the loop.
                                            schedule_container.addView(view);
                                        }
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
     * Builds the dialog from the first airing of a GNChannel. It fills the header from that
     * airing's GNProgram, then looks for the same airing among stored Airing rows to list later
     * episodes. This constructor sets no listener or tag on the main record view.
     */
    public NeoDialogProgramEpisode(Activity context, final GNChannel gnChannel) {
        super(context, R.style.NeoDialog);

        mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
        // Protocol setup matches the Program constructor: stored email and nickname, empty when
        // unset.
        String userId = MyPref.getInstance(context).getString("email", "");
        String profileId = MyPref.getInstance(context).getString("nickname", "");
        mProtocol = mProtocolManager.createProtocol(userId, profileId);

        mActivity = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.7f;

        getWindow().setAttributes(lp);

        setContentView(R.layout.program_detail_episode);

        findViewById(R.id.outside).setOnClickListener(this);

        mReqAddSchedule = new ReqAddSchedule(mActivity, this);
        if(mReqAddSchedule != null) {
            mReqAddSchedule.request_add_schedule();
        }

        View main = findViewById(R.id.main);

        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width =  dm.widthPixels;
        int height = dm.heightPixels;

        // Same width rule as the Program constructor: 4/5 of the screen, or 2/3 in landscape, with
        // only the width applied.
        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                width =  width - (width / 5);
                height = height - (height / 7);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                width =  width - (width / 3);
                height = height - (height / 9);
                break;
            default:
                width =  width - (width / 5);
                height = height - (height / 9);
                break;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)main.getLayoutParams();
        params.width = width;

        // Requires airings to hold at least one entry, since get(0) throws on an empty list. Only
        // that first airing is shown.
        GNAiring _gnAiring = gnChannel.airings.get(0);
        final GNProgram gnProgram = _gnAiring.program;

        ImageView image = (ImageView)findViewById(R.id.image);
        // The image is taken directly from the GNProgram's preferredImage when it is present.
        if (gnProgram.preferredImage != null) {
            Glide.with(getContext())
                    .load(GNUtils.getImage(gnProgram.preferredImage.uri))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .bitmapTransform(new CenterCrop(getContext()))
                    .into(image);
        }

        QuestrialTextView title = (QuestrialTextView)findViewById(R.id.title);
        title.setText(gnProgram.title);

        QuestrialTextView extra_1 = (QuestrialTextView)findViewById(R.id.title_extra_1);
        QuestrialTextView extra_2 = (QuestrialTextView)findViewById(R.id.title_extra_2);

        StringBuffer sb = new StringBuffer();

        // genres is already a list here, so there is nothing to split. A null or empty list adds
        // nothing.
        if(gnProgram.genres != null && !gnProgram.genres.isEmpty()) {
            for (String s : gnProgram.genres) {
                sb.append(s + " ");
            }
        }

        // The rating text is appended right after the trailing genre space, as in the Program
        // constructor.
        if(gnProgram.qualityRating != null) {
            sb.append(gnProgram.qualityRating.ratingsBody + " : " + gnProgram.qualityRating.value);
        }

        extra_1.setText(sb.toString());
        extra_2.setText(gnProgram.runTime + " " + gnProgram.releaseDate);

        QuestrialTextView story_board = (QuestrialTextView)findViewById(R.id.story_board);
        story_board.setText(gnProgram.longDescription);

        // The airing's date strings are parsed to ms so they can be compared exactly with the
        // stored Airing times.
        long startTime = DateUtils.dateToMs(_gnAiring.startTime);
        long endTime = DateUtils.dateToMs(_gnAiring.endTime);

        Airing compareAiring = null;
        // The station match runs only when SUtils.isStringLong accepts stationId, which keeps
        // Long.valueOf from being reached with other text. Otherwise compareAiring stays null and
        // no channel name or list is shown.
        if(SUtils.isStringLong(gnChannel.stationId)) {
            // All three fields must match exactly, so a stored time that differs by even 1 ms
            // finds no row.
            compareAiring = new Select().from(Airing.class)
                    .where("startTime = " + startTime + " AND endTime = " + endTime + " AND stationId = " + Long.valueOf(gnChannel.stationId))
                    .executeSingle();
        }

        if(compareAiring != null) {
            // When no Program points at the matched Airing, the constructor returns with only the
            // header filled.
            Program program = new Select().from(Program.class).where("airingId = " + compareAiring.getId()).executeSingle();
            if (program == null) {
                return;
            }
            // From here the flow mirrors the Program constructor, using the matched local
            // Program's series and channel.
            final Channel channel = new Select().from(Channel.class).where("ID = " + program.channelId).executeSingle();
            if(channel != null) {
                QuestrialTextView channel_name = (QuestrialTextView) findViewById(R.id.channel_name);
                channel_name.setText(MyUtils.makeChannelName(channel.major_channel, channel.minor_channel, channel.callSign));

                // Posted like the other list so the query and inflation run after construction.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // program here is the local Program found above, not the GNProgram, so the
                        // series id and channel come from the database.
                        List<Program> programs = new Select().from(Program.class)
                                .where("seriesId LIKE ? AND channelId = ?", program.seriesId, channel.getId())
                                .orderBy("startTime ASC")
                                .execute();

                        if(programs != null) {
                            LinearLayout schedule_container = null;

                            View.OnClickListener click = new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    final Airing airing = (Airing) v.getTag(R.id.id_object);
                                    if(airing != null) {
                                        // Same choice as the Program constructor's list listener:
                                        // unschedule an airing that MyData reports as recording,
                                        // otherwise record it.
                                        if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime)) {
                                            Thread th = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 60 * 60 * 24);

                                                    StringBuffer query = new StringBuffer();
                                                    // Same ±5000 ms match on start and end, with type
                                                    // '1' and serviceUID bound as a parameter.
                                                    query.append("(startTime BETWEEN " + (airing.startTime - 5000) + " AND " + (airing.startTime + 5000) + ")");
                                                    query.append(" AND ");
                                                    query.append("(endTime BETWEEN " + (airing.endTime - 5000) + " AND " + (airing.endTime + 5000) + ")");
                                                    query.append(" AND type = '1'");
                                                    query.append(" AND serviceUID = ?");

                                                    LogFunc.e(query.toString());

                                                    Schedule schedule = new Select().from(Schedule.class).where(query.toString(), airing.serviceInformationId).executeSingle();
                                                    // Remote removal comes before the local delete, and
                                                    // both happen only when every earlier step
                                                    // succeeded.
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

                            // Rows skip the matched program itself and any airing that has already
                            // ended.
                            for(Program p : programs) {
                                if (!p.getId().equals(program.getId())) {
                                    if(p.endTime > DateUtils.utc()) {
                                        if (schedule_container == null) {
                                            schedule_container = (LinearLayout) findViewById(R.id.schedule_container);
                                        }

                                        Airing airing = new Select().from(Airing.class).where("ID = " + p.airingId).executeSingle();
                                        if (airing != null) {
                                            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_program_detailed_schedule, null);
                                            QuestrialTextView date = (QuestrialTextView) view.findViewById(R.id.program_date);
                                            QuestrialTextView time = (QuestrialTextView) view.findViewById(R.id.program_time);
                                            View program_record = view.findViewById(R.id.program_record);

                                            if (MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime)) {
                                                program_record.setBackgroundResource(R.drawable.reservation_recording);
                                            } else {
                                                program_record.setBackgroundResource(R.drawable.recordable);
                                            }

                                            // The tag and the shared listener tie the row's button
                                            // to its Airing.
                                            program_record.setTag(R.id.id_object, airing);
                                            program_record.setOnClickListener(click);

                                            // Start times are shifted to local before formatting.
                                            date.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "EEE, MMM d"));
                                            time.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "a hh:mm"));

                                            if (mAiringHashMap == null)
                                                mAiringHashMap = new HashMap<View, Airing>();
                                            // Each added row also registers its button for "record
                                            // all".
                                            mAiringHashMap.put(program_record, airing);

                                            schedule_container.addView(view);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onReqResponseSucc(ExtraGetMultipleOk result) {

    }

    @Override
    public void onReqResponseError() {

    }

    /**
     * Handles only the main record button and the outside area. Any other view routed here is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.record) {
            // Null when the record view carries no Airing tag. In that case the single-item choice
            // only closes the popup.
            final Airing airing = (Airing)v.getTag(R.id.id_object);

            View popup = getLayoutInflater().inflate(R.layout.record_menu, null);
            // The popup is sized to its content and anchored below the tapped button.
            final PopupWindow popupWindow = new PopupWindow(popup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Either choice closes the popup afterwards, whatever work it started.
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(view.getId() == R.id.record_item && airing != null) {
                        // v is the main record button, so its icon follows this airing's state.
                        recording(v, airing);
                    } else if(view.getId() == R.id.record_all_items) {
                        // "Record all" calls recording() once per listed row, each with its own
                        // button. A null or empty map records nothing, and HashMap order, not air
                        // time, decides which row goes first.
                        if(mAiringHashMap != null) {
                            if(!mAiringHashMap.isEmpty()) {
                                for(View recordView : mAiringHashMap.keySet()) {
                                    recording(recordView, mAiringHashMap.get(recordView));
                                }
                            }
                        }
                    }

                    popupWindow.dismiss();
                }
            };

            popup.findViewById(R.id.record_item).setOnClickListener(click);
            popup.findViewById(R.id.record_all_items).setOnClickListener(click);

            // A background drawable is needed for outside touches to dismiss a PopupWindow on
            // older Android releases. The transparent one keeps the popup layout's own look.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            popupWindow.showAsDropDown(v);
        } else if(v.getId() == R.id.outside) {
            // Dismissing the dialog calls onStop, which also hides any loading indicator left
            // showing.
            dismiss();
        }
    }

    /**
     * True when the airing has started and not yet ended, both in UTC ms. With start 1000 and end
     * 2000, times 1000 and 1999 give true and 2000 gives false.
     */
    private boolean isPlayNow(Airing airing) {
        long current = DateUtils.utc();
        return airing.startTime <= current && airing.endTime > current;
    }

    /**
     * Records one airing. An on-air airing toggles a live recording through mRecordingStarted. Any
     * other airing shows the loading indicator, then a worker thread connects and asks the device
     * for schedules overlapping it. Conflicts open one dialog each. No conflicts, or a reply that
     * fails to parse, go straight to addSchedule.
     */
    private void recording(final View recordView, final Airing airing) {
        if(isPlayNow(airing)) {
            // Because the flag is shared, any on-air click after a successful start calls
            // stopRecording for the clicked airing's service.
            if(mRecordingStarted) {
                stopRecording(recordView, "0", airing);
            } else {
                startRecording(recordView, airing);
            }
        } else {
            // The loading indicator shown here is hidden by whichever branch below ends the
            // attempt.
            MyUtils.showLoading(mActivity);

            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Locking mProtocol keeps two of these conflict-check threads from running
                    // connect and the session calls at the same time. When no conflicts are found,
                    // addSchedule also runs inside this lock.
                    synchronized (mProtocol) {
                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 60 * 60 * 24);
                    // A non-zero connect result ends the attempt. E_API_CONNECT additionally opens
                    // the host activity's connect dialog, which requires the host activity to be a
                    // BaseActivity.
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
                        // The conflict query uses whole seconds from the raw times, without the
                        // toLocal shift that addSchedule applies. Start 1,700,000,000,000 ms and
                        // end 1,700,003,600,000 ms give startutctime 1700000000 and stoputctime
                        // 1700003599, so the range stops one second before the end.
                        StringBuffer url = new StringBuffer();
                        url.append(mProtocolManager.get_host_addr());
                        url.append("/mml.do?cmd=getconflictedschedulelist");
                        url.append("&sessionid=" + mProtocol.get_session_id());
                        url.append("&startutctime=" + (airing.startTime / 1000));
                        url.append("&stoputctime=" + ((airing.endTime / 1000) - 1));

                        // The reply is handled on this worker thread. An empty reply only hides
                        // the loading indicator.
                        String response = MyClient.getInstance().requestSync(url.toString(), RequestTag.REQUEST_TAG_GET_CONFLICTED_SCHEDULE_LIST);
                        if (!TextUtils.isEmpty(response)) {
                            // Simple XML's Persister maps the reply onto XMLSchedules. A missing
                            // schedules object, body or list ends the attempt with only the
                            // loading indicator hidden.
                            Serializer serializer = new Persister();
                            try {
                                XMLSchedules schedules = serializer.read(XMLSchedules.class, response);
                                if(schedules == null || schedules.scheduleBody == null || schedules.scheduleBody.ScheduleList == null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyUtils.hideLoading();
                                        }
                                    });
                                    return;
                                }
                                // Any conflict hands the decision to the user through dialogs on
                                // the UI thread. An empty list schedules the airing at once on
                                // this thread.
                                if(!schedules.scheduleBody.ScheduleList.scheduleItem.isEmpty()) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyUtils.hideLoading();

                                            ArrayList<XMLScheduleItem> items = schedules.scheduleBody.ScheduleList.scheduleItem;
                                            // Each conflicting item gets its own conflict dialog,
                                            // so several conflicts open several dialogs.
                                            for(XMLScheduleItem item : items) {
                                                showConflict(recordView, airing, item);
                                            }
                                        }
                                    });
                                } else {
                                    addSchedule(recordView, airing, mType);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                addSchedule(recordView, airing, mType);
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
    }

    /**
     * Schedules one airing on the device, then records it locally and in ReserveUtils. It makes
     * its Protocol calls directly without connecting, so it relies on the session already opened.
     * All of its callers run it on worker threads and post UI changes back.
     */
    private void addSchedule(final View recordView, final Airing airing, int type) {
        // Loads the channel's tuning details for the airing's service id. A failure hides the
        // loading indicator and ends the call, with a dialog only for the codes named below.
        int result = mProtocol.getServiceInformation(mProtocol.get_session_id(), airing.serviceInformationId);

        if (result != 0) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyUtils.hideLoading();
                }
            });

            // Codes 118 and 119 end scheduling with the channel-information dialog. Other
            // getServiceInformation failures stop here without a dialog.
            if(mProtocol.get_error_code() == 119 || mProtocol.get_error_code() == Protocol.E_UNIQUE_ID_NOT_EXIST) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog's OK button opens AContainer with type 0, and Close only
                        // dismisses it.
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

                        // BadTokenException, which Android throws when the activity's window is no
                        // longer valid, is caught so a dialog that cannot be shown does not crash
                        // the app.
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
            return;
        }

        // Tuning values come from the service info loaded by the successful call above and are
        // sent to the device as decimal strings.
        ServiceInformation info = mProtocol.get_service_info();
        int utcTimeOffset = 0;
        int pid = Integer.parseInt("3000000");

        String freq = String.valueOf(info.get_frequency());
        String channeltsid = String.valueOf(info.get_channel_ts_id());
        String sourceId = String.valueOf(info.get_source_id());
        String uniqueid = String.valueOf(info.get_unique_id());
        String vpid = String.valueOf(info.get_video_pid());
        String apid = String.valueOf(info.get_audio_pid_main());
        String apid2 = String.valueOf(info.get_audio_pid_sub());

        int priority = 0;
        int force = 0;
        // Times are shifted with toLocal, turned into seconds and trimmed by one second at each
        // end. toLocal values of 1,700,000,000,000 and 1,700,003,600,000 ms give 1700000001 and
        // 1700003599.
        long startUtcTime = (DateUtils.toLocal(airing.startTime) / 1000) + 1;
        long stopUtcTime = (DateUtils.toLocal(airing.endTime) / 1000) - 1;
        // The bitrate setting must parse as an int, otherwise NumberFormatException is thrown on
        // this worker thread.
        int videoBitrate = Integer.parseInt(ApplicationHelper.getInstance().getSetupVideoBitrate());

        // With automatic storage management on, the managed path is used; otherwise the default
        // recording device is used. Both fall back to "data".
        boolean auto_storage = MyPref.getInstance(mActivity).getBoolean("auto_storage_manage_check", false);
        String mediaPath = "";
        if(auto_storage) {
            mediaPath = MyPref.getInstance(mActivity).getString("auto_storage_manage", "data");
        } else {
            mediaPath = MyPref.getInstance(mActivity).getString("default_recording_device", "data");
        }

        boolean found_storage = false;
        // getMediaPaths refreshes the list that getMediaDevices returns. The chosen path must
        // equal one device path exactly, case included.
        mProtocol.getMediaPaths(mProtocol.get_session_id());
        List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();
        for(MediaDevice md : mediaDevices) {
            if(md.get_path().equals(mediaPath)) {
                found_storage = true;
                break;
            }
        }

        // A path the device does not list opens the invalid-storage dialog and schedules nothing.
        if (!found_storage) {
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
                        public void onClick(View v) {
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
        } else {
            // The airing travels as URL-encoded JSON in userParams. showResolved later re-sends an
            // existing item's UserParams unchanged.
            String userParams = URLEncoder.encode(ProtocolUtils.toJson(airing));
            // Priority, force and utcTimeOffset are fixed at 0. The storage path and bitrate come
            // from the settings read above.
            result = mProtocol.addSchedule(mProtocol.get_session_id(), freq, channeltsid, sourceId, uniqueid, vpid, apid, apid2, type, priority, force, utcTimeOffset, startUtcTime, stopUtcTime, mediaPath, userParams, videoBitrate);
            // On failure, only E_FILE_NOT_EXIST and E_NOT_ENOUGH_SPACE get a dialog. Any other
            // error code just hides the loading indicator, since the result == 0 block below is
            // then skipped.
            if (result != 0) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyUtils.hideLoading();
                    }
                });

                if (mProtocol.get_error_code() == Protocol.E_FILE_NOT_EXIST) {
                    final String s = mediaPath;

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final NeoDialog dialog = new NeoDialog(mActivity);
                            dialog.setTitle(R.string.warning);

                            // The missing storage path is inserted into the localized message so
                            // the user can see which device to check.
                            String desc = String.format(mActivity.getString(R.string.please_check_your_storage_device), s);
                            dialog.setDesc(desc);
                            dialog.addButton(R.string.close, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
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
                } else if (mProtocol.get_error_code() == Protocol.E_NOT_ENOUGH_SPACE) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clears the live-recording flag on the UI thread before warning about
                            // space.
                            mRecordingStarted = false;
                            final NeoDialog dialog = new NeoDialog(mActivity);
                            dialog.setTitle(R.string.warning);
                            dialog.setDesc(R.string.there_is_not_enough_storage_space);
                            dialog.addButton(R.string.close, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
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
            }

            // Only a zero result records anything locally.
            if (result == 0) {
                String id = mProtocol.getRecordId();
                // The device's record id keys the local schedule, which is stored with the raw ms
                // times, not the shifted seconds sent to the device.
                MyData.getInstance().saveSchedule(id, airing.serviceInformationId, "" + mType, airing.startTime, airing.endTime);

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyUtils.hideLoading();
                        // Both newReserve overloads are called for the same airing, one with the
                        // Airing object and one with its fields. The button switches to the
                        // reserved icon between them.
                        ReserveUtils.newReserve(mActivity, mType, airing);
                        recordView.setBackgroundResource(R.drawable.reservation_recording);
                        ReserveUtils.newReserve(mActivity, mType, airing.startTime, airing.endTime, airing.title, airing.serviceInformationId);
                    }
                });
            }
        }
    }

    /**
     * Starts streaming and recording an on-air airing. On a worker thread it reloads the Airing,
     * builds the file name, connects, loads service info, starts the stream with mForce, checks
     * storage, then asks the device to record. Retries started from dialogs re-enter this method
     * on the UI thread, and each one runs on a new thread.
     */
    private void startRecording(final View recordView, final Airing _airing) {
        MyUtils.showLoading(mActivity);

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // Reloads the Airing by id so the title and times come from the stored row rather
                // than from the passed object.
                Airing airing = new Select().from(Airing.class).where("ID = " + _airing.getId()).executeSingle();

                // The file name is the title plus "_", cleaned by removeSpecialCharacters, then
                // cut to its first 10 characters plus "..." when longer than 10. A 12-character
                // cleaned name becomes 13 characters; one of 10 or fewer stays whole.
                String filename = airing.title + "_";
                filename = MyUtils.removeSpecialCharacters(filename);
                if ((filename.length() > 10)) {
                    filename = filename.substring(0, 10);
                    filename += "...";
                }
                // Both the file name and the JSON user parameters are URL-encoded before they
                // reach the device.
                filename = URLEncoder.encode(filename);

                String userParam = ProtocolUtils.toJson(airing);
                userParam = URLEncoder.encode(userParam);

                // Each attempt, including each retry, opens its own connection before it uses the
                // session.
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
                                ((BaseActivity) mActivity).showConnectDialog();
                            }
                        });
                    }
                } else {
                    // Loads tuning details for the airing's service on the session just opened.
                    result = mProtocol.getServiceInformation(mProtocol.get_session_id(), airing.serviceInformationId);
                    if (result != 0) {
                        // Codes 118 and 119 stop with the channel dialog. Other failures stop
                        // without one.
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

                    // A null service info only hides the loading indicator, through the last else
                    // branch.
                    final ServiceInformation si = mProtocol.get_service_info();
                    if (si != null) {
                        String freq = String.valueOf(si.get_frequency());
                        String channeltsid = String.valueOf(si.get_channel_ts_id());
                        String sourceId = String.valueOf(si.get_source_id());
                        String vpid = String.valueOf(si.get_video_pid());
                        String apid = String.valueOf(si.get_audio_pid_main());
                        // apid2 and pretune default to "0". The secondary audio pid is sent only
                        // when the service has more than one audio track.
                        String apid2 = "0";
                        String pretune = "0";

                        if (si.get_audio_track_count() > 1) {
                            apid2 = String.valueOf(si.get_audio_pid_sub());
                        }

                        // Integer.valueOf throws on a non-numeric bitrate setting, just as
                        // parseInt does in addSchedule.
                        int videoBitrate = Integer.valueOf(ApplicationHelper.getInstance().getSetupVideoBitrate());

                        // mForce is "0" on a first attempt and "1" after a confirmed takeover.
                        result = mProtocol.startStreamingData(mProtocol.get_session_id(), mForce, freq, channeltsid, sourceId, si.get_unique_id(), vpid, apid, apid2, videoBitrate, pretune);
                        if (result != 0) {
                            // Codes 109 and 500 ask before forcing; OK sets mForce and restarts
                            // the whole sequence. Code 104 offers a plain retry. Other codes only
                            // hide the loading indicator.
                            if(mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED || mProtocol.get_error_code() == Protocol.E_NO_RESOURCES) {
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
                                                // The force flag is set before the whole sequence
                                                // runs again on a fresh thread, and it stays "1" for
                                                // later calls.
                                                mForce = "1";
                                                startRecording(recordView, _airing);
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
                            } else if(mProtocol.get_error_code() == Protocol.E_BAD_SIGNAL) {
                                // A weak signal during stream start offers a retry that keeps the
                                // current mForce.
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
                                                startRecording(recordView, _airing);
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.addButton(R.string.close, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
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
                            } else {
                                // Every other stream error ends the attempt with only the loading
                                // indicator hidden.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyUtils.hideLoading();
                                    }
                                });
                            }
                        } else {
                            // A successful stream start that returns an empty streaming URI is
                            // treated like a weak signal and offers the same retry.
                            String streamingUri = mProtocol.get_streaming_uri();
                            if (!TextUtils.isEmpty(streamingUri)) {
                                // The recording length in minutes comes from
                                // DateUtils.getRecordingDurationMin over the reloaded airing's
                                // start and end.
                                int duration = DateUtils.getRecordingDurationMin(airing.startTime, airing.endTime);
                                boolean auto_storage = MyPref.getInstance(mActivity).getBoolean("auto_storage_manage_check", false);
                                String mediaPath = "";

                                if (auto_storage) {
                                    mediaPath = MyPref.getInstance(mActivity).getString("auto_storage_manage", "data");
                                } else {
                                    mediaPath = MyPref.getInstance(mActivity).getString("default_recording_device", "data");
                                }

                                // Same storage-path check as addSchedule. An unknown path ends the
                                // attempt with the invalid-storage dialog.
                                boolean found_storage = false;
                                mProtocol.getMediaPaths(mProtocol.get_session_id());
                                List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();
                                for(MediaDevice md : mediaDevices) {
                                    if(md.get_path().equals(mediaPath)) {
                                        found_storage = true;
                                        break;
                                    }
                                }

                                if (!found_storage) {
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
                                                public void onClick(View v) {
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

                                // The device records with the encoded file name, the duration and
                                // the same force flag used for the stream.
                                result = mProtocol.startRecording(mProtocol.get_session_id(), mediaPath, filename, duration, mForce, userParam);

                                if (result != 0) {
                                    // E_REC_ALREADY_FINISHED still marks the button as recording
                                    // and sets the flag, so the next on-air click stops instead of
                                    // starting.
                                    if (mProtocol.get_error_code() == Protocol.E_REC_ALREADY_FINISHED) {
                                        final View rv = recordView;
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                rv.setBackgroundResource(R.drawable.recording);
                                                mRecordingStarted = true;
                                            }
                                        });
                                    } else if (mProtocol.get_error_code() == Protocol.E_INVALID_PARAMS) {
                                        // Invalid parameters only produce a toast. The dismiss
                                        // runnable below still runs afterwards.
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MyToast.show(mActivity, "Invalid input parameters");
                                            }
                                        });
                                    } else if (mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED) {
                                        // Unlike the stream step, this code retries with force at
                                        // once, without asking first.
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mForce = "1";
                                                MyUtils.hideLoading();
                                                startRecording(recordView, _airing);
                                            }
                                        });
                                    } else if (mProtocol.get_error_code() == Protocol.E_NOT_ENOUGH_SPACE) {
                                        // Not enough space clears the flag and warns. The detail
                                        // dialog is then closed by the runnable below.
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mRecordingStarted = false;
                                                final NeoDialog dialog = new NeoDialog(mActivity);
                                                dialog.setTitle(R.string.warning);
                                                dialog.setDesc(R.string.there_is_not_enough_storage_space);
                                                dialog.addButton(R.string.close, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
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

                                    // Posted after any branch runnable above, so it runs after
                                    // them on the UI thread. Every failed recording call therefore
                                    // ends with the loading indicator hidden and this detail
                                    // dialog dismissed, even when a retry was just started.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyUtils.hideLoading();
                                            dismiss();
                                        }
                                    });
                                } else {
                                    // The flag is set on the worker thread before the icon change
                                    // is posted.
                                    mRecordingStarted = true;
                                    final View rv = recordView;
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyUtils.hideLoading();
                                            rv.setBackgroundResource(R.drawable.recording);
                                        }
                                    });
                                }
                            } else {
                                // An empty streaming URI offers the weak-signal retry.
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
                                                startRecording(recordView, _airing);
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.addButton(R.string.close, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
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
     * Stops the live recording for the airing's service on a worker thread, after a fresh connect.
     * force is "0" for a normal stop; the confirmation dialog for E_WATCHAIR_ALREADY_PAIRED calls
     * this again with "1". Success clears mRecordingStarted and restores the recordable icon.
     */
    private void stopRecording(final View recordView, final String force, final Airing airing) {
        MyUtils.showLoading(mActivity);

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 60 * 60 * 24);
                if(result != 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                        }
                    });

                    // A connect failure hides the loading indicator, and E_API_CONNECT also opens
                    // the connect dialog.
                    if (result == Protocol.E_API_CONNECT) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((BaseActivity) mActivity).showConnectDialog();
                            }
                        });
                    }
                } else {
                    // The stop targets the airing's service id, not a record id.
                    result = mProtocol.stopRecording(mProtocol.get_session_id(), force, airing.serviceInformationId);
                    if(result != 0) {
                        if (mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED) {
                            // The finishing check runs before posting and again on the UI thread,
                            // because the activity can start finishing in between. When the
                            // activity is already finishing before the post, nothing is posted.
                            if (!mActivity.isFinishing()) {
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
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            dialog.addButton(R.string.ok, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Forced retry of the same stop, on a new thread.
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
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MyUtils.hideLoading();
                                }
                            });
                        }
                    } else {
                        // The flag is cleared on the worker thread, and the icon reset is posted.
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
            }
        });
        th.start();
    }

    /**
     * Opens a NeoDialogConflict for one existing schedule that overlaps the airing. The user's
     * pick of the new airing or the existing one reaches showResolved as isCurrent true or false,
     * together with the same button.
     */
    private void showConflict(final View recordView, final Airing airing, XMLScheduleItem item) {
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
     * Settles one conflict. When the existing schedule was picked, it first compares the overlap
     * of the two ranges with the new airing's length. Otherwise, or when the two differ, it opens
     * NeoDialogResolved, whose callbacks remove or trim schedules on worker threads and then
     * schedule again through addSchedule.
     */
    private void showResolved(View recordView, boolean isCurrent, Airing current, XMLScheduleItem item) {
        boolean sameTime = false;

        if(!isCurrent) {
            // Device times are whole seconds. Multiplying by 1000 makes them comparable with
            // Airing's ms values, so "1700000000" becomes 1,700,000,000,000.
            long start = Long.parseLong(item.StartUTCTime);
            long end = Long.parseLong(item.StopUTCTime);

            start *= 1000;
            end *= 1000;

            LogFunc.e("NAME A start : " + DateUtils.msToDate(start) + "  end :" + DateUtils.msToDate(end));
            LogFunc.e("NAME B start : " + DateUtils.msToDate(current.startTime) + "  end :" + DateUtils.msToDate(current.endTime));

            // When DateUtils.getBetween over the two ranges returns exactly the new airing's
            // length, sameTime is set and no resolve dialog opens. For a 10:00–11:00 airing, that
            // means a value of 3,600,000 ms.
            long between = DateUtils.getBetween(start, end, current.startTime, current.endTime);
            long duration = current.endTime - current.startTime;

            LogFunc.e("duration : " + duration + " between : " + between);

            if(between == duration) {
                sameTime = true;
            }
        }

        if(!sameTime) {
            NeoDialogResolved dialog = new NeoDialogResolved(mActivity, current, item, new NeoDialogResolved.OnSelectListener() {
                @Override
                public void onFullyDelete(final Airing current, final XMLScheduleItem existing) {
                    // Full deletion acts only when the new airing won. If the existing schedule
                    // was chosen, this callback does nothing.
                    if (isCurrent) {
                        MyUtils.showLoading(mActivity);

                        Thread th = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Removes the existing schedule on the device first. Only a 0
                                // result leads to the local delete, the reservation removal and
                                // scheduling the new airing.
                                int result = mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID);
                                if (result == 0) {
                                    // The local delete uses the item's UniqueID together with the
                                    // new airing's service id and times.
                                    MyData.getInstance().deleteSchedule(item.UniqueID, current.serviceInformationId, "" + mType, current.startTime, current.endTime);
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
                    // This path shows no loading indicator of its own. addSchedule still hides one
                    // if it is showing.
                    Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int result = 0;

                            // The new airing wins: the existing schedule is cut back around it, or
                            // removed when the new airing covers it.
                            if (isCurrent) {
                                long start = Long.parseLong(existing.StartUTCTime);
                                long end = Long.parseLong(existing.StopUTCTime);

                                start *= 1000;
                                end *= 1000;

                                LogFunc.e("SAM : Not Changed ADD  : " + DateUtils.msToDate(start) + "  " + DateUtils.msToDate(end) + "  " + DateUtils.msToDate(current.startTime) + "  " + DateUtils.msToDate(current.endTime));

                                // The covering cases are: same start and later end, same end and
                                // earlier start, or earlier start and later end. Each deletes the
                                // existing schedule, adds the new one and returns. In the other
                                // cases, start and end are narrowed to the part of the existing
                                // schedule outside the new airing.
                                if (current.startTime == start && current.endTime > end) {
                                    mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID);
                                    MyData.getInstance().deleteSchedule(item.UniqueID, current.serviceInformationId, "" + mType, current.startTime, current.endTime);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ReserveUtils.delReserve(mActivity, item);
                                        }
                                    });
                                    addSchedule(recordView, current, mType);
                                    return;
                                } else if (current.startTime == start && current.endTime < end) {
                                    // Existing 10:00–12:00 with new 10:00–11:00 leaves the
                                    // existing schedule 11:00–12:00.
                                    start = current.endTime;
                                } else if (current.endTime == end && current.startTime > start) {
                                    // Existing 10:00–12:00 with new 11:00–12:00 leaves the
                                    // existing schedule 10:00–11:00.
                                    end = current.startTime;
                                } else if (current.endTime == end && current.startTime < start) {
                                    mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID);
                                    MyData.getInstance().deleteSchedule(item.UniqueID, current.serviceInformationId, "" + mType, current.startTime, current.endTime);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ReserveUtils.delReserve(mActivity, item);
                                        }
                                    });
                                    addSchedule(recordView, current, mType);
                                    return;
                                } else if (current.startTime > start && current.endTime > end) {
                                    // Existing 10:00–11:00 with new 10:30–11:30 leaves the
                                    // existing schedule 10:00–10:30.
                                    end = current.startTime;
                                } else if (current.startTime < start && current.endTime < end) {
                                    // Existing 10:00–11:00 with new 9:30–10:30 leaves the existing
                                    // schedule 10:30–11:00.
                                    start = current.endTime;
                                } else if (current.startTime > start && current.endTime < end) {
                                    // A new airing inside the existing one, such as 10:30–11:00
                                    // inside 10:00–12:00, keeps only the part before it,
                                    // 10:00–10:30.
                                    end = current.startTime;
                                } else if (current.startTime < start && current.endTime > end) {
                                    mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID);
                                    MyData.getInstance().deleteSchedule(item.UniqueID, current.serviceInformationId, "" + mType, current.startTime, current.endTime);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ReserveUtils.delReserve(mActivity, item);
                                        }
                                    });
                                    addSchedule(recordView, current, mType);
                                    return;
                                }

                                // The narrowed ms range is kept for the local row before start and
                                // end become device seconds.
                                long startMs = start;
                                long endMs = end;
                                // Same local shift and one-second trim as addSchedule, so
                                // 11:00–12:00 in ms becomes the seconds one after 11:00 and one
                                // before 12:00.
                                start = (DateUtils.toLocal(start) / 1000) + 1;
                                end = (DateUtils.toLocal(end) / 1000) - 1;

                                LogFunc.e("start : " + start + "  end : " + end);

                                LogFunc.e("Modfiy : " + DateUtils.msToDate(1000 * start) + "  " + DateUtils.msToDate(1000 * end));

                                // The removal result only gates the local delete and the
                                // reservation removal. Re-adding the narrowed range goes ahead
                                // either way.
                                result = mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID);
                                if (result == 0) {
                                    MyData.getInstance().deleteSchedule(item.UniqueID, current.serviceInformationId, "" + mType, current.startTime, current.endTime);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ReserveUtils.delReserve(mActivity, item);
                                        }
                                    });
                                }

                                LogFunc.e("removeSchedule " + result);

                                // Tuning details come from the existing item's ServiceUID, so the
                                // narrowed schedule stays on its own channel.
                                result = mProtocol.getServiceInformation(mProtocol.get_session_id(), item.ServiceUID);
                                if (result != 0) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyUtils.hideLoading();
                                        }
                                    });

                                    // Error codes 118 and 119 stop this path with a dialog. Any
                                    // other failure stops it without one.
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
                                    return;
                                }

                                LogFunc.e("getServiceInformation " + result);

                                ServiceInformation info = mProtocol.get_service_info();
                                int utcTimeOffset = 0;
                                // The existing item's UserParams are re-sent unchanged, so its
                                // stored airing data carries over to the narrowed schedule.
                                String userParams = item.UserParams;
                                int pid = Integer.parseInt("3000000");

                                String freq = String.valueOf(info.get_frequency());
                                String channeltsid = String.valueOf(info.get_channel_ts_id());
                                String sourceId = String.valueOf(info.get_source_id());
                                String uniqueid = String.valueOf(info.get_unique_id());
                                String vpid = String.valueOf(info.get_video_pid());
                                String apid = String.valueOf(info.get_audio_pid_main());
                                String apid2 = String.valueOf(info.get_audio_pid_sub());

                                int priority = 0;
                                int force = 0;
                                int videoBitrate = Integer.parseInt(ApplicationHelper.getInstance().getSetupVideoBitrate());

                                boolean auto_storage = MyPref.getInstance(mActivity).getBoolean("auto_storage_manage_check", false);
                                String mediaPath = "";
                                if (auto_storage) {
                                    mediaPath = MyPref.getInstance(mActivity).getString("auto_storage_manage", "data");
                                } else {
                                    mediaPath = MyPref.getInstance(mActivity).getString("default_recording_device", "data");
                                }

                                boolean found_storage = false;
                                mProtocol.getMediaPaths(mProtocol.get_session_id());
                                List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();
                                for (MediaDevice md : mediaDevices) {
                                    if (md.get_path().equals(mediaPath)) {
                                        found_storage = true;
                                        break;
                                    }
                                }

                                // An unknown storage path ends this path before anything is
                                // re-added or the new airing is scheduled.
                                if (!found_storage) {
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
                                                public void onClick(View v) {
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

                                // Keeps the existing item's Type and changes only its time range.
                                result = mProtocol.addSchedule(mProtocol.get_session_id(), freq, channeltsid, sourceId, uniqueid, vpid, apid, apid2, Integer.parseInt(item.Type), priority, force, utcTimeOffset, start, end, mediaPath, userParams, videoBitrate);
                                if (result != 0) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyUtils.hideLoading();
                                        }
                                    });

                                    // These two codes show a dialog and return, so the new airing
                                    // is not scheduled. Any other failure falls through to
                                    // scheduling it.
                                    if (mProtocol.get_error_code() == Protocol.E_FILE_NOT_EXIST) {
                                        final String s = mediaPath;

                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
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
                                                    public void onClick(View v) {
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
                                }

                                if (result == 0) {
                                    // The millisecond range from before the conversion above is
                                    // saved. The row is saved under item.ServiceUID but with
                                    // mType, not item.Type.
                                    MyData.getInstance().saveSchedule(mProtocol.getRecordId(), item.ServiceUID, "" + mType, startMs, endMs);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The reservation is rebuilt from the item's
                                            // UserParams. When GNUtils.userParamToAiring returns
                                            // null, none is added.
                                            GNAiring gnAiring = GNUtils.userParamToAiring(item.UserParams);
                                            if(gnAiring != null) {
                                                ReserveUtils.newReserve(mActivity, Integer.parseInt(item.Type), gnAiring, item.ServiceUID);
                                            }
                                        }
                                    });
                                }

                                LogFunc.e("addSchedule " + result);
                            } else {
                                // In this branch the existing schedule wins, so the new airing is
                                // trimmed with a 1 ms gap. With an existing schedule of
                                // 10:00–11:00, a current airing of 10:30–11:30 starts at 11:00
                                // plus 1 ms. A current airing of 9:30–10:30 ends at 10:00 minus 1
                                // ms. Nothing is scheduled when the current airing shares the
                                // start and ends earlier, shares the end and starts later, or lies
                                // wholly inside the existing span.
                                long start = Long.parseLong(existing.StartUTCTime);
                                long end = Long.parseLong(existing.StopUTCTime);

                                start *= 1000;
                                end *= 1000;

                                // These branches change the passed Airing's times in place before
                                // it is scheduled below.
                                if (current.startTime == start && current.endTime > end) {
                                    current.startTime = end + 1;
                                } else if (current.startTime == start && current.endTime < end) {
                                    return;
                                } else if (current.endTime == end && current.startTime > start) {
                                    return;
                                } else if (current.endTime == end && current.startTime < start) {
                                    current.endTime = start - 1;
                                } else if (current.startTime > start && current.endTime > end) {
                                    current.startTime = end + 1;
                                } else if (current.startTime < start && current.endTime < end) {
                                    current.endTime = start - 1;
                                } else if (current.startTime > start && current.endTime < end) {
                                    return;
                                } else if (current.startTime < start && current.endTime > end) {
                                    current.endTime = start - 1;
                                }
                            }

                            // Reached after the existing schedule was narrowed and re-added, or
                            // after the new airing was trimmed. Every earlier return skips it.
                            addSchedule(recordView, current, mType);
                        }
                    });
                    th.start();
                }
            });

            // BadTokenException, which Android throws when the activity's window is no longer
            // valid, is caught so the resolve dialog simply does not appear.
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        // Hides any loading indicator a worker thread left showing whenever the dialog stops,
        // including after dismiss.
        MyUtils.hideLoading();
        super.onStop();
    }
}
