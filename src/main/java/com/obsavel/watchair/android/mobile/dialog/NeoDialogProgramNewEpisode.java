/*
 * A dialog that shows one program's details and lists that series' later airings on the same
 * channel, each with a record button. It is built either from a stored Program row or from a
 * GNChannel whose first airing is matched to local Airing, Program and Channel rows. A tap on a
 * record button either removes an existing schedule or goes through recording(). recording()
 * starts or stops a live recording for an airing on now, and otherwise checks for conflicts and
 * then calls addSchedule. Server calls run on new threads through the shared mProtocol, and every
 * view change is posted back with runOnUiThread. The fields mRecordingStarted and mForce carry
 * state between these paths.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Acts as the click listener for the outside area and for the main record button. It is also the
 * IResponseListener handed to ReqAddSchedule, so that request's replies come back to the two
 * callbacks below.
 */
public class NeoDialogProgramNewEpisode extends Dialog implements View.OnClickListener, IResponseListener {
    private static final String TAG = "NeoDialogProgramNewEpisode";
    /**
     * The owning Activity. It is used for runOnUiThread, preferences, loading and dialogs. It is
     * cast to BaseActivity whenever a connect fails with E_API_CONNECT, so reaching that path
     * needs a BaseActivity here.
     */
    private Activity mActivity = null;
    /**
     * Supplies the Protocol instance and the host address used to build the conflict-list URL in
     * recording().
     */
    ProtocolManager mProtocolManager = null;
    /**
     * One Protocol per dialog, created from the stored email and nickname (empty strings if none
     * were saved). Every worker thread below uses it. Only the scheduled branch of recording()
     * locks on it, so the stop, start and conflict threads may call it at the same time as each
     * other.
     */
    Protocol mProtocol = null;

    /**
     * Schedule type sent with every schedule. It is passed as an int to addSchedule, as the string
     * "1" to saveSchedule and deleteSchedule, quoted as '1' in the Schedule where clause, and
     * given to ReserveUtils. No shown code changes it.
     */
    private int mType = 1;
    // record button view, airing
    private HashMap<View, Airing> mAiringHashMap = null;

    /**
     * Created in each constructor, which sends request_add_schedule once. Its replies arrive at
     * onReqResponseSucc or onReqResponseError.
     */
    private ReqAddSchedule mReqAddSchedule = null;
    /**
     * One flag for the whole dialog, not one per button. For an airing that is on now, recording()
     * reads it to choose between stop and start. It is set true after a start succeeds or the
     * server reports E_REC_ALREADY_FINISHED. It is set false after a stop succeeds or when a
     * storage dialog is shown.
     */
    private boolean mRecordingStarted = false;
    /**
     * Force argument for startStreamingData and startRecording. It begins as "0" and becomes "1"
     * when the user accepts the already-paired dialog or an E_WATCHAIR_ALREADY_PAIRED restart
     * happens. No shown code sets it back, so later starts from this dialog also send "1".
     */
    private String mForce = "0";

    /**
     * New Program
     *
     * @param context  Activity
     * @param program  Program
     */
    public NeoDialogProgramNewEpisode(Activity context, Program program){
        super(context, R.style.NeoDialog);

        // The protocol must exist before any click handler runs, because every thread below reads
        // mProtocol without a null check.
        mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
        String email = MyPref.getInstance(context).getString("email", "");
        String nickname = MyPref.getInstance(context).getString("nickname", "");
        mProtocol = mProtocolManager.createProtocol(email, nickname);

        mActivity = context;

        // requestWindowFeature has to come before setContentView, or Android throws. The next
        // lines give the window a transparent background and dim the activity behind it to 70%.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        lpWindow.dimAmount = 0.7f;
        getWindow().setAttributes(lpWindow);
        // Both constructors inflate the same layout, so the view ids used below (main, image,
        // title, schedule_container and so on) must exist in program_detail_episode.
        setContentView(R.layout.program_detail_episode);

        // A tap on the area around the card reaches onClick, which dismisses the dialog.
        findViewById(R.id.outside).setOnClickListener(this);

        // The request goes out as soon as the dialog is built. The null check after new never
        // fails, so request_add_schedule always runs.
        mReqAddSchedule = new ReqAddSchedule(mActivity, this);
        if(mReqAddSchedule != null) mReqAddSchedule.request_add_schedule();

        // The main button gets this dialog as its listener before the airing lookup. If no Airing
        // row is found, the button still opens the popup, but its tag stays null and "record item"
        // does nothing.
        View reserve = findViewById(R.id.record);
        reserve.setOnClickListener(this);

        // Looks up the Airing by the program's airingId. All remaining setup sits inside this if.
        // With no matching row the dialog keeps the layout's defaults: no title, image, channel or
        // schedule list.
        Airing airing = new Select().from(Airing.class).where("ID = " + program.airingId).executeSingle();
        if(airing != null) {
            // The airing is stored under the id_object key so that onClick can read it back from
            // the clicked view.
            reserve.setTag(R.id.id_object, airing);
            // The same isRecording test on service id, start and end is used for every record
            // button in this dialog. It picks between the recording and recordable backgrounds.
            if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime))
                reserve.setBackgroundResource(R.drawable.reservation_recording);
            else
                reserve.setBackgroundResource(R.drawable.recordable);

