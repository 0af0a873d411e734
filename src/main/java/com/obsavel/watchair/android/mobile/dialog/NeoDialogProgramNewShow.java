/*
 * Shows a dimmed modal detail dialog for one TV program, built either from a local Program row or
 * from the first airing of a GNChannel, and lists the later airings of the same series on the same
 * channel, each with its own record button. Every record action goes through recording(). An
 * airing on air now toggles a live recording through startRecording or stopRecording. A future
 * airing first runs a conflict query over HTTP, then goes to addSchedule, or to showConflict when
 * conflicts come back. Device calls run on worker threads through the shared mProtocol session,
 * and UI changes are posted back with runOnUiThread.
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
import com.obsavel.watchair.android.mobile.configs.Configs;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Serializer;

/**
 * Besides the dialog itself, the class is the click listener for the main record button and the
 * dim outside area, and the IResponseListener handed to ReqAddSchedule, whose two callbacks here
 * are empty.
 */
public class NeoDialogProgramNewShow extends Dialog implements View.OnClickListener, IResponseListener{
    private static final String TAG = "NeoDialogProgramNewShow";
    private Activity mActivity = null;
    /**
     * mProtocolManager supplies the host address for the conflict URL, while mProtocol carries the
     * device session; after each protocol call the code reads get_session_id, get_error_code,
     * get_service_info or getRecordId from it, so those reads must follow the call whose result
     * they describe.
     */
    ProtocolManager mProtocolManager = null;
    Protocol mProtocol = null;
    /**
     * Schedule type sent to addSchedule, MyData.saveSchedule and ReserveUtils.newReserve; it is
     * assigned nowhere else, so it stays 1, which is also the type the delete query in the row
     * click handlers filters on.
     */
    private int mType = 1;
    /**
     * Filled only by the series rows, with each row's record button as key and that row's Airing
     * as value; it stays null when no row is added, and the "record all" menu item walks it.
     */
    private HashMap<View, Airing> mAiringHashMap = null;
    private ReqAddSchedule mReqAddSchedule = null;
    /**
     * One flag for the whole dialog, not per airing: recording() reads it to choose stopRecording
     * or startRecording for an airing on air now, and it turns true only after a live recording
     * start succeeds or the device reports E_REC_ALREADY_FINISHED.
     */
    private boolean mRecordingStarted = false;
    /**
     * Force value sent to startStreamingData and startRecording; it becomes "1" after the user
     * confirms the "already in use" dialog or the device answers E_WATCHAIR_ALREADY_PAIRED, and
     * nothing sets it back to "0" for the life of this dialog.
     */
    private String mForce = "0";

    /**
     * Builds the dialog from a local Program: the header, image, genres, rating and description
     * come from database rows tied to the program, and if its Airing row is missing only the bare
     * layout with outside-tap dismissal is shown.
     */
    public NeoDialogProgramNewShow(Activity context, Program program) {
        super(context, R.style.NeoDialog);

        mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
        String profile_name = MyPref.getInstance(context).getString("email", "");
        String profile_key = MyPref.getInstance(context).getString("nickname", "");
        // The protocol object is built from the stored "email" and "nickname" preferences, each
        // read with an empty-string default, so a missing preference still yields a protocol
        // instance.
        mProtocol = mProtocolManager.createProtocol(profile_name, profile_key);

        mActivity = context;
        // The no-title feature has to be requested before setContentView, since Android rejects
        // feature requests once content exists; the transparent background and 0.7 dim let the
        // layout draw its own panel over a darkened screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        lpWindow.dimAmount = 0.7f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.program_detail_show);
        // The "outside" view fills the area around the panel, and onClick dismisses the dialog
        // when it is tapped.
        findViewById(R.id.outside).setOnClickListener(this);

        // The add-schedule request is fired as soon as the dialog is built; its success and error
        // callbacks in this class do nothing, so its result does not change what the dialog shows.
        mReqAddSchedule = new ReqAddSchedule(mActivity, this);
        if(mReqAddSchedule != null)
            mReqAddSchedule.request_add_schedule();

        // The listener is attached before the Airing lookup, so the button answers taps even when
        // no airing is found; onClick then reads a null tag and only "record all" can act.
        final View record = findViewById(R.id.record);
        record .setOnClickListener(this);

        // The Airing row is fetched by concatenating airingId into the SQL text; a null result
        // skips everything else in this constructor, including title, image and the series list.
        final Airing airing = new Select().from(Airing.class).where("ID = " + program.airingId).executeSingle();
        if(airing != null) {
            record.setTag(R.id.id_object, airing);

            // The starting icon reflects whether MyData already holds a recording or schedule for
            // this service and time span, matching what the row buttons do further down.
            if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime))
                record.setBackgroundResource(R.drawable.reservation_recording);
            else
                record.setBackgroundResource(R.drawable.recordable);

            final View v = findViewById(R.id.main);
            DisplayMetrics display = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(display);
            int width = display.widthPixels;
            int height = display.heightPixels;

