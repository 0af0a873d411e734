/*
 * Shows a movie's details in a dialog over the host activity and lets the user record it. An
 * airing that is on air now gets a live recording; any other airing gets a scheduled recording on
 * the device. One constructor reads a local Program row. The other takes the first airing of a
 * GNChannel and matches it to local Airing rows. Both fill the same layout and post a task that
 * lists the series' later airings on the same channel, each row with its own record button. Record
 * taps go through recording(), which calls startRecording or stopRecording for on-air airings and
 * otherwise checks the device for conflicts on a worker thread before addSchedule. All device
 * calls share the one mProtocol session and report back by posting to the activity's UI thread,
 * where icons, the loading indicator, reserves and warning dialogs are updated.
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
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
 * Acts as the dialog, the click handler for its own views and the listener for the ReqAddSchedule
 * request. Device work runs on plain Threads, never on the UI thread, and each thread posts its
 * results back through mActivity.
 */
public class NeoDialogProgramNewMovie extends Dialog implements View.OnClickListener, IResponseListener {
	
	private static final String TAG = "NeoDialogProgramNewMovie";
	
	/**
	 * Host activity. Every worker thread posts its UI work through its runOnUiThread, and dialogs
	 * are built on it. The connect dialog casts it to BaseActivity, so it must be one for that
	 * cast to succeed.
	 */
	private Activity mActivity 					= null;
	ProtocolManager mProtocolManager 			= null;
	/**
	 * One protocol object per dialog, made from the stored email and nickname preferences.
	 * Connect, service lookup, streaming, recording and schedule calls from every worker thread
	 * here go through it, and its session id and error code are read right after each call.
	 */
	Protocol mProtocol 							= null;

	/**
	 * Schedule type used wherever a schedule is created, saved or matched. It is passed to
	 * addSchedule, stored as text through MyData and the reserves, and compared as type = '1' when
	 * the local Schedule row is searched for removal.
	 */
	private int mType							= 1;
	/**
	 * Maps each series row's record button to its airing, for the record-all menu entry. It stays
	 * null until the first row is added. Its keys are button views, so iteration follows HashMap
	 * order rather than airing times.
	 */
	private HashMap<View, Airing> mAiringHashMap = null;

	private ReqAddSchedule mReqAddSchedule		= null;

	/**
	 * Toggle for the live path of recording(): while it is true, a tap on an on-air airing stops
	 * recording instead of starting one. It is one flag for the whole dialog, not one per airing,
	 * and it is written both from worker threads and from posted UI tasks.
	 */
	private boolean mRecordingStarted			= false;
	/**
	 * Force value sent to startStreamingData and startRecording. It becomes "1" after the user
	 * confirms a takeover, or automatically on E_WATCHAIR_ALREADY_PAIRED in startRecording's
	 * storage step. No code here sets it back to "0", so later attempts from this dialog keep
	 * forcing.
	 */
	private String mForce						= "0";

    /**
     * Builds the dialog from a stored Program, whose airingId, id, channelId and seriesId key the
     * local lookups. Everything after the record button setup, sizing included, runs only when the
     * Airing row for program.airingId exists; without that row the layout keeps its default
     * content.
     */
    public NeoDialogProgramNewMovie(final Activity context, Program program) {
        super(context, R.style.NeoDialog);

        // The protocol object is created before the window is set up. Every later device call in
        // this dialog reuses it with the email and nickname stored at this moment; missing
        // preferences give empty strings.
        mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
    	String userId = MyPref.getInstance(context).getString("email", "");
    	String profileId = MyPref.getInstance(context).getString("nickname", "");
        mProtocol = mProtocolManager.createProtocol(userId, profileId);

        mActivity = context;
		// requestWindowFeature must run before setContentView, which is why the window is
		// configured first. The transparent background leaves the framing to the layout, and
		// FLAG_DIM_BEHIND with a dim amount of 0.7 on the 0 to 1 scale darkens the activity
		// behind.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.dimAmount = 0.7f;
        getWindow().setAttributes(layoutParams);
        setContentView(R.layout.program_detail_movie);
        
        // Taps on the view with id outside reach onClick, which dismisses the dialog.
        findViewById(R.id.outside).setOnClickListener(this);
        
        {
			// Sends the ReqAddSchedule request as soon as the dialog is built, with this dialog as
			// its IResponseListener.
			mReqAddSchedule = new ReqAddSchedule(mActivity, this);
			if(mReqAddSchedule != null) {
				mReqAddSchedule.request_add_schedule();
			}
        }
        
        View record = findViewById(R.id.record);
        record.setOnClickListener(this);
        // The header record button carries the airing found by program.airingId as its id_object
        // tag, and onClick reads that tag for the record-this-item choice. Its icon is
        // reservation_recording or recordable, depending on MyData's current state for the same
        // service and time range.
        Airing airing = new Select().from(Airing.class).where("ID = " + program.airingId).executeSingle();
        if(airing != null) {
        	record.setTag(R.id.id_object, airing);
				if (MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime)) {
    				record.setBackgroundResource(R.drawable.reservation_recording);
				} else {
    				record.setBackgroundResource(R.drawable.recordable);
				}
        	
        View main = findViewById(R.id.main);
		// Sizes the card from the display. Landscape keeps two thirds of the width; portrait and
		// any other orientation keep four fifths. A 1080-pixel portrait width gives 1080 - 216 =
		// 864, and a 1920-pixel landscape width gives 1920 - 640 = 1280. Only the width is written
		// into the layout params of main.
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int w = dm.widthPixels;
		int h = dm.heightPixels;
		int o = context.getResources().getConfiguration().orientation;
		if(o == Configuration.ORIENTATION_LANDSCAPE) {
			w -= w/3;
			h -= h/9;
		} else if (o == Configuration.ORIENTATION_PORTRAIT) {
			w -= w/5;
			h -= h/7;
		} else {
			w -= w/5;
			h -= h/9;
		}
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) main.getLayoutParams();
		lp.width = w;

