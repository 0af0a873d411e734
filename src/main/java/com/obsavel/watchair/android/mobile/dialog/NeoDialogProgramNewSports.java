/*
 * Shows a detail dialog for a sports program and lets the user record it or its later airings on a
 * network recording device. Each constructor fills the header from one source, either a stored
 * Program row or the first airing of a GNChannel. A posted Handler step then lists the same
 * series' not-yet-ended airings on the same channel, each with a record toggle. A toggle tap
 * either removes an existing schedule or calls recording(), which starts or stops a live recording
 * for an airing in progress, or checks conflicts over HTTP and then calls addSchedule for a future
 * one. Device work runs on background threads through the one mProtocol object and posts results
 * back with runOnUiThread, while mAiringHashMap, mRecordingStarted and mForce carry state between
 * these steps.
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
import org.simpleframework.xml.core.Persister;

/**
 * The dialog is its own click listener for the dimmed outside area and the main record button, and
 * it implements IResponseListener so it can receive the callbacks of the ReqAddSchedule request
 * issued by both constructors.
 */
public class NeoDialogProgramNewSports extends Dialog implements View.OnClickListener, IResponseListener {

    private static final String TAG = "NeoDialogProgramNewSports";

    /**
     * Host activity that every worker thread uses for runOnUiThread, preferences and NeoDialog
     * creation. It is cast to BaseActivity whenever connect returns Protocol.E_API_CONNECT, so an
     * activity of any other type would fail with a ClassCastException on that path.
     */
    private Activity mActivity = null;
    /**
     * Supplies the protocol object and the host address that recording() puts at the front of the
     * conflict-list URL.
     */
    ProtocolManager mProtocolManager = null;
    /**
     * One protocol object per dialog, created from the "email" and "nickname" preferences, or from
     * empty strings when they are not set. Every background thread here shares it, and calls such
     * as get_session_id, get_error_code and get_service_info read values left by the previous call
     * on this same object, so each read must follow its call directly.
     */
    Protocol mProtocol = null;
    /**
     * Schedule type sent to the device and saved with local schedules and reserves. Nothing in
     * this class assigns it, so it stays 1, the same value the removal query matches with type =
     * '1'.
     */
    private int mType = 1;
    /**
     * Maps each row's record button to the Airing it stands for. It is created lazily when the
     * first row is added and filled only inside the posted runnable, so it stays null until that
     * runnable has run or when no row qualifies. The "record all" handler checks for that case.
     */
    private HashMap<View, Airing> mAiringHashMap = null;
    /**
     * Request started by both constructors. Its result arrives through onReqResponseSucc or
     * onReqResponseError.
     */
    private ReqAddSchedule mReqAddSchedule = null;

    /**
     * Builds the dialog from a stored Program. Everything past the record-button setup depends on
     * finding the program's Airing. When no row matches program.airingId, the record button keeps
     * its layout background and no tag, and no title, image, channel or schedule list is filled
     * in.
     */
    public NeoDialogProgramNewSports(Activity context, Program program) {
        super(context, R.style.NeoDialog);
        mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
        String userId = MyPref.getInstance(context).getString("email", "");
        String profileId = MyPref.getInstance(context).getString("nickname", "");
        // createProtocol receives the stored account values. Empty strings are passed when the
        // user has never saved them, because both lookups default to "".
        mProtocol = mProtocolManager.createProtocol(userId, profileId);
        mActivity = context;

        // On Android a window feature must be requested before any content is added, so this call
        // has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims whatever lies behind the dialog to 70%. It works together with FLAG_DIM_BEHIND,
        // which is set just above.
        lp.dimAmount = 0.7f;
        getWindow().setAttributes(lp);

        setContentView(R.layout.program_detail_sports);

        // A tap on the area around the main panel reaches onClick, which dismisses the dialog.
        findViewById(R.id.outside).setOnClickListener(this);

        mReqAddSchedule = new ReqAddSchedule(mActivity, this);
        if(mReqAddSchedule != null)
            mReqAddSchedule.request_add_schedule();

        View record = findViewById(R.id.record);
        record.setOnClickListener(this);

        // ActiveAndroid's executeSingle returns null when no Airing has this ID, which the check
        // below handles.
        Airing airing = new Select()
                .from(Airing.class)
                .where("ID = " + program.airingId)
                .executeSingle();
        if(airing != null) {
            // The airing is kept on the view under R.id.id_object, so onClick can get it back when
            // the user taps record.
            record.setTag(R.id.id_object, airing);
            // The button first shows whether this exact service and time span is already being
            // recorded or scheduled, as reported by MyData.
            if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime))
                record.setBackgroundResource(R.drawable.reservation_recording);
            else
                record.setBackgroundResource(R.drawable.recordable);

            int width, height;
            View main = findViewById(R.id.main);
            DisplayMetrics dm = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

