/*
 * Shows a dimmed, borderless detail dialog for one program, built either from a local database
 * Program or from the first airing of a GNChannel. It also lists the later airings of the same
 * series on the same channel, each with its own record button. A tap either schedules a future
 * recording or, for an airing on now, starts or stops an immediate recording. Scheduling first
 * asks the device for conflicting schedules and lets the user resolve each conflict by removing or
 * trimming one side. Protocol and network work runs on plain worker threads that post UI changes
 * back through the activity. Those threads share the protocol session, mRecordingStarted, mForce
 * and mAiringHashMap.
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

public class NeoDialogProgramSports extends Dialog implements View.OnClickListener, IResponseListener {
    /**
     * Host activity used for runOnUiThread posts, preferences, nested NeoDialog windows and
     * toasts. It is also cast to BaseActivity whenever a connect error needs the connect dialog,
     * so it must be a BaseActivity.
     */
    private Activity mActivity = null;
    ProtocolManager mProtocolManager = null;
    /**
     * Built once per dialog from the stored "email" and "nickname" preferences. Every connect,
     * schedule, streaming and recording call below goes through this one object, and its session
     * id and service-info results are read back after each call.
     */
    Protocol mProtocol = null;
    /**
     * Schedule type passed to addSchedule and stored with each saved schedule. The cancel query in
     * the row click handlers also filters on type '1', so a change here must be matched there.
     */
    private int mType = 1;
    /**
     * Links each series row's record button to its Airing and is created lazily when the first row
     * is added. It stays null if no row qualifies, which is why "record all" checks for null and
     * empty. The dialog's own program is skipped when the rows are built, so it never appears
     * here.
     */
    private HashMap<View, Airing> mAiringHashMap = null;
    private ReqAddSchedule mReqAddSchedule = null;
    /**
     * One flag for the whole dialog, not per airing. It is set true after a successful immediate
     * recording or E_REC_ALREADY_FINISHED, and false after a successful stop or a not-enough-space
     * error. recording() reads it to choose between stop and start for an airing that is on now.
     */
    private boolean mRecordingStarted = false;
    /**
     * Force flag sent with startStreamingData and startRecording. It starts as "0" and becomes "1"
     * after the user confirms the already-paired prompt, or after the automatic retry in
     * startRecording. No code here sets it back, so it stays "1" for the rest of this dialog's
     * life.
     */
    private String mForce="0";

    /**
     * Builds the dialog from a database Program. Each lookup that finds nothing returns early,
     * which leaves the views filled so far and skips everything after that point. A missing airing
     * skips sizing, text and the series list; a missing channel skips only the series list.
     */
    public NeoDialogProgramSports(Activity context, Program program) {
        super(context, R.style.NeoDialog);
        mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
        // Both values fall back to an empty string when the preference is absent, and they are
        // handed straight to createProtocol.
        final String userId = MyPref.getInstance(context).getString("email", "");
        final String profileId = MyPref.getInstance(context).getString("nickname", "");
        mProtocol = mProtocolManager.createProtocol(userId, profileId);

        mActivity = context;
        // Window features must be requested before setContentView, otherwise Android throws. The
        // transparent background lets the layout draw its own frame, and the dim flag with
        // dimAmount 0.7 darkens the activity behind to 70%.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.7f;
        getWindow().setAttributes(lp);
        setContentView(R.layout.program_detail_sports);
        // The full-screen "outside" view routes taps to onClick, which dismisses the dialog. This
        // acts as the tap-outside-to-close behaviour.
        findViewById(R.id.outside).setOnClickListener(this);

        // The request starts right away, with this dialog as its listener. Its results come back
        // through onReqResponseSucc and onReqResponseError.
        mReqAddSchedule = new ReqAddSchedule(mActivity, this);

        if (mReqAddSchedule != null) {
            mReqAddSchedule.request_add_schedule();
        }

        View record = findViewById(R.id.record);
        record.setOnClickListener(this);

        // Looks the airing up by primary key. The airing becomes the record button's tag, and
        // onClick reads that tag when the "record this item" menu entry is chosen.
        Airing airing = new Select().from(Airing.class).where("ID = " + program.airingId).executeSingle();

        if (airing != null) {
            record.setTag(R.id.id_object, airing);
        } else {
            return;
        }

        // Picks the record icon from MyData's view of whether this service and time span is
        // already recording or reserved. The same check is used for every series row below.
        if (MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime)) {
            record.setBackgroundResource(R.drawable.reservation_recording);
        } else {
            record.setBackgroundResource(R.drawable.recordable);
        }

        final Activity activity = context;
        View main = findViewById(R.id.main);
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int displayWidth = dm.widthPixels;
        int displayHeight = dm.heightPixels;

        // Only the width is applied, as a fraction of the screen. Landscape keeps two thirds: 1920
        // px becomes 1920 - 640 = 1280. Portrait and any other orientation keep four fifths: 1080
        // px becomes 1080 - 216 = 864.
        switch (activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                displayWidth -= displayWidth / 3;
                displayHeight = displayHeight - displayHeight / 9;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                displayWidth -= displayWidth / 5;
                displayHeight = displayHeight - displayHeight / 7;
                break;
            default:
                displayWidth -= displayWidth / 5;
                displayHeight = displayHeight - displayHeight / 9;
                break;
        }

        // The cast requires the parent of R.id.main to be a RelativeLayout. The width is written
        // into the existing params object, which the layout uses when the dialog is first
        // measured.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) main.getLayoutParams();
        params.width = displayWidth;

        ImageView image = (ImageView) findViewById(R.id.image);
        // The image appears only when a PreferredImage row exists for the program. Otherwise the
        // ImageView keeps whatever the layout gives it.
        PreferredImage preferredImage = new Select().from(PreferredImage.class)
                .where("programId = " + program.getId()).executeSingle();

        if (preferredImage != null) {
            // Glide resolves the URI through GNUtils, caches both the source and the transformed
            // image on disk, and center-crops into the view. The request is tied to the dialog's
            // context.
            Glide.with(getContext())
                    .load(GNUtils.getImage(preferredImage.uri))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .bitmapTransform(new CenterCrop(getContext()))
                    .into(image);
        }
        QuestrialTextView title = (QuestrialTextView) findViewById(R.id.title);
        title.setText(program.title);

        QuestrialTextView extra_1 = (QuestrialTextView) findViewById(R.id.title_extra_1);
        QuestrialTextView extra_2 = (QuestrialTextView) findViewById(R.id.title_extra_2);

        // Builds the first subtitle line: each ';'-separated genre followed by a space, then "body
        // : value" from the quality rating if one exists. For example, genres "Sports;Soccer" give
        // "Sports Soccer " before the rating text.
        StringBuffer sb = new StringBuffer();

        if (!TextUtils.isEmpty(program.genres)) {
            String temp[] = program.genres.split(";");
            if (temp != null) {
                for (String s : temp) {
                    sb.append(s + " ");
                }
            }
        }

        // Unlike the other lookups, this query binds programId as a "?" argument instead of
        // concatenating it.
        QualityRating qualityRating = new Select().from(QualityRating.class).where("programId = ?", program.getId()).executeSingle();

        if (qualityRating != null) {
            sb.append(qualityRating.ratingsBody + " : " + qualityRating.value);
        }

        extra_1.setText(sb.toString());
        // Run time and release date are joined with one space. A null field shows as "null",
        // because string concatenation turns null into that text.
        extra_2.setText(program.runTime + " " + program.releaseDate);

        QuestrialTextView story_board = (QuestrialTextView) findViewById(R.id.story_board);
        story_board.setText(program.longDescription);

        // The channel supplies the displayed name, and its id restricts the series query below.
        // Without a channel, the method returns before the list is built.
        final Channel channel = new Select().from(Channel.class).where("ID = " + program.channelId).executeSingle();

        if (channel != null) {
            QuestrialTextView channel_name = (QuestrialTextView) findViewById(R.id.channel_name);
            channel_name.setText(MyUtils.makeChannelName(channel.major_channel, channel.minor_channel, channel.callSign));
        } else {
            return;
        }

        // The Handler is bound to the looper of the thread running the constructor. The series
        // list is therefore built on that thread in a later message, after the constructor has
        // returned.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                // Finds every program with the same seriesId on this channel, oldest first. The
                // seriesId is the LIKE argument, so any % or _ in it acts as an SQL wildcard.
                List<Program> programs = new Select().from(Program.class).where("seriesId LIKE ? AND channelId = " + channel.getId(), program.seriesId).orderBy("startTime ASC").execute();

                if (programs != null) {
                    LinearLayout schedule_container = null;

                    // One listener serves every row's record button and finds the airing through
                    // the view tag. If MyData says the airing is recording or reserved, it cancels
                    // the matching schedule. Otherwise it goes through recording(), which
                    // schedules or starts a recording.
                    View.OnClickListener click = new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            final Airing airing = (Airing) v.getTag(R.id.id_object);

                            if (airing == null) {
                                return;
                            }

                            if (MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime)) {
                                // The cancel runs on a worker thread with no loading indicator. If
                                // any step fails, such as connect, finding the local row or the
                                // device removal, nothing visible changes and the row keeps its
                                // recording icon.
                                Thread th = new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                                        StringBuffer sb = new StringBuffer();
                                        // Matches the local Schedule within 5000 ms of both the
                                        // airing's start and end. For a start of 1,000,000 ms the
                                        // accepted range is 995,000 to 1,005,000. The query also
                                        // requires type '1' and the same serviceUID.
                                        sb.append("(startTime BETWEEN " + (airing.startTime - 5000) + " AND " + (airing.startTime + 5000) + ")");
                                        sb.append(" AND ");
                                        sb.append("(endTime BETWEEN " + (airing.endTime - 5000) + " AND " + (airing.endTime + 5000) + ")");
                                        sb.append(" AND type = '1'");
                                        sb.append(" AND serviceUID = '" + airing.serviceInformationId + "'");

                                        LogFunc.e(sb.toString());

                                        final Schedule schedule = new Select().from(Schedule.class).where(sb.toString()).executeSingle();

                                        // Checks run left to right. A missing local row or a
                                        // failed connect short-circuits before removeSchedule, so
                                        // the device is only asked to remove a schedule whose
                                        // uniqueID was found locally. The local row is deleted
                                        // only after the device reports 0.
                                        if (schedule != null && result == 0 && mProtocol.removeSchedule(mProtocol.get_session_id(), schedule.uniqueID) == 0) {
                                            schedule.delete();

                                            // Two separate posts run in order on the UI thread.
                                            // First the reservation is removed, then the row's
                                            // icon returns to "recordable".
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
                    };

                    // Skips the program already shown at the top and any program whose end time is
                    // at or before now. The current UTC time is read again for each program.
                    for (Program p : programs) {
                        if (p.getId().equals(program.getId())) {
                            continue;
                        }

                        long utc = DateUtils.utc();
                        if (p.endTime <= utc) {
                            continue;
                        }

                        // The container is looked up only when at least one row qualifies, so an
                        // empty series leaves it untouched.
                        if (schedule_container == null) {
                            schedule_container = (LinearLayout) findViewById(R.id.schedule_container);
                        }

                        // A program whose airing row is missing gets no row, so it also never
                        // enters mAiringHashMap.
                        Airing airing = new Select().from(Airing.class).where("ID = " + p.airingId).executeSingle();

                        if (airing == null) {
                            continue;
                        }

                        // Inflating with a null parent means the item root's own layout_
                        // attributes are not applied. The container then uses its default params
                        // when the view is added.
                        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_program_detailed_schedule, null);
                        QuestrialTextView date = (QuestrialTextView) (view.findViewById(R.id.program_date));
                        QuestrialTextView time = (QuestrialTextView) (view.findViewById(R.id.program_time));
                        View program_record = view.findViewById(R.id.program_record);

                        if (MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime)) {
                            program_record.setBackgroundResource(R.drawable.reservation_recording);
                        } else {
                            program_record.setBackgroundResource(R.drawable.recordable);
                        }

                        program_record.setTag(R.id.id_object, airing);
                        program_record.setOnClickListener(click);
                        // Both lines format the local start time. "EEE, MMM d" gives the day and
                        // date, and "a hh:mm" puts the AM/PM marker before a 12-hour time, for
                        // example "PM 07:30".
                        date.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "EEE, MMM d"));
                        time.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "a hh:mm"));

                        if (mAiringHashMap == null) {
                            mAiringHashMap = new HashMap<View, Airing>();
                        }

                        // Keys are view identities, so each row's button maps to exactly one
                        // airing. This map is what the "record all" menu entry iterates.
                        mAiringHashMap.put(program_record, airing);
                        schedule_container.addView(view);
                    }
                }

            }
        });
    }

    /**
     * Builds the same dialog from a GNChannel's first airing. The series list appears only when a
     * local Airing matches that airing's exact start, end and numeric station id. This constructor
     * attaches no listener or tag to the top record button.
     */
    public NeoDialogProgramSports(Activity context, GNChannel gnChannel) {
        super(context, R.style.NeoDialog);

        mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
        final String userId = MyPref.getInstance(context).getString("email", "");
        final String profileId = MyPref.getInstance(context).getString("nickname", "");
        // Same protocol setup as the Program constructor: one protocol per dialog, keyed by the
        // stored email and nickname.
        mProtocol = mProtocolManager.createProtocol(userId, profileId);

        mActivity = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.7f;
        getWindow().setAttributes(lp);
        setContentView(R.layout.program_detail_sports);
        findViewById(R.id.outside).setOnClickListener(this);

        mReqAddSchedule = new ReqAddSchedule(mActivity, this);

        // The same add-schedule request as in the other constructor starts here, with this dialog
        // as its listener.
        if (mReqAddSchedule != null) {
            mReqAddSchedule.request_add_schedule();
        }

        final Activity activity = context;
        View main = findViewById(R.id.main);
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int displayWidth = dm.widthPixels;
        int displayHeight = dm.heightPixels;

        // Same width rule as the other constructor: landscape keeps two thirds of the screen
        // width, and every other orientation keeps four fifths.
        switch (activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                displayWidth -= displayWidth / 3;
                displayHeight = displayHeight - displayHeight / 9;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                displayWidth -= displayWidth / 5;
                displayHeight = displayHeight - displayHeight / 7;
                break;
            default:
                displayWidth -= displayWidth / 5;
                displayHeight = displayHeight - displayHeight / 9;
                break;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) main.getLayoutParams();
        params.width = displayWidth;

        // The channel must carry at least one airing, because get(0) throws on an empty list. Only
        // this first airing and its program are displayed.
        final GNAiring gnAiring = gnChannel.airings.get(0);
        final GNProgram gnProgram = gnAiring.program;
        ImageView image = (ImageView) findViewById(R.id.image);

        if (gnProgram.preferredImage != null) {
            Glide.with(getContext())
                    .load(GNUtils.getImage(gnProgram.preferredImage.uri))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .bitmapTransform(new CenterCrop(getContext()))
                    .into(image);
        }
        QuestrialTextView title = (QuestrialTextView) findViewById(R.id.title);
        title.setText(gnProgram.title);

        QuestrialTextView extra_1 = (QuestrialTextView) findViewById(R.id.title_extra_1);
        QuestrialTextView extra_2 = (QuestrialTextView) findViewById(R.id.title_extra_2);

        StringBuffer sb = new StringBuffer();

        // Here genres is already a collection, so no ';' split is needed. Each entry is still
        // followed by a space before the optional rating text.
        if (!(gnProgram.genres == null || gnProgram.genres.isEmpty())) {
            for (String s : gnProgram.genres) {
                sb.append(s + " ");
            }
        }

        if (gnProgram.qualityRating != null) {
            sb.append(gnProgram.qualityRating.ratingsBody + " : " + gnProgram.qualityRating.value);
        }

        extra_1.setText(sb.toString());
        extra_2.setText(gnProgram.runTime + " " + gnProgram.releaseDate);

        QuestrialTextView story_board = (QuestrialTextView) findViewById(R.id.story_board);
        story_board.setText(gnProgram.longDescription);

        // The GN start and end strings become milliseconds so they can be compared for equality
        // with the stored Airing times in the lookup below.
        long startTime = DateUtils.dateToMs(gnAiring.startTime);
        long endTime = DateUtils.dateToMs(gnAiring.endTime);

        Airing compareAiring = null;

        // The station id is parsed only when isStringLong accepts it. Otherwise compareAiring
        // stays null, and the dialog shows the program details without a channel name or series
        // list.
        if (SUtils.isStringLong(gnChannel.stationId)) {
            compareAiring = new Select().from(Airing.class).where("startTime = " + startTime + " AND endTime = " + endTime
                    + " AND stationId = " + Long.valueOf(gnChannel.stationId))
                    .executeSingle();
        }

        if (compareAiring != null) {
            // Maps the matched airing back to its database Program. That Program supplies the
            // seriesId and channelId for the list, and the list skips the Program itself.
            final Program program = new Select().from(Program.class)
                    .where("airingId = " + compareAiring.getId()).executeSingle();

            if (program == null) {
                return;
            }

            final Channel channel = new Select().from(Channel.class).where("ID = " + program.channelId).executeSingle();

            if (channel != null) {
                QuestrialTextView channel_name = (QuestrialTextView) findViewById(R.id.channel_name);
                channel_name.setText(MyUtils.makeChannelName(channel.major_channel, channel.minor_channel, channel.callSign));
            } else {
                return;
            }

            // Builds the same deferred series list as the Program constructor. The rows, click
            // handling and mAiringHashMap entries are the same, and they are keyed off the matched
            // Program rather than a passed-in one.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    List<Program> programs = new Select().from(Program.class).where("seriesId LIKE ? AND channelId = " + channel.getId(), program.seriesId).orderBy("startTime ASC").execute();

                    if (programs != null) {
                        LinearLayout schedule_container = null;

                        View.OnClickListener click = new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {
                                // Each row's airing comes from the tag set in the loop below, and
                                // a view without a tag is ignored.
                                final Airing airing = (Airing) v.getTag(R.id.id_object);

                                if (airing == null) {
                                    return;
                                }

                                if (MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime)) {
                                    Thread th = new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                                            StringBuffer sb = new StringBuffer();
                                            // Same ±5000 ms match on start and end, type '1' and
                                            // serviceUID as in the other constructor's cancel
                                            // path.
                                            sb.append("(startTime BETWEEN " + (airing.startTime - 5000) + " AND " + (airing.startTime + 5000) + ")");
                                            sb.append(" AND ");
                                            sb.append("(endTime BETWEEN " + (airing.endTime - 5000) + " AND " + (airing.endTime + 5000) + ")");
                                            sb.append(" AND type = '1'");
                                            sb.append(" AND serviceUID = '" + airing.serviceInformationId + "'");

                                            LogFunc.e(sb.toString());

                                            final Schedule schedule = new Select().from(Schedule.class).where(sb.toString()).executeSingle();

                                            // Removal order is the same as before: a local row
                                            // must exist, connect must return 0, and the device
                                            // must accept the removal before anything is deleted
                                            // locally.
                                            if (schedule != null && result == 0 && mProtocol.removeSchedule(mProtocol.get_session_id(), schedule.uniqueID) == 0) {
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
                        };

                        // Same filters as the other constructor: skip the shown program, programs
                        // already over, and programs whose airing row is missing.
                        for (Program p : programs) {
                            if (p.getId().equals(program.getId())) {
                                continue;
                            }

                            long utc = DateUtils.utc();
                            if (p.endTime <= utc) {
                                continue;
                            }

                            if (schedule_container == null) {
                                schedule_container = (LinearLayout) findViewById(R.id.schedule_container);
                            }

                            Airing airing = new Select().from(Airing.class).where("ID = " + p.airingId).executeSingle();

                            if (airing == null) {
                                continue;
                            }

                            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_program_detailed_schedule, null);
                            QuestrialTextView date = (QuestrialTextView) (view.findViewById(R.id.program_date));
                            QuestrialTextView time = (QuestrialTextView) (view.findViewById(R.id.program_time));
                            View program_record = view.findViewById(R.id.program_record);

                            // The row icon reflects MyData's current recording or reservation
                            // state for this airing's service and time span.
                            if (MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime)) {
                                program_record.setBackgroundResource(R.drawable.reservation_recording);
                            } else {
                                program_record.setBackgroundResource(R.drawable.recordable);
                            }

                            program_record.setTag(R.id.id_object, airing);
                            program_record.setOnClickListener(click);
                            // Start times are shifted to local before formatting.
                            date.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "EEE, MMM d"));
                            time.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "a hh:mm"));

                            if (mAiringHashMap == null) {
                                mAiringHashMap = new HashMap<View, Airing>();
                            }

                            // Records the row for "record all". Rows are added in start-time
                            // order, but the map does not keep that order.
                            mAiringHashMap.put(program_record, airing);
                            schedule_container.addView(view);
                        }

                    }
                }
            });
        }
    }

    @Override
    public void onReqResponseSucc(ExtraGetMultipleOk result) {

    }

    @Override
    public void onReqResponseError() {

    }

    /**
     * Handles the dialog's own buttons. The record button opens a two-item popup menu anchored
     * below it, and the "outside" view closes the dialog.
     */
    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.record) {
            // The tag exists only when the Program constructor found an airing, so it may be null.
            // "Record this item" then does nothing, while "record all" still works from the map.
            final Airing airing = (Airing) v.getTag(R.id.id_object);

            View popup = getLayoutInflater().inflate(R.layout.record_menu, null);
            final PopupWindow popupWindow = new PopupWindow(popup, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            View.OnClickListener click = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.record_item) {
                        if (airing != null) {
                            // Uses the outer button v, not the popup item, so the top record
                            // button's icon is the one updated.
                            recording(v, airing);
                        }
                    } else if (view.getId() == R.id.record_all_items) {
                        // Calls recording() for every series row. Each call may start its own
                        // worker thread, and the order follows the HashMap's iteration, not air
                        // time.
                        if (mAiringHashMap != null && !mAiringHashMap.isEmpty()) {
                            for (View recordView : mAiringHashMap.keySet()) {
                                recording(recordView, mAiringHashMap.get(recordView));
                            }
                        }

                    }

                    // The popup closes after either menu item is tapped.
                    popupWindow.dismiss();
                }
            };

            popup.findViewById(R.id.record_item).setOnClickListener(click);
            popup.findViewById(R.id.record_all_items).setOnClickListener(click);

            // A background drawable is set along with outside-touchable so that a touch outside
            // the popup dismisses it.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            popupWindow.showAsDropDown(v);
        } else if (v.getId() == R.id.outside) {
            dismiss();
        }
    }

    /**
     * The airing is treated as on now over the half-open range [start, end). With start 1000 and
     * end 2000, a current time of 1000 counts and 2000 does not.
     */
    private boolean isPlayNow(Airing airing) {
        long current = DateUtils.utc();
        if (airing.startTime <= current && airing.endTime > current) {
            return true;
        }

        return false;
    }

    /**
     * Single entry point for recording an airing. An airing on now toggles an immediate recording
     * on the shared mRecordingStarted flag. A future airing goes through a device conflict check
     * and then addSchedule.
     */
    private void recording(final View recordView, final Airing airing) {
        if (isPlayNow(airing)) {
            if (mRecordingStarted) {
                // stop recording
                stopRecording(recordView, "0", airing);

            } else {
                // start recording
                startRecording(recordView, airing);
            }

        } else {
            // A loading indicator is shown here. Every exit from the thread below posts
            // hideLoading itself or reaches addSchedule, which hides it on each of its outcomes.
            MyUtils.showLoading(mActivity);
            Thread th = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Serializes the connect, conflict query and addSchedule steps started from
                    // this method. For example, the threads launched by "record all" run these
                    // steps one after another. addSchedule runs inside this lock.
                    synchronized (mProtocol) {

                    // Opens or refreshes the device session. The session id used in the URL and in
                    // addSchedule comes from this connect.
                    int result = mProtocol.connect(
                            ApplicationHelper.getInstance().getDeviceID(),
                            1,
                            Configs.PROTOCOL_TIMEOUT);

                    if (result != 0) {
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                            }
                        });

                        // Only E_API_CONNECT shows the activity's connect dialog. Any other failed
                        // connect just hides the loading indicator.
                        if (result == Protocol.E_API_CONNECT) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((BaseActivity) mActivity).showConnectDialog();
                                }
                            });
                        }

                        return;
                    }

                    // Asks the device for schedules that overlap the airing, in whole UTC seconds.
                    // The stop time is pulled back one second: an airing from 1,700,000,000,000 ms
                    // to 1,700,003,600,000 ms sends startutctime 1700000000 and stoputctime
                    // 1700003599.
                    StringBuffer url = new StringBuffer();
                    url.append(mProtocolManager.get_host_addr());
                    url.append("/mml.do?cmd=getconflictedschedulelist");
                    url.append("&sessionid=" + mProtocol.get_session_id());
                    url.append("&startutctime=" + ((airing.startTime / 1000)));
                    url.append("&stoputctime=" + ((airing.endTime / 1000) - 1));

                    // A blocking request, which is only acceptable because this runs on the worker
                    // thread. An empty response hides loading and schedules nothing.
                    String response = MyClient.getInstance().requestSync(url.toString(), RequestTag.REQUEST_TAG_GET_CONFLICTED_SCHEDULE_LIST);
                    if (!TextUtils.isEmpty(response)) {
                        Serializer serializer = new Persister();
                        try {
                            // Simple XML parses the response into the schedule model. If parsing
                            // throws, the stack trace is printed and the flow falls through to
                            // addSchedule, so the recording is still scheduled.
                            final XMLSchedules schedules = serializer.read(XMLSchedules.class, response);

                            // A response without a body or list stops here without scheduling. A
                            // present but empty list instead falls through to addSchedule.
                            if (schedules == null || schedules.scheduleBody == null || schedules.scheduleBody.ScheduleList == null) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyUtils.hideLoading();
                                    }
                                });
                                return;
                            }

                            // Each conflicting schedule gets its own conflict dialog, and all are
                            // opened at once. Scheduling the airing is left to the user's choices
                            // in those dialogs.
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

                        // Runs on this worker thread while the mProtocol lock is still held, and
                        // reuses the session opened above.
                        addSchedule(recordView, airing, mType);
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
    }

    /**
     * Must run on a worker thread after a successful connect, because it makes blocking protocol
     * calls with the current session id. It fetches tuning details for the airing's service, adds
     * the schedule on the device, and on success saves it locally and marks the button as
     * reserved.
     */
    private void addSchedule(final View recordView, final Airing airing, int type) {
        // Loads the service's tuning data into mProtocol. The get_service_info call below reads
        // it, so the two calls must stay in this order.
        int result = mProtocol.getServiceInformation(mProtocol.get_session_id(), airing.serviceInformationId);
        if (result != 0) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyUtils.hideLoading();
                }
            });

            // For error 118 or 119 from getServiceInformation, a dialog offers to open AContainer
            // with type 0. Other non-zero results stop here without a dialog.
            if (mProtocol.get_error_code() == 119 || mProtocol.get_error_code() == Protocol.E_UNIQUE_ID_NOT_EXIST) {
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
                        dialog.show();
                    }
                });
                return;
            }
            // Any other failure code ends here with the loading indicator hidden and no dialog.
            return;
        }

        ServiceInformation info = mProtocol.get_service_info();

        // No UTC offset is sent. The time shift happens in the start and stop values through
        // DateUtils.toLocal.
        int utcTimeOffset = 0;

        Integer.parseInt("3000000");
        String freq = String.valueOf(info.get_frequency());
        String channeltsid = String.valueOf(info.get_channel_ts_id());
        String sourceId = String.valueOf(info.get_source_id());
        String uniqueid = String.valueOf(info.get_unique_id());
        String vpid = String.valueOf(info.get_video_pid());
        String apid = String.valueOf(info.get_audio_pid_main());
        String apid2 = String.valueOf(info.get_audio_pid_sub());
        int priority = 0;
        int forceOp = 0;
        // Times are shifted to local, converted to seconds and pulled in by one second on each
        // side. If toLocal gives 7,200,000 ms and 10,800,000 ms, the device receives start 7201
        // and stop 10799.
        long startUtcTime = DateUtils.toLocal(airing.startTime) / 1000L + 1L;
        long stopUtcTime = (DateUtils.toLocal(airing.endTime) / 1000L) - 1L;
        // Recordings go to the device chosen in preferences, or to "data" when none is set. The
        // same value appears in the storage error message below.
        String mediaPath = MyPref.getInstance(mActivity).getString("default_recording_device", "data");
        // The whole airing travels as URL-encoded JSON in userParams. Conflict resolution later
        // reads such params back from existing schedule items.
        String userParams = URLEncoder.encode(ProtocolUtils.toJson(airing));
        // The bitrate setting must be a decimal integer string, because parseInt throws
        // NumberFormatException on anything else.
        int videoBitrate = Integer.parseInt(ApplicationHelper.getInstance().getSetupVideoBitrate());
        result = mProtocol.addSchedule(mProtocol.get_session_id(), freq, channeltsid, sourceId, uniqueid,
                vpid, apid, apid2, type, priority, forceOp, utcTimeOffset, startUtcTime, stopUtcTime, mediaPath, userParams, videoBitrate);

        // On failure, loading is always hidden. Only the missing-storage and not-enough-space
        // codes show a dialog, and every other code fails silently.
        if (result != 0) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyUtils.hideLoading();
                }
            });

            if (mProtocol.get_error_code() == Protocol.E_FILE_NOT_EXIST) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final NeoDialog dialog = new NeoDialog(mActivity);
                        dialog.setTitle(R.string.warning);
                        // The format string receives the media path, so the message names the
                        // storage device that was used.
                        String desc = String.format(mActivity.getString(R.string.please_check_your_storage_device), mediaPath);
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
                        // Clears the immediate-recording flag on the UI thread before showing the
                        // storage warning.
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

                        dialog.show();
                    }
                });
                return;
            }
        }

        // On success the device's new record id is saved locally with the raw millisecond times
        // and mType. Those saved times are what isRecording checks later.
        if (result == 0) {
            String id = mProtocol.getRecordId();
            MyData.getInstance().saveSchedule(id, airing.serviceInformationId, "" + mType, airing.startTime, airing.endTime);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyUtils.hideLoading();
                    // Two newReserve calls run around the icon change: the first passes the Airing
                    // object, the second its individual fields and service id.
                    ReserveUtils.newReserve(mActivity, mType, airing);
                    recordView.setBackgroundResource(R.drawable.reservation_recording);
                    ReserveUtils.newReserve(mActivity, mType, airing.startTime, airing.endTime, airing.title, airing.serviceInformationId);
                }
            });

        }
    }

    /**
     * Starts an immediate recording of an airing that is on now. It reloads the airing, connects,
     * resolves the service, starts streaming, then starts the recording for the airing's full
     * duration. Retries from dialogs call this method again with the original argument, and each
     * call makes a fresh thread.
     */
    private void startRecording(final View recordView, final Airing _airing) {
        MyUtils.showLoading(mActivity);
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // Re-reads the airing by id on the worker thread. The row must still exist,
                // because its title is read right away.
                final Airing airing = new Select().from(Airing.class).where("ID = " + _airing.getId()).executeSingle();

                // Builds the file name from the title plus "_", with special characters removed.
                // Anything longer than 10 characters is cut to 10 and "..." is appended, so a
                // 19-character result becomes 13 characters before URL encoding.
                String filename = airing.title + "_";
                filename = MyUtils.removeSpecialCharacters(filename);
                if (filename.length() > 10) {
                    filename = filename.substring(0, 10);
                    filename = filename + "...";
                }

                filename = URLEncoder.encode(filename);

                String userParam = ProtocolUtils.toJson(airing);
                userParam = URLEncoder.encode(userParam);

                int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                if (result != 0) {
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                        }
                    });

                    // As in recording(), only E_API_CONNECT shows the connect dialog. Every failed
                    // connect hides the loading indicator.
                    if (result == Protocol.E_API_CONNECT) {
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ((BaseActivity) mActivity).showConnectDialog();
                            }
                        });
                    }
                    return;
                }

                result = mProtocol.getServiceInformation(mProtocol.get_session_id(), airing.serviceInformationId);

                if (result != 0) {
                    // A missing channel offers to open AContainer with type 0. Any other
                    // service-info failure just hides the loading indicator.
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

                ServiceInformation si = mProtocol.get_service_info();

                // Without tuning data, streaming cannot start, so the method stops after hiding
                // the loading indicator.
                if (si == null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                        }
                    });
                    return;
                }

                String freq = String.valueOf(si.get_frequency());
                String channeltsid = String.valueOf(si.get_channel_ts_id());
                String sourceId = String.valueOf(si.get_source_id());
                String vpid = String.valueOf(si.get_video_pid());
                String apid = String.valueOf(si.get_audio_pid_main());
                // The second audio PID is sent only when the service has more than one audio
                // track. Otherwise "0" is sent.
                String apid2 = "0";

                if (si.get_audio_track_count() > 1) {
                    apid2 = String.valueOf(si.get_audio_pid_sub());
                }

                int videoBitrate = Integer.valueOf(ApplicationHelper.getInstance().getSetupVideoBitrate());
                // Streaming must start before recording. The current mForce value decides whether
                // the device may take over a tuner that is already in use.
                result = mProtocol.startStreamingData(mProtocol.get_session_id(), mForce, freq, channeltsid, sourceId, si.get_unique_id(), vpid, apid, apid2, videoBitrate, "0");
                if (result != 0) {
                    // When the device is paired elsewhere or has no free resources, the user is
                    // asked first. OK sets mForce to "1" and restarts the whole sequence, while
                    // Cancel leaves mForce unchanged.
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
                                        startRecording(recordView, _airing);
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

                    return;
                }

                // A successful start that returns no streaming URI is handled like a weak signal,
                // with the same retry dialog.
                String streamingUri = mProtocol.get_streaming_uri();

                if (TextUtils.isEmpty(streamingUri)) {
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
                            dialog.show();
                        }
                    });
                    return;
                }

                // The duration is derived from the airing's full start and end, not from the time
                // left, and is passed in minutes to the device.
                int duration = DateUtils.getRecordingDurationMin(airing.startTime, airing.endTime);
                String path = MyPref.getInstance(mActivity).getString("default_recording_device", "data");

                result = mProtocol.startRecording(mProtocol.get_session_id(), path, filename, duration, mForce, userParam);
                if (result != 0) {

                    // Already-finished is shown as recording in progress: the icon changes and
                    // mRecordingStarted becomes true. The dismiss below still runs afterwards.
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
                        // Already-paired at this step retries automatically with force "1",
                        // without asking. The retry starts on the UI thread before the dismiss
                        // below, so it runs after the dialog is closed.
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

                                dialog.show();
                            }
                        });
                    }

                    // Runs for every failure code after that code's own post. It hides the loading
                    // indicator and closes this dialog, and the earlier post always runs first.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                            dismiss();
                        }
                    });

                } else {
                    // OK
                    mRecordingStarted = true;
                    // mRecordingStarted is set on the worker thread just before this post. The
                    // next tap on an on-now airing will therefore stop instead of start.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                            recordView.setBackgroundResource(R.drawable.recording);
                        }
                    });
                }
            }
        });
        th.start();
    }

    /**
     * Stops the immediate recording on the airing's service. force "0" is the first attempt, and
     * "1" comes from the already-paired confirmation, which calls this method again.
     */
    private void stopRecording(final View recordView,
                               final String force, final Airing airing) {
        MyUtils.showLoading(mActivity);
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                int result = mProtocol.connect(
                        ApplicationHelper.getInstance().getDeviceID(),
                        1,
                        Configs.PROTOCOL_TIMEOUT);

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
                    return;
                }

                // The device identifies the recording by service, not by file or record id.
                result = mProtocol.stopRecording(mProtocol.get_session_id(),
                        force, airing.serviceInformationId);
                if (result != 0) {

                    if (mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED) {
                        // The activity may finish between this check and the posted runnable, so
                        // the check is repeated on the UI thread before the dialog is built.
                        if (!mActivity.isFinishing()) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MyUtils.hideLoading();

                                    if (!mActivity.isFinishing()) {
                                        final NeoDialog dialog = new NeoDialog(mActivity);
                                        dialog.setTitle(R.string.warning);
                                        dialog.setDesc(R.string.there_is_already_another_channel_desc);
                                        dialog.addButton(R.string.title_cancel,
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        dialog.addButton(R.string.ok,
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        stopRecording(recordView, "1", airing);
                                                        dialog.dismiss();
                                                    }
                                                });
                                        dialog.show();
                                    }
                                }
                            });
                        }
                    } else {
                        // Failures other than already-paired only hide the loading indicator. The
                        // button and flag keep their recording state.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                            }
                        });
                    }
                    return;
                }

                // Cleared only after the device confirms the stop, so a failed stop leaves the
                // next tap on the stop path.
                mRecordingStarted = false;

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyUtils.hideLoading();
                        recordView.setBackgroundResource(R.drawable.recordable);
                    }
                });
            }
        });
        th.start();
    }

    /**
     * Opens one conflict dialog for a single existing schedule. The user's choice of the new
     * airing or the existing schedule becomes the isCurrent flag for showResolved.
     */
    private void showConflict(final View recordView, final Airing airing, XMLScheduleItem item) {
        NeoDialogConflict dialogConflict = new NeoDialogConflict(mActivity, airing, item,
                new NeoDialogConflict.OnSelectListener() {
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
     * Handles one conflict after the user's choice. Existing schedule times arrive as UTC seconds
     * strings and are scaled to milliseconds before any comparison with the airing.
     */
    private void showResolved(final View recordView, final boolean isCurrent, final Airing current, final XMLScheduleItem item) {
        if (!isCurrent) {
            // parseLong throws NumberFormatException if the item's times are not plain integers.
            long start = Long.parseLong(item.StartUTCTime);
            long end = Long.parseLong(item.StopUTCTime);
            start *= 1000L;
            end *= 1000L;

            LogFunc.e("NAME A start : " + DateUtils.msToDate(start) + "  end :" + DateUtils.msToDate(end));
            LogFunc.e("NAME B start : " + DateUtils.msToDate(current.startTime) + "  end :" + DateUtils.msToDate(current.endTime));

            long between = DateUtils.getBetween(start, end, current.startTime, current.endTime);
            long duration = current.endTime - current.startTime;
            LogFunc.e("duration : " + duration + " between : " + between);
            // When keeping the existing schedule and getBetween returns the airing's full length,
            // the method returns without showing the resolve dialog, and nothing is scheduled.
            if (between == duration) {
                return;
            }

        }

        // The resolve dialog offers to remove the existing schedule fully or to trim one side.
        // Both callbacks keep using the recordView, isCurrent and item captured here.
        NeoDialogResolved dialog = new NeoDialogResolved(mActivity, current, item, new NeoDialogResolved.OnSelectListener() {

            @Override
            public void onFullyDelete(final Airing current, XMLScheduleItem existing) {
                // Full deletion applies only when the new airing was chosen. Choosing the existing
                // schedule makes this callback do nothing.
                if (isCurrent) {
                    MyUtils.showLoading(mActivity);
                    Thread th = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Uses the session left by the earlier connect in recording(). No new
                            // connect is made before this removal.
                            int result = mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID);
                            if (result == 0) {
                                MyData.getInstance().deleteSchedule(item.UniqueID, current.serviceInformationId,
                                        "" + mType, current.startTime, current.endTime);

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ReserveUtils.delReserve(mActivity, item);
                                    }
                                });

                                // Schedules the airing on this worker thread once the old schedule
                                // is gone. This runs outside the lock taken in recording().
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
                        // If the new airing was chosen, the existing schedule is trimmed or
                        // deleted around it, and then the airing is scheduled at the end. If the
                        // existing schedule was chosen, the airing itself is trimmed around the
                        // existing window before scheduling.
                        if (isCurrent) {
                            long start = Long.parseLong(existing.StartUTCTime);
                            long end = Long.parseLong(existing.StopUTCTime);
                            start *= 1000L;
                            end *= 1000L;

                            LogFunc.e("ROB : Not Changed ADD  : " + DateUtils.msToDate(start) + "  " + DateUtils.msToDate(end) + "  " + DateUtils.msToDate(current.startTime) + "  " + DateUtils.msToDate(current.endTime));
                            boolean removed = false;
                            // The existing window is 1000–2000 ms in these cases. The airing
                            // 1000–2500 deletes it, and 1000–1500 trims it to 1500–2000. The
                            // airing 1500–2000 trims it to 1000–1500, and 500–2000 deletes it.
                            if (current.startTime == start && current.endTime > end) {
                                // DELETE
                                removed = true;
                                mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID);
                                MyData.getInstance().deleteSchedule(item.UniqueID, current.serviceInformationId,
                                        "" + mType, current.startTime, current.endTime);

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ReserveUtils.delReserve(mActivity, item);
                                    }
                                });
                            } else if (current.startTime == start && current.endTime < end) {
                                // Each trimming arm moves only one edge of the existing window.
                                // When no arm matches, such as identical times, the window is
                                // removed and re-added unchanged.
                                start = current.endTime;
                            } else if (current.endTime == end && current.startTime > start) {
                                end = current.startTime;
                            } else if (current.endTime == end && current.startTime < start) {
                                // DELETE
                                removed = true;
                                mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID);
                                MyData.getInstance().deleteSchedule(item.UniqueID, current.serviceInformationId,
                                        "" + mType, current.startTime, current.endTime);

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ReserveUtils.delReserve(mActivity, item);
                                    }
                                });
                            } else if (current.startTime > start && current.endTime > end) {
                                // Further cases with existing 1000–2000 ms: 1500–2500 keeps
                                // 1000–1500, and 500–1500 keeps 1500–2000. 1200–1800 keeps only
                                // 1000–1200, dropping the part after 1800, and 500–2500 deletes.
                                end = current.startTime;
                            } else if (current.startTime < start && current.endTime < end) {
                                start = current.endTime;
                            } else if (current.startTime > start && current.endTime < end) {
                                end = current.startTime;
                            } else if (current.startTime < start && current.endTime > end) {
                                // DELETE
                                removed = true;
                                // The delete arms ignore removeSchedule's result, and the local
                                // delete and reserve update run regardless.
                                mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID);
                                MyData.getInstance().deleteSchedule(item.UniqueID, current.serviceInformationId,
                                        "" + mType, current.startTime, current.endTime);

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ReserveUtils.delReserve(mActivity, item);
                                    }
                                });
                            }

                            // When the existing schedule was deleted, only the new airing is
                            // scheduled and the trim steps below are skipped.
                            if (removed) {
                                addSchedule(recordView, current, mType);
                                return;
                            }

                            // The millisecond window is kept before conversion, because the device
                            // needs local seconds while the local save needs milliseconds.
                            long startMs = start;
                            long endMs = end;
                            // Same conversion as addSchedule: local time in seconds, with one
                            // second added at the start and one taken from the end.
                            start = DateUtils.toLocal(start) / 1000L + 1L;
                            end = DateUtils.toLocal(end) / 1000L - 1L;

                            LogFunc.e("start : " + start + "  end : " + end);
                            LogFunc.e("Modfiy : " + DateUtils.msToDate(start * 1000L) + "  " + DateUtils.msToDate(end * 1000L));

                            // The existing schedule is always removed here and then re-added below
                            // with the computed window. This runs for every arm above except the
                            // delete arms. A failed removal is only logged, and the re-add still runs.
                            int result = mProtocol.removeSchedule(
                                    mProtocol.get_session_id(),
                                    item.UniqueID);
                            // Local records and the reservation are cleared only when the device
                            // removal succeeds. The re-add below runs either way.
                            if (result == 0) {
                                MyData.getInstance().deleteSchedule(item.UniqueID, current.serviceInformationId,
                                        "" + mType, current.startTime, current.endTime);

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ReserveUtils.delReserve(mActivity, item);
                                    }
                                });

                            }

                            LogFunc.e("removeSchedule " + result);
                            // Fetches tuning data for the existing schedule's service, not the new
                            // airing's. The re-added schedule stays on its original service.
                            result = mProtocol.getServiceInformation(
                                    mProtocol.get_session_id(),
                                    item.ServiceUID);
                            if (result != 0) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyUtils.hideLoading();
                                    }
                                });

                                // Same missing-channel dialog as elsewhere. It returns before the
                                // re-add, so a removed existing schedule is not restored.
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
                                            dialog.show();
                                        }
                                    });
                                    return;
                                }
                                return;
                            }

                            LogFunc.e("getServiceInformation " + result);

                            ServiceInformation info = mProtocol.get_service_info();

                            int utcTimeOffset = 0;
                            // The re-added schedule carries the existing item's user params and
                            // type, so only its start and end change.
                            String userParams = item.UserParams;
                            Integer.parseInt("3000000");
                            String freq = String.valueOf(info.get_frequency());
                            String channeltsid = String.valueOf(info.get_channel_ts_id());
                            String sourceId = String.valueOf(info.get_source_id());
                            String uniqueid = String.valueOf(info.get_unique_id());
                            String vpid = String.valueOf(info.get_video_pid());
                            String apid = String.valueOf(info.get_audio_pid_main());
                            String apid2 = String.valueOf(info.get_audio_pid_sub());
                            int priority = 0;
                            int forceOp = 0;
                            // Same bitrate and media-path settings as addSchedule, so the trimmed
                            // schedule is recorded with the current preferences.
                            int videoBitrate = Integer.parseInt(ApplicationHelper.getInstance().getSetupVideoBitrate());
                            String mediaPath = MyPref.getInstance(mActivity).getString("default_recording_device", "data");
                            result = mProtocol.addSchedule(
                                    mProtocol.get_session_id(),
                                    freq, channeltsid, sourceId, uniqueid,
                                    vpid, apid, apid2,
                                    Integer.parseInt(item.Type), priority, forceOp,
                                    utcTimeOffset, start, end,
                                    mediaPath, userParams, videoBitrate);

                            // A failed re-add hides the loading indicator. The storage errors show
                            // a dialog and return; other codes fall through and still reach the
                            // final addSchedule below.
                            if (result != 0) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyUtils.hideLoading();
                                    }
                                });
                                if (mProtocol.get_error_code() == Protocol.E_FILE_NOT_EXIST) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final NeoDialog dialog = new NeoDialog(mActivity);
                                            dialog.setTitle(R.string.warning);
                                            String desc = String.format(mActivity.getString(R.string.please_check_your_storage_device), mediaPath);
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
                            }

                            if (result == 0) {
                                // The millisecond window from before the conversion above is
                                // saved. The saved type is mType, not item.Type.
                                MyData.getInstance().saveSchedule(mProtocol.getRecordId(), item.ServiceUID, "" + mType, startMs, endMs);

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The reservation is rebuilt from the item's stored user
                                        // params. If GNUtils cannot turn them into an airing, no
                                        // reservation is added.
                                        GNAiring gnAiring = GNUtils.userParamToAiring(item.UserParams);
                                        if (gnAiring != null) {
                                            ReserveUtils.newReserve(mActivity, Integer.parseInt(item.Type),
                                                    gnAiring, item.ServiceUID);
                                        }
                                    }
                                });

                            }

                            LogFunc.e("addSchedule " + result);
                        } else {
                            // When the existing schedule is kept, the airing's own start or end is
                            // moved to leave a 1 ms gap. With existing 1000–2000, the airing
                            // 1000–2500 becomes 2001–2500 and 500–2000 becomes 500–999.
                            long start = Long.parseLong(existing.StartUTCTime);
                            long end = Long.parseLong(existing.StopUTCTime);
                            start *= 1000L;
                            end *= 1000L;

                            // Three arms return without adding anything: a shared start with an
                            // earlier end, a shared end with a later start, and the case where
                            // current lies wholly inside the existing window.
                            if (current.startTime == start && current.endTime > end) {
                                current.startTime = end + 1L;
                            } else if (current.startTime == start && current.endTime < end) {
                                // NOT CHANGE
                                return;
                            } else if (current.endTime == end && current.startTime > start) {
                                return;
                            } else if (current.endTime == end && current.startTime < start) {
                                // More cases with existing 1000–2000: 1500–2500 becomes 2001–2500,
                                // 500–1500 becomes 500–999, and 500–2500 becomes 500–999, dropping
                                // the part after 2000. These assignments change the fields of the
                                // Airing passed to the callback.
                                current.endTime = start - 1L;
                            } else if (current.startTime > start && current.endTime > end) {
                                current.startTime = end + 1L;
                            } else if (current.startTime < start && current.endTime < end) {
                                current.endTime = start - 1;
                            } else if (current.startTime > start && current.endTime < end) {
                                return;
                            } else if (current.startTime < start && current.endTime > end) {
                                current.endTime = start - 1L;
                            }
                        }

                        // Reached by both branches when they do not return early. For the chosen
                        // airing it follows the trim and re-add of the existing schedule, and for
                        // the kept schedule it follows a trim of the airing.
                        addSchedule(recordView, current, mType);
                    }
                });
                th.start();
            }
        });
        // The resolve dialog opens on the caller's thread, which must be the UI thread because the
        // conflict dialog's callbacks invoke this method.
        dialog.show();

    }
}
