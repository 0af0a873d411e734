/*
 * Shows a dimmed dialog with a program's details and drives a recorder device through a Protocol
 * session, either recording the program live or scheduling it. Each constructor fills the header,
 * then posts a Handler task that lists later airings of the same series on the same channel. Each
 * listed row's record button is mapped to its Airing in mAiringHashMap. recording() toggles
 * startRecording or stopRecording for an airing on air now; for a future airing it checks the
 * device's conflicted schedule list before calling addSchedule, and conflicts go through
 * NeoDialogConflict and NeoDialogResolved. Device calls run on worker threads and post UI changes
 * through runOnUiThread.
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
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Serves as the click listener for the main record button and the dimmed outside area. It is also
 * the response listener for the ReqAddSchedule request started in each constructor. mProtocol's
 * session, mRecordingStarted and mForce are shared by every worker thread this dialog starts.
 */
public class NeoDialogProgramShow extends Dialog implements View.OnClickListener, IResponseListener
{
	/**
	 * Host activity. Every worker thread posts its UI work through its runOnUiThread. Connect
	 * failures cast it to BaseActivity to show the connect dialog, so that path needs a
	 * BaseActivity, or the cast throws.
	 */
	private Activity 		mActivity 				= null;
	/**
	 * Application-wide manager. It creates mProtocol and supplies the host address used in the
	 * conflict query URL.
	 */
	ProtocolManager mProtocolManager 			= null;
	/**
	 * Protocol for the user's email and nickname. connect() stores a session id that later calls
	 * read back with get_session_id(). recording() also holds this object as a lock while it
	 * checks conflicts and schedules.
	 */
	Protocol 				mProtocol 				= null;
	/**
	 * Schedule type passed to addSchedule and saved with each schedule. It stays 1, the same value
	 * that the row removal query matches with type = '1'.
	 */
	private int 			mType 					= 1;
	/**
	 * Maps each schedule row's record button to its Airing and is created lazily by the posted
	 * list task. "Record all items" walks it in HashMap order. It stays null when no later airing
	 * qualifies.
	 */
	private HashMap<View, Airing> mAiringHashMap 	= null;
	/**
	 * Created and fired at construction, with this dialog as its response listener.
	 */
	private ReqAddSchedule mReqAddSchedule 		= null;

	/**
	 * Set once a live recording has started from this dialog. It decides whether a tap on an
	 * airing on air now stops or starts a recording, and it is not tied to any particular airing.
	 */
	private boolean mRecordingStarted 			= false;

	/**
	 * Force flag sent to startStreamingData and startRecording. It starts as "0" and becomes "1"
	 * when the user accepts taking over a busy tuner or a pairing error is retried. It then stays
	 * "1" for every later live recording from this dialog.
	 */
	private String mForce = "0";

	/**
	 * Builds the dialog from a stored Program; the Program's Airing, found by airingId, drives the
	 * record button. When no Airing row exists, only the outside and record listeners are set, and
	 * the title, image and schedule list keep their layout defaults.
	 */
	public NeoDialogProgramShow(Activity context, Program program)
	{
		super(context, R.style.NeoDialog);
		mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
		String userId = MyPref.getInstance(context).getString("email", "");
		String profileId = MyPref.getInstance(context).getString("nickname", "");
		// The email and nickname preferences each default to an empty string when unset, and the
		// two values identify the session that createProtocol builds.
		mProtocol = mProtocolManager.createProtocol( userId, profileId );
		
		mActivity = context;
		// The feature request must come before setContentView, since Android rejects feature
		// requests once content is added. The window background is replaced with a transparent
		// one, and dimAmount 0.7 darkens the activity behind the dialog.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.dimAmount = 0.7f;
		getWindow().setAttributes(params);
		
		setContentView(R.layout.program_detail_show);
		
		// Taps on the area around the card reach onClick, which dismisses the dialog.
		findViewById(R.id.outside).setOnClickListener(this);

		mReqAddSchedule = new ReqAddSchedule(mActivity, this);

		if(mReqAddSchedule != null)
			mReqAddSchedule.request_add_schedule();
		
		View record = findViewById(R.id.record);
		record.setOnClickListener(this);
		// ActiveAndroid lookup by primary key, with the id concatenated into the where clause.
		Airing airing = new Select().from(Airing.class).where("ID = " + program.airingId).executeSingle();
		if(airing != null)
		{
			// The Airing is kept as a view tag, so onClick can read it back from the clicked view
			// without a field.
			record.setTag(R.id.id_object, airing);
			// The icon shows whether MyData already holds a recording for this service and time
			// range.
			if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime))
				record.setBackgroundResource(R.drawable.reservation_recording);
			else
				record.setBackgroundResource(R.drawable.recordable);
			
			View main = findViewById(R.id.main);
			DisplayMetrics dm = new DisplayMetrics();
			getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
	
			// Card width is the screen width minus a third in landscape, and minus a fifth in
			// portrait or any other orientation. For example, 1920 px landscape gives 1920 - 640 =
			// 1280, and 1080 px portrait gives 1080 - 216 = 864.
			int orientation = context.getResources().getConfiguration().orientation;
			if(orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				int width = screenWidth - screenWidth/3;
				int height = screenHeight - screenHeight/9;
				
				screenWidth = width;
				screenHeight = height;
			}
			else if(orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				int width = screenWidth - screenWidth/5;
				int height = screenHeight - screenHeight/7;
				
				screenWidth = width;
				screenHeight = height;
			}
			else
			{
				int width = screenWidth - screenWidth/5;
				int height = screenHeight - screenHeight/9;
				
				screenWidth = width;
				screenHeight = height;
			}
			
			// The width is written into the view's own params object in place; no setLayoutParams
			// call follows.
			RelativeLayout.LayoutParams mainParams = (android.widget.RelativeLayout.LayoutParams) main.getLayoutParams();
			mainParams.width = screenWidth;
			
			ImageView image = (ImageView) findViewById(R.id.image);
			// The image is optional: with no PreferredImage row the ImageView keeps its layout
			// content. Glide caches both the source and the transformed image on disk and
			// center-crops to the view.
			PreferredImage preferredImage = new Select().from(PreferredImage.class).where("programId = " + program.getId()).executeSingle();
			if(preferredImage != null)
			Glide.with(getContext())
					.load(GNUtils.getImage(preferredImage.uri))
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.bitmapTransform(new CenterCrop(getContext()))
					.into(image);
			
			QuestrialTextView title = (QuestrialTextView) findViewById(R.id.title);
			title.setText(program.title);
			
			QuestrialTextView extra_1 = (QuestrialTextView) findViewById(R.id.title_extra_1);
			QuestrialTextView extra_2 = (QuestrialTextView) findViewById(R.id.title_extra_2);
			
			StringBuffer sb = new StringBuffer();
			// Genres are stored as one semicolon-separated string. For example, "Drama;Crime"
			// becomes "Drama Crime " with a trailing space, and the rating is appended after it.
			if(!TextUtils.isEmpty(program.genres))
			{
				String[] genres = program.genres.split(";");
				if(genres != null)
				{
					for(String s : genres)
					{
						sb.append(s + " ");
					}
				}
			}
			