            // The panel width is cut to two thirds of the screen in landscape and to four fifths
            // otherwise, with integer division: a 1920-pixel landscape width gives 1920 - 640 =
            // 1280, and a 1080-pixel portrait width gives 1080 - 216 = 864.
            int orientation = context.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = width - (width / 3);
                height = height - (height / 9);
            } else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = width - (width / 5);
                height = height - (height / 7);
            } else {
                width = width - (width / 5);
                height = height - (height / 9);
            }

            // The layout params of the main panel are cast to RelativeLayout.LayoutParams, so the
            // parent of R.id.main in this layout must be a RelativeLayout or the cast throws
            // ClassCastException.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
            params.width = width;


            ImageView image = (ImageView) findViewById(R.id.image);
            // The image comes from the PreferredImage row tied to this program; Glide caches both
            // source and transformed images on disk and center-crops into the view, and without a
            // row the view keeps its layout default.
            PreferredImage pi = new Select().from(PreferredImage.class).where("programId = " + program.getId()).executeSingle();
            if (pi != null)
            Glide
                    .with(getContext())
                    .load(GNUtils.getImage(pi.uri))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .bitmapTransform(new CenterCrop(getContext()))
                    .into(image);

            QuestrialTextView title = (QuestrialTextView) findViewById(R.id.title);
            title.setText(program.title);

            QuestrialTextView extra_1 = (QuestrialTextView) findViewById(R.id.title_extra_1);
            QuestrialTextView extra_2 = (QuestrialTextView) findViewById(R.id.title_extra_2);

            // Builds the first extra line: the ';'-separated genres, each followed by a space,
            // then "body : value" from the quality rating when one exists; for example genres
            // "Drama;News" with a rating give "Drama News " followed by the rating text.
            StringBuffer sb = new StringBuffer();
            if(!TextUtils.isEmpty(program.genres)) {
                String genre[] = program.genres.split(";");
                if (genre != null) {
                    for (String str : genre)
                        sb.append(str + " ");
                }
            }

            // Unlike the other lookups, this one binds programId as a query parameter instead of
            // concatenating it into the SQL text.
            QualityRating qualityRating = new Select().from(QualityRating.class).where("programId = ?", program.getId()).executeSingle();
            if(qualityRating != null)
                sb.append(qualityRating.ratingsBody + " : " + qualityRating.value);

            extra_1.setText(sb.toString());
            // Run time and release date are joined by a single space; by Java string concatenation
            // a null field appears as the text "null".
            extra_2.setText(program.runTime + " " + program.releaseDate);

            QuestrialTextView story_board = (QuestrialTextView) findViewById(R.id.story_board);
            story_board.setText(program.longDescription);

            // The channel name and the series list are only built when the program's Channel row
            // exists; without it both stay as the layout left them.
            final Channel channel = new Select().from(Channel.class).where("ID = " + program.channelId).executeSingle();
            if(channel != null) {
                QuestrialTextView channel_name = (QuestrialTextView) findViewById(R.id.channel_name);
                channel_name.setText(MyUtils.makeChannelName(channel.major_channel, channel.minor_channel, channel.callSign));

                // Posting to a Handler made on this thread defers the series query and row
                // inflation until after the constructor returns, so the dialog appears before the
                // list is filled; the work still runs on that same thread.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Finds every program of the same series on the same channel, sorted by
                        // start time ascending so rows appear in time order; the series id is
                        // bound as a LIKE parameter while the channel id is concatenated.
                        List<Program> tmp = new Select().from(Program.class).where("seriesId LIKE ? AND channelId = " + channel.getId(), program.seriesId).orderBy("startTime ASC").execute();
                        if (tmp != null) {
                            LinearLayout schedule_container = null;

                            // One listener serves every row button: when MyData already holds a
                            // recording or schedule for that airing's service and span, the tap
                            // removes the device schedule on a worker thread; otherwise it goes to
                            // recording() like the main button.
                            final View.OnClickListener click = new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    final Airing airing = (Airing) v.getTag(R.id.id_object);
                                    if (airing != null) {
                                        if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime)) {

                                            // The worker connects, then looks up the local
                                            // Schedule row whose start and end each lie within
                                            // 5000 ms of the airing's, with type '1' and the same
                                            // serviceUID, so small clock differences between
                                            // stored schedules and guide data still match.
                                            Thread th = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);

                                                    StringBuffer query = new StringBuffer();
                                                    // For an airing starting at 1,000,000 ms this gives
                                                    // "startTime BETWEEN 995000 AND 1005000"; the end
                                                    // time is bracketed the same way.
                                                    query.append("(startTime BETWEEN " + (airing.startTime - 5000) + " AND " + (airing.startTime + 5000) + ")");
                                                    query.append(" AND ");
                                                    query.append("(endTime BETWEEN " + (airing.endTime - 5000) + " AND " + (airing.endTime + 5000) + ")");
                                                    query.append(" AND type = '1'");
                                                    query.append(" AND serviceUID = '" + airing.serviceInformationId + "'");
                                                    LogFunc.e(query.toString());
                                                    final Schedule schedule = new Select().from(Schedule.class).where(query.toString()).executeSingle();
                                                    // Short-circuit order matters: removeSchedule is
                                                    // only sent when a local row was found and connect
                                                    // returned 0, and a failure at any step leaves the
                                                    // icon and the local data unchanged with nothing
                                                    // shown to the user.
                                                    if(schedule != null && result == 0 && mProtocol.removeSchedule(mProtocol.get_session_id(), schedule.uniqueID) == 0) {
                                                        // The device schedule is removed first, then the
                                                        // local row, only once the device confirms it.
                                                        schedule.delete();

                                                        // Both UI updates are posted separately but run in
                                                        // order on the UI thread, first removing the
                                                        // reservation for this service and span, then
                                                        // resetting the tapped button to the recordable
                                                        // icon.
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

                                        } else
                                            recording(v, airing);
                                    }
                                }
                            };

                            // Skips the program the dialog is about and any program whose end time
                            // is not after the current UTC time from DateUtils.utc(), so only
                            // other, unfinished airings get rows.
                            for (Program p : tmp) {
                                if(!p.getId().equals(program.getId()) && p.endTime > DateUtils.utc()) {
                                    if (schedule_container == null)
                                        schedule_container = (LinearLayout) findViewById(R.id.schedule_container);

                                    // Each row needs its own Airing row, looked up by airingId;
                                    // programs without one get no row and are left out of
                                    // mAiringHashMap, so "record all" cannot reach them.
                                    Airing airing = new Select().from(Airing.class).where("ID = " + p.airingId).executeSingle();
                                    if (airing != null) {
                                        // Inflating with a null parent means the root layout
                                        // attributes of the item layout are not applied as
                                        // LayoutParams; addView then gives the row the container's
                                        // default params.
                                        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_program_detailed_schedule, null);

                                        QuestrialTextView date = (QuestrialTextView) view.findViewById(R.id.program_date);
                                        QuestrialTextView time = (QuestrialTextView) view.findViewById(R.id.program_time);

                                        final View program_record = view.findViewById(R.id.program_record);
                                        if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime))
                                            program_record.setBackgroundResource(R.drawable.reservation_recording);
                                        else
                                            program_record.setBackgroundResource(R.drawable.recordable);

                                        // The Airing is kept in the view tag so the shared
                                        // listener can get it back from the tapped view alone.
                                        program_record.setTag(R.id.id_object, airing);
                                        program_record.setOnClickListener(click);

                                        // Date and time both come from the start time shifted by
                                        // DateUtils.toLocal; the patterns give a weekday,
                                        // abbreviated month and day, and an AM/PM marker followed
                                        // by a 12-hour hh:mm time.
                                        date.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "EEE, MMM d"));
                                        time.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "a hh:mm"));

                                        // The map is created lazily on the first row, which is why
                                        // onClick checks it for null before "record all".
                                        if (mAiringHashMap == null)
                                            mAiringHashMap = new HashMap<>();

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
     * Precondition: gnChannel.airings is non-empty, and only its first airing is shown. That
     * airing's program must be set; without a preferredImage no image is loaded.
     */
    public NeoDialogProgramNewShow(Activity context, final GNChannel gnChannel) {
        // Same window setup as the Program constructor, but the header comes from the GN objects
        // and the local database is used only to find a matching Airing for the channel name and
        // series list; this constructor never attaches a listener or tag to R.id.record.
        super(context, R.style.NeoDialog);

        mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
        String profile_name = MyPref.getInstance(context).getString("email", "");
        String profile_key = MyPref.getInstance(context).getString("nickname", "");
        mProtocol = mProtocolManager.createProtocol(profile_name, profile_key);

        mActivity = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        lpWindow.dimAmount = 0.7f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.program_detail_show);
        findViewById(R.id.outside).setOnClickListener(this);

        mReqAddSchedule = new ReqAddSchedule(mActivity, this);
        if(mReqAddSchedule != null)
            mReqAddSchedule.request_add_schedule();

        final View v = findViewById(R.id.main);
        DisplayMetrics display = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(display);
        int width = display.widthPixels;
        int height = display.heightPixels;

        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = width - (width / 3);
            height = height - (height / 9);
        } else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = width - (width / 5);
            height = height - (height / 7);
        } else {
            width = width - (width / 5);
            height = height - (height / 9);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
        params.width = width;

        // Only the first airing of the channel is shown, and its program supplies the title,
        // image, genres, rating, run time, release date and description.
        GNAiring gnAiring = gnChannel.airings.get(0);
        GNProgram gnProgram = gnAiring.program;

        ImageView image = (ImageView) findViewById(R.id.image);
        if (gnProgram.preferredImage != null)
        Glide
                .with(getContext())
                .load(GNUtils.getImage(gnProgram.preferredImage.uri))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .bitmapTransform(new CenterCrop(getContext()))
                .into(image);

        QuestrialTextView title = (QuestrialTextView) findViewById(R.id.title);
        title.setText(gnProgram.title);

        QuestrialTextView extra_1 = (QuestrialTextView) findViewById(R.id.title_extra_1);
        QuestrialTextView extra_2 = (QuestrialTextView) findViewById(R.id.title_extra_2);

        StringBuffer sb = new StringBuffer();
        // Here genres arrive as a collection instead of a ';'-separated string, and the null and
        // empty checks keep the first extra line free of genre text when there are none.
        if(gnProgram.genres != null && !gnProgram.genres.isEmpty()) {
            for (String str : gnProgram.genres)
                sb.append(str + " ");
        }

        if(gnProgram.qualityRating != null)
            sb.append(gnProgram.qualityRating.ratingsBody + " : " + gnProgram.qualityRating.value);

        extra_1.setText(sb.toString());
        extra_2.setText(gnProgram.runTime + " " + gnProgram.releaseDate);

        QuestrialTextView story_board = (QuestrialTextView) findViewById(R.id.story_board);
        story_board.setText(gnProgram.longDescription);

        // The GN start and end are converted to milliseconds so a local Airing row can be matched
        // exactly on start, end and stationId; any difference in conversion means no match and no
        // series list.
        long startTime = DateUtils.dateToMs(gnAiring.startTime);
        long endTime = DateUtils.dateToMs(gnAiring.endTime);

        // All three values are concatenated into the SQL text, so the match needs equal numbers,
        // not a tolerance window like the ±5000 ms used when deleting schedules.
        Airing compareAiring = new Select().from(Airing.class).where("startTime = " + startTime + " AND endTime = " + endTime + " AND stationId = " + Long.valueOf(gnChannel.stationId)).executeSingle();

        LogFunc.e("" + compareAiring);

        // With no matching Airing, or a matching Airing without a Program row, the constructor
        // ends early and the dialog keeps only the header filled from the GN data.
        if(compareAiring != null) {
            Program program = new Select().from(Program.class).where("airingId = " + compareAiring.getId()).executeSingle();
            if(program == null) {
                return;
            }

            // The channel name shown comes from the local Channel row, built from major and minor
            // channel numbers and call sign, not from the GNChannel.
            final Channel channel = new Select().from(Channel.class).where("ID = " + program.channelId).executeSingle();
            if(channel != null) {
                QuestrialTextView channel_name = (QuestrialTextView) findViewById(R.id.channel_name);
                channel_name.setText(MyUtils.makeChannelName(channel.major_channel, channel.minor_channel, channel.callSign));

                // The deferred series list works as in the Program constructor, with the locally
                // matched program standing in for the one passed there.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The matched program's seriesId and its channel's id select the series
                        // rows, sorted by start time ascending.
                        List<Program> tmp = new Select().from(Program.class).where("seriesId LIKE ? AND channelId = " + channel.getId(), program.seriesId).orderBy("startTime ASC").execute();
                        if(tmp != null) {
                            LinearLayout schedule_container = null;

                            // Same row listener as in the Program constructor: an airing already
                            // held by MyData is unscheduled on a worker thread, and any other
                            // airing goes to recording().
                            final View.OnClickListener click = new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    final Airing airing = (Airing) v.getTag(R.id.id_object);
                                    if (airing != null) {
                                        if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime)) {

                                            Thread th = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);

                                                    StringBuffer query = new StringBuffer();
                                                    // The same ±5000 ms window on start and end times is
                                                    // used to find the local Schedule row, together with
                                                    // type '1' and the service id.
                                                    query.append("(startTime BETWEEN " + (airing.startTime - 5000) + " AND " + (airing.startTime + 5000) + ")");
                                                    query.append(" AND ");
                                                    query.append("(endTime BETWEEN " + (airing.endTime - 5000) + " AND " + (airing.endTime + 5000) + ")");
                                                    query.append(" AND type = '1'");
                                                    query.append(" AND serviceUID = '" + airing.serviceInformationId + "'");
                                                    LogFunc.e(query.toString());
                                                    final Schedule schedule = new Select().from(Schedule.class).where(query.toString()).executeSingle();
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

                                        } else
                                            recording(v, airing);
                                    }
                                }
                            };

                            // The matched program itself and any already-ended program are
                            // skipped, so rows list only other upcoming or running airings of the
                            // series.
                            for(Program p : tmp) {
                                if(!p.getId().equals(program.getId()) && p.endTime > DateUtils.utc()) {
                                    if (schedule_container == null)
                                        schedule_container = (LinearLayout) findViewById(R.id.schedule_container);

                                    Airing airing = new Select().from(Airing.class).where("ID = " + p.airingId).executeSingle();
                                    if (airing != null) {
                                        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_program_detailed_schedule, null);

                                        QuestrialTextView date = (QuestrialTextView) view.findViewById(R.id.program_date);
                                        QuestrialTextView time = (QuestrialTextView) view.findViewById(R.id.program_time);

                                        final View program_record = view.findViewById(R.id.program_record);
                                        if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime))
                                            program_record.setBackgroundResource(R.drawable.reservation_recording);
                                        else
                                            program_record.setBackgroundResource(R.drawable.recordable);

                                        program_record.setTag(R.id.id_object, airing);
                                        program_record.setOnClickListener(click);

                                        // Start times are shifted to local before formatting, as
                                        // in the Program constructor.
                                        date.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "EEE, MMM d"));
                                        time.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "a hh:mm"));

                                        if (mAiringHashMap == null)
                                            mAiringHashMap = new HashMap<>();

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
     * Both ReqAddSchedule callbacks are empty, so neither a successful nor a failed request
     * changes this dialog.
     */
    @Override
    public void onReqResponseSucc(ExtraGetMultipleOk result) {
    }

    @Override
    public void onReqResponseError() {
    }

    /**
     * The main record button opens a small menu below it instead of recording at once: "record
     * this" uses the airing in the button's tag, and "record all" runs recording() for every
     * series row.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.record) {
            final Airing airing = (Airing) v.getTag(R.id.id_object);

            View popview = getLayoutInflater().inflate(R.layout.record_menu, null);
            // The popup wraps its content size and is built fresh on each tap, with its own
            // listener capturing the tapped button and its airing.
            final PopupWindow popupWindow = new PopupWindow(popview, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null airing, as when no Airing row was found, makes "record this" do
                    // nothing; the popup is still dismissed after any item tap.
                    if(view.getId() == R.id.record_item && airing != null)
                        recording(v, airing);
                    else if(view.getId() == R.id.record_all_items) {
                        if(mAiringHashMap != null && !mAiringHashMap.isEmpty()) {
                            // Each row goes through recording() on its own; for future airings
                            // each spawns a worker thread, and those threads take turns through
                            // the synchronized block on mProtocol.
                            for(View recordView : mAiringHashMap.keySet())
                                recording(recordView, mAiringHashMap.get(recordView));
                        }
                    }
                    popupWindow.dismiss();
                }
            };

            popview.findViewById(R.id.record_item).setOnClickListener(click);
            popview.findViewById(R.id.record_all_items).setOnClickListener(click);

            // Outside touch plus a background drawable, here a fully transparent ColorDrawable,
            // lets a tap outside the popup close it, as PopupWindow needs a background for that on
            // older Android versions.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.showAsDropDown(v);
        }  else if(v.getId() == R.id.outside)
            dismiss();
    }

    /**
     * Treats the airing as on air when its span [start, end) contains the current UTC time: for
     * start 1000 and end 2000, a current time of 1000 counts and 2000 does not.
     */
    private boolean isPlayNow(Airing airing) {
        long current = DateUtils.utc();
        return (airing.startTime <= current && airing.endTime > current);
    }

    /**
     * Hides the loading indicator from a worker thread by posting the call to the UI thread.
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
     * Chooses the action for one airing: on air now means a live recording toggled by
     * mRecordingStarted; otherwise a conflict check on a worker thread leads to addSchedule or to
     * one conflict dialog per clashing schedule.
     */
    private void recording(final View recordView, final Airing airing) {
        if(isPlayNow(airing)) {
            if(mRecordingStarted)
                stopRecording(recordView, "0", airing);
            else
                startRecording(recordView, airing);
        } else {
            // The loading indicator is shown on the calling UI thread before the worker starts;
            // the worker hides it on each outcome it handles.
            MyUtils.showLoading(mActivity);
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Locking on mProtocol makes concurrent "record all" threads run connect, the
                    // conflict query and addSchedule one at a time, so each reads its own session
                    // id and error code.
                    synchronized (mProtocol) {
                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                    if (result != 0) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                            }
                        });
                        // A connect failure only hides the indicator, and E_API_CONNECT
                        // additionally asks the hosting BaseActivity to show its connect dialog;
                        // the cast requires that activity type.
                        if (result == Protocol.E_API_CONNECT) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((BaseActivity) mActivity).showConnectDialog();
                                }
                            });
                        }
                    } else {
                        // The conflict query is a GET on the manager's host with the current
                        // session id and the airing span in seconds.
                        StringBuffer url = new StringBuffer();
                        url.append(mProtocolManager.get_host_addr());
                        url.append("/mml.do?cmd=getconflictedschedulelist");
                        url.append("&sessionid=" + mProtocol.get_session_id());

                        // Milliseconds become whole seconds and the stop second is one less than
                        // the end: an airing from 1,700,000,000,000 to 1,700,001,800,000 ms sends
                        // 1700000000 and 1700001799.
                        url.append("&startutctime=" + airing.startTime / 1000);
                        url.append("&stoputctime=" + (airing.endTime / 1000 - 1));
                        // The request runs synchronously on this worker thread; an empty or null
                        // response hides the indicator and schedules nothing.
                        String responseData = MyClient.getInstance().requestSync(url.toString(), RequestTag.REQUEST_TAG_GET_CONFLICTED_SCHEDULE_LIST);
                        if (!TextUtils.isEmpty(responseData)) {
                            Serializer serializer = new org.simpleframework.xml.core.Persister();
                            try {
                                // Simple XML's Persister maps the response body onto XMLSchedules;
                                // a parse exception is printed and the code still goes on to
                                // addSchedule.
                                final XMLSchedules schedules = serializer.read(XMLSchedules.class, responseData);
                                if (schedules != null && schedules.scheduleBody != null && schedules.scheduleBody.ScheduleList != null) {
                                    // Any listed conflict stops scheduling here: the indicator is
                                    // hidden and each conflicting item opens its own conflict
                                    // dialog, while an empty list falls through to addSchedule.
                                    if (!schedules.scheduleBody.ScheduleList.scheduleItem.isEmpty()) {

                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MyUtils.hideLoading();

                                                ArrayList<XMLScheduleItem> items = schedules.scheduleBody.ScheduleList.scheduleItem;
                                                for (XMLScheduleItem item : items)
                                                    showConflict(recordView, airing, item);
                                            }
                                        });

                                        return;
                                    }
                                } else {
                                    // A response without a body or schedule list is treated as a
                                    // failure: the indicator is hidden and nothing is scheduled.
                                    postHideLoading();
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            addSchedule(recordView, airing, mType);
                        } else
                            postHideLoading();
                    }
                    }
                }
            });
            th.start();
        }
    }

    private void addSchedule(final View recordView, final Airing airing, int type) {
        // addSchedule must run off the UI thread after a successful connect, because it reuses the
        // session id. Codes 118 and 119 show the "channel information missing" dialog, whose OK
        // opens AContainer with type 0. Other non-zero results stop here without a dialog.
        int result = mProtocol.getServiceInformation(mProtocol.get_session_id(), airing.serviceInformationId);
        // The service lookup fills the protocol's service info for this airing's service id; any
        // failure hides the indicator first, before the error code is examined.
        if(result != 0) {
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
        // Taken from the getServiceInformation call just above, so that call must succeed first.
        ServiceInformation serviceInformation = mProtocol.get_service_info();



        // Priority, UTC offset and force are fixed at 0 for schedules, and the audio sub PID is
        // sent as the device reports it, unlike startRecording, which sends "0" when there is only
        // one audio track.
        int priority = 0;
        int utcTimeOffset = 0;
        int bitrate = Integer.parseInt("3000000");
        String frequency = String.valueOf(serviceInformation.get_frequency());
        String channel_ts_id = String.valueOf(serviceInformation.get_channel_ts_id());
        String source_id = String.valueOf(serviceInformation.get_source_id());
        String unique_id = String.valueOf(serviceInformation.get_unique_id());
        String vpid = String.valueOf(serviceInformation.get_video_pid());
        String apid = String.valueOf(serviceInformation.get_audio_pid_main());
        String apid2 = String.valueOf(serviceInformation.get_audio_pid_sub());
        int force = 0;

        // Times are shifted to local, turned into whole seconds and narrowed by one second at each
        // end: a local span of 3,600,000 to 7,200,000 ms becomes 3601 to 7199.
        long startUtcTime = (DateUtils.toLocal(airing.startTime) / 1000) + 1;
        long stopUtcTime = (DateUtils.toLocal(airing.endTime) / 1000) - 1;

        // The video bitrate setting is parsed as an int, so a non-numeric setting throws
        // NumberFormatException on this worker thread.
        int u_videoBitrate = Integer.parseInt(ApplicationHelper.getInstance().getSetupVideoBitrate());

        // Auto mode reads the storage path from "auto_storage_manage" and manual mode from
        // "default_recording_device", both defaulting to "data".
        boolean auto_storage_manage_check = MyPref.getInstance(mActivity).getBoolean("auto_storage_manage_check", false);
        String storagePath = null;
        if (auto_storage_manage_check) {
            storagePath = MyPref.getInstance(mActivity).getString("auto_storage_manage", "data");
        } else {
            storagePath = MyPref.getInstance(mActivity).getString("default_recording_device", "data");
        }
        boolean auto_storage_manage_success = false;

        //For Recording Path
        mProtocol.getMediaPaths(mProtocol.get_session_id());

        //check available storage path
        List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();
        // The device list is sorted with SUtils.comparator_auto_storage_size and reversed, so auto
        // mode tries devices in the reverse of that comparator's order.
        Collections.sort(mediaDevices, SUtils.comparator_auto_storage_size);
        Collections.reverse(mediaDevices);

        // Only a device whose path exactly equals the preferred path counts as a match, and the
        // match only matters in manual mode.
        for (MediaDevice md : mediaDevices) {
            if (md.get_path().equals(storagePath)) {
                auto_storage_manage_success = true;
                break;
            }
        }

        // In manual mode a preferred path missing from the device list stops scheduling with an
        // invalid-path dialog; auto mode ignores the mismatch and tries every device.
        if (!auto_storage_manage_success && !auto_storage_manage_check) {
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
            // The whole airing is serialized to JSON and URL-encoded as the schedule's user
            // params, so later conflict handling can read the airing back from the device's
            // schedule list.
            String user_params = URLEncoder.encode(ProtocolUtils.toJson(airing));

            // Manual mode makes one attempt on the preferred path; a return of 0 means the device
            // accepted the schedule and has a record id to read.
            if (!auto_storage_manage_check) {
                int ret = mProtocol.addSchedule(mProtocol.get_session_id(), frequency, channel_ts_id, source_id, unique_id,
                        vpid, apid, apid2, type, priority, force, utcTimeOffset, startUtcTime, stopUtcTime, storagePath, user_params, u_videoBitrate);
                if (0 == ret) {
                    String recordId = mProtocol.getRecordId();

                    // The device record id is stored with the service id, the type as a string
                    // ("1") and the airing span, which isRecording checks later use to pick icons.
                    MyData.getInstance().saveSchedule(recordId, airing.serviceInformationId, mType + "", airing.startTime, airing.endTime);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                            // On success the indicator is hidden, both ReserveUtils.newReserve
                            // forms are called for the airing, and the tapped button switches to
                            // the reservation icon.
                            ReserveUtils.newReserve(mActivity, mType, airing);
                            recordView.setBackgroundResource(R.drawable.reservation_recording);

                            ReserveUtils.newReserve(
                                    mActivity,
                                    mType,
                                    airing.startTime,
                                    airing.endTime,
                                    airing.title,
                                    airing.serviceInformationId
                            );
                        }
                    });
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                        }
                    });

                    // After the indicator is hidden, E_FILE_NOT_EXIST shows a dialog naming the
                    // preferred storage path, E_NOT_ENOUGH_SPACE shows a storage-space dialog and
                    // clears mRecordingStarted, and other codes show nothing.
                    if (mProtocol.get_error_code() == Protocol.E_FILE_NOT_EXIST) {
                        final String path = storagePath;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final NeoDialog dialog = new NeoDialog(mActivity);
                                dialog.setTitle(R.string.warning);
                                String desc = String.format(mActivity.getString(R.string.please_check_your_storage_device), path);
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
                    }
                }
            } else {
                //try to get next best storage
                boolean auto_storage_manage_success_schedule = false;
                // Auto mode tries each device path in sorted order and stops at the first accepted
                // schedule, saving and reserving it exactly as in manual mode.
                for (int i = 0; i < mediaDevices.size(); i++) {
                    int ret = mProtocol.addSchedule(mProtocol.get_session_id(), frequency, channel_ts_id, source_id, unique_id,
                            vpid, apid, apid2, type, priority, force, utcTimeOffset, startUtcTime, stopUtcTime, mediaDevices.get(i).get_path(), user_params, u_videoBitrate);
                    if (0 == ret) {
                        String recordId = mProtocol.getRecordId();

                        MyData.getInstance().saveSchedule(recordId, airing.serviceInformationId, mType + "", airing.startTime, airing.endTime);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                                ReserveUtils.newReserve(mActivity, mType, airing);
                                recordView.setBackgroundResource(R.drawable.reservation_recording);

                                ReserveUtils.newReserve(
                                        mActivity,
                                        mType,
                                        airing.startTime,
                                        airing.endTime,
                                        airing.title,
                                        airing.serviceInformationId
                                );
                            }
                        });

                        auto_storage_manage_success_schedule = true;
                        break;
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                            }
                        });

                        // A missing-file error shows the dialog with the preferred path from
                        // preferences, not the device path just tried, and ends the attempt; other
                        // errors move on to the next device.
                        if (mProtocol.get_error_code() == Protocol.E_FILE_NOT_EXIST) {
                            final String path = storagePath;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final NeoDialog dialog = new NeoDialog(mActivity);
                                    dialog.setTitle(R.string.warning);
                                    String desc = String.format(mActivity.getString(R.string.please_check_your_storage_device), path);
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
                        }
                    }
                }

                // When no device accepted the schedule, including when the device list is empty,
                // the storage-space dialog is shown and mRecordingStarted is cleared.
                if (!auto_storage_manage_success_schedule) {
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
            }
        }
    }

    /**
     * Starts a live recording of an airing on air now: it connects, starts streaming the service,
     * then asks the device to record the stream to storage; any later retry calls this method
     * again with the same view and airing.
     */
    private void startRecording(final View recordView, final Airing _airing) {
        MyUtils.showLoading(mActivity);
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // The airing is reloaded from the database by id on the worker thread, so the
                // title and times used come from the stored row.
                final Airing airing = new Select().from(Airing.class).where("ID = " + _airing.getId()).executeSingle();

                // Builds the recording file name: title plus "_", special characters removed, cut
                // to 10 characters with "..." appended when longer, then URL-encoded; a
                // 13-character cleaned name such as "ABCDEFGHIJKLM" becomes "ABCDEFGHIJ...".
                String filename = airing.title + "_";

                filename = MyUtils.removeSpecialCharacters(filename);
                if (filename.length() > 10) {
                    filename = filename.substring(0, 10);
                    filename = filename + "...";
                }
                filename = URLEncoder.encode(filename);

                String user_param = ProtocolUtils.toJson(airing);
                user_param = URLEncoder.encode(user_param);
                // This connect runs outside the synchronized block that recording() uses for
                // scheduling.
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
                    // On lookup failure, 119 or E_UNIQUE_ID_NOT_EXIST shows the missing-channel
                    // dialog whose OK opens AContainer with type 0; any other failure only hides
                    // the indicator.
                    int getGer = mProtocol.getServiceInformation(mProtocol.get_session_id(), airing.serviceInformationId);
                    if(getGer != 0) {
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
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                            }
                        });
                        return;
                    }

                    // A null service info after a successful lookup only hides the indicator.
                    ServiceInformation serviceInformation = mProtocol.get_service_info();
                    if(serviceInformation != null) {

                        String frequency = String.valueOf(serviceInformation.get_frequency());
                        String channel_ts_id = String.valueOf(serviceInformation.get_channel_ts_id());
                        String service_id = String.valueOf(serviceInformation.get_source_id());
                        String vpid = String.valueOf(serviceInformation.get_video_pid());
                        String apid_main = String.valueOf(serviceInformation.get_audio_pid_main());
                        // The sub audio PID is sent only when the service reports more than one
                        // audio track; otherwise "0" is sent.
                        String apid_sub = "0";
                        if (serviceInformation.get_audio_track_count() > 1)
                            apid_sub = String.valueOf(serviceInformation.get_audio_pid_sub());

                        int bitrate = Integer.valueOf(ApplicationHelper.getInstance().getSetupVideoBitrate());


                        // Streaming has to start first: recording is only requested once
                        // startStreamingData returns 0 and a non-empty streaming URI comes back.
                        result = mProtocol.startStreamingData(mProtocol.get_session_id(), mForce, frequency, channel_ts_id, service_id, serviceInformation.get_unique_id(),
                                vpid, apid_main, apid_sub, bitrate, "0");
                        if (result != 0) {

                            // When the tuner is already paired or out of resources, the dialog
                            // names the current user from "user_profile", or falls back to a
                            // generic text; OK sets mForce to "1" and starts the whole sequence
                            // again.
                            if (mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED || mProtocol.get_error_code() == Protocol.E_NO_RESOURCES) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyUtils.hideLoading();
                                        String userName = MyPref.getInstance(mActivity).getString("user_profile", "");
                                        NeoDialog dialog = new NeoDialog(mActivity);
                                        dialog.setTitle(R.string.warning);
                                        if (TextUtils.isEmpty(userName))
                                            dialog.setDesc(R.string.there_is_already_another_channel_desc);
                                        else {
                                            String desc = String.format(mActivity.getString(R.string.your_watchair_is_currently_used_by), userName);
                                            dialog.setDesc(desc);
                                        }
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
                            } else if (mProtocol.get_error_code() == Protocol.E_BAD_SIGNAL) {
                                // A weak signal offers "try again", which reruns startRecording
                                // with the same force value; any other streaming error only hides
                                // the indicator.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyUtils.hideLoading();
                                        NeoDialog dialog = new NeoDialog(mActivity);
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
                            } else
                                postHideLoading();
                        } else {
                            //success streaming
                            String base_url = mProtocol.get_streaming_uri();
                            // An empty streaming URI after a successful stream start is handled
                            // like a weak signal, with the same retry dialog.
                            if (!TextUtils.isEmpty(base_url)) {
                                // The recording length passed to the device is in minutes, derived
                                // from the airing's start and end times.
                                int duration = DateUtils.getRecordingDurationMin(airing.startTime, airing.endTime);
                                // Storage selection follows addSchedule: auto mode tries every
                                // device, and manual mode needs the preferred path in the device
                                // list or stops with the invalid-path dialog.
                                boolean auto_storage_manage_check = MyPref.getInstance(mActivity).getBoolean("auto_storage_manage_check", false);
                                String storagePath = null;
                                if (auto_storage_manage_check) {
                                    storagePath = MyPref.getInstance(mActivity).getString("auto_storage_manage", "data");
                                } else {
                                    storagePath = MyPref.getInstance(mActivity).getString("default_recording_device", "data");
                                }
                                boolean auto_storage_manage_success = false;

                                //For Recording Path
                                mProtocol.getMediaPaths(mProtocol.get_session_id());

                                //check available storage path
                                List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();
                                Collections.sort(mediaDevices, SUtils.comparator_auto_storage_size);
                                Collections.reverse(mediaDevices);

                                for (MediaDevice md : mediaDevices) {
                                    if (md.get_path().equals(storagePath)) {
                                        auto_storage_manage_success = true;
                                        break;
                                    }
                                }

                                // In manual mode with no device matching the preferred path, the
                                // recording is not requested, mRecordingStarted is cleared and the
                                // invalid-path dialog is shown.
                                if (!auto_storage_manage_success && !auto_storage_manage_check) {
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

                                // The auto branch uses the same storage order as addSchedule,
                                // reverse of SUtils.comparator_auto_storage_size.
                                if (auto_storage_manage_check) {
                                    boolean auto_storage_manage_success_record = false;

                                    // Auto mode tries each device in sorted order until
                                    // startRecording returns 0. Code 400 moves on to the next
                                    // device. Code 121 ends the loop as a success, 113 posts its
                                    // toast and the loop tries the next device, and 109 posts a
                                    // restart and ends this attempt.
                                    for (int i = 0; i < mediaDevices.size(); i++) {
                                        if (0 == mProtocol.startRecording(mProtocol.get_session_id(),
                                                mediaDevices.get(i).get_path(),
                                                filename,
                                                duration,
                                                mForce,
                                                user_param
                                        )) {
                                            auto_storage_manage_success_record = true;
                                            break;
                                        }

                                        if (mProtocol.get_error_code() == Protocol.E_NOT_ENOUGH_SPACE)
                                            continue;

                                        if (mProtocol.get_error_code() == Protocol.E_REC_ALREADY_FINISHED) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    recordView.setBackgroundResource(R.drawable.recording);
                                                    mRecordingStarted = true;
                                                }
                                            });
                                            auto_storage_manage_success_record = true;
                                            break;
                                        } else if (mProtocol.get_error_code() == Protocol.E_INVALID_PARAMS) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    MyToast.show(mActivity, "Invalid input parameters");
                                                }
                                            });
                                        } else if (mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // mForce changes on the UI thread before the
                                                    // restart, so the new attempt sends "1" to both
                                                    // startStreamingData and startRecording.
                                                    mForce = "1";
                                                    MyUtils.hideLoading();
                                                    startRecording(recordView, _airing);
                                                }
                                            });
                                            return;
                                        }
                                    }

                                    // The loading indicator is hidden after the loop, whatever the
                                    // outcome, except after 109.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyUtils.hideLoading();
                                        }
                                    });

                                    // Every device failing, or an empty device list, ends in the
                                    // storage-space dialog whatever the last error code was, and
                                    // mRecordingStarted is cleared.
                                    if (!auto_storage_manage_success_record) {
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
                                } else {
                                    // Manual mode makes a single attempt on the preferred path; on
                                    // any non-zero return the error is handled below and the
                                    // method returns after hiding the indicator.
                                    if (0 != mProtocol.startRecording(mProtocol.get_session_id(),
                                            storagePath,
                                            filename,
                                            duration,
                                            mForce,
                                            user_param
                                    )) {
                                        // E_REC_ALREADY_FINISHED marks the button as recording and
                                        // sets the flag, but the method still returns afterwards,
                                        // so the final success update below is not reached on this
                                        // path.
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
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mForce = "1";
                                                    MyUtils.hideLoading();
                                                    startRecording(recordView, _airing);
                                                }
                                            });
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
                                        }

                                        // This hide is posted after any error dialog or restart
                                        // above, so it runs after them on the UI thread.
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MyUtils.hideLoading();
                                            }
                                        });

                                        return;
                                    }
                                }

                                // Reached after an accepted recording on either path, or after
                                // E_REC_ALREADY_FINISHED in the auto loop; the flag is set on the
                                // worker thread before the button changes to the recording icon.
                                mRecordingStarted = true;
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyUtils.hideLoading();
                                        recordView.setBackgroundResource(R.drawable.recording);
                                    }
                                });
                            } else {
                                // The weak-signal dialog's "try again" starts the whole streaming
                                // and recording sequence again.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyUtils.hideLoading();
                                        NeoDialog dialog = new NeoDialog(mActivity);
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
                        // Reached when the service lookup succeeded but returned no service info;
                        // only the indicator is hidden.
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
     * Stops the live recording of the airing's service on a worker thread, passing the given force
     * value; on success it clears mRecordingStarted and puts the button back to the recordable
     * icon.
     */
    private void stopRecording(final View recordView, final String _force, final Airing airing) {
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
                    // A non-zero stop result is handled below; only E_WATCHAIR_ALREADY_PAIRED,
                    // while the activity is not finishing, gets a dialog, and other errors just
                    // hide the indicator.
                    if (0 != mProtocol.stopRecording(mProtocol.get_session_id(), _force, airing.serviceInformationId)) {
                        // isFinishing is checked on the worker and again inside the UI runnable,
                        // because the activity can start finishing between the post and the run,
                        // and showing a dialog then would fail.
                        if (mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED && !mActivity.isFinishing()) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MyUtils.hideLoading();
                                    // OK retries the stop with force "1" directly, without
                                    // changing mForce, so later live recordings keep their own
                                    // force value.
                                    if (!mActivity.isFinishing()) {
                                        String userName = MyPref.getInstance(mActivity).getString("user_profile", "");
                                        NeoDialog dialog = new NeoDialog(mActivity);
                                        dialog.setTitle(R.string.warning);
                                        if (TextUtils.isEmpty(userName))
                                            dialog.setDesc(R.string.there_is_already_another_channel_desc);
                                        else {
                                            String desc = String.format(mActivity.getString(R.string.your_watchair_is_currently_used_by), userName);
                                            dialog.setDesc(desc);
                                        }
                                        dialog.addButton(R.string.title_cancel, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.addButton(R.string.ok, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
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
                        } else
                            postHideLoading();
                    } else {
                        // The flag is cleared on the worker thread before the UI update is posted.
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
     * Opens one NeoNewConflict dialog per conflicting schedule; choosing the current airing does
     * nothing here, while choosing the existing schedule removes it from the device and then
     * schedules the new airing.
     */
    private void showConflict(final View recordView, final Airing airing, final XMLScheduleItem item) {
        NeoNewConflict di = new NeoNewConflict(mActivity, airing, item, new NeoNewConflict.OnSelectListener() {
            @Override
            public void onSelectCurrent(Airing current, XMLScheduleItem existing) {

            }

            @Override
            public void onSelectExisting(final Airing current, final XMLScheduleItem existing) {
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The removal reuses the session opened by the connect in recording(),
                        // with no new connect and no lock on mProtocol in this thread.
                        int ret = mProtocol.removeSchedule(mProtocol.get_session_id(), existing.UniqueID);
                        if (ret == 0) {
                            // After the device confirms, the local schedule record is deleted by
                            // the existing item's UniqueID, together with this airing's service,
                            // type and span.
                            MyData.getInstance().deleteSchedule(existing.UniqueID, airing.serviceInformationId, mType + "", airing.startTime, airing.endTime);

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The existing schedule's times come from the JSON stored in
                                    // its user params when it was added, so its reservation can be
                                    // removed.
                                    // The existing item's Type string is parsed as an int, so a
                                    // non-numeric Type throws NumberFormatException.
                                    ReserveUtils.delReserve(mActivity, existing);
                                }
                            });
                        }
                        // addSchedule runs whether or not the removal succeeded, so a failed
                        // removal still leads to a scheduling attempt that can fail on the
                        // device's own checks.
                        addSchedule(recordView, current, mType);
                    }
                });
                th.start();
            }
        });
        di.show();
    }
}