            // The panel width is the screen width minus a share that depends on orientation. For
            // example, a 1920-pixel landscape width gives 1920 - 640 = 1280, and a 1080-pixel
            // portrait width gives 1080 - 216 = 864. Any other orientation value takes a fifth
            // off, like portrait.
            width = dm.widthPixels;
            height = dm.heightPixels;
            int orientation = context.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = width - (width / 3);
                height = height - (height / 9);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                width = width - (width / 5);
                height = height - (height / 7);
            } else {
                width = width - (width / 5);
                height = height - (height / 9);
            }

            // The existing layout params object is edited in place before the dialog is shown, so
            // the main panel is laid out with the reduced width.
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) main.getLayoutParams();
            rl.width = width;

            ImageView image = (ImageView) findViewById(R.id.image);
            // Only one PreferredImage per program is used. When none exists, the ImageView keeps
            // whatever the layout gives it.
            PreferredImage preferredImage = new Select()
                    .from(PreferredImage.class)
                    .where("programId = " + program.getId())
                    .executeSingle();

            // Glide with DiskCacheStrategy.ALL keeps both the source and the center-cropped result
            // on disk, so reopening the dialog for the same image does not download it again.
            if (preferredImage != null)
            Glide.with(getContext())
                    .load(GNUtils.getImage(preferredImage.uri))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .bitmapTransform(new CenterCrop(getContext()))
                    .into(image);

            QuestrialTextView title = (QuestrialTextView) findViewById(R.id.title);
            title.setText(program.title);

            QuestrialTextView extra_1 = (QuestrialTextView) findViewById(R.id.title_extra_1);
            QuestrialTextView extra_2 = (QuestrialTextView) findViewById(R.id.title_extra_2);
            // Builds the first extra line from the semicolon-separated genres, each followed by a
            // space, and then an optional rating. For example, genres "Football;Soccer" and a
            // rating with body "B" and value "V" give "Football Soccer B : V".
            StringBuffer sb = new StringBuffer();
            if(!TextUtils.isEmpty(program.genres)) {
                String[] genres = program.genres.split(";");
                if(genres != null) {
                    for(String s : genres)
                        sb.append(s + " ");
                }
            }
            // This lookup binds programId as a parameter, whereas the Airing, PreferredImage and
            // Channel lookups splice the value into the text.
            QualityRating qualityRating = new Select().from(QualityRating.class)
                    .where("programId = ?", program.getId())
                    .executeSingle();

            if (qualityRating != null)
                sb.append(qualityRating.ratingsBody + " : " + qualityRating.value);
            extra_1.setText(sb.toString());
            extra_2.setText(program.runTime + " " + program.releaseDate);

            QuestrialTextView story_board = (QuestrialTextView) findViewById(R.id.story_board);
            story_board.setText(program.longDescription);

            // The channel is declared final so the posted runnable and its click listener can use
            // it. The channel name and the series list are shown only when the channel row exists.
            final Channel channel = new Select().from(Channel.class)
                    .where("ID = " + program.channelId)
                    .executeSingle();
            if(channel != null) {
                QuestrialTextView channel_name = (QuestrialTextView) findViewById(R.id.channel_name);
                channel_name.setText(MyUtils.makeChannelName(channel.major_channel, channel.minor_channel, channel.callSign));
		
		        // Handler() with no argument binds to the looper of the thread running the
		        // constructor, so the series list is built in a later message on that thread,
		        // after construction has finished. The queries inside therefore run on that same
		        // thread.
		        new Handler().post(new Runnable() {
                    public void run() {
				        // LIKE without wildcards matches the whole seriesId, and SQLite's LIKE
				        // ignores ASCII case. Rows come back earliest first, which sets the order
				        // of the rows in the container.
				        List<Program> programs = new Select()
                                .from(Program.class)
                                .where("seriesId LIKE ? AND channelId = ?", program.seriesId, channel.getId())
                                .orderBy("startTime ASC")
                                .execute();
                        if(programs != null) {
                            LinearLayout schedule_container = null;
                            // A single listener is shared by every row. It reads the row's Airing
                            // from the view tag. If that airing is already recorded, it removes
                            // the schedule on a worker thread. Otherwise it calls recording() to
                            // schedule it.
                            View.OnClickListener click = new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    Airing airing = (Airing) v.getTag(R.id.id_object);
                                    if(airing != null) {
                                        if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime)) {
                                            Thread th = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The connect result is checked only after the local
                                                    // Schedule lookup, and it decides, together with
                                                    // that lookup, whether the device removal is
                                                    // attempted.
                                                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);

                                                    StringBuffer query = new StringBuffer();
                                                    // Matches a stored schedule whose start and end each
                                                    // lie within 5000 ms of the airing's. For example,
                                                    // startTime 1,000,000 searches 995,000 to 1,005,000.
                                                    // The type and serviceUID terms narrow the match to
                                                    // schedules of this service saved with type 1.
                                                    query.append("(startTime BETWEEN " + (airing.startTime - 5000L) + " AND " + (airing.startTime + 5000L) + ")");
                                                    query.append(" AND ");
                                                    query.append("(endTime BETWEEN " + (airing.endTime - 5000L) + " AND " + (airing.endTime + 5000L) + ")");
                                                    query.append(" AND type = '1'");
                                                    query.append(" AND serviceUID = '" + airing.serviceInformationId + "'");
                                                    LogFunc.e(query.toString());

                                                    Schedule schedule = new Select()
                                                            .from(Schedule.class)
                                                            .where(query.toString())
                                                            .executeSingle();
                                                    // If no local schedule matches, or the connect or
                                                    // the removal fails, nothing is removed and the
                                                    // button keeps its recording look.
                                                    if (schedule != null && result == 0 && mProtocol.removeSchedule(mProtocol.get_session_id(), schedule.uniqueID) == 0) {
                                                        // The local row is deleted only after the device
                                                        // confirms the removal. Because of the short-circuit
                                                        // order above, removeSchedule is never called when
                                                        // no row matched or when connect failed.
                                                        schedule.delete();
                                                        // The reserve is removed and the button reset in two
                                                        // separate UI-thread posts. Both run only after a
                                                        // successful device removal, and they run in the
                                                        // order they were posted.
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
                                            // An airing that is not yet recorded goes to
                                            // recording(), which picks a live start or stop for
                                            // one in progress, or a scheduled add otherwise.
                                            recording(v, airing);
                                        }
                                    }
                                }
                            };
				            for(Program p : programs) {
                                // Skips the program this dialog already shows and any airing whose
                                // endTime is not after the current UTC time, so a program in
                                // progress still gets a row. The container is looked up only once,
                                // on the first row that qualifies.
                                if(!p.getId().equals(program.getId()) && p.endTime > DateUtils.utc()) {
				                    if(schedule_container == null)
				                        schedule_container = (LinearLayout) findViewById(R.id.schedule_container);

                                    // A program whose Airing row is missing gets no row and no map
                                    // entry.
                                    Airing airing = new Select().from(Airing.class).where("ID = " + p.airingId).executeSingle();
                                    if(airing != null) {
				                        // With a null parent the inflated row loses the layout
				                        // params of its root element, and addView later gives it
				                        // the container's default params.
				                        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_program_detailed_schedule, null);

				                        QuestrialTextView date = (QuestrialTextView)view.findViewById(R.id.program_date);
                                        QuestrialTextView time = (QuestrialTextView)view.findViewById(R.id.program_time);

                                        View program_record = view.findViewById(R.id.program_record);
                                        if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime))
                                            program_record.setBackgroundResource(R.drawable.reservation_recording);
                                        else
                                            program_record.setBackgroundResource(R.drawable.recordable);
                                        // The airing goes both into the tag, which the shared
                                        // listener reads, and into mAiringHashMap, which "record
                                        // all" walks. Both refer to the same Airing object.
                                        program_record.setTag(R.id.id_object, airing);
                                        program_record.setOnClickListener(click);

                                        // Both texts come from the airing's start converted by
                                        // DateUtils.toLocal. The first pattern asks for weekday,
                                        // month and day, and the second for the AM/PM marker
                                        // followed by a 12-hour time.
                                        date.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "EEE, MMM d"));
                                        time.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "a hh:mm"));

                                        if(mAiringHashMap == null)
                                            mAiringHashMap = new HashMap<View, Airing>();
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
     * Builds the dialog from a GNChannel listing. The header always comes from the channel's first
     * airing. The channel name and series list appear only when a stored Airing matches that
     * listing's times and station and a Program refers to it. This constructor sets no listener on
     * the record button, so only the per-row toggles can start recording here.
     */
    public NeoDialogProgramNewSports(Activity context, GNChannel gnChannel) {
        super(context, R.style.NeoDialog);
        mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
        String userId = MyPref.getInstance(context).getString("email", "");
        String profileId = MyPref.getInstance(context).getString("nickname", "");
        // The protocol object is set up the same way as in the other constructor, so both entry
        // points leave the dialog in the same state for the recording methods.
        mProtocol = mProtocolManager.createProtocol(userId, profileId);
        mActivity = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.7f;
        getWindow().setAttributes(lp);

        setContentView(R.layout.program_detail_sports);

        findViewById(R.id.outside).setOnClickListener(this);

        mReqAddSchedule = new ReqAddSchedule(mActivity, this);
        if(mReqAddSchedule != null)
            mReqAddSchedule.request_add_schedule();

        // Same sizing rule as the Program constructor. A 1920-pixel landscape width, for example,
        // becomes 1280.
        int width, height;
        View main = findViewById(R.id.main);
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

        width = dm.widthPixels;
        height = dm.heightPixels;
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = width - (width / 3);
            height = height - (height / 9);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = width - (width / 5);
            height = height - (height / 7);
        } else {
            width = width - (width / 5);
            height = height - (height / 9);
        }

        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) main.getLayoutParams();
        rl.width = width;

        // The listing must hold at least one airing, because get(0) throws
        // IndexOutOfBoundsException on an empty list. Only that first airing and its program are
        // used.
        GNAiring gnAiring = gnChannel.airings.get(0);
        GNProgram gnProgram = gnAiring.program;

        ImageView image = (ImageView) findViewById(R.id.image);

        // Here the image URI comes straight from the GN program object instead of a PreferredImage
        // row, and nothing is loaded when it is absent.
        if (gnProgram.preferredImage != null)
        Glide.with(getContext())
                .load(GNUtils.getImage(gnProgram.preferredImage.uri))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .bitmapTransform(new CenterCrop(getContext()))
                .into(image);

        QuestrialTextView title = (QuestrialTextView) findViewById(R.id.title);
        title.setText(gnProgram.title);

        QuestrialTextView extra_1 = (QuestrialTextView) findViewById(R.id.title_extra_1);
        QuestrialTextView extra_2 = (QuestrialTextView) findViewById(R.id.title_extra_2);
        StringBuffer sb = new StringBuffer();
        // Genres here are already a collection, so no split is needed. The text is built as in the
        // other constructor, for example "Football Soccer B : V".
        if(gnProgram.genres != null && !gnProgram.genres.isEmpty()) {
            for(String s : gnProgram.genres)
                sb.append(s + " ");
        }
        if (gnProgram.qualityRating != null)
            sb.append(gnProgram.qualityRating.ratingsBody + " : " + gnProgram.qualityRating.value);
        extra_1.setText(sb.toString());
        extra_2.setText(gnProgram.runTime + " " + gnProgram.releaseDate);

        QuestrialTextView story_board = (QuestrialTextView) findViewById(R.id.story_board);
        story_board.setText(gnProgram.longDescription);

        // The GN time strings are converted to milliseconds so they can be compared for exact
        // equality with the stored Airing columns. Any difference, even one millisecond, finds no
        // match and leaves out the channel name and the list.
        long startTime = DateUtils.dateToMs(gnAiring.startTime);
        long endTime = DateUtils.dateToMs(gnAiring.endTime);

        Airing compareAiring = new Select().from(Airing.class)
                .where("startTime = " + startTime + " AND endTime = " + endTime + " AND stationId = " + Long.valueOf(gnChannel.stationId))
                .executeSingle();
        LogFunc.e("" + compareAiring);
        if(compareAiring != null) {
            final Program program = new Select()
                    .from(Program.class)
                    .where("airingId = " + compareAiring.getId())
                    .executeSingle();

            // Without a Program for the matched airing, the constructor returns with only the GN
            // header filled in.
            if (program == null) {
                return;
            }

            final Channel channel = new Select().from(Channel.class)
                    .where("ID = " + program.channelId)
                    .executeSingle();
            if(channel != null) {
                QuestrialTextView channel_name = (QuestrialTextView) findViewById(R.id.channel_name);
                channel_name.setText(MyUtils.makeChannelName(channel.major_channel, channel.minor_channel, channel.callSign));

                new Handler().post(new Runnable() {
                    public void run() {
                        List<Program> programs = new Select()
                                .from(Program.class)
                                .where("seriesId LIKE ? AND channelId = ?", program.seriesId, channel.getId())
                                .orderBy("startTime ASC")
                                .execute();
                        if(programs != null) {
                            LinearLayout schedule_container = null;
                            // The same toggle logic as in the Program constructor. Rows are tagged
                            // and mapped the same way, so onClick's "record all" path treats both
                            // entry points alike.
                            View.OnClickListener click = new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    Airing airing = (Airing) v.getTag(R.id.id_object);
                                    if(airing != null) {
                                        if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime)) {
                                            Thread th = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);

                                                    StringBuffer query = new StringBuffer();
                                                    query.append("(startTime BETWEEN " + (airing.startTime - 5000L) + " AND " + (airing.startTime + 5000L) + ")");
                                                    query.append(" AND ");
                                                    query.append("(endTime BETWEEN " + (airing.endTime - 5000L) + " AND " + (airing.endTime + 5000L) + ")");
                                                    query.append(" AND type = '1'");
                                                    // Schedules are matched with the same 5000 ms window
                                                    // and the same type and serviceUID terms as in the
                                                    // other constructor.
                                                    query.append(" AND serviceUID = '" + airing.serviceInformationId + "'");
                                                    LogFunc.e(query.toString());

                                                    Schedule schedule = new Select()
                                                            .from(Schedule.class)
                                                            .where(query.toString())
                                                            .executeSingle();
                                                    // As before, the device removal is tried only when a
                                                    // local row matched and connect returned 0. The
                                                    // local row is deleted only after the device removal
                                                    // succeeds.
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
                                }
                            };
                            for(Program p : programs) {
                                // The program shown in the header is left out of the list, and
                                // rows begin with the earliest program that has not yet ended.
                                if(!p.getId().equals(program.getId()) && p.endTime > DateUtils.utc()) {
                                    if(schedule_container == null)
                                        schedule_container = (LinearLayout) findViewById(R.id.schedule_container);

                                    Airing airing = new Select().from(Airing.class).where("ID = " + p.airingId).executeSingle();
                                    if(airing != null) {
                                        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_program_detailed_schedule, null);

                                        QuestrialTextView date = (QuestrialTextView)view.findViewById(R.id.program_date);
                                        QuestrialTextView time = (QuestrialTextView)view.findViewById(R.id.program_time);

                                        View program_record = view.findViewById(R.id.program_record);
                                        if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime))
                                            program_record.setBackgroundResource(R.drawable.reservation_recording);
                                        else
                                            program_record.setBackgroundResource(R.drawable.recordable);
                                        program_record.setTag(R.id.id_object, airing);
                                        program_record.setOnClickListener(click);

                                        date.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "EEE, MMM d"));
                                        time.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "a hh:mm"));

                                        if(mAiringHashMap == null)
                                            mAiringHashMap = new HashMap<View, Airing>();
                                        mAiringHashMap.put(program_record, airing);
                                        // Each row is added to the container in query order, which
                                        // is startTime ascending.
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
     * Both callbacks have empty bodies, so the outcome of the ReqAddSchedule request changes
     * nothing in this dialog.
     */
    @Override
    public void onReqResponseSucc(ExtraGetMultipleOk result) {

    }

    @Override
    public void onReqResponseError() {

    }

    /**
     * Only the Program constructor attaches this handler to the record button, and both attach it
     * to the outside area. Tapping record opens a small menu anchored under the button instead of
     * recording at once.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.record) {
            // The airing is null when the Program constructor found no matching Airing. In that
            // case "record this" does nothing, while "record all" still works on the listed rows.
            final Airing airing = (Airing) v.getTag(R.id.id_object);

            View popup = getLayoutInflater().inflate(R.layout.record_menu, null);
            final PopupWindow popupWindow = new PopupWindow(popup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // "record this" uses the main button as the view to restyle. "record all"
                    // calls recording() once for each mapped row button, and each call starts its
                    // own work, so several device calls can be in flight at once.
                    if(view.getId() == R.id.record_item && airing != null) {
                        recording(v, airing);
                    } else if(view.getId() == R.id.record_all_items) {
                        if(mAiringHashMap != null && !mAiringHashMap.isEmpty()) {
                            // HashMap iteration has no defined order, so rows are not necessarily
                            // handled in broadcast order.
                            for(View recordView : mAiringHashMap.keySet()) {
                                recording(recordView, mAiringHashMap.get(recordView));
                            }
                        }
                    }
                    // The menu closes after any tap on either item, including a tap on "record
                    // this" when there was no airing.
                    popupWindow.dismiss();
                }
            };

            popup.findViewById(R.id.record_item).setOnClickListener(click);
            popup.findViewById(R.id.record_all_items).setOnClickListener(click);

            // The transparent background is set together with outside-touchable so that a touch
            // outside the popup closes it.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.showAsDropDown(v);
        }  else if(v.getId() == R.id.outside) {
            dismiss();
        }
    }

    /**
     * True only while the airing is on air. The start is inclusive and the end exclusive, so with
     * start 1000 and end 2000, a current time of 1000 gives true and a current time of 2000 gives
     * false.
     */
    private boolean isPlayNow(Airing airing) {
        long current = DateUtils.utc();
        return airing.startTime <= current && airing.endTime > current;
    }

    /**
     * One flag for the whole dialog, not one per airing. It is set when startRecording succeeds or
     * hits E_REC_ALREADY_FINISHED, and cleared by a successful stop or by the storage failure
     * paths. recording() reads it to decide whether a tap on a live airing starts or stops.
     */
    private boolean mRecordingStarted = false;
    /**
     * Routes a record request. An airing in progress goes to startRecording or stopRecording,
     * depending on mRecordingStarted. A future airing is checked for conflicts on a worker thread
     * and then passed to addSchedule.
     */
    private void recording(View recordView, Airing airing) {
        if(isPlayNow(airing)) {
            if(mRecordingStarted)
                stopRecording(recordView, "0", airing);
            else
                startRecording(recordView, airing);
        } else {
            // Shown here. Each outcome below hides it through runOnUiThread.
            MyUtils.showLoading(mActivity);

            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The lock on mProtocol covers connect, the conflict query and addSchedule, so
                    // two recording() threads, for example from "record all", run that sequence
                    // one after the other on the shared session.
                    synchronized (mProtocol) {
                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                    if(result != 0) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                            }
                        });
                        // Only E_API_CONNECT brings up the connect dialog. Any other nonzero
                        // result just hides the loading indicator.
                        if(result == Protocol.E_API_CONNECT) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((BaseActivity) mActivity).showConnectDialog();
                                }
                            });
                        }
                    } else {
                        // Asks the device for schedules that clash with the airing's time span,
                        // given in whole seconds. For example, startTime 1,700,000,000,000 ms and
                        // endTime 1,700,003,600,000 ms give startutctime 1700000000 and
                        // stoputctime 1700003599, so the window ends one second before the airing
                        // does.
                        StringBuffer url = new StringBuffer();
                        url.append(mProtocolManager.get_host_addr());
                        url.append("/mml.do?cmd=getconflictedschedulelist");
                        url.append("&sessionid=" + mProtocol.get_session_id());
                        url.append("&startutctime=" + airing.startTime / 1000L);
                        url.append("&stoputctime=" + ((airing.endTime / 1000L) - 1));

                        // The request runs synchronously, which is why it sits on this worker
                        // thread. An empty or null response only hides the loading indicator, and
                        // nothing is scheduled.
                        String response = MyClient.getInstance().requestSync(url.toString(), RequestTag.REQUEST_TAG_GET_CONFLICTED_SCHEDULE_LIST);
                        if(!TextUtils.isEmpty(response)) {
                            // Parsed with Simple XML's Persister. A parse exception is printed and
                            // execution falls through to addSchedule, so an unreadable answer is
                            // treated as having no conflict.
                            Serializer serializer = new Persister();
                            try {
                                final XMLSchedules schedules = serializer.read(XMLSchedules.class, response);
                                // A reply that parses but lacks the body or the schedule list ends
                                // the attempt without adding anything.
                                if(schedules == null || schedules.scheduleBody == null || schedules.scheduleBody.ScheduleList == null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyUtils.hideLoading();
                                        }
                                    });
                                    return;
                                }

                                // Each conflicting item opens its own NeoNewConflict dialog, and
                                // nothing is added at this point. An empty list falls through to
                                // addSchedule. A null item list throws inside the try, and so also
                                // ends in addSchedule.
                                if (!schedules.scheduleBody.ScheduleList.scheduleItem.isEmpty()) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyUtils.hideLoading();
                                            ArrayList<XMLScheduleItem> items = schedules.scheduleBody.ScheduleList.scheduleItem;
                                            for(XMLScheduleItem item : items)
                                                showConflict(recordView, airing, item);
                                        }
                                    });

                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // addSchedule runs on this worker thread, still holding the lock and
                            // using the session opened by the connect above.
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
                }
            });
            th.start();
        }
    }

    /**
     * Force flag sent with startStreamingData and startRecording. It starts as "0" and becomes "1"
     * once the user accepts a takeover, or when the device answers E_WATCHAIR_ALREADY_PAIRED.
     * Nothing resets it, so every later live start in this dialog is sent with "1".
     */
    private String mForce = "0";
    /**
     * Adds a scheduled recording on the device. The caller must already have connected mProtocol,
     * and must run this off the UI thread, since every call below is synchronous. It reads the
     * channel's service data, picks storage, sends the schedule, and on success saves it locally
     * and marks recordView as recording.
     */
    private void addSchedule(final View recordView, final Airing airing, int type) {
        // On success the service data is stored inside mProtocol and read back through
        // get_service_info. On failure, get_error_code gives the reason checked below.
        int result = mProtocol.getServiceInformation(mProtocol.get_session_id(), airing.serviceInformationId);
        if(result != 0) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyUtils.hideLoading();
                }
            });

            // 118 and 119 stop here with a dialog whose OK opens AContainer with type 0. Any other
            // failure stops here without a dialog.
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
                                // The OK button opens AContainer with extra "type" set to 0 from
                                // the context of the tapped view.
                                Intent intent = new Intent(v.getContext(),  AContainer.class);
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

        ServiceInformation info = mProtocol.get_service_info();

        final int utcTimeOffset = 0;
        int duration = Integer.parseInt("3000000");

        // Each tuning value is sent as its decimal string. Here the secondary audio pid is always
        // taken, whereas startRecording sends "0" unless the service has more than one audio
        // track.
        final String freq = String.valueOf(info.get_frequency());
        final String channeltsid = String.valueOf(info.get_channel_ts_id());
        final String sourceId = String.valueOf(info.get_source_id());
        final String uniqueid = String.valueOf(info.get_unique_id());
        final String vpid = String.valueOf(info.get_video_pid());
        final String apid = String.valueOf(info.get_audio_pid_main());
        final String apid2 = String.valueOf(info.get_audio_pid_sub());

        int priority = 0;
        // Schedules are always added with priority 0 and force 0. This int force is separate from
        // the mForce string used for live recordings.
        int force = 0;
        // Times are converted with DateUtils.toLocal, cut to seconds, and trimmed by one second at
        // each end. For example, local times of 1,700,000,000,000 ms and 1,700,003,600,000 ms give
        // 1700000001 and 1700003599.
        long startUtcTime = DateUtils.toLocal(airing.startTime) / 1000L + 1;
        long stopUtcTime = (DateUtils.toLocal(airing.endTime) / 1000L) - 1;
        // The video bitrate setting must be a decimal integer string, or parseInt throws on this
        // worker thread.
        int videoBitrate = Integer.parseInt(ApplicationHelper.getInstance().getSetupVideoBitrate());
        boolean auto_storage = MyPref.getInstance(mActivity).getBoolean("auto_storage_manage_check", false);

        String mediaPath;
        // In auto mode the chosen path comes from "auto_storage_manage", otherwise from
        // "default_recording_device". Both default to "data".
        if (auto_storage)
            mediaPath = MyPref.getInstance(mActivity).getString("auto_storage_manage", "data");
        else
            mediaPath = MyPref.getInstance(mActivity).getString("default_recording_device", "data");

        boolean found_storage = false;
        // getMediaPaths refreshes the list that getMediaDevices returns. The list is then sorted
        // with the auto-storage comparator and reversed, so the loop below tries devices in the
        // reverse of that comparator's order.
        mProtocol.getMediaPaths(mProtocol.get_session_id());
        List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();
        Collections.sort(mediaDevices, SUtils.comparator_auto_storage_size);
        Collections.reverse(mediaDevices);

        // The chosen path counts as present only on an exact, case-sensitive string match.
        for(MediaDevice md : mediaDevices)
            if(md.get_path().equals(mediaPath)) {
                found_storage = true;
                break;
            }
        // A missing path stops scheduling only in manual mode. Auto mode ignores the chosen path
        // and tries every listed device in turn.
        if (!found_storage && !auto_storage) {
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
                    dialog.show();
                }
            });
        } else {
            // The whole airing is sent as URL-encoded JSON in userParams. The one-argument
            // URLEncoder.encode uses the platform default charset.
            String userParams = URLEncoder.encode(ProtocolUtils.toJson(airing));

            if (!auto_storage) {
                // Manual mode makes a single attempt on the chosen path. On failure, only
                // E_FILE_NOT_EXIST and E_NOT_ENOUGH_SPACE show a dialog, and any other error just
                // hides the loading indicator.
                if(mProtocol.addSchedule(mProtocol.get_session_id(), freq, channeltsid, sourceId, uniqueid, vpid, apid, apid2, type, priority, force, utcTimeOffset, startUtcTime, stopUtcTime, mediaPath, userParams, videoBitrate) == 0) {
                    // save schedule to local db
                    String id = mProtocol.getRecordId();
                    // The record id is read right after the successful add, before any other call
                    // on the shared protocol could replace it. The schedule is saved with the
                    // airing's original UTC times, not the adjusted seconds sent to the device.
                    MyData.getInstance().saveSchedule(id, airing.serviceInformationId, "" + mType, airing.startTime, airing.endTime);

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                            ReserveUtils.newReserve(mActivity, mType, airing);
                            recordView.setBackgroundResource(R.drawable.reservation_recording);
                            ReserveUtils.newReserve(mActivity, mType, airing.startTime, airing.endTime, airing.title, airing.serviceInformationId);
                        }
                    });
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                        }
                    });

                    if(mProtocol.get_error_code() == Protocol.E_FILE_NOT_EXIST) {
                        final String s = mediaPath;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final NeoDialog dialog = new NeoDialog(mActivity);
                                dialog.setTitle(R.string.warning);
                                // The message names the storage path that was tried, inserted into
                                // the localized format string.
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
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                        });
                    }
                }
            } else {
                // Tries each device in sorted order until one accepts. For example, with devices
                // A, B and C, if A fails with E_NOT_ENOUGH_SPACE and B succeeds, the schedule
                // lands on B and C is never tried. E_FILE_NOT_EXIST stops the loop with its own
                // dialog, and any other error moves on to the next device.
                boolean succ = false;
                for(int i = 0; i < mediaDevices.size(); i++) {
                    if (mProtocol.addSchedule(mProtocol.get_session_id(), freq, channeltsid, sourceId, uniqueid, vpid, apid, apid2, type, priority, force, utcTimeOffset, startUtcTime, stopUtcTime, mediaDevices.get(i).get_path(), userParams, videoBitrate) == 0) {
                        // save schedule to local db
                        String id = mProtocol.getRecordId();
                        MyData.getInstance().saveSchedule(id, airing.serviceInformationId, "" + mType, airing.startTime, airing.endTime);

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                                ReserveUtils.newReserve(mActivity, mType, airing);
                                recordView.setBackgroundResource(R.drawable.reservation_recording);
                                ReserveUtils.newReserve(mActivity, mType, airing.startTime, airing.endTime, airing.title, airing.serviceInformationId);
                            }
                        });

                        succ = true;
                        break;
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                            }
                        });

                        if (mProtocol.get_error_code() == Protocol.E_FILE_NOT_EXIST) {
                            // The message still names the preference path, even though in auto
                            // mode the failing call used a device path from the list.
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
                                    dialog.show();
                                }
                            });

                            // Returning here skips the not-enough-space dialog below, so the user
                            // sees only the storage-device message.
                            return;
                        }
                    }
                }

                // Shown whenever no device accepted the schedule, whatever the individual error
                // codes were, and also when the device list was empty.
                if (!succ) {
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
            }
        }
    }

    /**
     * Starts a live recording of an airing in progress, on a worker thread. It streams first, then
     * records once the stream is up. Retries from the dialogs call it again with the original
     * _airing, so each retry reloads the row, reconnects and goes through every check again.
     */
    private void startRecording(final View recordView, final Airing _airing) {
        MyUtils.showLoading(mActivity);
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // The airing is read again from the database by id, and that fresh row supplies
                // the title, times and service used below.
                Airing airing = new Select()
                        .from(Airing.class)
                        .where("ID = " + _airing.getId())
                        .executeSingle();

                // Filename rule: title plus "_", special characters removed, and when longer than
                // 10 characters cut to the first 10 plus "...". For example, a 14-character
                // cleaned name "abcdefghijklmn" becomes "abcdefghij...". The result is then
                // URL-encoded.
                String filename = airing.title + "_";
                filename = MyUtils.removeSpecialCharacters(filename);
                if(filename.length() > 10) {
                    filename = filename.substring(0, 10);
                    filename = filename + "...";
                }
                filename = URLEncoder.encode(filename);
                String userParam = ProtocolUtils.toJson(airing);
                userParam = URLEncoder.encode(userParam);

                // A fresh connect is made on each start, and only E_API_CONNECT brings up the
                // connect dialog.
                int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                if(result != 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                        }
                    });
                    if(result == Protocol.E_API_CONNECT) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((BaseActivity) mActivity).showConnectDialog();
                            }
                        });
                    }
                } else {
                    // 118 and 119 end the attempt here with a dialog. Other failures end it
                    // without one.
                    if (mProtocol.getServiceInformation(mProtocol.get_session_id(), airing.serviceInformationId) != 0) {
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
                                            Intent intent = new Intent(v.getContext(),  AContainer.class);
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

                    // A null service object only hides the loading indicator, and no dialog is
                    // shown.
                    ServiceInformation si = mProtocol.get_service_info();
                    if(si != null) {
                        String freq = String.valueOf(si.get_frequency());
                        String channeltsid = String.valueOf(si.get_channel_ts_id());
                        String sourceId = String.valueOf(si.get_source_id());
                        String vpid = String.valueOf(si.get_video_pid());
                        String apid = String.valueOf(si.get_audio_pid_main());
                        // The secondary audio pid is sent as "0" unless the service reports more
                        // than one audio track.
                        String apid2 = "0";
                        if(si.get_audio_track_count() > 1)
                            apid2 = String.valueOf(si.get_audio_pid_sub());

                        int videoBitrate = Integer.valueOf(ApplicationHelper.getInstance().getSetupVideoBitrate());
                        // Streaming must start before recording. It uses the current mForce, so
                        // after a confirmed takeover this request is sent with "1".
                        if (mProtocol.startStreamingData(mProtocol.get_session_id(), mForce, freq, channeltsid, sourceId, si.get_unique_id(), vpid, apid, apid2, videoBitrate, "0") != 0) {
                            // For both codes, OK sets mForce to "1" and runs the whole start
                            // again. Cancel leaves mForce as it was.
                            if (mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED || mProtocol.get_error_code() == Protocol.E_NO_RESOURCES) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyUtils.hideLoading();
                                        String userProfile = MyPref.getInstance(mActivity).getString("user_profile", "");
                                        final NeoDialog dialog = new NeoDialog(mActivity);
                                        dialog.setTitle(R.string.warning);
                                        if (TextUtils.isEmpty(userProfile))
                                            dialog.setDesc(R.string.there_is_already_another_channel_desc);
                                        else {
                                            String desc = String.format(mActivity.getString(R.string.your_watchair_is_currently_used_by), userProfile);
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
                        } else {
                            String streamingUri = mProtocol.get_streaming_uri();
                            if (!TextUtils.isEmpty(streamingUri)) {
                                // The recording length is passed in minutes as worked out by
                                // DateUtils from the airing's own start and end.
                                int duration = DateUtils.getRecordingDurationMin(airing.startTime, airing.endTime);
                                boolean auto_storage = MyPref.getInstance(mActivity).getBoolean("auto_storage_manage_check", false);

                                String mediaPath;
                                if (auto_storage)
                                    mediaPath = MyPref.getInstance(mActivity).getString("auto_storage_manage", "data");
                                else
                                    mediaPath = MyPref.getInstance(mActivity).getString("default_recording_device", "data");

                                boolean found_storage = false;
                                // Storage is chosen as in addSchedule, with the same preference
                                // keys, the same sort-then-reverse order and the same exact path
                                // match.
                                mProtocol.getMediaPaths(mProtocol.get_session_id());
                                List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();
                                Collections.sort(mediaDevices, SUtils.comparator_auto_storage_size);
                                Collections.reverse(mediaDevices);

                                for(MediaDevice md : mediaDevices)
                                    if(md.get_path().equals(mediaPath)) {
                                        found_storage = true;
                                        break;
                                    }
                                if (!found_storage && !auto_storage) {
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
                                            dialog.show();
                                        }
                                    });

                                    return;
                                }

                                if (auto_storage) {
                                    boolean start = false;
                                    // start becomes true on a return of 0 or on 121. A 400 moves to
                                    // the next device. 113 is reported and the loop goes on to the
                                    // next device, and 109 posts a restart and ends this attempt.
                                    for(int i = 0; i < mediaDevices.size(); i++) {
                                        // Each device is tried with the same filename, duration,
                                        // mForce and userParam. The loop stops at the first
                                        // success.
                                        if (mProtocol.startRecording(mProtocol.get_session_id(), mediaDevices.get(i).get_path(), filename, duration, mForce, userParam) == 0) {
                                            start = true;
                                            break;
                                        } else {
                                            if (mProtocol.get_error_code() == Protocol.E_NOT_ENOUGH_SPACE) {
                                                // not enough space on this device, try the next one
                                            } else if (mProtocol.get_error_code() == Protocol.E_REC_ALREADY_FINISHED) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        recordView.setBackgroundResource(R.drawable.recording);
                                                        mRecordingStarted = true;
                                                    }
                                                });
                                                start = true;
                                                break;
                                            } else if (mProtocol.get_error_code() == Protocol.E_INVALID_PARAMS) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        MyToast.show(mActivity, "Invalid input parameters");
                                                    }
                                                });
                                            } else if (mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED) {
                                                // The restart is posted with mForce set to "1" and
                                                // this attempt returns, so the "after the loop"
                                                // steps below are skipped for it.
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mForce = "1";
                                                        MyUtils.hideLoading();
                                                        startRecording(recordView, _airing);
                                                    }
                                                });
                                                return;
                                            }
                                        }
                                    }

                                    // The loading indicator is hidden after the loop whatever its
                                    // outcome, except after 109.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyUtils.hideLoading();
                                        }
                                    });

                                    // When no device started, the not-enough-space dialog appears
                                    // whatever the individual codes were. This includes an empty
                                    // device list, since the loop then never runs.
                                    if (!start) {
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
                                } else {
                                    // Manual mode makes one attempt on the chosen path. Every
                                    // failure returns after its code-specific handling.
                                    // E_REC_ALREADY_FINISHED still marks the button and the flag
                                    // as recording before that return, and
                                    // E_WATCHAIR_ALREADY_PAIRED posts a forced restart.
                                    if (mProtocol.startRecording(mProtocol.get_session_id(), mediaPath, filename, duration, mForce, userParam) != 0) {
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
                                                    dialog.show();
                                                }
                                            });
                                        }

                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MyUtils.hideLoading();
                                            }
                                        });

                                        return;
                                    }
                                }

                                // Reached after any successful start, whether through the auto
                                // loop or the manual call. The flag is set on this worker thread
                                // before the button is restyled on the UI thread.
                                mRecordingStarted = true;
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyUtils.hideLoading();
                                        recordView.setBackgroundResource(R.drawable.recording);
                                    }
                                });
                            } else {
                                // Streaming was accepted but gave no URI, which is handled like a
                                // weak signal, with a retry that reuses the same airing.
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
     * Stops the live recording on the airing's service, sending force as given: "0" on a first
     * tap, and "1" when the user confirms from the dialog below. A successful stop clears
     * mRecordingStarted and restores the recordable background.
     */
    private void stopRecording(final View recordView, final String force, final Airing airing) {
        MyUtils.showLoading(mActivity);
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                if(result != 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                        }
                    });

                    // As in the other paths, only E_API_CONNECT brings up the connect dialog.
                    if(result == Protocol.E_API_CONNECT) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((BaseActivity) mActivity).showConnectDialog();
                            }
                        });
                    }
                } else if(mProtocol.stopRecording(mProtocol.get_session_id(), force, airing.serviceInformationId) == 0) {
                    mRecordingStarted = false;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                            recordView.setBackgroundResource(R.drawable.recordable);
                        }
                    });
                } else {
                    if (mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED) {
                        // isFinishing is checked before posting and again inside the runnable,
                        // since the activity may start finishing between the two, and a dialog
                        // should not be shown on a finishing activity. When it is finishing,
                        // nothing is posted from this branch.
                        if (! mActivity.isFinishing()) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MyUtils.hideLoading();
                                    if (! mActivity.isFinishing()) {
                                        String userProfile = MyPref.getInstance(mActivity).getString("user_profile", "");
                                        final NeoDialog dialog = new NeoDialog(mActivity);
                                        dialog.setTitle(R.string.warning);
                                        if (TextUtils.isEmpty(userProfile))
                                            dialog.setDesc(R.string.there_is_already_another_channel_desc);
                                        else {
                                            String desc = String.format(mActivity.getString(R.string.your_watchair_is_currently_used_by), userProfile);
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
                                                // The confirmed retry runs the whole stop again,
                                                // including a new connect, with force "1".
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
     * Shows one choice dialog for one conflicting schedule. Picking the current airing does
     * nothing further. Picking the existing one removes it from the device on a worker thread and
     * then calls addSchedule for the new airing, using the session left by recording()'s connect,
     * since no new connect is made here.
     */
    private void showConflict(final View recordView, final Airing airing, final XMLScheduleItem item) {
        final NeoNewConflict di = new NeoNewConflict(mActivity, airing,  item, new NeoNewConflict.OnSelectListener() {
            @Override
            public void onSelectCurrent(Airing current, final XMLScheduleItem existing) {
            }

            @Override
            public void onSelectExisting(final Airing current, final XMLScheduleItem existing) {
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The device removal is keyed by the existing item's UniqueID. Only a
                        // return of 0 leads to deleting the local schedule and the reserve.
                        int result = mProtocol.removeSchedule(mProtocol.get_session_id(), existing.UniqueID);
                        if(result == 0) {
                            // The local delete uses the existing item's UniqueID together with the
                            // new airing's service, type and times.
                            MyData.getInstance().deleteSchedule(existing.UniqueID, airing.serviceInformationId, "" + mType, airing.startTime, airing.endTime);

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ReserveUtils.delReserve(mActivity, existing);
                                }
                            });
                        }
                        // addSchedule runs whether or not the removal succeeded, and on this
                        // worker thread outside recording()'s lock on mProtocol.
                        addSchedule(recordView, current, mType);
                    }
                });
                th.start();
            }
        });
        di.show();
    }

    @Override
    protected void onStop() {
        // Hides any loading indicator still showing when the dialog stops, since worker threads
        // may still be running and would otherwise leave it on screen.
        MyUtils.hideLoading();
        super.onStop();
    }
}