		final ImageView image = (ImageView) findViewById(R.id.image);
		// The preferred image row is matched by program id; without one, the image view keeps its
		// layout default. Glide caches both source and transformed images on disk and center-crops
		// into the view.
		PreferredImage preferredImage = new Select().from(PreferredImage.class).where("programId = " + program.getId()).executeSingle();
    	if(preferredImage != null)
    	Glide.with(getContext()).load(GNUtils.getImage(preferredImage.uri))
    	.diskCacheStrategy(DiskCacheStrategy.ALL)
    	.bitmapTransform(new CenterCrop(getContext()))
    	.into(image);
    	
		QuestrialTextView title = (QuestrialTextView) findViewById(R.id.title);
		title.setText(program.title);

		QuestrialTextView extra_1 = (QuestrialTextView) findViewById(R.id.title_extra_1);
		QuestrialTextView extra_2 = (QuestrialTextView) findViewById(R.id.title_extra_2);
		// Builds the first info line. The genres string is split on semicolons and a space follows
		// each part; then the quality rating is appended as body : value. Genres Drama;Comedy with
		// body B and value V give Drama Comedy B : V.
		StringBuffer sb = new StringBuffer();
		if(!TextUtils.isEmpty(program.genres)) {
			String genres[] = program.genres.split(";");
			if(genres != null) {
				for(String s : genres) {
					sb.append(s + " ");
				}
			}
		}
		
		QualityRating qualityRating = new Select().from(QualityRating.class).where("programId = ?", program.getId()).executeSingle();
		if(qualityRating != null) {
			sb.append(qualityRating.ratingsBody + " : " + qualityRating.value);
		}
		extra_1.setText(sb.toString());
		// Run time and release date are joined with one space, exactly as stored; a null field
		// appears as the text null.
		extra_2.setText(program.runTime + " " + program.releaseDate);

		QuestrialTextView story_board = (QuestrialTextView) findViewById(R.id.story_board);
		story_board.setText(program.longDescription);
		