			// This lookup binds the id as a parameter. Without a rating, the line holds only the
			// genres.
			QualityRating qualityRating = new Select().from(QualityRating.class).where("programId = ?", program.getId()).executeSingle();
			if(qualityRating != null)
			{
				sb.append(qualityRating.ratingsBody + " : " + qualityRating.value);
			}
			
			extra_1.setText(sb.toString());
			// String concatenation renders a null runTime or releaseDate as the text null.
			extra_2.setText(program.runTime + " " + program.releaseDate);

			QuestrialTextView story_board = (QuestrialTextView) findViewById(R.id.story_board);
			story_board.setText(program.longDescription);
			// The channel name and the schedule list are filled only when the program's channel
			// row exists.
			Channel channel = new Select().from(Channel.class).where("ID = " + program.channelId).executeSingle();
			if(channel != null)
			{
				QuestrialTextView channel_name = (QuestrialTextView) findViewById(R.id.channel_name);
				channel_name.setText(MyUtils.makeChannelName(channel.major_channel, channel.minor_channel, channel.callSign));
				// Handler() binds to the looper of the thread running the constructor. The list is
				// therefore built in a later message after the constructor returns, and its
				// database queries still run on that thread.
				new Handler().post(new Runnable()
				{
					@Override
					public void run()
					{
						// seriesId is bound without added wildcards and the channel id is
						// concatenated. startTime ASC returns the rows in broadcast order.
						List<Program> programs = new Select()
						.from(Program.class)
						.where("seriesId LIKE ? AND channelId = " + channel.getId(), program.seriesId)
						.orderBy("startTime ASC")
						.execute();
	
						if(programs != null)
						{
							// Looked up only when the first qualifying row appears, so a series
							// with no later airings never touches the container.
							LinearLayout schedule_container = null;
	
							// One listener is shared by all rows. A tap on a row that is already
							// recording removes its schedule on a worker thread; any other tap
							// goes through recording().
							View.OnClickListener click = new View.OnClickListener()
							{
								@Override
								public void onClick(final View v)
								{
									// The row's airing comes from the view tag set when the row
									// was built.
									Airing airing = (Airing) v.getTag(R.id.id_object);
									if(airing != null)
									{
										if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime))
										{
											Thread th = new Thread(new Runnable()
											{
												@Override
												public void run()
												{
													// The connect result is checked only after the local
													// lookup, so the Schedule query runs whatever
													// connect returned. Removal still needs both a match
													// and a result of 0.
													int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
													
													// Find the stored schedule within a 5 second tolerance
													StringBuffer query = new StringBuffer();
													// For startTime 7,200,000 ms the window is 7,195,000
													// to 7,205,000, and endTime gets the same ±5,000.
													// serviceUID is compared as a quoted string.
													query.append("(startTime BETWEEN " + (airing.startTime - 5000) + " AND " + (airing.startTime + 5000) + ")");
													query.append(" AND ");
													query.append("(endTime BETWEEN " + (airing.endTime - 5000) + " AND " + (airing.endTime + 5000) + ")");
													query.append(" AND type = '1'");
													query.append(" AND serviceUID = '" + airing.serviceInformationId + "'");
													
													LogFunc.e(query.toString());
													Schedule schedule = new Select().from(Schedule.class).where(query.toString()).executeSingle();
													// Short-circuit order means removeSchedule is sent
													// only after a stored schedule was found and connect
													// succeeded. Only a zero reply leads to deleting the
													// local row.
													if(schedule != null && result == 0 && mProtocol.removeSchedule(mProtocol.get_session_id(), schedule.uniqueID) == 0)
													{
														schedule.delete();
	
														// Two UI posts run in order: the reservation entry
														// is removed, then the row icon returns to
														// recordable. When removal fails, nothing on screen
														// changes.
														mActivity.runOnUiThread(new Runnable()
														{
															@Override
															public void run()
															{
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
										}
	
										else
										{
											recording(v, airing);
										}
									}
								}
							};
	
							// A row is added for every other program of the series whose endTime
							// is still after DateUtils.utc(). The program shown in the header is
							// skipped by id.
							for(Program p : programs)
							{
								if(!p.getId().equals(program.getId()) && p.endTime > DateUtils.utc())
								{
									if(schedule_container == null)
										schedule_container = (LinearLayout) findViewById(R.id.schedule_container);
	
									// Programs whose Airing row is missing are skipped without a
									// row.
									Airing airing = new Select().from(Airing.class).where("ID = " + p.airingId).executeSingle();
									if(airing != null)
									{
										// Inflated without a parent; addView below attaches it to
										// the schedule container.
										View view = LayoutInflater.from(getContext()).inflate(R.layout.item_program_detailed_schedule,null);
										QuestrialTextView date = (QuestrialTextView) view.findViewById(R.id.program_date);
										QuestrialTextView time = (QuestrialTextView) view.findViewById(R.id.program_time);
										View program_record = view.findViewById(R.id.program_record);
										if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime))
										{
											program_record.setBackgroundResource(R.drawable.reservation_recording);
										}
										else
										{
											program_record.setBackgroundResource(R.drawable.recordable);
										}
										program_record.setTag(R.id.id_object, airing);
										program_record.setOnClickListener(click);
	
										// Both fields format DateUtils.toLocal of the stored
										// start. The "a hh:mm" pattern puts the AM/PM marker
										// before a 12-hour time.
										date.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "EEE, MMM d"));
										time.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "a hh:mm"));
	
										if (mAiringHashMap == null)
											mAiringHashMap = new HashMap<View, Airing>();
	
										// Registers the row for "record all items". Keys are view
										// identities, so each row adds exactly one entry.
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
	 * Builds the dialog from a GNChannel using only its first airing. gnChannel.airings must hold
	 * at least one element, because get(0) throws on an empty list.
	 */
	public NeoDialogProgramShow(Activity context, GNChannel gnChannel)
	{
		super(context, R.style.NeoDialog);
		mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
		String userId = MyPref.getInstance(context).getString("email", "");
		String profileId = MyPref.getInstance(context).getString("nickname", "");
		mProtocol = mProtocolManager.createProtocol( userId, profileId );
		
		mActivity = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.dimAmount = 0.7f;
		getWindow().setAttributes(params);
		
		setContentView(R.layout.program_detail_show);
		
		findViewById(R.id.outside).setOnClickListener(this);

		mReqAddSchedule = new ReqAddSchedule(mActivity, this);

		if(mReqAddSchedule != null)
			mReqAddSchedule.request_add_schedule();
		
		// Same card width rule as the Program constructor: a third off in landscape, a fifth off
		// otherwise.
		View main = findViewById(R.id.main);
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		int orientation = context.getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			int width = screenWidth - screenWidth/3;
			int height = screenHeight - screenHeight/9;
			
			screenWidth = width;
			screenHeight = height;
		}
		else if(orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			int width = screenWidth - screenWidth/5;
			int height = screenHeight - screenHeight/7;
			
			screenWidth = width;
			screenHeight = height;
		}
		else
		{
			int width = screenWidth - screenWidth/5;
			int height = screenHeight - screenHeight/9;
			
			screenWidth = width;
			screenHeight = height;
		}
		
		RelativeLayout.LayoutParams mainParams = (android.widget.RelativeLayout.LayoutParams) main.getLayoutParams();
		mainParams.width = screenWidth;
		
		// Only the first airing is shown, and its program supplies every header field.
		GNAiring gnAiring = gnChannel.airings.get(0);
		final GNProgram gnProgram = gnAiring.program;
		
		ImageView image = (ImageView)findViewById(R.id.image);
		if(gnProgram.preferredImage != null)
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
		// Genres arrive here already as a list; each is followed by a space, as in the Program
		// constructor.
		if(gnProgram.genres != null && !gnProgram.genres.isEmpty())
		{
			for(String s : gnProgram.genres)
			{
				sb.append(s + " ");
			}
		}
		if(gnProgram.qualityRating != null)
		{
			sb.append(gnProgram.qualityRating.ratingsBody + " : " + gnProgram.qualityRating.value);
		}
		
		extra_1.setText(sb.toString());
		extra_2.setText(gnProgram.runTime + " " + gnProgram.releaseDate);

		QuestrialTextView story_board = (QuestrialTextView) findViewById(R.id.story_board);
		story_board.setText(gnProgram.longDescription);
		// The airing times are text. dateToMs turns them into milliseconds so they can be matched
		// exactly against stored Airing rows.
		long startTime = DateUtils.dateToMs(gnAiring.startTime);
		long endTime = DateUtils.dateToMs(gnAiring.endTime);
		Airing compareAiring = null;

		// The stored Airing is searched only when stationId parses as a long, and it must match
		// start, end and station exactly. Otherwise compareAiring stays null and the dialog shows
		// only the header.
		if(SUtils.isStringLong(gnChannel.stationId))
		{
			compareAiring = new Select().from(Airing.class).where("startTime = " + startTime + " AND " + "endTime = " + endTime + " AND stationId = " + Long.valueOf(gnChannel.stationId)).executeSingle();
		}

		if(compareAiring != null)
		{
			// Without a Program for that airing, the constructor returns here with the header
			// already filled, leaving the channel name and schedule list unset.
			final Program program = new Select().from(Program.class).where("airingId = " + compareAiring.getId()).executeSingle();
			if(program == null)
				return;
			final Channel channel = new Select().from(Channel.class).where("ID = " + program.channelId).executeSingle();
			if(channel != null)
			{
				QuestrialTextView channel_name = (QuestrialTextView) findViewById(R.id.channel_name);
				channel_name.setText(MyUtils.makeChannelName(channel.major_channel, channel.minor_channel, channel.callSign));
				// The posted task runs the same series-and-channel listing as the Program
				// constructor. Its base is the local Program reached through the matching Airing.
				new Handler().post(new Runnable()
				{
					@Override
					public void run()
					{
						List<Program> programs = new Select().from(Program.class).where("seriesId LIKE ? AND channelId = " + channel.getId(), program.seriesId).orderBy("startTime ASC").execute();
	
						if(programs != null)
						{
							LinearLayout schedule_container = null;
	
							// Same row behaviour as in the Program constructor: a recording row
							// has its schedule removed, and any other row goes through
							// recording().
							View.OnClickListener click = new View.OnClickListener()
							{
								@Override
								public void onClick(final View v)
								{
									Airing airing = (Airing) v.getTag(R.id.id_object);
									if(airing != null)
									{
										if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime))
										{
											Thread th = new Thread(new Runnable()
											{
												@Override
												public void run()
												{
													// connect opens or refreshes the session whose id
													// removeSchedule uses below.
													int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
													
													// Find the stored schedule within a 5 second tolerance
													StringBuffer query = new StringBuffer();
													// Same ±5,000 ms window on both ends; serviceUID is
													// matched as a quoted string.
													query.append("(startTime BETWEEN " + (airing.startTime - 5000) + " AND " + (airing.startTime + 5000) + ")");
													query.append(" AND ");
													query.append("(endTime BETWEEN " + (airing.endTime - 5000) + " AND " + (airing.endTime + 5000) + ")");
													query.append(" AND type = '1'");
													query.append(" AND serviceUID = '" + airing.serviceInformationId + "'");
													
													LogFunc.e(query.toString());
													Schedule schedule = new Select().from(Schedule.class).where(query.toString()).executeSingle();
													// Order matters: removeSchedule is sent only after a
													// local match and a successful connect, and only a
													// zero reply deletes the local row.
													if(schedule != null && result == 0 && mProtocol.removeSchedule(mProtocol.get_session_id(), schedule.uniqueID) == 0)
													{
														schedule.delete();
	
														// The reservation is removed first, then the icon is
														// reset, both on the UI thread.
														mActivity.runOnUiThread(new Runnable()
														{
															@Override
															public void run()
															{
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
										}
	
										else
										{
											recording(v, airing);
										}
									}
								}
							};
	
							for(Program p : programs)
							{
								// Skips the program shown in the header and any program whose
								// endTime is not after the current UTC time.
								if(!p.getId().equals(program.getId()) && p.endTime > DateUtils.utc())
								{
									if(schedule_container == null)
										schedule_container = (LinearLayout) findViewById(R.id.schedule_container);
	
									// Rows are built only for programs whose Airing row exists.
									Airing airing = new Select().from(Airing.class).where("ID = " + p.airingId).executeSingle();
									if(airing != null)
									{
										View view = LayoutInflater.from(getContext()).inflate(R.layout.item_program_detailed_schedule,null);
										QuestrialTextView date = (QuestrialTextView) view.findViewById(R.id.program_date);
										QuestrialTextView time = (QuestrialTextView) view.findViewById(R.id.program_time);
										View program_record = view.findViewById(R.id.program_record);
										if(MyData.getInstance().isRecording(airing.serviceInformationId, airing.startTime, airing.endTime))
										{
											program_record.setBackgroundResource(R.drawable.reservation_recording);
										}
										else
										{
											program_record.setBackgroundResource(R.drawable.recordable);
										}
										program_record.setTag(R.id.id_object, airing);
										program_record.setOnClickListener(click);
	
										date.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "EEE, MMM d"));
										time.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "a hh:mm"));
	
										if (mAiringHashMap == null)
											mAiringHashMap = new HashMap<View, Airing>();
	
										// Each inflated row button maps to its Airing for "record
										// all items".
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

	@Override
	public void onReqResponseSucc(ExtraGetMultipleOk result)
	{
	}

	@Override
	public void onReqResponseError()
	{
	}

	/**
	 * Handles only the main record button and the outside area; row buttons have their own
	 * listener. The record button opens a popup anchored below it, offering "record item" for the
	 * tagged airing and "record all items" for every mapped row. Either choice closes the popup.
	 */
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.record)
		{
			// Null when no Airing was tagged; "record item" then does nothing.
			final Airing airing = (Airing) v.getTag(R.id.id_object);
			View popup = getLayoutInflater().inflate(R.layout.record_menu, null);
			final PopupWindow popupWindow = new PopupWindow(popup, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			View.OnClickListener click = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The outer v is the main record button, so that button's icon is the one
					// addSchedule or startRecording updates.
					if (view.getId() == R.id.record_item) {
						if (airing != null)
							recording(v, airing);
					} else if (view.getId() == R.id.record_all_items) {
						if (mAiringHashMap != null && !mAiringHashMap.isEmpty())
						{
							Set<View> view_set = mAiringHashMap.keySet();

							// Each mapped row starts its own recording() run. Future airings each
							// get a worker thread that waits on the mProtocol lock, so they are
							// checked one after another.
							for (final View recordView : view_set)
							{
								recording(recordView, mAiringHashMap.get(recordView));
							}
						}
					}
					popupWindow.dismiss();
				}
			};
			popup.findViewById(R.id.record_item).setOnClickListener(click);
			popup.findViewById(R.id.record_all_items).setOnClickListener(click);
			// Outside touches plus a non-null background let a tap outside the popup close it.
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			popupWindow.showAsDropDown(v);
		}
		else if(v.getId() == R.id.outside)
		{
			dismiss();
		}
	}
	
	/**
	 * True while the airing is on air, with the start inclusive and the end exclusive. For
	 * example, start 1,000 and end 2,000 give true at now 1,000 and false at now 2,000. Airing
	 * times must share DateUtils.utc()'s millisecond base.
	 */
	private boolean isPlayNow(Airing airing)
	{
		long current = DateUtils.utc();
		return airing.startTime <= current && airing.endTime > current;
	}
	
	/**
	 * Entry point for every record action. An airing on air now is recorded live, and a later tap
	 * stops it because the dialog-wide mRecordingStarted is set. A future airing is scheduled on a
	 * worker thread: it connects, asks the device for schedules overlapping the airing, then
	 * either shows a conflict dialog per overlap or calls addSchedule.
	 */
	private void recording(final View recordView, final Airing airing)
	{
		if(isPlayNow(airing))
		{
			// The stop call always starts with force "0"; stopRecording asks the user before
			// retrying with "1".
			if(mRecordingStarted)
				stopRecording(recordView, "0", airing);
			else
				startRecording(recordView, airing);
		}
		else
		{
			MyUtils.showLoading(mActivity);
			Thread th = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Holding the session object serializes these scheduling threads, such as
					// several started by "record all items". Their connect, conflict query and
					// addSchedule therefore do not interleave on one session.
					synchronized (mProtocol)
					{
					// Zero means a session id is now available. Protocol.E_API_CONNECT also shows
					// the activity's connect dialog; every failure ends without scheduling.
					int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
					if(result != 0)
					{
						mActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								MyUtils.hideLoading();
							}
						});

						if(result == Protocol.E_API_CONNECT)
						{
							mActivity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									((BaseActivity) mActivity).showConnectDialog();
								}
							});
						}
					}
					else
					{
						// Times go out in whole seconds, with the stop second pulled in by one.
						// For example, startTime 7,200,000 and endTime 10,800,000 ms give
						// startutctime=7200 and stoputctime=10799. Unlike addSchedule, no toLocal
						// conversion is applied here.
						StringBuffer url = new StringBuffer();
						url.append(mProtocolManager.get_host_addr());
						url.append("/mml.do?cmd=getconflictedschedulelist");
						url.append("&sessionid=" + mProtocol.get_session_id());
						url.append("&startutctime=" + airing.startTime / 1000l);
						url.append("&stoputctime=" + ((airing.endTime / 1000l) - 1));

						// Blocking request, which is one reason this check runs on a worker
						// thread.
						String response = MyClient.getInstance().requestSync(url.toString(), RequestTag.REQUEST_TAG_GET_CONFLICTED_SCHEDULE_LIST);
						if(!TextUtils.isEmpty(response))
						{
							// Simple XML's Persister maps the reply onto XMLSchedules. A missing
							// body or list ends the attempt without scheduling.
							Serializer serializer_xml = new Persister();
							try
							{
								final XMLSchedules schedules = serializer_xml.read(XMLSchedules.class, response);
								if(schedules == null || schedules.scheduleBody == null
										|| schedules.scheduleBody.ScheduleList == null)
								{
									mActivity.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											MyUtils.hideLoading();
										}
									});
									return;
								}

								// A non-empty list opens one conflict dialog per overlapping
								// schedule, all at once, and nothing is scheduled here. An empty
								// list falls through to addSchedule.
								if(!schedules.scheduleBody.ScheduleList.scheduleItem.isEmpty())
								{
									mActivity.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											MyUtils.hideLoading();

											ArrayList<XMLScheduleItem> items = schedules.scheduleBody.ScheduleList.scheduleItem;
											for(XMLScheduleItem item : items)
											{
												showConflict(recordView, airing, item);
											}
										}
									});

									return;
								}
							}
							catch (Exception e)
							{
								// A parse failure is only logged, and scheduling continues as if
								// no conflict existed.
								e.printStackTrace();
							}

							addSchedule(recordView, airing, mType);
						}
						else
						{
							// An empty reply ends the attempt without scheduling.
							mActivity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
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
	 * Creates a device schedule for the airing over the current session. It makes network calls,
	 * so it runs on worker threads after a connect made by the caller or earlier. It fetches the
	 * channel's tuning data, confirms the chosen storage path exists on the device, and sends
	 * addSchedule. It then records the schedule in MyData and in the reservation list.
	 */
	private void addSchedule(final View recordView, final Airing airing, final int type)
	{
		// Tuning data is looked up by serviceInformationId and read back afterwards with
		// get_service_info().
		int result = mProtocol.getServiceInformation(mProtocol.get_session_id(), airing.serviceInformationId);
		if(result != 0)
		{
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					MyUtils.hideLoading();
				}
			});
			// Error code 119 and E_UNIQUE_ID_NOT_EXIST both lead to the channel-information
			// dialog, whose OK opens AContainer with type 0. Other error codes end after hiding
			// the loading indicator.
			if(mProtocol.get_error_code() == 119
					|| mProtocol.get_error_code() == Protocol.E_UNIQUE_ID_NOT_EXIST)
			{
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						final NeoDialog dialog = new NeoDialog(mActivity);
						dialog.setTitle(R.string.warning);
						dialog.setDesc(R.string.can_not_find_channel_information_desc);
						dialog.addButton(R.string.close, new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								dialog.dismiss();
							}

						});

						dialog.addButton(R.string.ok, new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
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

		// Every tuning value is sent as a decimal string, while priority, force and time offset
		// are sent as 0.
		ServiceInformation info = mProtocol.get_service_info();
		int priority = 0;
		int force = 0;
		int utcTimeOffset = 0;
		int defaultGuardTimesMs = Integer.parseInt("3000000");
		String freq = String.valueOf(info.get_frequency());
		String channeltsid = String.valueOf(info.get_channel_ts_id());
		String sourceId = String.valueOf(info.get_source_id());
		String uniqueid = String.valueOf(info.get_unique_id());
		String vpid = String.valueOf(info.get_video_pid());
		String apid = String.valueOf(info.get_audio_pid_main());
		String apid2 = String.valueOf(info.get_audio_pid_sub());
		// The range passes through DateUtils.toLocal and is narrowed by one second at each end. If
		// toLocal returns 7,200,000 and 10,800,000 ms, the device gets 7201 and 10799 s, strictly
		// inside the airing.
		long startUtcTime = ((DateUtils.toLocal(airing.startTime) / 1000l) + 1);
		long stopUtcTime = ((DateUtils.toLocal(airing.endTime) / 1000l) - 1);
		// The bitrate comes from app setup as text; a non-numeric value throws
		// NumberFormatException on this worker thread.
		int videoBitrate = Integer.parseInt(ApplicationHelper.getInstance().getSetupVideoBitrate());

		String mediaPath;
		// The storage target is the auto-managed path when that option is checked, otherwise the
		// default recording device. Both default to "data".
		boolean auto_storage = MyPref.getInstance(mActivity).getBoolean("auto_storage_manage_check", false);
		if(auto_storage)
		{
			mediaPath = MyPref.getInstance(mActivity).getString("auto_storage_manage", "data");
		}
		else
		{
			mediaPath = MyPref.getInstance(mActivity).getString("default_recording_device", "data");
		}

		boolean found_storage = false;
		// The device's media paths are refreshed first. The chosen path must equal one of them
		// exactly, or an invalid-storage dialog ends the attempt.
		mProtocol.getMediaPaths(mProtocol.get_session_id());
		List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();
		for(MediaDevice md : mediaDevices)
		{
			if(md.get_path().equals(mediaPath))
			{
				found_storage = true;
				break;
			}
		}

		if(!found_storage)
		{
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					mRecordingStarted = false;
					MyUtils.hideLoading();
					final NeoDialog dialog = new NeoDialog(mActivity);
					dialog.setTitle(R.string.record_dialog_title);
					dialog.setDesc(R.string.record_invalid_storage_path);
					dialog.addButton(R.string.ok, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dialog.dismiss();
						}
					});

					dialog.show();
				}
			});
			return;
		}

		// The whole Airing is sent as URL-encoded JSON in the user parameters.
		String userParams = URLEncoder.encode(ProtocolUtils.toJson(airing));
		result = mProtocol.addSchedule(mProtocol.get_session_id(), freq, channeltsid, sourceId, uniqueid, vpid, apid, apid2, type, priority, force, utcTimeOffset, startUtcTime, stopUtcTime, mediaPath, userParams, videoBitrate);
		if(result != 0)
		{
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					MyUtils.hideLoading();
				}
			});
			// A missing storage file and a lack of space each get their own dialog. Any other
			// error code falls past the success check below and only hides the loading indicator.
			if(mProtocol.get_error_code() == Protocol.E_FILE_NOT_EXIST)
			{
				final String s = mediaPath;
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						final NeoDialog dialog = new NeoDialog(mActivity);
						dialog.setTitle(R.string.warning);
						String desc = String.format(mActivity.getString(R.string.please_check_your_storage_device), s);
						dialog.setDesc(desc);
						dialog.addButton(R.string.close, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								dialog.dismiss();
							}
						});

						dialog.show();
					}
				});
				return;
			}
			else if(mProtocol.get_error_code() == Protocol.E_NOT_ENOUGH_SPACE)
			{
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mRecordingStarted = false;
						final NeoDialog dialog = new NeoDialog(mActivity);
						dialog.setTitle(R.string.warning);
						dialog.setDesc(R.string.there_is_not_enough_storage_space);
						dialog.addButton(R.string.close, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								dialog.dismiss();
							}
						});

						dialog.show();
					}
				});

				return;
			}

		}

		// On success, MyData stores the device's record id with the airing's millisecond range,
		// not the narrowed seconds sent to the device.
		if(result == 0)
		{
			final String id = mProtocol.getRecordId();
			MyData.getInstance().saveSchedule(id, airing.serviceInformationId, "" + mType, airing.startTime, airing.endTime);

			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					MyUtils.hideLoading();

					// Two newReserve overloads are called on the UI thread: one takes the Airing,
					// the other takes its fields separately.
					ReserveUtils.newReserve(mActivity, mType, airing);

					recordView.setBackgroundResource(R.drawable.reservation_recording);
					ReserveUtils.newReserve(mActivity, mType, airing.startTime, airing.endTime, airing.title, airing.serviceInformationId);
				}
			});
		}
	}

	/**
	 * Records an airing that is on air now. It connects, fetches tuning data, starts streaming the
	 * channel, checks the storage path, then starts recording. Busy-tuner and pairing errors can
	 * retry with mForce set to "1", and a weak signal or an empty streaming URI offers a plain
	 * retry. Any other startRecording failure closes this dialog.
	 */
	private void startRecording(final View recordView, final Airing _airing)
	{
		MyUtils.showLoading(mActivity);
		Thread th = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The Airing is reloaded by id, so the file name and user parameters come from the
				// stored row rather than the passed object.
				Airing airing = new Select().from(Airing.class).where("ID = " + _airing.getId()).executeSingle();
				// The title plus "_" is cleaned by removeSpecialCharacters and, when longer than
				// 10 characters, cut to its first 10 plus "...". For example, a 15-character
				// cleaned name becomes 13 characters; the result is then URL-encoded.
				String filename = airing.title + "_";
				filename = MyUtils.removeSpecialCharacters(filename);
				if(filename.length() > 10)
				{
					filename = filename.substring(0, 10);
					filename = filename + "...";
				}

				filename = URLEncoder.encode(filename);
				String userParam = ProtocolUtils.toJson(airing);
				userParam = URLEncoder.encode(userParam);

				int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
				if(result != 0)
				{
					mActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							MyUtils.hideLoading();
						}
					});

					if(result == Protocol.E_API_CONNECT)
					{
						mActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								((BaseActivity) mActivity).showConnectDialog();
							}
						});
					}
				}
				else
				{
					result = mProtocol.getServiceInformation(mProtocol.get_session_id(), airing.serviceInformationId);
					if(result != 0)
					{
						// Channel-information errors get the dialog whose OK opens AContainer. Any
						// other error only hides the loading indicator.
						if(mProtocol.get_error_code() == 119 || mProtocol.get_error_code() == Protocol.E_UNIQUE_ID_NOT_EXIST)
						{
							mActivity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									MyUtils.hideLoading();
									final NeoDialog dialog = new NeoDialog(mActivity);
									dialog.setTitle(R.string.warning);
									dialog.setDesc(R.string.can_not_find_channel_information_desc);
									dialog.addButton(R.string.close, new View.OnClickListener()
									{

										@Override
										public void onClick(View v)
										{
											dialog.dismiss();
										}

									});

									dialog.addButton(R.string.ok, new View.OnClickListener()
									{

										@Override
										public void onClick(View v)
										{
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
						mActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								MyUtils.hideLoading();
							}
						});
						return;
					}

					ServiceInformation si = mProtocol.get_service_info();
					// Without a service info object, the attempt ends after hiding the loading
					// indicator.
					if(si != null)
					{
						String freq = String.valueOf(si.get_frequency());
						String channeltsid = String.valueOf(si.get_channel_ts_id());
						String sourceId = String.valueOf(si.get_source_id());
						String vpid = String.valueOf(si.get_video_pid());
						String apid = String.valueOf(si.get_audio_pid_main());
						// The second audio PID is sent only when the channel has more than one
						// audio track; otherwise "0" is sent.
						String apid2 = "0";
						if(si.get_audio_track_count() > 1)
						{
							apid2 = String.valueOf(si.get_audio_pid_sub());
						}
						int videoBitrate = Integer.valueOf(ApplicationHelper.getInstance().getSetupVideoBitrate());
						// Recording is reached only after streaming succeeds and returns a
						// non-empty streaming URI.
						result = mProtocol.startStreamingData(mProtocol.get_session_id(), mForce, freq, channeltsid, sourceId, si.get_unique_id(), vpid, apid, apid2, videoBitrate, "0");
						if(result != 0)
						{
							// Both codes offer to take over the tuner. OK sets mForce to "1" and
							// calls startRecording again from the UI thread, which starts a fresh
							// worker thread.
							if(mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED || mProtocol.get_error_code() == Protocol.E_NO_RESOURCES)
							{
								mActivity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										MyUtils.hideLoading();
										final NeoDialog dialog = new NeoDialog(mActivity);
										dialog.setTitle(R.string.warning);
										dialog.setDesc(R.string.there_is_already_another_channel_desc);
										dialog.addButton(R.string.title_cancel, new View.OnClickListener()
										{

											@Override
											public void onClick(View v)
											{
												dialog.dismiss();
											}

										});

										dialog.addButton(R.string.ok, new View.OnClickListener()
										{

											@Override
											public void onClick(View v)
											{
												dialog.dismiss();
												mForce = "1";
												startRecording(recordView, _airing);
											}

										});

										dialog.show();
									}
								});
							}
							else if(mProtocol.get_error_code() == Protocol.E_BAD_SIGNAL)
							{
								// Try again reruns startRecording with the current mForce; Close
								// leaves the loading indicator hidden and stops.
								mActivity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										MyUtils.hideLoading();
										final NeoDialog dialog = new NeoDialog(mActivity);
										dialog.setTitle(R.string.try_again_);
										dialog.setDesc(R.string.the_signal_is_weak_try_again);
										dialog.addButton(R.string.try_again, new View.OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												startRecording(recordView, _airing);
												dialog.dismiss();
											}
										});

										dialog.addButton(R.string.close, new View.OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												dialog.dismiss();
											}
										});

										dialog.show();
									}
								});
							}
							else
							{
								mActivity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										MyUtils.hideLoading();
									}
								});
							}
						}
						else
						{
							// An empty streaming URI is handled like a weak signal, with the same
							// retry dialog below.
							String streamingUri = mProtocol.get_streaming_uri();
							if(!TextUtils.isEmpty(streamingUri))
							{
								// The recording length in minutes comes from
								// DateUtils.getRecordingDurationMin over the airing's start and
								// end.
								int duration = DateUtils.getRecordingDurationMin(airing.startTime, airing.endTime);
								String mediaPath;
								boolean auto_storage = MyPref.getInstance(mActivity).getBoolean("auto_storage_manage_check", false);
								if(auto_storage)
								{
									mediaPath = MyPref.getInstance(mActivity).getString("auto_storage_manage", "data");
								}
								else
								{
									mediaPath = MyPref.getInstance(mActivity).getString("default_recording_device", "data");
								}

								boolean found_storage = false;
								mProtocol.getMediaPaths(mProtocol.get_session_id());
								List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();
								// Same exact-match storage check as in addSchedule; its failure
								// dialog also clears mRecordingStarted.
								for(MediaDevice md : mediaDevices)
								{
									if(md.get_path().equals(mediaPath))
									{
										found_storage = true;
										break;
									}
								}

								if(!found_storage)
								{
									mActivity.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											mRecordingStarted = false;
											MyUtils.hideLoading();
											final NeoDialog dialog = new NeoDialog(mActivity);
											dialog.setTitle(R.string.record_dialog_title);
											dialog.setDesc(R.string.record_invalid_storage_path);
											dialog.addButton(R.string.ok, new View.OnClickListener()
											{
												@Override
												public void onClick(View v)
												{
													dialog.dismiss();
												}
											});

											dialog.show();
										}
									});
									return;
								}

								// mForce is sent again here, so a takeover accepted for streaming
								// also forces the recording.
								result = mProtocol.startRecording(mProtocol.get_session_id(), mediaPath, filename, duration, mForce, userParam);
								if(result != 0)
								{
									// E_REC_ALREADY_FINISHED is shown as recording started. Like
									// the other codes, it then falls through to hide the loading
									// indicator and close this dialog.
									if(mProtocol.get_error_code() == Protocol.E_REC_ALREADY_FINISHED)
									{
										mActivity.runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												recordView.setBackgroundResource(R.drawable.recording);
												mRecordingStarted = true;
											}
										});

									}
									else if(mProtocol.get_error_code() == Protocol.E_INVALID_PARAMS)
									{
										mActivity.runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												MyToast.show(mActivity, "Invalid input parameters");
											}
										});
									}
									else if(mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED)
									{
										// For a pairing error the retry is automatic: mForce
										// becomes "1" and startRecording runs again. The close
										// posted afterwards still dismisses this dialog.
										mActivity.runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												mForce = "1";
												MyUtils.hideLoading();
												startRecording(recordView, _airing);
											}
										});
									}
									else if(mProtocol.get_error_code() == Protocol.E_NOT_ENOUGH_SPACE)
									{
										mActivity.runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												mRecordingStarted = false;
												final NeoDialog dialog = new NeoDialog(mActivity);
												dialog.setTitle(R.string.warning);
												dialog.setDesc(R.string.there_is_not_enough_storage_space);
												dialog.addButton(R.string.close, new View.OnClickListener()
												{
													@Override
													public void onClick(View v)
													{
														dialog.dismiss();
													}
												});

												dialog.show();
											}
										});
									}

									// Every non-zero startRecording result ends here, closing the
									// whole program dialog.
									mActivity.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											MyUtils.hideLoading();
											NeoDialogProgramShow.this.dismiss();
										}
									});

									return;
								}
								else
								{
									// Set on the worker thread before the icon post, so a tap that
									// arrives before the icon changes already takes the stop path.
									mRecordingStarted = true;
									mActivity.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											MyUtils.hideLoading();
											recordView.setBackgroundResource(R.drawable.recording);
										}
									});

									return;
								}
							}

							mActivity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									MyUtils.hideLoading();
									final NeoDialog dialog = new NeoDialog(mActivity);
									dialog.setTitle(R.string.try_again_);
									dialog.setDesc(R.string.the_signal_is_weak_try_again);
									dialog.addButton(R.string.try_again, new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											startRecording(recordView, _airing);
											dialog.dismiss();
										}
									});

									dialog.addButton(R.string.close, new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											dialog.dismiss();
										}
									});

									dialog.show();
								}
							});
						}
					}
					else
					{
						mActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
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
	 * Stops the live recording on the airing's service. force starts as "0", and on
	 * E_WATCHAIR_ALREADY_PAIRED the user may confirm a second call with "1". Success clears
	 * mRecordingStarted and restores the recordable icon; other errors only hide the loading
	 * indicator.
	 */
	private void stopRecording(final View recordView, final String force, final Airing airing)
	{
		MyUtils.showLoading(mActivity);
		Thread th = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
				if(result != 0)
				{
					mActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							MyUtils.hideLoading();
						}
					});

					if(result == Protocol.E_API_CONNECT)
					{
						mActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								((BaseActivity) mActivity).showConnectDialog();
							}
						});
					}
				}
				else
				{
					result = mProtocol.stopRecording(mProtocol.get_session_id(), force, airing.serviceInformationId);
					if(result != 0)
					{
						if(mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED)
						{
							// isFinishing is checked before posting and again on the UI thread,
							// since the activity may start finishing in between; no dialog is
							// shown on a finishing activity.
							if(!mActivity.isFinishing())
							{
								mActivity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										MyUtils.hideLoading();

										if(!mActivity.isFinishing())
										{
											final NeoDialog dialog = new NeoDialog(mActivity);
											dialog.setTitle(R.string.warning);
											dialog.setDesc(R.string.there_is_already_another_channel_desc);
											dialog.addButton(R.string.title_cancel, new View.OnClickListener()
											{

												@Override
												public void onClick(View v)
												{
													dialog.dismiss();
												}

											});

											dialog.addButton(R.string.ok, new View.OnClickListener()
											{

												@Override
												public void onClick(View v)
												{
													stopRecording(recordView, "1", airing);
													dialog.dismiss();
												}

											});

											dialog.show();
										}
									}
								});
							}
						}
						else
						{
							mActivity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									MyUtils.hideLoading();
								}
							});
						}
					}
					else
					{
						// Cleared on the worker thread before the icon update is posted, so the
						// next on-air tap starts a new recording.
						mRecordingStarted = false;
						mActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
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
	 * Opens a conflict dialog for one overlapping schedule. Choosing the current airing or the
	 * existing schedule both lead to showResolved, with isCurrent set to match the choice.
	 */
	private void showConflict(final View recordView, Airing airing, XMLScheduleItem item)
	{
		NeoDialogConflict dialogConflict = new NeoDialogConflict(mActivity, airing, item, new NeoDialogConflict.OnSelectListener()
		{
			@Override
			public void onSelectCurrent(Airing current, XMLScheduleItem existing)
			{
				showResolved(recordView, true, current, existing);
			}

			@Override
			public void onSelectExisting(Airing current, XMLScheduleItem existing)
			{
				showResolved(recordView, false, current, existing);
			}
		});
		dialogConflict.show();
	}

	/**
	 * isCurrent true means the new airing wins: the existing schedule is removed or trimmed. False
	 * means the existing schedule stays and the new airing is trimmed around it. Full delete acts
	 * only when isCurrent is true. Both actions run on worker threads and use the session from
	 * recording()'s connect, with no connect of their own.
	 */
	private void showResolved(final View recordView, boolean isCurrent, Airing current, XMLScheduleItem item)
	{
		if(!isCurrent)
		{
			// The existing schedule's times arrive as UTC seconds in strings and are scaled to
			// milliseconds to compare with the Airing.
			long start	= Long.parseLong(item.StartUTCTime);
			long end	= Long.parseLong(item.StopUTCTime);

			start 		*= 1000;
			end 		*= 1000;
			
			LogFunc.e("NAME A start : " + DateUtils.msToDate(start) + "  end :" + DateUtils.msToDate(end));
			LogFunc.e("NAME B start : " + DateUtils.msToDate(current.startTime) + "  end :" + DateUtils.msToDate(current.endTime));
			
			// When DateUtils.getBetween for the two ranges equals the current airing's full
			// length, the method returns without opening the resolve dialog.
			long between = DateUtils.getBetween(start, end, current.startTime, current.endTime);
			long duration = current.endTime - current.startTime;
			
			LogFunc.e("duration : " + duration + " between : " + between);
			
			if(between == duration)
				return;
		}
		
		NeoDialogResolved dialog = new NeoDialogResolved(mActivity, current, item, new NeoDialogResolved.OnSelectListener()
		{
			@Override
			public void onFullyDelete(final Airing current, final XMLScheduleItem existing)
			{
				// The removal of the existing schedule is sent first. Only after a zero reply is
				// the local entry deleted, using the existing UniqueID with the current airing's
				// service and times, and the current airing scheduled.
				if(isCurrent)
				{
					MyUtils.showLoading(mActivity);
					Thread th = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							int result = mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID);
							if(result == 0)
							{
								MyData.getInstance().deleteSchedule(item.UniqueID, current.serviceInformationId, "" + mType, current.startTime, current.endTime);
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ReserveUtils.delReserve(mActivity, item);
									}
								});

								addSchedule(recordView, current, mType);
							}
							else
							{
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
			public void onPartiallyExecute(final Airing current, final XMLScheduleItem existing)
			{
				Thread th = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// Keep the current airing. If the current range covers the existing
						// schedule, that schedule is deleted. Otherwise the existing schedule is
						// cut back to the part outside the current range and re-added. In both
						// cases the current airing is then scheduled.
						if(isCurrent)
						{
							long start	= Long.parseLong(existing.StartUTCTime);
							long end	= Long.parseLong(existing.StopUTCTime);

							start 		*= 1000;
							end 		*= 1000;

							LogFunc.e("SAM : Not Changed ADD  : "
									+ DateUtils.msToDate(start) + "  " + DateUtils.msToDate(end) + "  "
									+ DateUtils.msToDate(current.startTime) + "  " + DateUtils.msToDate(current.endTime));
							// The current airing starts with the existing schedule and ends later,
							// so it covers it. The existing schedule is removed and the current
							// airing scheduled directly.
							if(current.startTime == start && current.endTime > end)
							{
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
							else if(current.startTime == start && current.endTime < end)
							{
								// Same start, but the current airing ends first, so the existing
								// schedule keeps its tail. For example, existing 1,000,000 to
								// 4,600,000 and current 1,000,000 to 2,800,000 ms leave 2,800,000
								// to 4,600,000.
								start = current.endTime;
							}
							else if(current.endTime == end && current.startTime > start)
							{
								// Same end, but the current airing starts later, so the existing
								// schedule keeps its head, up to the current start.
								end = current.startTime;
							}
							else if(current.endTime == end && current.startTime < start)
							{
								// The current airing starts earlier and ends together with the
								// existing schedule, so it covers it. The existing schedule is
								// dropped.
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
							else if(current.startTime > start && current.endTime > end)
							{
								// The current airing overlaps the existing schedule's end. For
								// example, existing 1,000,000 to 4,600,000 and current 2,800,000
								// to 6,400,000 ms leave the existing schedule at 1,000,000 to
								// 2,800,000.
								end = current.startTime;
							}
							else if(current.startTime < start && current.endTime < end)
							{
								// The current airing overlaps the existing schedule's start, so
								// the existing schedule keeps the part from the current end
								// onward.
								start = current.endTime;
							}
							else if(current.startTime > start && current.endTime < end)
							{
								// The current airing lies inside the existing schedule. The
								// existing schedule keeps only the part before the current start;
								// the part after the current end is not re-added.
								end = current.startTime;
							}
							else if(current.startTime < start && current.endTime > end)
							{
								// The current airing strictly covers the existing schedule, which
								// is dropped.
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

							// If both ends match exactly, no branch applies and the existing range
							// is re-added unchanged. The millisecond bounds are kept for
							// saveSchedule before they become device seconds, shifted by toLocal
							// and narrowed by one second at each end as in addSchedule.
							long startMs = start;
							long endMs = end;
							start = (((DateUtils.toLocal(start)) / 1000l) + 1);
							end = (((DateUtils.toLocal(end)) / 1000l) - 1);

							LogFunc.e("start : " + start + "  end : " + end);
							LogFunc.e("Modfiy : " + DateUtils.msToDate(start * 1000l) + "  " + DateUtils.msToDate(end * 1000l));

							// The existing schedule is removed before its trimmed range is added
							// back. A failed removal skips only the local cleanup, and the re-add
							// is still attempted.
							int result = mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID);
							if(result == 0)
							{
								MyData.getInstance().deleteSchedule(item.UniqueID, current.serviceInformationId, "" + mType, current.startTime, current.endTime);
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ReserveUtils.delReserve(mActivity, item);
									}
								});
							}

							LogFunc.e("removeSchedule " + result);
							// Tuning data for the re-added range comes from the existing
							// schedule's ServiceUID, not from the current airing's service.
							result = mProtocol.getServiceInformation(mProtocol.get_session_id(), item.ServiceUID);
							if(result != 0)
							{
								mActivity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										MyUtils.hideLoading();
									}
								});
								if(mProtocol.get_error_code() == 119
										|| mProtocol.get_error_code() == Protocol.E_UNIQUE_ID_NOT_EXIST)
								{
									mActivity.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											MyUtils.hideLoading();
											final NeoDialog dialog = new NeoDialog(mActivity);
											dialog.setTitle(R.string.warning);
											dialog.setDesc(R.string.can_not_find_channel_information_desc);
											dialog.addButton(R.string.close, new View.OnClickListener()
											{

												@Override
												public void onClick(View v)
												{
													dialog.dismiss();
												}

											});

											dialog.addButton(R.string.ok, new View.OnClickListener()
											{
												@Override
												public void onClick(View v)
												{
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
							int priority = 0;
							int force = 0;
							int utcTimeOffset = 0;
							int defaultGuardTimesMs = Integer.parseInt("3000000");
							// The existing schedule's user parameters, service and Type are reused
							// as received, so the re-added schedule keeps its own program data.
							String userParams = item.UserParams;
							String freq = String.valueOf(info.get_frequency());
							String channeltsid = String.valueOf(info.get_channel_ts_id());
							String sourceId = String.valueOf(info.get_source_id());
							String uniqueid = String.valueOf(info.get_unique_id());
							String vpid = String.valueOf(info.get_video_pid());
							String apid = String.valueOf(info.get_audio_pid_main());
							String apid2 = String.valueOf(info.get_audio_pid_sub());
							int videoBitrate = Integer.parseInt(ApplicationHelper.getInstance().getSetupVideoBitrate());

							String mediaPath;
							boolean auto_storage = MyPref.getInstance(mActivity).getBoolean("auto_storage_manage_check", false);
							if(auto_storage) {
								mediaPath = MyPref.getInstance(mActivity).getString("auto_storage_manage", "data");
							} else {
								mediaPath = MyPref.getInstance(mActivity).getString("default_recording_device", "data");
							}

							boolean found_storage = false;
							mProtocol.getMediaPaths(mProtocol.get_session_id());
							List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();
							for(MediaDevice md : mediaDevices) {
								if(md.get_path().equals(mediaPath)) {
									found_storage = true;
									break;
								}
							}

							if(!found_storage)
							{
								mActivity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										mRecordingStarted = false;
										MyUtils.hideLoading();
										final NeoDialog dialog = new NeoDialog(mActivity);
										dialog.setTitle(R.string.record_dialog_title);
										dialog.setDesc(R.string.record_invalid_storage_path);
										dialog.addButton(R.string.ok, new View.OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												dialog.dismiss();
											}
										});

										dialog.show();
									}
								});
								return;
							}

							// Start and end here are the converted, trimmed bounds of the existing
							// schedule, sent with that schedule's own Type.
							result = mProtocol.addSchedule(mProtocol.get_session_id(), freq, channeltsid, sourceId, uniqueid,
									vpid, apid, apid2, Integer.parseInt(item.Type), priority, force, utcTimeOffset, start, end,
									mediaPath, userParams, videoBitrate);
							if(result != 0)
							{
								mActivity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										MyUtils.hideLoading();
									}
								});
								if(mProtocol.get_error_code() == Protocol.E_FILE_NOT_EXIST)
								{
									final String s = mediaPath;
									mActivity.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											final NeoDialog dialog = new NeoDialog(mActivity);
											dialog.setTitle(R.string.warning);
											String desc = String.format(mActivity.getString(R.string.please_check_your_storage_device), s);
											dialog.setDesc(desc);
											dialog.addButton(R.string.close, new View.OnClickListener()
											{
												@Override
												public void onClick(View v)
												{
													dialog.dismiss();
												}
											});

											dialog.show();
										}
									});
									return;
								}
								else if(mProtocol.get_error_code() == Protocol.E_NOT_ENOUGH_SPACE)
								{
									mActivity.runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											mRecordingStarted = false;
											final NeoDialog dialog = new NeoDialog(mActivity);
											dialog.setTitle(R.string.warning);
											dialog.setDesc(R.string.there_is_not_enough_storage_space);
											dialog.addButton(R.string.close, new View.OnClickListener()
											{
												@Override
												public void onClick(View v)
												{
													dialog.dismiss();
												}
											});

											dialog.show();
										}
									});

									return;
								}

							}

							// On success the reservation is rebuilt from the existing schedule's
							// user parameters. When GNUtils.userParamToAiring gives null, only the
							// MyData entry is saved.
							if(result == 0)
							{
								// The millisecond range from before the conversion above is saved,
								// as the other saveSchedule calls do.
								MyData.getInstance().saveSchedule(mProtocol.getRecordId(),
										item.ServiceUID, "" + mType, startMs, endMs);

								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										GNAiring airing = GNUtils.userParamToAiring(item.UserParams);

										if(airing != null) {
											ReserveUtils.newReserve(mActivity, Integer.parseInt(item.Type), airing, item.ServiceUID);
										}
									}
								});
							}

							LogFunc.e("addSchedule " + result);
						}
						else
						{
							// Keep the existing schedule. The current airing's own fields are
							// moved to 1 ms outside the existing range. When the current airing
							// lies within the existing schedule, the thread returns and nothing is
							// scheduled.
							long start	= Long.parseLong(existing.StartUTCTime);
							long end	= Long.parseLong(existing.StopUTCTime);

							start 		*= 1000;
							end 		*= 1000;
							// Three cases return here without scheduling: same start and an
							// earlier end, same end and a later start, or strictly inside the
							// existing range.
							if(current.startTime == start && current.endTime < end)
							{
								return;
							}
							else if(current.startTime == start && current.endTime > end)
							{
								// For example, existing 1,000,000 to 4,600,000 and current
								// 1,000,000 to 6,400,000 ms move the current start to 4,600,001.
								current.startTime = end + 1;
							}
							else if(current.endTime == end && current.startTime > start)
							{
								return;
							}
							else if(current.endTime == end && current.startTime < start)
							{
								// Same end, but the current airing starts earlier, so it keeps the
								// span that ends 1 ms before the existing start.
								current.endTime = start - 1;
							}
							else if(current.startTime > start && current.endTime > end)
							{
								current.startTime = end + 1;
							}
							else if(current.startTime < start && current.endTime < end)
							{
								current.endTime = start - 1;
							}
							else if(current.startTime > start && current.endTime < end)
							{
								return;
							}
							else if(current.startTime < start && current.endTime > end)
							{
								// The current airing strictly covers the existing schedule, so
								// only its part before the existing start is kept; the part after
								// the existing end is dropped.
								current.endTime = start - 1;
							}
						}

						// Reached after the existing schedule was trimmed and re-added, or after
						// the current airing was trimmed in the else branch. The paths that
						// returned above never get here.
						addSchedule(recordView, current, mType);
					}
				});

				th.start();
			}
		});
		dialog.show();
	}
}