            // set main
            View main = findViewById(R.id.main);
            // Reads the full display size in pixels, so the card width can be derived from the
            // screen rather than from the layout.
            DisplayMetrics dm = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int pxWidth = dm.widthPixels;
            int pxHeight = dm.heightPixels;
            int orientation = context.getResources().getConfiguration().orientation;
            // Landscape keeps two thirds of the width and eight ninths of the height. Portrait
            // keeps four fifths of the width and six sevenths of the height. Any other orientation
            // keeps four fifths and eight ninths. Example: a 1920-pixel landscape width gives 1920
            // - 640 = 1280, and a 1080-pixel portrait width gives 1080 - 216 = 864.
            if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                pxWidth -= pxWidth/3;
                pxHeight -= pxHeight/9;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                pxWidth -= pxWidth/5;
                pxHeight -= pxHeight/7;
            } else {
                pxWidth -= pxWidth/5;
                pxHeight -= pxHeight/9;
            }
            RelativeLayout.LayoutParams lpMain = (RelativeLayout.LayoutParams) main.getLayoutParams();
            // Only the width is written, into the params object main already holds, before the
            // dialog is first laid out.
            lpMain.width = pxWidth;

            // set image
            ImageView image = (ImageView) findViewById(R.id.image);
            // The program id is concatenated into the where clause. If no PreferredImage row
            // exists, the ImageView keeps whatever the layout gives it.
            PreferredImage preferredImage = new Select().from(PreferredImage.class).where("programId = " + program.getId()).executeSingle();
            // Glide loads the URL that GNUtils.getImage builds from the stored uri. It caches at
            // every disk level and center-crops into the ImageView.
            if(preferredImage != null)
                Glide.with(getContext()).load(GNUtils.getImage(preferredImage.uri)).diskCacheStrategy(DiskCacheStrategy.ALL).bitmapTransform(new CenterCrop(getContext())).into(image);

            // set title
            QuestrialTextView title = (QuestrialTextView) findViewById(R.id.title);
            title.setText(program.title);

            QuestrialTextView title_extra_1 = (QuestrialTextView) findViewById(R.id.title_extra_1);
            QuestrialTextView title_extra_2 = (QuestrialTextView) findViewById(R.id.title_extra_2);

            // Builds the first extra line: each genre followed by a space, then the rating.
            // Example: genres "A;B" with rating body "X" and value "Y" give "A B X : Y". With no
            // genres and no rating the line is empty.
            StringBuffer genres = new StringBuffer();

            if(!TextUtils.isEmpty(program.genres)) {
                // The stored genres are one semicolon-separated string. Empty pieces, as from
                // "A;;B", still add a single space each.
                String[] genresArr = program.genres.split(";");
                if(genresArr != null)
                    for(String g : genresArr)
                        genres.append(g + " ");
            }

            // Unlike the other lookups, this query binds the program id as a parameter instead of
            // concatenating it.
            QualityRating qualityRating = new Select().from(QualityRating.class).where("programId = ?", program.getId()).executeSingle();
            if(qualityRating != null)
                genres.append(qualityRating.ratingsBody + " : " + qualityRating.value);

            title_extra_1.setText(genres.toString());
            // Plain string concatenation, so a null runTime or releaseDate shows as the text
            // "null".
            title_extra_2.setText(program.runTime + " " + program.releaseDate);

            // set story board
            QuestrialTextView story_board = (QuestrialTextView) findViewById(R.id.story_board);
            story_board.setText(program.longDescription);

            // set channel name
            Channel channel = new Select().from(Channel.class).where("ID = " + program.channelId).executeSingle();
            // The channel name and the series schedule are only built when the program's channel
            // row exists.
            if(channel != null) {
                QuestrialTextView channel_name = (QuestrialTextView) findViewById(R.id.channel_name);
                // The displayed name is assembled by MyUtils.makeChannelName from the major and
                // minor numbers and the call sign.
                channel_name.setText(MyUtils.makeChannelName(channel.major_channel, channel.minor_channel, channel.callSign));

                // set schedule
                new Handler().post(new Runnable() {
                    // Posted through a Handler created on the constructing thread, so this list is
                    // built in a later message on that thread's looper. It runs after the
                    // constructor has returned, not inside it.
                    @Override
                    public void run() {
                        // Gets every program with the same seriesId (bound as the LIKE argument,
                        // with no wildcards added) on the same channel, earliest start first. The
                        // list order is the row order in schedule_container.
                        List<Program> programList = new Select().from(Program.class).where("seriesId LIKE ? AND channelId = " + channel.getId(), program.seriesId).orderBy("startTime ASC").execute();
                        if(programList != null) {
                            // The container is looked up lazily, only once a program passes the
                            // filter.
                            LinearLayout schedule_container = null;

                            // One listener is shared by every schedule row. It reads the airing
                            // from the clicked view's tag, so each row keeps its own airing.
                            View.OnClickListener click = new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    final Airing airing = (Airing) v.getTag(R.id.id_object);
                                    if(airing != null) {
                                        // A row already recording is cancelled: its schedule is
                                        // removed on the server and locally. Otherwise recording()
                                        // decides between a live start and a new schedule.
                                        if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime)) {
                                            // stop
                                            Thread th = new Thread(new Runnable() {
                                                // Runs on a new thread with no loading indicator and
                                                // without locking mProtocol, unlike the scheduled
                                                // branch of recording().
                                                @Override
                                                public void run() {
                                                    // The third argument is 24 * 60 * 60 = 86400, one
                                                    // day in seconds. The connect result is checked
                                                    // before the removal below.
                                                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 24 * 60 * 60);

                                                    // Matches the local Schedule row within 5000 units
                                                    // either side of the airing's start and end, in the
                                                    // same units as startTime (divided by 1000 elsewhere
                                                    // to get seconds). Example: a startTime of 1000000
                                                    // gives BETWEEN 995000 AND 1005000. The clause also
                                                    // requires type '1' and the airing's service id.
                                                    StringBuffer whereClause = new StringBuffer();
                                                    whereClause.append("(startTime BETWEEN " + (airing.startTime - 5000) + " AND " + (airing.startTime + 5000) + ")");
                                                    whereClause.append(" AND ");
                                                    whereClause.append("(endTime BETWEEN " + (airing.endTime - 5000) + " AND " + (airing.endTime + 5000) + ")");
                                                    whereClause.append(" AND type = '" + mType + "'");
                                                    whereClause.append(" AND serviceUID = '" + airing.serviceInformationId + "'");

                                                    // The built where clause is logged at error level
                                                    // through LogFunc.
                                                    LogFunc.e(whereClause.toString());

                                                    // executeSingle takes the first row that matches. If
                                                    // several schedules fall in the window, only that
                                                    // one is removed.
                                                    final Schedule schedule = new Select().from(Schedule.class).where(whereClause.toString()).executeSingle();
                                                    // If no local Schedule row matches, or the connect or
                                                    // the removal fails, nothing is removed and the
                                                    // button keeps its recording background.
                                                    if(schedule != null && result == 0 && mProtocol.removeSchedule(mProtocol.get_session_id(), schedule.uniqueID) == 0) {
                                                        // The local row is deleted only after the server
                                                        // removal returned 0, so a failed removal leaves
                                                        // both copies in place.
                                                        schedule.delete();

                                                        // Both runnables are queued to the UI thread in
                                                        // order: the reservation entry is dropped first,
                                                        // then the button goes back to recordable.
                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ReserveUtils.delReserve(mActivity, mType, airing.startTime, airing.endTime, airing.serviceInformationId);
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
                                            // The thread is started and the click returns at once.
                                            // The button changes only when the removal succeeds.
                                            th.start();
                                        } else {
                                            // start
                                            recording(v, airing);
                                        }
                                    }
                                }
                            };

                            // Programs that end exactly now are skipped too, because the test is
                            // <=. Example: endTime equal to utc() is left out, and utc()+1 is
                            // kept.
                            for(Program p : programList) {
                                if(p.getId().equals(program.getId()) || p.endTime <= DateUtils.utc())
                                    continue;
                                if(schedule_container == null) {
                                    schedule_container = (LinearLayout) findViewById(R.id.schedule_container);
                                }

                                // Each listed program needs its own Airing row. Programs whose
                                // airingId has no row are left out of the list without notice.
                                Airing airing = new Select().from(Airing.class).where("ID = " + p.airingId).executeSingle();
                                if(airing != null) {
                                    // The row is inflated without a parent. addView below attaches
                                    // it to the container.
                                    final View inflate = LayoutInflater.from(getContext()).inflate(R.layout.item_program_detailed_schedule, null);
                                    QuestrialTextView prog_date = (QuestrialTextView) inflate.findViewById(R.id.program_date);
                                    QuestrialTextView prog_time = (QuestrialTextView) inflate.findViewById(R.id.program_time);
                                    View prog_reserve = inflate.findViewById(R.id.program_record);

                                    if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime))
                                        prog_reserve.setBackgroundResource(R.drawable.reservation_recording);
                                    else
                                        prog_reserve.setBackgroundResource(R.drawable.recordable);

                                    // The tag and the shared listener make the row's button work
                                    // like the one above. The toggle is decided again from
                                    // isRecording on every tap.
                                    prog_reserve.setTag(R.id.id_object, airing);
                                    prog_reserve.setOnClickListener(click);

                                    // Both texts come from the same start converted to local time.
                                    // The date pattern gives weekday, month and day, and the time
                                    // pattern gives the AM/PM marker before a 12-hour hour and
                                    // minute.
                                    prog_date.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "EEE, MMM d"));
                                    prog_time.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "a hh:mm"));

                                    // The map gathers every listed row's button with its airing.
                                    // The "record all" popup choice walks this map. The main
                                    // record button is not in it.
                                    if(mAiringHashMap == null)
                                        mAiringHashMap = new HashMap<>();
                                    mAiringHashMap.put(prog_reserve, airing);
                                    // The container exists here: it was looked up on the first
                                    // kept program, before any row is added.
                                    schedule_container.addView(inflate);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * New Program
     *
     * @param context   Activity
     * @param gnChannel GNChannel
     */
    public NeoDialogProgramNewEpisode(Activity context, final GNChannel gnChannel){
        super(context, R.style.NeoDialog);

        // Same protocol setup as the Program constructor. Every handler in this dialog relies on
        // it.
        mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
        String email = MyPref.getInstance(context).getString("email", "");
        String nickname = MyPref.getInstance(context).getString("nickname", "");
        mProtocol = mProtocolManager.createProtocol(email, nickname);

        mActivity = context;

        // Same window setup and layout as the Program constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        lpWindow.dimAmount = 0.7f;
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.program_detail_episode);

        // In this constructor only the outside view is given a click listener. The R.id.record
        // button gets neither this dialog as listener nor an airing tag.
        findViewById(R.id.outside).setOnClickListener(this);

        // The add-schedule request is sent here too, with the same empty callbacks.
        mReqAddSchedule = new ReqAddSchedule(mActivity, this);
        if(mReqAddSchedule != null) mReqAddSchedule.request_add_schedule();

        // set main
        View main = findViewById(R.id.main);
        // Same width rule as the Program constructor. Example: a 1080-pixel portrait width becomes
        // 864.
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int pxWidth = dm.widthPixels;
        int pxHeight = dm.heightPixels;
        int orientation = context.getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pxWidth -= pxWidth/3;
            pxHeight -= pxHeight/9;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            pxWidth -= pxWidth/5;
            pxHeight -= pxHeight/7;
        } else {
            pxWidth -= pxWidth/5;
            pxHeight -= pxHeight/9;
        }
        RelativeLayout.LayoutParams lpMain = (RelativeLayout.LayoutParams) main.getLayoutParams();
        // Only the width is applied to main's layout params.
        lpMain.width = pxWidth;

        // The first airing of the channel is the one shown, so gnChannel.airings must hold at
        // least one entry. get(0) on an empty list throws IndexOutOfBoundsException.
        GNAiring currentAiring = gnChannel.airings.get(0);
        GNProgram program = currentAiring.program;

        // set image
        ImageView image = (ImageView) findViewById(R.id.image);
        // The image comes straight from the GNProgram object, not from the PreferredImage table.
        if(program.preferredImage != null)
            Glide.with(getContext()).load(GNUtils.getImage(program.preferredImage.uri)).diskCacheStrategy(DiskCacheStrategy.ALL).bitmapTransform(new CenterCrop(getContext())).into(image);

        // set title
        QuestrialTextView title = (QuestrialTextView) findViewById(R.id.title);
        title.setText(program.title);

        QuestrialTextView title_extra_1 = (QuestrialTextView) findViewById(R.id.title_extra_1);
        QuestrialTextView title_extra_2 = (QuestrialTextView) findViewById(R.id.title_extra_2);

        StringBuffer genres = new StringBuffer();
        // Genres here are a list, not a semicolon string, but the result has the same shape: each
        // genre followed by a space, then "body : value" when a rating exists.
        if(program.genres != null && !program.genres.isEmpty())
            for(String g : program.genres)
                genres.append(g + " ");

        if(program.qualityRating != null)
            genres.append(program.qualityRating.ratingsBody + " : " + program.qualityRating.value);

        title_extra_1.setText(genres.toString());
        // A null runTime or releaseDate prints as "null", as in the Program constructor.
        title_extra_2.setText(program.runTime + " " + program.releaseDate);

        // set story board
        QuestrialTextView story_board = (QuestrialTextView) findViewById(R.id.story_board);
        story_board.setText(program.longDescription);

        // The airing's start and end are turned into milliseconds so they can be compared exactly
        // with the stored Airing columns in the query below.
        long startTime = DateUtils.dateToMs(currentAiring.startTime);
        long endTime = DateUtils.dateToMs(currentAiring.endTime);

        Airing airing = null;
        // A stationId that cannot be parsed as a long leaves airing null. The dialog then shows
        // only the GN details, with no channel name and no schedule list.
        if(SUtils.isStringLong(gnChannel.stationId))
            airing = new Select().from(Airing.class).where("startTime = " + startTime + " AND " + "endTime = " + endTime + " AND stationId = " + Long.valueOf(gnChannel.stationId)).executeSingle();
        if(airing != null) {
            // The Program row is found through its airingId. With no row the constructor returns
            // early, after the image and texts are already set.
            Program prog = new Select().from(Program.class).where("airingId = " + airing.getId()).executeSingle();
            if(prog == null)
                return;

            // set channel name
            Channel channel = new Select().from(Channel.class).where("ID = " + prog.channelId).executeSingle();
            // Without the Channel row there is no channel name and no schedule list.
            if(channel != null) {
                QuestrialTextView channel_name = (QuestrialTextView) findViewById(R.id.channel_name);
                channel_name.setText(MyUtils.makeChannelName(channel.major_channel, channel.minor_channel, channel.callSign));

                // set schedule
                new Handler().post(new Runnable() {
                    // As in the Program constructor, the list is built in a later message on the
                    // constructing thread's looper.
                    @Override
                    public void run() {
                        // Same series-and-channel query, keyed by the matched Program's seriesId.
                        List<Program> programList = new Select().from(Program.class).where("seriesId LIKE ? AND channelId = " + channel.getId(), prog.seriesId).orderBy("startTime ASC").execute();
                        if(programList != null) {
                            LinearLayout schedule_container = null;

                            View.OnClickListener click = new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    // Reads the airing stored on the tapped row's button, so each
                                    // row acts on its own airing.
                                    final Airing airing = (Airing) v.getTag(R.id.id_object);
                                    if(airing != null) {
                                        // If the row is already recording, its schedule is
                                        // cancelled. Otherwise recording() handles the tap.
                                        if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime)) {
                                            // stop
                                            Thread th = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The connect result is kept and only checked
                                                    // together with the Schedule lookup and the removal
                                                    // below.
                                                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 24 * 60 * 60);

                                                    // Same ±5000 window on start and end, plus type '1'
                                                    // and the service id, as in the Program constructor.
                                                    StringBuffer whereClause = new StringBuffer();
                                                    whereClause.append("(startTime BETWEEN " + (airing.startTime - 5000) + " AND " + (airing.startTime + 5000) + ")");
                                                    whereClause.append(" AND ");
                                                    whereClause.append("(endTime BETWEEN " + (airing.endTime - 5000) + " AND " + (airing.endTime + 5000) + ")");
                                                    whereClause.append(" AND type = '" + mType + "'");
                                                    whereClause.append(" AND serviceUID = '" + airing.serviceInformationId + "'");

                                                    LogFunc.e(whereClause.toString());

                                                    final Schedule schedule = new Select().from(Schedule.class).where(whereClause.toString()).executeSingle();
                                                    // Nothing changes unless a local row is found, the
                                                    // connect returned 0 and the server removal returned
                                                    // 0.
                                                    if(schedule != null && result == 0 && mProtocol.removeSchedule(mProtocol.get_session_id(), schedule.uniqueID) == 0) {
                                                        schedule.delete();

                                                        // Queued in order: first the reservation is removed,
                                                        // then the button is reset to recordable.
                                                        mActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ReserveUtils.delReserve(mActivity, mType, airing.startTime, airing.endTime, airing.serviceInformationId);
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
                                            // start
                                            recording(v, airing);
                                        }
                                    }
                                }
                            };

                            for(Program p : programList) {
                                // Leaves out the program already shown and any episode whose end
                                // time is at or before now, as in the Program constructor.
                                if(p.getId().equals(prog.getId()) || p.endTime <= DateUtils.utc())
                                    continue;
                                if(schedule_container == null) {
                                    schedule_container = (LinearLayout) findViewById(R.id.schedule_container);
                                }

                                // Programs whose airingId has no Airing row are skipped.
                                Airing airing = new Select().from(Airing.class).where("ID = " + p.airingId).executeSingle();
                                if(airing != null) {
                                    final View inflate = LayoutInflater.from(getContext()).inflate(R.layout.item_program_detailed_schedule, null);
                                    QuestrialTextView prog_date = (QuestrialTextView) inflate.findViewById(R.id.program_date);
                                    QuestrialTextView prog_time = (QuestrialTextView) inflate.findViewById(R.id.program_time);
                                    View prog_reserve = inflate.findViewById(R.id.program_record);

                                    // The initial background reflects isRecording at the moment
                                    // the list is built.
                                    if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime))
                                        prog_reserve.setBackgroundResource(R.drawable.reservation_recording);
                                    else
                                        prog_reserve.setBackgroundResource(R.drawable.recordable);

                                    prog_reserve.setTag(R.id.id_object, airing);
                                    prog_reserve.setOnClickListener(click);

                                    // The start is shifted to local before formatting.
                                    prog_date.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "EEE, MMM d"));
                                    prog_time.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "a hh:mm"));

                                    if(mAiringHashMap == null)
                                        mAiringHashMap = new HashMap<>();
                                    // Every listed row is added to the map that "record all"
                                    // walks. Later rows overwrite nothing, because each key is a
                                    // new view.
                                    mAiringHashMap.put(prog_reserve, airing);
                                    schedule_container.addView(inflate);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The reply to request_add_schedule ends here and has no effect on the dialog.
     */
    @Override
    public void onReqResponseSucc(ExtraGetMultipleOk result) {

    }

    /**
     * A failed add-schedule request is likewise ignored.
     */
    @Override
    public void onReqResponseError() {

    }

    /**
     * The main record button opens a small popup with two choices: record this airing, or record
     * every airing in the schedule list. A tap outside the card closes the dialog.
     */
    @Override
    public void onClick(final View v) {
        if(v.getId() == R.id.record) {    // start or stop
            // The tag was set only in the Program constructor, and only when the Airing row was
            // found. Otherwise airing is null and "record item" is a no-op.
            final Airing airing = (Airing) v.getTag(R.id.id_object);
            View popupContentsView = getLayoutInflater().inflate(R.layout.record_menu, null);
            // The popup is sized to its content.
            final PopupWindow popupWindow = new PopupWindow(popupContentsView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            View.OnClickListener popupClick = new View.OnClickListener() {
                @Override
                public void onClick(View vv) {
                    // "Record item" uses the main button as the view to restyle. "Record all
                    // items" restyles each row's own button.
                    if(vv.getId() == R.id.record_item) {
                        if(airing != null) recording(v, airing);
                    } else if(vv.getId() == R.id.record_all_items) {
                        // Calls recording() once per map entry in HashMap order, which has no
                        // fixed order. Scheduled airings each start their own thread, and those
                        // threads take turns on the mProtocol lock. Airings on now go to
                        // startRecording or stopRecording, depending on the single
                        // mRecordingStarted flag.
                        if(mAiringHashMap != null && !mAiringHashMap.isEmpty()) {
                            for (View key : mAiringHashMap.keySet()) {
                                recording(key, mAiringHashMap.get(key));
                            }
                        }
                    }
                    // The popup closes after either choice, even when nothing was started.
                    popupWindow.dismiss();
                }
            };
            popupContentsView.findViewById(R.id.record_item).setOnClickListener(popupClick);
            popupContentsView.findViewById(R.id.record_all_items).setOnClickListener(popupClick);
            popupWindow.setOutsideTouchable(true);
            // Closes the popup window when touch outside.
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            // Shown under the tapped button. Because it is outside-touchable and has a background,
            // a tap elsewhere closes it without choosing.
            popupWindow.showAsDropDown(v);
        } else if(v.getId() == R.id.outside) {
            // Closes the whole dialog.
            dismiss();
        }
    }

    /**
     * True when the start is at or before now and the end is after now. Example: with start 100
     * and end 200, now = 150 gives true, and now = 200 gives false.
     */
    private boolean isPlayNow(Airing original) {
        long utc = DateUtils.utc();
        return (original.startTime <= utc && original.endTime > utc);
    }

    /**
     * An airing on now is toggled as a live recording using mRecordingStarted. Any other airing,
     * past or future, goes through the conflict check and addSchedule on a worker thread.
     */
    private void recording(final View recordView, final Airing airing) {
        if(isPlayNow(airing)) {
            if(mRecordingStarted) {
                stopRecording(recordView, "0", airing);
            } else {
                startRecording(recordView, airing);
            }
        } else {
            // The loading indicator is shown before the thread starts. Each exit below hides it,
            // either directly or inside addSchedule.
            MyUtils.showLoading(mActivity);
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The lock makes several "record all" threads run connect, the conflict query
                    // and addSchedule one at a time on the shared protocol.
                    synchronized (mProtocol) {
                    int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 24 * 60 * 60);
                    // A failed connect hides loading. Only E_API_CONNECT also asks the activity to
                    // show its connect dialog.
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
                        // has conflict?
                        StringBuffer url = new StringBuffer();
                        // Builds the conflict query from the host, the session id and the airing's
                        // window in seconds. The stop is one second less than the end. Example:
                        // start 1000000 ms and end 4600000 ms give startutctime=1000 and
                        // stoputctime=4599.
                        url.append(mProtocolManager.get_host_addr());
                        url.append("/mml.do?");
                        url.append("cmd=getconflictedschedulelist");
                        url.append("&sessionid=" + mProtocol.get_session_id());
                        url.append("&startutctime=" + (airing.startTime/1000));
                        url.append("&stoputctime=" + (airing.endTime/1000-1));

                        // A blocking call on this worker thread. The lock on mProtocol is held
                        // while it waits.
                        String ret = MyClient.getInstance().requestSync(url.toString(), RequestTag.REQUEST_TAG_GET_CONFLICTED_SCHEDULE_LIST);
                        // An empty or null reply ends the attempt with the loading hidden. It is
                        // not treated as "no conflicts".
                        if (!TextUtils.isEmpty(ret)) {
                            Serializer serializer = new Persister();
                            try {
                                // The reply is parsed into XMLSchedules with Simple XML.
                                final XMLSchedules schedules = serializer.read(XMLSchedules.class, ret);
                                // A reply without a body or list also ends the attempt without
                                // scheduling.
                                if(schedules == null || schedules.scheduleBody == null || schedules.scheduleBody.ScheduleList == null) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyUtils.hideLoading();
                                        }
                                    });
                                    return;
                                }
                                // has conflict
                                if(schedules.scheduleBody.ScheduleList.scheduleItem.size() > 0) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyUtils.hideLoading();
                                            ArrayList<XMLScheduleItem> scheduleItems = schedules.scheduleBody.ScheduleList.scheduleItem;
                                            for (XMLScheduleItem scheduleItem : scheduleItems) {
                                                showConflict(recordView, airing, scheduleItem);
                                            }
                                        }
                                    });
                                    return;
                                }
                            } catch (Exception e) {
                                // Any exception from parsing, or from reading the item list, is
                                // printed. Control then falls through to addSchedule as if there
                                // were no conflict.
                                e.printStackTrace();
                            }
                            // no conflict
                            addSchedule(recordView, airing, mType);
                        } else {
                            // An empty reply only hides the loading indicator.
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
     * Runs on a worker thread, after a connect has set up the session. It is called from
     * recording() and from the conflict dialog's thread. It fetches the service's tuning data,
     * checks the storage choice, and asks the server to add the schedule. On success the schedule
     * is saved in MyData and the button turns to recording.
     */
    private void addSchedule(final View recordView, final Airing airing, int type) {
        // Loads the service information for this airing's service id into the protocol.
        // get_service_info() below reads it only after this returns 0.
        int result = mProtocol.getServiceInformation(mProtocol.get_session_id(), airing.serviceInformationId);
        if(result != 0) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyUtils.hideLoading();
                }
            });
            // 118 and 119 show a dialog whose OK opens AContainer with type 0. Any other failure
            // stops here without a dialog.
            if(mProtocol.get_error_code() == 119 || mProtocol.get_error_code() == Protocol.E_UNIQUE_ID_NOT_EXIST) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Close only dismisses. OK opens AContainer with type 0 using the button's
                        // context.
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
                                Intent newIntent = new Intent(v.getContext(), AContainer.class);
                                newIntent.putExtra("type", 0);
                                v.getContext().startActivity(newIntent);

                                dialog.dismiss();
                            }
                        });
                        // show() can throw BadTokenException if the activity's window is already
                        // gone. The exception is printed and the dialog is skipped.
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
        // Tuning values taken from the service information just fetched.
        ServiceInformation serviceInformation = mProtocol.get_service_info();

        // force, priority and utcTimeOffset are all sent as 0 for every schedule made here.
        int force = 0;
        int bandwidth = Integer.parseInt("3000000");

        // Every tuning field is sent to the server as its decimal string.
        String frequency = String.valueOf(serviceInformation.get_frequency());
        String channelTsId = String.valueOf(serviceInformation.get_channel_ts_id());
        String sourceId = String.valueOf(serviceInformation.get_source_id());
        String serviceUID = String.valueOf(serviceInformation.get_unique_id());
        String videoPid = String.valueOf(serviceInformation.get_video_pid());
        String audioPidMain = String.valueOf(serviceInformation.get_audio_pid_main());
        String audioPidSub = String.valueOf(serviceInformation.get_audio_pid_sub());
        int priority = 0;
        int utcTimeOffset = 0;
        // Both ends pass through DateUtils.toLocal and are converted to seconds. The start is
        // moved one second later and the stop one second earlier. Example: 3600000 and 7200000 ms
        // give 3601 and 7199.
        long utcStartTime = (DateUtils.toLocal(airing.startTime) / 1000) + 1;
        long utcStopTime = (DateUtils.toLocal(airing.endTime) / 1000) - 1;

        // The stored bitrate setting must be a decimal integer. Integer.parseInt throws
        // NumberFormatException on anything else, and this worker thread has no catch for it.
        int videoBitrate = Integer.parseInt(ApplicationHelper.getInstance().getSetupVideoBitrate());

        // Auto mode reads "auto_storage_manage" and manual mode reads "default_recording_device".
        // Both default to "data".
        boolean auto_storage_manage_check = MyPref.getInstance(mActivity).getBoolean("auto_storage_manage_check", false);
        String storagePath = null;
        if(auto_storage_manage_check)
            storagePath = MyPref.getInstance(mActivity).getString("auto_storage_manage", "data");
        else
            storagePath = MyPref.getInstance(mActivity).getString("default_recording_device", "data");
        boolean storage_exist = false;
        // Refreshes the server's media paths, then sorts the devices with
        // SUtils.comparator_auto_storage_size and reverses them. In auto mode the loop below tries
        // devices in that reversed order.
        mProtocol.getMediaPaths(mProtocol.get_session_id());
        final List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();
        Collections.sort(mediaDevices, SUtils.comparator_auto_storage_size);
        Collections.reverse(mediaDevices);
        // The chosen path must equal a device path exactly. Case or trailing-slash differences
        // count as missing.
        for(MediaDevice md : mediaDevices) {
            if (md.get_path().equals(storagePath)) {
                storage_exist = true;
                break;
            }
        }
        // Only manual mode needs the saved path to exist on the server. Auto mode goes on even
        // when it is absent.
        if(!storage_exist && !auto_storage_manage_check) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRecordingStarted = false;
                    MyUtils.hideLoading();
                    final NeoDialog errorDialog = new NeoDialog(mActivity);
                    errorDialog.setTitle(R.string.record_dialog_title);
                    errorDialog.setDesc(R.string.record_invalid_storage_path);
                    errorDialog.addButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            errorDialog.dismiss();
                        }
                    });
                    try {
                        errorDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // attach airing
            String userParams = ProtocolUtils.toJson(airing);
            userParams = URLEncoder.encode(userParams);
            // Manual mode makes one attempt, on the saved path.
            if (!auto_storage_manage_check) {
                result = mProtocol.addSchedule(mProtocol.get_session_id(), frequency, channelTsId, sourceId, serviceUID, videoPid, audioPidMain, audioPidSub, type, priority, force, utcTimeOffset, utcStartTime, utcStopTime, storagePath, userParams, videoBitrate);
                // A failure always hides loading. E_FILE_NOT_EXIST and E_NOT_ENOUGH_SPACE add a
                // dialog, and other codes add nothing.
                if (result != 0) {
                    // show error message
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                        }
                    });
                    if (mProtocol.get_error_code() == Protocol.E_FILE_NOT_EXIST) {
                        // The final copy lets the anonymous Runnable capture the path, because
                        // storagePath itself is assigned more than once.
                        final String s = storagePath;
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
                } else {
                    // The server's record id is saved with the airing's service id, type "1" and
                    // millisecond times, so the local schedule state includes this recording.
                    String uniqueID = mProtocol.getRecordId();
                    MyData.getInstance().saveSchedule(uniqueID, airing.serviceInformationId, "" + mType, airing.startTime, airing.endTime);

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                            // Both ReserveUtils.newReserve overloads run, one taking the Airing
                            // and one taking its fields. The button turns to recording between
                            // them.
                            ReserveUtils.newReserve(mActivity, mType, airing);

                            recordView.setBackgroundResource(R.drawable.reservation_recording);
                            ReserveUtils.newReserve(mActivity, mType, airing.startTime, airing.endTime, airing.title, airing.serviceInformationId);
                        }
                    });
                }
            } else {
                // Auto mode tries each device in order until one add succeeds.
                boolean success = false;
                for (int ii = 0; ii < mediaDevices.size(); ii++) {
                    result = mProtocol.addSchedule(mProtocol.get_session_id(), frequency, channelTsId, sourceId, serviceUID, videoPid, audioPidMain, audioPidSub, type, priority, force, utcTimeOffset, utcStartTime, utcStopTime, mediaDevices.get(ii).get_path(), userParams, videoBitrate);
                    // Each failure hides loading. E_FILE_NOT_EXIST stops the loop with a dialog.
                    // Every other code, including E_NOT_ENOUGH_SPACE, moves on to the next device.
                    if (result != 0) {
                        // show error message
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                            }
                        });
                        if (mProtocol.get_error_code() == Protocol.E_FILE_NOT_EXIST) {
                            // The dialog names the saved preference path, not the device path that
                            // was just tried.
                            final String s = storagePath;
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
                        }
                    } else {
                        // The first device that accepts the schedule ends the loop with the same
                        // saving and view updates as manual mode.
                        String uniqueID = mProtocol.getRecordId();
                        MyData.getInstance().saveSchedule(uniqueID, airing.serviceInformationId, "" + mType, airing.startTime, airing.endTime);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                                ReserveUtils.newReserve(mActivity, mType, airing);

                                recordView.setBackgroundResource(R.drawable.reservation_recording);
                                ReserveUtils.newReserve(mActivity, mType, airing.startTime, airing.endTime, airing.title, airing.serviceInformationId);
                            }
                        });
                        success = true;
                        break;
                    }
                }
                // Reached when every device failed without E_FILE_NOT_EXIST, and also when the
                // device list is empty and the loop never ran.
                if (!success) {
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
     * Starts a live recording of an airing that is on now. The order is connect, fetch service
     * information, start streaming on that service, then start recording to storage. On success
     * the button shows recording and mRecordingStarted is true. Several failures offer a retry
     * that calls this method again.
     */
    private void startRecording(final View recordView, final Airing _airing) {
        MyUtils.showLoading(mActivity);
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // The airing is read again from the table by id, so _airing must have a stored
                // row. A null result would throw on airing.title.
                Airing airing = new Select().from(Airing.class).where("ID = " + _airing.getId()).executeSingle();
                // Builds the short file name: title plus "_", passed through
                // removeSpecialCharacters, cut to 10 characters with "..." added when longer, then
                // URL-encoded. Example: a 13-character cleaned name keeps its first 10 characters
                // and becomes 13 long again with the dots.
                String filename = airing.title + "_";

                filename = MyUtils.removeSpecialCharacters(filename);
                if(filename.length() > 10) {
                    filename = filename.substring(0, 10);
                    filename += "...";
                }
                filename = URLEncoder.encode(filename);
                // As in addSchedule, the airing goes to the server as URL-encoded JSON.
                String userParams = ProtocolUtils.toJson(airing);
                userParams = URLEncoder.encode(userParams);

                int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 24 * 60 * 60);
                // A failed connect hides loading. Only E_API_CONNECT brings up the activity's
                // connect dialog.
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
                    // As in addSchedule, 118 and 119 end the attempt with a dialog. Other
                    // failures end it without one.
                    result = mProtocol.getServiceInformation(mProtocol.get_session_id(), airing.serviceInformationId);
                    if(result != 0) {
                        // The channel-information dialog hides loading itself and returns. Other
                        // failures hide loading below and return.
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
                                            Intent newIntent = new Intent(v.getContext(), AContainer.class);
                                            newIntent.putExtra("type", 0);
                                            v.getContext().startActivity(newIntent);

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
                    // With no service information the attempt ends with only the loading hidden.
                    ServiceInformation si = mProtocol.get_service_info();
                    if(si != null) {
                        String v_frequency = String.valueOf(si.get_frequency());
                        String v_channelTsId = String.valueOf(si.get_channel_ts_id());
                        String v_sourceId = String.valueOf(si.get_source_id());
                        String v_videoPid = String.valueOf(si.get_video_pid());
                        String v_audioPidMain = String.valueOf(si.get_audio_pid_main());
                        // The secondary audio PID is sent only when the service has more than one
                        // audio track. Otherwise "0" is sent.
                        String v_audioPidSub = "0";
                        if(si.get_audio_track_count() > 1) {
                            v_audioPidSub = String.valueOf(si.get_audio_pid_sub());
                        }
                        int v_videoBitrate = Integer.valueOf(ApplicationHelper.getInstance().getSetupVideoBitrate());

                        // Streaming on the service must start before recording can. mForce is sent
                        // here and again to startRecording below.
                        result = mProtocol.startStreamingData(mProtocol.get_session_id(), mForce, v_frequency, v_channelTsId, v_sourceId, si.get_unique_id(), v_videoPid, v_audioPidMain, v_audioPidSub, v_videoBitrate, "0");
                        if(result != 0) {
                            // When another session holds the device or resources are short, the
                            // user is asked whether to take over. OK sets mForce to "1" and runs
                            // this method again from the UI thread. Cancel leaves mForce
                            // unchanged.
                            if(mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED || mProtocol.get_error_code() == Protocol.E_NO_RESOURCES) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyUtils.hideLoading();

                                        // The stored user_profile names the other user in the
                                        // message. When it is empty, a generic message is used.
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
                                // Any other streaming error ends the attempt with only the loading
                                // hidden.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyUtils.hideLoading();
                                    }
                                });
                            }
                        } else {
                            // An empty streaming URI is handled like a weak signal, with the same
                            // retry dialog.
                            String url = mProtocol.get_streaming_uri();
                            if(!TextUtils.isEmpty(url)) {
                                // The result of getRecordingDurationMin for this airing's start
                                // and end is passed as the duration argument to startRecording.
                                int durationSec = DateUtils.getRecordingDurationMin(airing.startTime, airing.endTime);

                                // Storage is chosen as in addSchedule: preference keys, defaults,
                                // device refresh and the reversed sort order.
                                boolean auto_storage_manage_check = MyPref.getInstance(mActivity).getBoolean("auto_storage_manage_check", false);
                                String storagePath = null;
                                if(auto_storage_manage_check)
                                    storagePath = MyPref.getInstance(mActivity).getString("auto_storage_manage", "data");
                                else
                                    storagePath = MyPref.getInstance(mActivity).getString("default_recording_device", "data");

                                boolean storage_exist = false;
                                mProtocol.getMediaPaths(mProtocol.get_session_id());
                                final List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();
                                Collections.sort(mediaDevices, SUtils.comparator_auto_storage_size);
                                Collections.reverse(mediaDevices);
                                for(MediaDevice md : mediaDevices) {
                                    if (md.get_path().equals(storagePath)) {
                                        storage_exist = true;
                                        break;
                                    }
                                }

                                // Manual mode with an unknown path ends with an error dialog. The
                                // flag is cleared.
                                if(!storage_exist && !auto_storage_manage_check) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mRecordingStarted = false;
                                            MyUtils.hideLoading();
                                            final NeoDialog errorDialog = new NeoDialog(mActivity);
                                            errorDialog.setTitle(R.string.record_dialog_title);
                                            errorDialog.setDesc(R.string.record_invalid_storage_path);
                                            errorDialog.addButton(R.string.ok, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    errorDialog.dismiss();
                                                }
                                            });
                                            try {
                                                errorDialog.show();
                                            } catch (WindowManager.BadTokenException e) {
                                                e.printStackTrace();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    return;
                                }

                                if(auto_storage_manage_check) {
                                    // write on the device that has the most storage space
                                    boolean success = false;
                                    // Each device in the sorted order is tried. A return of 0 ends
                                    // the loop as a success.
                                    for(int ii = 0; ii < mediaDevices.size(); ii++) {
                                        result = mProtocol.startRecording(mProtocol.get_session_id(), mediaDevices.get(ii).get_path(), filename, durationSec, mForce, userParams);
                                        if(result != 0) {
                                            // In auto mode 400 moves on to the next device in the
                                            // reversed list. 121 marks the button as recording,
                                            // sets the flag and ends the loop as a success. 113
                                            // shows a toast, and 109 restarts with force "1" from
                                            // the UI thread and ends this attempt.
                                            if(mProtocol.get_error_code() == Protocol.E_NOT_ENOUGH_SPACE) continue;
                                            else if (mProtocol.get_error_code() == Protocol.E_REC_ALREADY_FINISHED) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        recordView.setBackgroundResource(R.drawable.recording);
                                                        mRecordingStarted = true;
                                                    }
                                                });
                                                success = true;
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
                                                        mForce = "1";
                                                        MyUtils.hideLoading();
                                                        startRecording(recordView, _airing);
                                                    }
                                                });
                                                // Returning here skips the loading-hide after the
                                                // loop. The restarted call hides it and shows its
                                                // own loading.
                                                return;
                                            }
                                            // error : other case
                                        } else {
                                            success = true;
                                            break;
                                        }
                                    }
                                    // Loading is hidden after the loop on every path except the
                                    // 109 retry, which hides it in its own runnable.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyUtils.hideLoading();
                                        }
                                    });
                                    // With no device accepting the recording, a storage-space
                                    // dialog closes the attempt and the flag is cleared.
                                    if(!success) {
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
                                    // write the designated device
                                    result = mProtocol.startRecording(mProtocol.get_session_id(), storagePath, filename, durationSec, mForce, userParams);
                                    if(result != 0) {
                                        // E_REC_ALREADY_FINISHED is shown as recording, with the
                                        // flag set, although this branch still returns as a
                                        // failure. Every failure below hides loading and returns.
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
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MyUtils.hideLoading();
                                            }
                                        });
                                        return;
                                    }
                                }

                                // Set on the worker thread, before the UI update is posted, so
                                // recording() sees it on the next tap.
                                mRecordingStarted = true;
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyUtils.hideLoading();
                                        recordView.setBackgroundResource(R.drawable.recording);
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
                        // Missing service information ends the attempt with only the loading
                        // hidden.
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
     * Stops the live recording on the airing's service. force is "0" when called from recording()
     * and "1" when the user accepts taking over from another session.
     */
    private void stopRecording(final View recordView, final String force, final Airing airing) {
        MyUtils.showLoading(mActivity);
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // A failed connect hides loading. Only E_API_CONNECT also shows the connect
                // dialog.
                int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 24 * 60 * 60);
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
                }
                else {
                    // Asks the server to stop recording on this service id, using the current
                    // session.
                    result = mProtocol.stopRecording(mProtocol.get_session_id(), force, airing.serviceInformationId);
                    if(result != 0) {
                        if(mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED) {
                            // isFinishing is checked before posting and again inside the runnable,
                            // because the activity can start finishing between the two.
                            if (!mActivity.isFinishing()) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyUtils.hideLoading();
                                        if (!mActivity.isFinishing()) {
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
                                                    // Repeats the stop with force "1" after the user
                                                    // agrees to take over.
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
                            // Any other error only hides loading. mRecordingStarted stays true and
                            // the button keeps its look.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MyUtils.hideLoading();
                                }
                            });
                        }
                    }
                    else {
                        // A successful stop clears the flag before the button is reset, so the
                        // next tap on an airing that is on now starts again.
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
     * Shows one conflict dialog for one clashing schedule item. The onSelectCurrent callback does
     * nothing, so no schedule is added. The onSelectExisting callback removes the clashing item on
     * the server and then schedules the current airing.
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
                        // Removes the clashing schedule by its UniqueID, on a new thread that does
                        // not lock mProtocol or connect first. It relies on the session from the
                        // earlier connect in recording().
                        int result = mProtocol.removeSchedule(mProtocol.get_session_id(), existing.UniqueID);
                        if(result == 0) {
                            // The local entry is deleted with the existing item's UniqueID, but
                            // with the current airing's service id, type and times.
                            MyData.getInstance().deleteSchedule(existing.UniqueID, airing.serviceInformationId, "" + mType, airing.startTime, airing.endTime);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The reservation for the existing item is dropped through the
                                    // overload that takes the XMLScheduleItem.
                                    ReserveUtils.delReserve(mActivity, existing);
                                }
                            });
                        }
                        // The current airing is scheduled whether or not the removal succeeded. A
                        // server-side clash then surfaces through addSchedule's error handling.
                        addSchedule(recordView, current, mType);
                    }
                });
                th.start();
            }
        });
        // Each call opens its own dialog. With several conflicts the user answers each one
        // separately.
        di.show();
    }

}