    	// The channel name and the series list both depend on this channel row; if it is missing,
    	// neither is shown.
    	Channel channel = new Select().from(Channel.class).where("ID = " + program.channelId).executeSingle();
    	if(channel != null) {
    		QuestrialTextView channel_name = (QuestrialTextView) findViewById(R.id.channel_name);
    		channel_name.setText(MyUtils.makeChannelName(channel.major_channel, channel.minor_channel, channel.callSign));
    		
    		// new Handler() binds to the Looper of the constructing thread, so the dialog must be
    		// built on a thread that has one, normally the UI thread. Posting defers the series
    		// query and row inflation until after the constructor has returned.
    		Handler handler = new Handler();
    		handler.post(new Runnable() {

				@Override
				public void run() {
					// Selects the series on this channel: rows whose seriesId matches
					// program.seriesId through LIKE with no wildcards, limited to channel.getId()
					// and ordered by startTime ascending, so rows appear earliest first.
					List<Program> programs = new Select()
					.from(Program.class)
					.where("seriesId LIKE ? AND " + "channelId = " + channel.getId(), String.valueOf(program.seriesId))
					.orderBy("startTime ASC")
					.execute();
					if(programs != null) {
			    		LinearLayout schedule_container = null;
						// One listener serves every row's record button and takes the airing from
						// the button's id_object tag. If MyData reports that airing as recording,
						// the tap cancels it on a background thread; otherwise recording()
						// schedules or live-records it.
						View.OnClickListener click = new View.OnClickListener() {

							@Override
							public void onClick(final View v) {
								final Airing airing = (Airing) v.getTag(R.id.id_object);
								if(airing != null) {
				        				if (MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime)) {
				        					
				        					Thread th = new Thread(new Runnable() {

												@Override
												public void run() {
													// The connect result is kept, but the Schedule query
													// runs regardless. The result is only checked later,
													// together with the query outcome.
													int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
													StringBuffer query = new StringBuffer();
													// Matches the local Schedule row with a 5-second
													// tolerance at both ends. For an airing from
													// 3,600,000 to 7,200,000 ms, the row's startTime
													// must lie in 3,595,000..3,605,000 and its endTime
													// in 7,195,000..7,205,000, both inclusive. The type
													// must be mType and serviceUID must equal the bound
													// service information id.
													query.append("(startTime BETWEEN " + (airing.startTime - 5000L) + " AND " + (airing.startTime + 5000L) + ")");
													query.append(" AND ");
													query.append("(endTime BETWEEN " + (airing.endTime - 5000L) + " AND " + (airing.endTime + 5000L) + ")");
													query.append(" AND type = '" + mType + "'");
													query.append(" AND serviceUID = ?");
													LogFunc.e(query.toString());
													// The device schedule is removed before the local
													// Schedule row is deleted. When no row matches, the
													// device, the reserves and the icon are left as they
													// are, as they are when the connect or removal fails.
													Schedule schedule = new Select().from(Schedule.class).where(query.toString(), String.valueOf(airing.serviceInformationId)).executeSingle();
													if(schedule != null && result == 0 &&
															mProtocol.removeSchedule(mProtocol.get_session_id(), schedule.uniqueID) == 0) {
														schedule.delete();
														
														// Reserve removal and the icon reset are posted as
														// two separate UI tasks. They run in posting order
														// on the main thread, after the local Schedule row
														// is already deleted.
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
				        					recording(v, airing);
				        				}
								}
							}
						};
						
						// Builds one row per other airing of the series. The program the dialog
						// shows is skipped, and so is any program whose endTime is at or before
						// DateUtils.utc(), so an airing ending exactly now is dropped. Programs
						// without a local Airing row are skipped as well.
						for(Program p : programs) {
							if(p.getId().equals(program.getId())) {
								continue;
							}
							if(p.endTime <= DateUtils.utc()) {
								continue;
							}
							// The container is looked up only when a row is about to be added, so
							// with no qualifying programs it is never touched.
							if(schedule_container == null) {
								schedule_container = (LinearLayout) findViewById(R.id.schedule_container);
							}
							Airing airing = new Select().from(Airing.class).where("ID = " + p.airingId).executeSingle();
							if(airing == null)
								continue;
							// Inflated with a null parent, so the XML layout params of the row's
							// root are not applied; addView gives the row the LinearLayout's
							// default params instead.
							View view = LayoutInflater.from(getContext()).inflate(R.layout.item_program_detailed_schedule, null);
							QuestrialTextView date = (QuestrialTextView) view.findViewById(R.id.program_date);
							QuestrialTextView time = (QuestrialTextView) view.findViewById(R.id.program_time);
							View program_record = view.findViewById(R.id.program_record);
			        				// Each row starts with the recording or recordable icon taken
			        				// from MyData's current state. Its button carries the airing
			        				// as id_object for the shared listener.
			        				if (MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime)) {
			        					program_record.setBackgroundResource(R.drawable.reservation_recording);
									} else {
			        					program_record.setBackgroundResource(R.drawable.recordable);
									}
			        				program_record.setTag(R.id.id_object, airing);
							program_record.setOnClickListener(click);
							
							// Date and time are shown in local time via DateUtils.toLocal: the
							// date as weekday, short month and day, and the time as an AM/PM
							// marker before a 12-hour hh:mm.
							date.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "EEE, MMM d"));
							time.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "a hh:mm"));
							if(mAiringHashMap == null) {
								mAiringHashMap = new HashMap<View, Airing>();
							}
							// Registers the row's button for the record-all menu entry; the key is
							// the button view itself, so each row adds one entry.
							mAiringHashMap.put(program_record, airing);

							schedule_container.addView(view);
						}
					}
					
				}
    			
    		});
    	}
        }
    }

    /**
     * Builds the dialog from guide data. Title, image, texts and times come from the channel's
     * first airing and its program. The local Airing, Program and Channel rows matched from it
     * drive the channel name and the series list.
     */
    public NeoDialogProgramNewMovie(Activity context, final GNChannel gnChannel) {
        super(context, R.style.NeoDialog);

        mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
    	String userId = MyPref.getInstance(context).getString("email", "");
    	String profileId = MyPref.getInstance(context).getString("nickname", "");
        mProtocol = mProtocolManager.createProtocol(userId, profileId);

        mActivity = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.dimAmount = 0.7f;
        getWindow().setAttributes(layoutParams);
        setContentView(R.layout.program_detail_movie);
        
        findViewById(R.id.outside).setOnClickListener(this);
        
        {
			mReqAddSchedule = new ReqAddSchedule(mActivity, this);
			if(mReqAddSchedule != null) {
				mReqAddSchedule.request_add_schedule();
			}
        }
        
        View main = findViewById(R.id.main);
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int w = dm.widthPixels;
		int h = dm.heightPixels;
		int o = context.getResources().getConfiguration().orientation;
		if(o == Configuration.ORIENTATION_LANDSCAPE) {
			w -= w/3;
			h -= h/9;
		} else if (o == Configuration.ORIENTATION_PORTRAIT) {
			w -= w/5;
			h -= h/7;
		} else {
			w -= w/5;
			h -= h/9;
		}
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) main.getLayoutParams();
		lp.width = w;

		// Only the first airing is used, so gnChannel.airings must hold at least one entry or
		// get(0) throws IndexOutOfBoundsException.
		GNAiring gnAiring = gnChannel.airings.get(0);
		GNProgram gnProgram = gnAiring.program;
		final ImageView image = (ImageView) findViewById(R.id.image);
    	// Unlike the Program constructor, image, genres and quality rating come straight from the
    	// GNProgram object rather than from database rows. Genres is already a collection here, so
    	// no splitting is needed.
    	if(gnProgram.preferredImage != null)
    	Glide.with(getContext()).load(GNUtils.getImage(gnProgram.preferredImage.uri))
    	.diskCacheStrategy(DiskCacheStrategy.ALL)
    	.bitmapTransform(new CenterCrop(getContext()))
    	.into(image);
    	
		QuestrialTextView title = (QuestrialTextView) findViewById(R.id.title);
		title.setText(gnProgram.title);

		QuestrialTextView extra_1 = (QuestrialTextView) findViewById(R.id.title_extra_1);
		QuestrialTextView extra_2 = (QuestrialTextView) findViewById(R.id.title_extra_2);
		StringBuffer sb = new StringBuffer();
		if(gnProgram.genres != null && !gnProgram.genres.isEmpty()) {
			for(String s : gnProgram.genres) {
				sb.append(s + " ");
			}
		}
		
		if(gnProgram.qualityRating != null) {
			sb.append(gnProgram.qualityRating.ratingsBody + " : " + gnProgram.qualityRating.value);
		}
		extra_1.setText(sb.toString());
		extra_2.setText(gnProgram.runTime + " " + gnProgram.releaseDate);

		QuestrialTextView story_board = (QuestrialTextView) findViewById(R.id.story_board);
		story_board.setText(gnProgram.longDescription);
		
		// Guide times are converted with DateUtils.dateToMs so they can be compared with the
		// millisecond startTime and endTime stored in Airing rows.
		long startTime = DateUtils.dateToMs(gnAiring.startTime);
		long endTime = DateUtils.dateToMs(gnAiring.endTime);
		
		Airing airing = null;
		// The local airing must match start, end and the numeric station id exactly. When
		// stationId fails SUtils.isStringLong, the lookup is skipped and airing stays null, which
		// leaves out the channel name and the series list.
		if(SUtils.isStringLong(gnChannel.stationId)) {
			airing = new Select()
			.from(Airing.class)
			.where("startTime = " + startTime + " AND " + "endTime = " + endTime + " AND " + "stationId = " + Long.valueOf(gnChannel.stationId))
			.executeSingle();
		}
		if(airing != null) {
			// The return only ends the constructor early. The dialog is already set up apart from
			// the channel name and series list, and it can still be shown.
			Program program = new Select().from(Program.class).where("airingId = " + airing.getId()).executeSingle();
			if(program == null) {
				return;
			}
	    	Channel channel = new Select().from(Channel.class).where("ID = " + program.channelId).executeSingle();
	    	if(channel != null) {
	    		QuestrialTextView channel_name = (QuestrialTextView) findViewById(R.id.channel_name);
	    		channel_name.setText(MyUtils.makeChannelName(channel.major_channel, channel.minor_channel, channel.callSign));
	    		
	    		// The posted task mirrors the Program constructor's: it lists later airings of the
	    		// same series on this channel and wires each row into the same record and cancel
	    		// logic.
	    		Handler handler = new Handler();
	    		handler.post(new Runnable() {

					@Override
					public void run() {
						List<Program> programs = new Select()
						.from(Program.class)
						.where("seriesId LIKE ? AND " + "channelId = " + channel.getId(), String.valueOf(program.seriesId))
						.orderBy("startTime ASC")
						.execute();
						if(programs != null) {
				    		LinearLayout schedule_container = null;
							View.OnClickListener click = new View.OnClickListener() {

								@Override
								public void onClick(final View v) {
									final Airing airing = (Airing) v.getTag(R.id.id_object);
									if(airing != null) {
					        				if (MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime)) {
					        					
					        					Thread th = new Thread(new Runnable() {

													@Override
													public void run() {
														// As in the Program constructor, the device schedule
														// is removed only when connect succeeded, a Schedule
														// row matched within the 5-second window and the
														// device accepted removeSchedule. Only then are the
														// local row, the reserves and the icon changed.
														int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
														StringBuffer query = new StringBuffer();
														query.append("(startTime BETWEEN " + (airing.startTime - 5000L) + " AND " + (airing.startTime + 5000L) + ")");
														query.append(" AND ");
														query.append("(endTime BETWEEN " + (airing.endTime - 5000L) + " AND " + (airing.endTime + 5000L) + ")");
														query.append(" AND type = '" + mType + "'");
														query.append(" AND serviceUID = ?");
														LogFunc.e(query.toString());
														Schedule schedule = new Select().from(Schedule.class).where(query.toString(), String.valueOf(airing.serviceInformationId)).executeSingle();
														if(schedule != null && result == 0 && mProtocol.removeSchedule(mProtocol.get_session_id(), schedule.uniqueID) == 0) {
															schedule.delete();
															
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
					        					recording(v, airing);
					        				}
									}
								}
							};
							
							for(Program p : programs) {
								if(p.getId().equals(program.getId())) {
									continue;
								}
								if(p.endTime <= DateUtils.utc()) {
									continue;
								}
								if(schedule_container == null) {
									schedule_container = (LinearLayout) findViewById(R.id.schedule_container);
								}
								Airing airing = new Select().from(Airing.class).where("ID = " + p.airingId).executeSingle();
								if(airing == null)
									continue;
								View view = LayoutInflater.from(getContext()).inflate(R.layout.item_program_detailed_schedule, null);
								QuestrialTextView date = (QuestrialTextView) view.findViewById(R.id.program_date);
								QuestrialTextView time = (QuestrialTextView) view.findViewById(R.id.program_time);
								View program_record = view.findViewById(R.id.program_record);
				        				if (MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime)) {
				        					program_record.setBackgroundResource(R.drawable.reservation_recording);
										} else {
				        					program_record.setBackgroundResource(R.drawable.recordable);
										}
				        				program_record.setTag(R.id.id_object, airing);
								program_record.setOnClickListener(click);
								
								date.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "EEE, MMM d"));
								time.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "a hh:mm"));
								if(mAiringHashMap == null) {
									mAiringHashMap = new HashMap<View, Airing>();
								}
								mAiringHashMap.put(program_record, airing);

								schedule_container.addView(view);
							}
						}
						
					}
	    			
	    		});
	    	}
		}
		
    }
    
    /**
     * Both IResponseListener callbacks are empty, so the ReqAddSchedule result changes nothing in
     * this dialog.
     */
    @Override
    public void onReqResponseSucc(ExtraGetMultipleOk result) {

    }

    @Override
    public void onReqResponseError() {

    }
    
	/**
	 * Handles the header record button and the outside area. The record button opens a drop-down
	 * popup with two choices: record_item records the header airing, and record_all_items runs
	 * recording() for every row in mAiringHashMap. Either choice dismisses the popup.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.record) {
			// The tag is null when no airing was set on the button, and record_item then only
			// closes the popup.
			final Airing airing = (Airing) v.getTag(R.id.id_object);

			View popup = getLayoutInflater().inflate(R.layout.record_menu, null);
			final PopupWindow popupWindow = new PopupWindow(popup, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			View.OnClickListener click = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (view.getId() == R.id.record_item) {
						if(airing != null) {
							recording(v, airing);
						}
					} else if (view.getId() == R.id.record_all_items) {
						if(mAiringHashMap != null && !mAiringHashMap.isEmpty()) {
							// Each airing gets its own recording() call in HashMap order. On-air
							// airings go through the live toggle, and the others each start their
							// own conflict-check thread. With no series rows, this entry only
							// closes the popup.
							for(View recordView : mAiringHashMap.keySet()) {
								recording(recordView, mAiringHashMap.get(recordView));
							}
						}
					}
					popupWindow.dismiss();
				}
			};
			popup.findViewById(R.id.record_item).setOnClickListener(click);
			popup.findViewById(R.id.record_all_items).setOnClickListener(click);
			// Outside touches plus a background drawable let the popup close on a tap outside it;
			// showAsDropDown anchors it below the record button.
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			popupWindow.showAsDropDown(v);
		} else if (v.getId() == R.id.outside) {
			dismiss();
		}
	}
	
	/**
	 * True when now, per DateUtils.utc(), lies in the half-open range from startTime up to but
	 * excluding endTime. With start 1,000 and end 2,000, now 1,999 counts as on air and now 2,000
	 * does not.
	 */
	private boolean isPlayNow(final Airing airing) {
		long current = DateUtils.utc();
		if ((airing.startTime <= current) && (airing.endTime > current)) {
			return true;
		}
		return false;
	}
	/**
	 * Routes a record request. An on-air airing toggles live recording through startRecording or
	 * stopRecording, depending on mRecordingStarted. Any other airing is scheduled on a worker
	 * thread after a conflict check with the device. The loading indicator is shown here for the
	 * scheduling path and hidden by whichever branch ends it.
	 */
	private void recording(final View recordView, final Airing airing) {
		if (isPlayNow(airing)) {
			if(mRecordingStarted) {
				// The stop is sent with force "0"; if the device reports it is paired elsewhere,
				// stopRecording asks the user before retrying with "1".
				stopRecording(recordView, "0", airing);
			} else {
				startRecording(recordView, airing);
			}
		} else {
			MyUtils.showLoading(mActivity);
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					// Scheduling threads from this dialog, such as the several started by
					// record-all, take turns on the shared protocol session through this lock,
					// from connect through addSchedule.
					synchronized (mProtocol) {
					int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
					if(result != 0) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyUtils.hideLoading();
							}
						});
						
						// Only E_API_CONNECT brings up the connect dialog; other connect failures
						// just hide the loading indicator.
						if(result == Protocol.E_API_CONNECT) {
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									((BaseActivity)mActivity).showConnectDialog();
								}
							});
						}
					} else {
						{//CHECK CONFLICT
					        // Asks the device for schedules that overlap this airing, given in
					        // seconds. startutctime is startTime / 1000 and stoputctime is endTime
					        // / 1000 - 1, so the second at which the airing ends is not in the
					        // range. For 3,600,000 to 7,200,000 ms the request carries 3600 and
					        // 7199.
					        StringBuffer url = new StringBuffer();
					        url.append(mProtocolManager.get_host_addr());
					        url.append("/mml.do?cmd=getconflictedschedulelist");
					        url.append("&sessionid=" + mProtocol.get_session_id());
					        url.append("&startutctime=" + airing.startTime / 1000);
					        url.append("&stoputctime=" + (airing.endTime / 1000 - 1));
					        
					        // requestSync blocks this worker thread until the response arrives. An
					        // empty response hides the loading indicator and ends the attempt
					        // without scheduling.
					        String response = MyClient.getInstance().requestSync(url.toString(), RequestTag.REQUEST_TAG_GET_CONFLICTED_SCHEDULE_LIST);
					        if(TextUtils.isEmpty(response)) {
					        	mActivity.runOnUiThread(new Runnable() {
					        		@Override
					        		public void run() {
					        			MyUtils.hideLoading();
					        		}
					        	});
					        }
					        if(!TextUtils.isEmpty(response)) {
						        Serializer serializer = new Persister();
						        try {
						        	// A non-empty item list shows one conflict dialog per item and
						        	// stops here, leaving addSchedule to the user's choice. An
						        	// empty list falls through to addSchedule. A reply without
						        	// body or list hides the loading indicator and stops. Any
						        	// exception inside the try, parse errors included, is only
						        	// printed, and scheduling then proceeds as if no conflict had
						        	// been found.
						        	final XMLSchedules schedules = serializer.read(XMLSchedules.class, response);
									if(schedules != null && 
											schedules.scheduleBody != null && 
											schedules.scheduleBody.ScheduleList != null) {
										if(!schedules.scheduleBody.ScheduleList.scheduleItem.isEmpty()) {
											mActivity.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													MyUtils.hideLoading();

													ArrayList<XMLScheduleItem> items = schedules.scheduleBody.ScheduleList.scheduleItem;
			
													// The conflict dialogs are opened in list order, so
													// they stack, and each can trigger its own
													// addSchedule for this airing.
													for(XMLScheduleItem item : items) {
						    							showConflict(recordView, airing, item);
													}
												}
											});
									        return;//!!!CONFLICT
										}
									} else {
										mActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												MyUtils.hideLoading();
											}
										});
										return;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								addSchedule(recordView, airing, mType);
								
						    }
						    
						}
					}
					}
				}
			});
			th.start();
		}
	}
	
	/**
	 * Creates a device schedule for the airing and mirrors it locally. It makes blocking protocol
	 * calls on the caller's worker thread, using the session from an earlier connect. It resolves
	 * the service to tuning values and picks the storage path. It then sends the schedule to one
	 * path or tries each device. On success it saves the record id through MyData, adds the
	 * reserves and switches the button icon.
	 */
	private void addSchedule(final View recordView, final Airing airing, int type) {
		int result = mProtocol.getServiceInformation(mProtocol.get_session_id(), airing.serviceInformationId);
		if(result != 0) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					MyUtils.hideLoading();
				}
			});
			
			// Error codes 118 and 119 stop scheduling and offer to open AContainer with type 0.
			// Other failures here stop scheduling without a dialog.
			if(mProtocol.get_error_code() == 119 || 
					mProtocol.get_error_code() == Protocol.E_UNIQUE_ID_NOT_EXIST) {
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
						} catch(BadTokenException e) {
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

		// The session's service information now holds the tuning values for
		// airing.serviceInformationId, and each value is sent as a decimal string.
		ServiceInformation info = mProtocol.get_service_info();

		int utcTimeOffset = 0;
		int maxMemory = Integer.parseInt("3000000");

		String freq = String.valueOf(info.get_frequency());
		String channeltsid = String.valueOf(info.get_channel_ts_id());
		String sourceId = String.valueOf(info.get_source_id());
		String uniqueid = String.valueOf(info.get_unique_id());
		String vpid = String.valueOf(info.get_video_pid());
		String apid = String.valueOf(info.get_audio_pid_main());
		String apid2 = String.valueOf(info.get_audio_pid_sub());

		// Priority, force and the time offset are fixed at 0 for every schedule made here.
		int priority = 0;
		int force = 0;

		// Schedule bounds are local-time seconds, trimmed by one second at each end. A toLocal
		// start of 3,600,000 ms gives 3601, and a toLocal end of 7,200,000 ms gives 7199. The
		// conflict query in recording() uses the untranslated values instead.
		long startUtcTime = DateUtils.toLocal(airing.startTime) / 1000 + 1;
		long stopUtcTime = DateUtils.toLocal(airing.endTime) / 1000 - 1;
		// The configured bitrate is stored as a string; a non-numeric value makes parseInt throw
		// NumberFormatException on this worker thread.
		int videoBitrate = Integer.parseInt(ApplicationHelper.getInstance().getSetupVideoBitrate());

		// With auto_storage_manage_check on, the path comes from auto_storage_manage; otherwise it
		// comes from default_recording_device. Both default to data.
		boolean auto_storage = MyPref.getInstance(mActivity).getBoolean(
				"auto_storage_manage_check", false);
		String mediaPath = "";
		if (auto_storage) {
			mediaPath = MyPref.getInstance(mActivity).getString(
					"auto_storage_manage", "data");
		} else {
			mediaPath = MyPref.getInstance(mActivity).getString(
					"default_recording_device", "data");
		}

		boolean found_storage = false;
		// getMediaPaths refreshes the session's device list before getMediaDevices reads it. The
		// list is sorted with SUtils.comparator_auto_storage_size and then reversed, so devices
		// are tried in the opposite of that comparator's order. The chosen path counts as found
		// only on an exact, case-sensitive match with a device path.
		mProtocol.getMediaPaths(mProtocol.get_session_id());
		List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();
		Collections.sort(mediaDevices, SUtils.comparator_auto_storage_size);
		Collections.reverse(mediaDevices);

		for (MediaDevice md : mediaDevices) {
			if (md.get_path().equals(mediaPath)) {
				found_storage = true;
				break;
			}
		}

		// A missing path stops scheduling only when auto storage is off. With auto storage on, the
		// loop below tries the listed devices and never uses mediaPath as a target.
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
					try {
						dialog.show();
					} catch(BadTokenException e) {
						e.printStackTrace();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
			
		} else {
						
			// The airing is serialized to JSON and URL-encoded with the one-argument
			// URLEncoder.encode, which uses the platform default charset, then sent as the
			// schedule's user parameters.
			String userParam = ProtocolUtils.toJson(airing);
			final String userParams = URLEncoder.encode(userParam);

			if (!auto_storage) {
				result = mProtocol.addSchedule(
						mProtocol.get_session_id(), freq, channeltsid, sourceId, uniqueid, vpid, 
						apid, apid2,
						type, priority, force, utcTimeOffset, startUtcTime,
						stopUtcTime, mediaPath, userParams, videoBitrate);
				// On success, the record id from the device is saved through MyData with the
				// airing's service id, type and times before the UI is updated.
				if (result == 0) {
					String id = mProtocol.getRecordId();
					
					MyData.getInstance().saveSchedule(id, airing.serviceInformationId, "" + mType, airing.startTime, airing.endTime);
					
					mActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							MyUtils.hideLoading();
					    	// Both ReserveUtils.newReserve overloads are called for the same
					    	// airing, one with the object and one with its individual fields.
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

					// Only missing storage and lack of space show a dialog; any other addSchedule
					// error leaves just the hidden loading indicator.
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
				    			} catch(BadTokenException e) {
				    				e.printStackTrace();
				    			} catch(Exception e) {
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
								dialog.addButton(R.string.close,
										new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												dialog.dismiss();
											}

										});
								try {
									dialog.show();
								} catch (BadTokenException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			} else {
				// With auto storage, each device is tried in sorted order until addSchedule
				// accepts one. After each failure the loading indicator is hidden again.
				// E_FILE_NOT_EXIST stops the loop at once with a dialog naming the preferred path,
				// not the device just tried; other errors move on to the next device. With an
				// empty device list nothing is tried, and the not-enough-space dialog follows.
				boolean succ = false;
				int mediaSize = mediaDevices.size();
				for (int i = 0; i < mediaSize; i++) {
					result = mProtocol.addSchedule(mProtocol.get_session_id(), freq, channeltsid,
							sourceId, uniqueid, vpid, apid, apid2, type, priority, force, utcTimeOffset,
							startUtcTime, stopUtcTime, mediaDevices.get(i).get_path(),
							userParams, videoBitrate);
					if (result == 0) {
						String id = mProtocol.getRecordId();
						
						MyData.getInstance().saveSchedule(id, airing.serviceInformationId, "" + mType, airing.startTime, airing.endTime);
						
						succ = true;
						mActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								MyUtils.hideLoading();
						    	ReserveUtils.newReserve(mActivity, mType, airing);
		        				recordView.setBackgroundResource(R.drawable.reservation_recording);
						    	ReserveUtils.newReserve(mActivity, mType, airing.startTime, airing.endTime, airing.title, airing.serviceInformationId);
							}
						});
						break;
					}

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
								String desc = String.format(mActivity.getString(R.string.please_check_your_storage_device), s);
								dialog.setDesc(desc);
								dialog.addButton(R.string.close,
										new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												dialog.dismiss();
											}

										});
								try {
									dialog.show();
								} catch (BadTokenException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						return;
					} 

				}
				// Reached when every device failed without E_FILE_NOT_EXIST, or when there were no
				// devices; the user sees the storage-space warning whatever the actual errors
				// were.
				if (!succ) {
					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mRecordingStarted = false;
							final NeoDialog dialog = new NeoDialog(mActivity);
							dialog.setTitle(R.string.warning);
							dialog.setDesc(R.string.there_is_not_enough_storage_space);
							dialog.addButton(R.string.close,
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}

									});
							try {
								dialog.show();
							} catch (BadTokenException e) {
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
	 * Starts a live recording of an on-air airing. It connects, resolves the service, starts
	 * streaming with mForce, then records to the chosen storage for the airing's full duration.
	 * Several failures offer a dialog whose retry calls this method again from the UI thread with
	 * the same airing, and mForce then decides whether the device is taken over.
	 */
	private void startRecording(final View recordView, final Airing _airing) {

		MyUtils.showLoading(mActivity);

		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {		
				// The airing is reloaded by id on the worker thread so its current stored fields
				// are used. The row must still exist, since its title is read right away.
				final Airing airing = (Airing) new Select().from(Airing.class).where("ID = " + _airing.getId()).executeSingle();

		    	//FILE NAME
				String filename = airing.title + "_";
				// The file name is the title plus an underscore, with special characters removed
				// by MyUtils. A result longer than 10 characters is cut to 10 and gets "...",
				// giving 13 characters; a result of 10 or fewer is kept whole. The name is then
				// URL-encoded.
				filename = MyUtils.removeSpecialCharacters(filename);
				if(filename.length() > 10) {
					filename = filename.substring(0, 10);
					filename += "...";
				}
	    		filename = URLEncoder.encode(filename);
	    		
				String userParam = ProtocolUtils.toJson(airing);
				userParam = URLEncoder.encode(userParam);

				// The connect happens after the name and parameters are prepared; on failure, only
				// E_API_CONNECT brings up the connect dialog.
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
								((BaseActivity)mActivity).showConnectDialog();
							}
						});
					}
				} else if((result = mProtocol.getServiceInformation(mProtocol.get_session_id(), airing.serviceInformationId)) != 0 &&
						(mProtocol.get_error_code() == 119 || 
								mProtocol.get_error_code() == Protocol.E_UNIQUE_ID_NOT_EXIST)) {
					// The else-if above stores the getServiceInformation result in result before
					// it tests the error code, so the next branch sees that value. Error 119 or
					// E_UNIQUE_ID_NOT_EXIST shows this channel-information dialog; any other
					// failure only hides the loading indicator.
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
							} catch(BadTokenException e) {
								e.printStackTrace();
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					});
				} else if(result != 0) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MyUtils.hideLoading();
						}
					});
				} else {
					// Tuning values come from the service information just loaded. The secondary
					// audio pid is sent only when the service has more than one audio track;
					// otherwise "0" is sent.
					ServiceInformation si = mProtocol.get_service_info();
						
					if(si != null) {
						String freq = String.valueOf(si.get_frequency());
						String channeltsid = String.valueOf(si.get_channel_ts_id());
						String sourceId = String.valueOf(si.get_source_id());
						String vpid = String.valueOf(si.get_video_pid());
						String apid = String.valueOf(si.get_audio_pid_main());
						String apid2 = "0";
						if(si.get_audio_track_count() > 1) {
							apid2 = String.valueOf(si.get_audio_pid_sub());
						}
	
						int videoBitrate = Integer.valueOf(ApplicationHelper.getInstance().getSetupVideoBitrate());

						// Streaming is started first with the current mForce. The recording call
						// below follows only a successful start and a non-empty streaming URI.
						result = mProtocol.startStreamingData(mProtocol.get_session_id(), mForce, freq, channeltsid, sourceId, 
								si.get_unique_id(), vpid, apid, apid2, videoBitrate, "0");

						if(result != 0) {//CAN'T START TV
							// When the device is already paired or has no free resources, the
							// dialog names the stored user_profile if there is one, and OK retries
							// the whole start with mForce set to "1".
							if(mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED ||
									mProtocol.get_error_code() == Protocol.E_NO_RESOURCES) {
								mActivity.runOnUiThread(new Runnable() {
		
									@Override
									public void run() {
										MyUtils.hideLoading();
										final NeoDialog dialog = new NeoDialog(mActivity);
										String userProfile = MyPref.getInstance(mActivity)
												.getString("user_profile", "");
										dialog.setTitle(R.string.warning);
										if (TextUtils.isEmpty(userProfile)) {
											dialog.setDesc(R.string.there_is_already_another_channel_desc);
										} else {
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
										} catch(BadTokenException e) {
											e.printStackTrace();
										} catch(Exception e) {
											e.printStackTrace();
										}
									}
		
								});
							
							} else if(mProtocol.get_error_code() == Protocol.E_BAD_SIGNAL) {
								// A weak signal offers a retry that keeps the current mForce;
								// other streaming errors only hide the loading indicator.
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
										} catch(BadTokenException e) {
											e.printStackTrace();
										} catch(Exception e) {
											e.printStackTrace();
										}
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
						} else {//START TV SUCCESS
							
			    			String streamingUri = mProtocol.get_streaming_uri();
			    			if(!TextUtils.isEmpty(streamingUri)) {
	
			    				// The recording length sent to the device is
			    				// DateUtils.getRecordingDurationMin over the airing's full start
			    				// and end, not the time left from now.
			    				int duration = DateUtils.getRecordingDurationMin(airing.startTime, airing.endTime);
			    				final int timeSep = duration;
		
			    				// Storage is resolved as in addSchedule. A missing path with auto
			    				// storage off ends in the invalid-path dialog before anything is
			    				// recorded, although streaming has already started at that point.
			    				boolean auto_storage = MyPref.getInstance(mActivity).getBoolean("auto_storage_manage_check", false);
								String mediaPath = ""; 
								if(auto_storage) {
									mediaPath = MyPref.getInstance(mActivity).getString("auto_storage_manage", "data");
								} else {
									mediaPath = MyPref.getInstance(mActivity).getString("default_recording_device", "data");
								}
								
			    	    	    boolean found_storage = false;
			    	    		mProtocol.getMediaPaths(mProtocol.get_session_id());
			    	    		List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();
								Collections.sort(mediaDevices, SUtils.comparator_auto_storage_size);
								Collections.reverse(mediaDevices);
			    	    		
								for(MediaDevice md : mediaDevices) {
									if(md.get_path().equals(mediaPath)) {
										found_storage = true;
										break;
									}
								}
			    	    		
			    				if(!found_storage && !auto_storage) {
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
											} catch(BadTokenException e) {
												e.printStackTrace();
											} catch(Exception e) {
												e.printStackTrace();
											}
										}
			    					});
			    					return;
			    				} else {
	
			    					// With auto storage, devices are tried in the sorted order
			    					// until one accepts. Error codes 121, 113 and 109 get their
			    					// own UI reaction. 121 ends the loop as a success, after 113
			    					// the loop goes on to the next device, and 109 ends this attempt.
			    					if(auto_storage) {
			    						boolean start = false;
			    						// Invalid-parameter errors show a toast and still move on
			    						// to the next device, so one attempt can show several
			    						// toasts. Only a full pass without a start reaches the
			    						// storage-space warning.
			    						for(int i = 0 ; i < mediaDevices.size() ; i++) {
											result = mProtocol.startRecording(mProtocol.get_session_id(), mediaDevices.get(i).get_path(), filename, 
			    									timeSep, mForce, userParam);
											if(result == 0) {
												start = true;
												break;
											} else {
												if(mProtocol.get_error_code() == Protocol.E_REC_ALREADY_FINISHED) {
													mActivity.runOnUiThread(new Runnable() {
					
														@Override
														public void run() {
								    						recordView.setBackgroundResource(R.drawable.recording);
															mRecordingStarted = true;
														}
														
													});
													start = true;
													break;
							    				} else if(mProtocol.get_error_code() == Protocol.E_INVALID_PARAMS) {
							    					mActivity.runOnUiThread(new Runnable() {
			
							    						@Override
							    						public void run() {
							    							MyToast.show(mActivity, "Invalid input parameters");
							    						}
							    					});
							    					
							    				} else if(mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED) {
			    									// The takeover retry sets mForce and calls
			    									// startRecording again from the UI thread. This
			    									// thread then returns without the hide and the
			    									// warning below, and the new attempt shows its own
			    									// loading indicator.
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
			    						
			    						// The indicator is hidden after the loop whether or not a
			    						// device accepted, and before the warning for the case
			    						// where none did.
			    						mActivity.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												MyUtils.hideLoading();
											}
			    						});
			    						
			    						if(!start) {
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
			                   						} catch(BadTokenException e) {
			                   							e.printStackTrace();
			                   						} catch(Exception e) {
			                   							e.printStackTrace();
			                   						}
			    								}
			    							});
			    							return;
			    						}
			    					} else {
					    				// Without auto storage, a single startRecording goes to
					    				// the preferred path. On failure, each known error code
					    				// gets its own UI reaction, the loading indicator is
					    				// hidden and the method returns. E_REC_ALREADY_FINISHED
					    				// still marks the button as recording and sets
					    				// mRecordingStarted through its posted task.
					    				result = mProtocol.startRecording(mProtocol.get_session_id(), mediaPath, filename, 
					    						timeSep, mForce, userParam);
					    				if(result != 0) {//START RECORDING FAIL
					    					if(mProtocol.get_error_code() == Protocol.E_REC_ALREADY_FINISHED) {
					    						mActivity.runOnUiThread(new Runnable() {
                                                   
			                           						@Override
			                           						public void run() {
							    								recordView.setBackgroundResource(R.drawable.recording);
							    								mRecordingStarted = true;
			                           						}
                                                   
					    								});
                                                   
					    					} else if(mProtocol.get_error_code() == Protocol.E_INVALID_PARAMS) {
					    						mActivity.runOnUiThread(new Runnable() {
					
                                           			@Override
                                           			public void run() {
                                           				MyToast.show(mActivity, "Invalid input parameters");
                                           			}
                                       			});
					    					
                                       		} else if(mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED) {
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
                                           				} catch(BadTokenException e) {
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
												}
			    							});
                                       		
					    					return;
					    				}
			    					}
			    					
		    						// Set on the worker thread before the icon changes, so the
		    						// next tap on an on-air airing goes to stopRecording. The
		    						// auto-storage E_REC_ALREADY_FINISHED case also ends up here.
		    						mRecordingStarted = true;
		    						mActivity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											MyUtils.hideLoading();
											recordView.setBackgroundResource(R.drawable.recording);
										}
		    						});
						        }

				    		} else {//CAN'T GET STREAMING URI
								// A successful start with no streaming URI is treated like a weak
								// signal, and the user may retry the whole startRecording.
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
										} catch(BadTokenException e) {
											e.printStackTrace();
										} catch(Exception e) {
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
	 * Stops the live recording for the airing's service on a worker thread, with force "0" or "1".
	 * On success, mRecordingStarted is cleared and the button returns to recordable. If the device
	 * reports it is paired elsewhere, the user can confirm a retry with force "1".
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
					
					if(result == Protocol.E_API_CONNECT) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((BaseActivity)mActivity).showConnectDialog();
							}
						});
					}
					
				} else {
					// The device call is keyed by the airing's service information id, not by a
					// recording id.
					result = mProtocol.stopRecording(mProtocol.get_session_id(), force, airing.serviceInformationId);
					if(result == 0) {
						mRecordingStarted = false;

						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								MyUtils.hideLoading();
								recordView.setBackgroundResource(R.drawable.recordable);
							}
						});
						
					} else {
						if(mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED) {
							// isFinishing is checked before posting and again on the UI thread,
							// because the activity may start finishing in between; no dialog is
							// built on a finishing activity.
							if(!mActivity.isFinishing()) {
								mActivity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										MyUtils.hideLoading();
										if(!mActivity.isFinishing()) {
											final NeoDialog dialog = new NeoDialog(mActivity);
											String userProfile = MyPref.getInstance(mActivity)
													.getString("user_profile", "");
											dialog.setTitle(R.string.warning);
											if (TextUtils.isEmpty(userProfile)) {
												dialog.setDesc(R.string.there_is_already_another_channel_desc);
											} else {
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
									        		stopRecording(recordView, "1", airing);
													dialog.dismiss();
												}								
											});
											try {
												dialog.show();
											} catch(BadTokenException e) {
												e.printStackTrace();
											} catch(Exception e) {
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
					}
				}
			}
		});
		th.start();
	}
	
	/**
	 * Opens a NeoNewConflict dialog for one conflicting device schedule. Choosing current does
	 * nothing. Choosing existing removes that device schedule on a worker thread, then schedules
	 * the new airing through addSchedule whether or not the removal succeeded.
	 */
	private void showConflict(final View recordView, final Airing airing, final XMLScheduleItem item) {
		NeoNewConflict di = new NeoNewConflict(mActivity, airing, item,
			new NeoNewConflict.OnSelectListener() {
				@Override
				public void onSelectCurrent(Airing current, XMLScheduleItem existing) {}
				@Override
				public void onSelectExisting(final Airing current, final XMLScheduleItem existing) {
					Thread th = new Thread(new Runnable() {
						@Override
						public void run() {
							
							int result = mProtocol.removeSchedule(mProtocol.get_session_id(), existing.UniqueID);
							
							if(result == 0) {
								// The local record is deleted using the existing schedule's
								// UniqueID together with the new airing's service id, type and
								// times, while the reserve is removed using the existing item
								// itself.
								MyData.getInstance().deleteSchedule(existing.UniqueID, airing.serviceInformationId, "" + mType, airing.startTime, airing.endTime);
								
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ReserveUtils.delReserve(mActivity, existing);
									}
								});
							}
							
							// addSchedule runs here without a new connect and outside the
							// mProtocol lock taken in recording(), reusing the session id from the
							// earlier connect.
							addSchedule(recordView, current, mType);
						}
					});

					th.start();
				}
			});

		di.show();
	}

}
