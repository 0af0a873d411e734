/*
 * A banner for one channel's current airing that shows its title, description, artwork and time
 * window, and lets the user play, record or reserve it, or open a details dialog. The host calls
 * setProgram first, then one of setPvrFile, setRecordingPvrFile or setSchedule; together these fix
 * the button icons and which actions a tap starts. Device work goes through one Protocol built in
 * the constructor and always runs on a background thread that connects first. Results are posted
 * back with runOnUiThread, and successful removals are reported through OnChancedListener.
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
import com.obsavel.watchair.android.mobile.AMain;
import com.obsavel.watchair.android.mobile.APlayer;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.BaseActivity;
import com.obsavel.watchair.android.mobile.CheckNetwork;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.SUtils;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.MyData;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.dialog.NeoDialogProgramEpisode;
import com.obsavel.watchair.android.mobile.dialog.NeoDialogProgramMovie;
import com.obsavel.watchair.android.mobile.dialog.NeoDialogProgramShow;
import com.obsavel.watchair.android.mobile.dialog.NeoDialogProgramSports;
import com.obsavel.watchair.android.mobile.gracenote.GNAiring;
import com.obsavel.watchair.android.mobile.gracenote.GNChannel;
import com.obsavel.watchair.android.mobile.gracenote.GNProgram;
import com.obsavel.watchair.android.mobile.gracenote.GNUtils;
import com.obsavel.watchair.android.mobile.net.MyClient;
import com.obsavel.watchair.android.mobile.net.reqlistener.IResponseListener;
import com.obsavel.watchair.android.mobile.net.request.ReqAddSchedule;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.storage.MediaDevice;
import com.obsavel.watchair.android.mobile.protocol.storage.PVRFile;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.JSONUtils;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.LogFunc;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.utils.ReserveUtils;
import com.obsavel.watchair.android.mobile.xml.XMLScheduleItem;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetMultipleOk;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Wires the three banner buttons to this listener; the IResponseListener callbacks are where the
 * constructor's ReqAddSchedule request answers.
 */
public class RecordingBannerView implements View.OnClickListener, IResponseListener {
	private static final String TAG = "RecordingBannerView";

	/**
	 * Both callbacks run on the UI thread, only after the device returns 0 for the removal. The
	 * argument is the channel last passed to setProgram.
	 */
	public interface OnChancedListener{
		void onFileRemoved(GNChannel channel);
		void onScheduleRemoved(GNChannel channel);
	}
	
	/**
	 * Both are set once in the constructor. mProtocol carries the session that every device call
	 * below reads through get_session_id() after connect.
	 */
	ProtocolManager mProtocolManager = null;
	Protocol mProtocol = null;
	
	private QuestrialTextView banner_title;
	private QuestrialTextView banner_sub_title;
	private QuestrialTextView banner_desc;
	private QuestrialTextView banner_status_message;
	private ImageView banner_image;
	private View mView = null;
	
	private Activity mActivity = null;
	private View play = null;
	private View recording = null;
	private View more = null;
	
	/**
	 * mItem and mAiring come from setProgram. The status line, the stopRecording lookup and the
	 * details dialogs all read them, so setProgram must run before any other setter or any click.
	 */
	private GNChannel mItem;
	private GNAiring mAiring;
	/**
	 * Created and fired in the constructor; the held reference is not read again below.
	 */
	private ReqAddSchedule mReqAddSchedule = null;
	/**
	 * Program of the first airing. It supplies the confirm-dialog titles, the player extras and
	 * the entityType used by showByGenre.
	 */
	private GNProgram mProgram;
	private OnChancedListener mListener = null;
	
	/**
	 * Builds the same "Ch" + channel + time-window text as the setters, off the UI thread, then
	 * posts it to the status line. Unlike setPvrFile, it reads mRecording's meta info with no null
	 * check.
	 */
	Thread showStatusMsg = new Thread(new Runnable() {
		public void run() {
			final String title = "Ch"+mItem.channel+ mRecording.get_meta_info().get_channel_name();
			final  String status_message = String.format("%s - %s",
					DateUtils.msToDate(DateUtils.toLocal(DateUtils.dateToMs(mAiring.startTime, "yyyy-MM-dd'T'HH:mm'Z'")),
							"M/d h:mm aa"),
					DateUtils.msToDate(DateUtils.toLocal(DateUtils.dateToMs(mAiring.endTime, "yyyy-MM-dd'T'HH:mm'Z'")),
							"M/d h:mm aa"));
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					banner_status_message.setText(title + " " + status_message);
				}
			});
		}
	});

    /**
     * mRecording and mSchedule select the branch in play() and recording(); mRecording is checked
     * first. isRecordingNow is true only after setRecordingPvrFile, and it makes the record button
     * stop the recording instead of calling recording().
     */
    private PVRFile mRecording = null;
	private boolean isRecordingNow = false;
	private XMLScheduleItem mSchedule = null;

	/**
	 * Builds the banner for one activity. The protocol is keyed on the stored "email" and
	 * "nickname" preferences, falling back to empty strings. A schedule request is sent at once,
	 * and its answer comes back to the empty IResponseListener methods below.
	 */
	public RecordingBannerView(Activity activity, OnChancedListener l){
		mListener = l;
		mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();

		String userId = MyPref.getInstance(activity).getString("email", "");
		String profileId = MyPref.getInstance(activity).getString("nickname", "");
		mProtocol = mProtocolManager.createProtocol(userId, profileId);
		mActivity = activity;
		// Inflated with a null parent, so the host must attach getView() itself.
		mView = activity.getLayoutInflater().inflate(R.layout.banner, null);
		banner_title = (QuestrialTextView) mView.findViewById(R.id.banner_title);
		banner_sub_title = (QuestrialTextView) mView.findViewById(R.id.banner_sub_title);
		banner_desc = (QuestrialTextView) mView.findViewById(R.id.banner_desc);
		banner_status_message = (QuestrialTextView) mView.findViewById(R.id.banner_status_message);
		// Status line starts visible; its text stays empty until one of the set* methods fills it.
		banner_status_message.setVisibility(View.VISIBLE);
		banner_image = (ImageView) mView.findViewById(R.id.banner_image);
		play = mView.findViewById(R.id.play);
		recording = mView.findViewById(R.id.recording);
		more = mView.findViewById(R.id.more);
		play.setOnClickListener(this);
		recording.setOnClickListener(this);
		more.setOnClickListener(this);
        // The request is sent on every construction, before any program is set.
        mReqAddSchedule = new ReqAddSchedule(mActivity, RecordingBannerView.this);
        if(mReqAddSchedule!=null) {
            mReqAddSchedule.request_add_schedule();
        }
	}
	
	/**
	 * Passing null hides all three buttons and leaves the texts and the image untouched. Otherwise
	 * the buttons are shown again and the first airing is displayed.
	 */
	public void setProgram(GNChannel channel){
		mItem = channel;
		if(channel==null){
			play.setVisibility(View.GONE);
			recording.setVisibility(View.GONE);
			more.setVisibility(View.GONE);
		}
		else{
			play.setVisibility(View.VISIBLE);
			recording.setVisibility(View.VISIBLE);
			more.setVisibility(View.VISIBLE);
			// Only airings[0] is used, so the channel needs at least one airing. stationId is
			// copied onto it because stopRecording later finds the local Airing row by
			// mAiring.stationId.
			mAiring = channel.airings.get(0);
			mAiring.stationId = channel.stationId;
			mProgram = mAiring.program;
			String shorDescription = mProgram.shortDescription;
			// title
			banner_title.setText(mProgram.title);

			// subtitle
			if(!SUtils.isNullString(shorDescription)){
				// With no short description the subtitle keeps whatever text it had before, which
				// matters when the banner is reused for another channel.
				banner_sub_title.setText(shorDescription);
			}

			// image
			if(mProgram.preferredImage!=null && !TextUtils.isEmpty(mProgram.preferredImage.uri)){
				// The image URI goes through GNUtils.getImage, is cached on disk in every form
				// Glide keeps (DiskCacheStrategy.ALL) and is center-cropped into the banner image.
				Glide.with(mActivity)
				.load(GNUtils.getImage(mProgram.preferredImage.uri))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.bitmapTransform(new CenterCrop(mActivity))
				.into(banner_image);
				
				// Asks for a redraw after the load is queued; Glide sets the bitmap later, once
				// the load finishes.
				banner_image.invalidate();
			}
		}
	}

	/**
	 * Answer to the constructor's ReqAddSchedule request; neither success nor error changes the
	 * banner.
	 */
	@Override
	public void onReqResponseSucc(ExtraGetMultipleOk result) {
	}

	@Override
	public void onReqResponseError() {
	}

	
	/**
	 * Calls the station endpoint for mItem's stationId and lineupId and waits on
	 * MyClient.requestSync for the answer. The URL is built as host +
	 * "/v1.1/stations/<stationId>?lineupId=<lineupId>&api_key=<key>". Returns a single space when
	 * the response is empty, is not a JSON array, or the array is empty.
	 */
	public String getAffiliateCallSign(){
		String affiaiteCallSign = " ";
		StringBuffer urls = new StringBuffer();
		urls.append(ApplicationHelper.getInstance().getPgApiHostAddress() + "/");
		urls.append(String.format("v1.1/stations/%s", mItem.stationId));
		String lineupId = mItem.lineupId;
		urls.append("?lineupId="+lineupId);
		String api_key = "YOUR_API_KEY";
		urls.append("&api_key="+api_key);
		// A blocking call, so callers must not be on the UI thread.
		String response = MyClient.getInstance().requestSync(urls.toString(), 1, 60*1000, RequestTag.REQUEST_TAG_NONE);
		if(!TextUtils.isEmpty(response)){
			try {
				LibDebug.e(TAG, response.toString());
				JSONArray json_response = new JSONArray(response);
				if(json_response!=null && json_response.length()>0){
					// Each element overwrites the result, so the value comes from the last
					// element. Within one element, affiliateCallSign is used when present and
					// callSign otherwise.
					for(int i=0;i<json_response.length();i++){
						affiaiteCallSign = JSONUtils.getItem(json_response.getJSONObject(i), "affiliateCallSign");
						if(TextUtils.isEmpty(affiaiteCallSign)){
							affiaiteCallSign = JSONUtils.getItem(json_response.getJSONObject(i), "callSign");
						}
					}
				}
			} catch (JSONException e) {
				// Parse errors are only printed; the method then returns the value held at the
				// time of the error.
				e.printStackTrace();
			}
		}
		return affiaiteCallSign;
	}
	
	public View getView(){
		return mView;
	}

	/**
	 * For a finished recording. isRecordingNow false means the record button goes to recording(),
	 * which offers to delete this file. file must be non-null here, unlike in setRecordingPvrFile.
	 */
	public void setPvrFile(PVRFile file){
        mRecording = file;
		isRecordingNow = false;
        play.setBackgroundResource(R.drawable.watching_possible);
        recording.setBackgroundResource(R.drawable.recording_delete);
		// The channel name is appended only when meta info and its name both exist. Channel 7 with
		// name "News" gives "Ch7 News"; with no name it gives just "Ch7".
		final String title = "Ch"+mItem.channel+ (mRecording.get_meta_info()!=null && mRecording.get_meta_info().get_channel_name()!=null ? " "+ mRecording.get_meta_info().get_channel_name() : "");
		// Airing times are parsed with the yyyy-MM-dd'T'HH:mm'Z' pattern, shifted to local time
		// and formatted as M/d h:mm aa. An airing 2024-03-05T20:00Z to 21:00Z at UTC-5 gives "3/5
		// 3:00 PM - 3/5 4:00 PM".
		final String status_message = String.format("%s - %s",
				DateUtils.msToDate(DateUtils.toLocal(DateUtils.dateToMs(mAiring.startTime, "yyyy-MM-dd'T'HH:mm'Z'")),
						"M/d h:mm aa"),
				DateUtils.msToDate(DateUtils.toLocal(DateUtils.dateToMs(mAiring.endTime, "yyyy-MM-dd'T'HH:mm'Z'")),
						"M/d h:mm aa"));
		banner_status_message.setText(title + " " + status_message);
	}

	/**
	 * For a recording in progress. isRecordingNow true makes the record button call
	 * stopRecording("0"). With a null file, the icons and the flag still change but the status
	 * text is left alone.
	 */
	public void setRecordingPvrFile(PVRFile file){
        mRecording = file;
		isRecordingNow = true;
        play.setBackgroundResource(R.drawable.watching_possible);
        recording.setBackgroundResource(R.drawable.recording);
		if(file!=null){
			final String title = "Ch"+mItem.channel+(mRecording.get_meta_info()!=null && mRecording.get_meta_info().get_channel_name()!=null ? " "+ mRecording.get_meta_info().get_channel_name() : "");
			final String status_message = String.format("%s - %s",
					DateUtils.msToDate(DateUtils.toLocal(DateUtils.dateToMs(mAiring.startTime, "yyyy-MM-dd'T'HH:mm'Z'")),
							"M/d h:mm aa"),
					DateUtils.msToDate(DateUtils.toLocal(DateUtils.dateToMs(mAiring.endTime, "yyyy-MM-dd'T'HH:mm'Z'")),
							"M/d h:mm aa"));
			banner_status_message.setText(title + " " + status_message);
		}
	}

	/**
	 * Type "1" and "2" each get their own icon pair, and the record or play button is made visible
	 * again. Any other Type leaves the icons as they were. The status line is written in every
	 * case.
	 */
	public void setSchedule(XMLScheduleItem xmlScheduleItem){
		mSchedule = xmlScheduleItem;
		isRecordingNow = false;
		if(xmlScheduleItem.Type.equals("1")){
			play.setBackgroundResource(R.drawable.watching_possible);
			recording.setBackgroundResource(R.drawable.reservation_recording);
			recording.setVisibility(View.VISIBLE);
		}
		else if(xmlScheduleItem.Type.equals("2")){
			play.setBackgroundResource(R.drawable.reservations_watching);
			play.setVisibility(View.VISIBLE);
			recording.setBackgroundResource(R.drawable.recordable);
		}

		// Unlike the PVR setters, the channel name here comes from the GNChannel:
		// affiliateCallSign when non-null, otherwise callSign.
		final String title = "Ch"+mItem.channel+
				(mItem.affiliateCallSign!=null ? " "+ mItem.affiliateCallSign : " "+ mItem.callSign);
		final String status_message = String.format("%s - %s",
				DateUtils.msToDate(DateUtils.toLocal(DateUtils.dateToMs(mAiring.startTime, "yyyy-MM-dd'T'HH:mm'Z'")),
						"M/d h:mm aa"),
				DateUtils.msToDate(DateUtils.toLocal(DateUtils.dateToMs(mAiring.endTime, "yyyy-MM-dd'T'HH:mm'Z'")),
						"M/d h:mm aa"));
		banner_status_message.setText(title + " " + status_message);
	}

	/**
	 * force is passed straight to the device. The first attempt sends "0", and it is resent with
	 * "1" only after the user accepts the already-paired warning. The loading indicator shown here
	 * is hidden on every outcome except the already-paired case, which hides it before showing its
	 * dialog.
	 */
	private void stopRecording(final String force){
		MyUtils.showLoading(mActivity);

		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				int result;

				// Every device call needs a connected session. A nonzero result skips the stop;
				// only E_API_CONNECT gets the connect dialog.
				result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);

				if(result!=0){
					if(result == Protocol.E_API_CONNECT){
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyUtils.hideLoading();
								((BaseActivity)mActivity).showConnectDialog();
							}
						});
					}
					else{
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyUtils.hideLoading();
							}
						});
					}
				}
				else{
					LibDebug.e(TAG,"mAiring.stationId :: "+mAiring.stationId);
					// The device's service id comes from the locally stored Airing with the same
					// stationId (ActiveAndroid, first match). When no row exists, "0" is sent
					// instead.
					Airing airings = new Select().from(Airing.class)
							.where("stationId = ?", mAiring.stationId)
							.executeSingle();
					if(airings!=null){
						LibDebug.e(TAG,"mAiring.serviceInformationId :: "+airings.serviceInformationId);
						result = mProtocol.stopRecording(mProtocol.get_session_id(), force, airings.serviceInformationId);
					}
					else{
						LibDebug.e(TAG,"mAiring.serviceInformationId Error :: "+ 0);
						result = mProtocol.stopRecording(mProtocol.get_session_id(), force, "0");
					}
					// The error code is checked before result, so a "recording not started" reply
					// resets the icons to the not-recording state just as a success does.
					if(mProtocol.get_error_code()==Protocol.E_REC_NOT_STARTED){
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyUtils.hideLoading();
								play.setBackgroundResource(R.drawable.watching_possible);
								recording.setBackgroundResource(R.drawable.recordable);
							}
						});
					}
					else if(mProtocol.get_error_code()==Protocol.E_WATCHAIR_ALREADY_PAIRED){
						// The activity is checked here and again on the UI thread, because it can
						// finish while the post waits.
						if(!mActivity.isFinishing()){
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									MyUtils.hideLoading();
									if(!mActivity.isFinishing()){
										// The stored "user_profile" name, when present, is put
										// into the warning text; otherwise a generic message is
										// used.
										String userProfile = MyPref.getInstance(mActivity).getString("user_profile", "");
										final NeoDialog dialog = new NeoDialog(mActivity);
										dialog.setTitle(R.string.warning);
										if(TextUtils.isEmpty(userProfile)){
											dialog.setDesc(R.string.there_is_already_another_channel_desc);
										}
										else{
											String desc = String.format(mActivity.getString(R.string.your_watchair_is_currently_used_by), userProfile);
											dialog.setDesc(desc);
										}
										dialog.addButton(R.string.title_cancel,  new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												dialog.dismiss();
											}
										});
										dialog.addButton(R.string.ok, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// Retries the whole connect-and-stop sequence with
												// force "1", on a new thread.
												stopRecording("1");
												dialog.dismiss();
											}
										});
										try{
											dialog.show();
										}
										catch(Exception e){
											e.printStackTrace();
										}
									}
								}
							});
						}
					}
					else if(result==0){
						// On success the record icon returns to "recordable"; isRecordingNow is
						// not changed here.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyUtils.hideLoading();
								play.setBackgroundResource(R.drawable.watching_possible);
								recording.setBackgroundResource(R.drawable.recordable);
							}
						});
					}
					else{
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
	 * The play and record taps first run CheckNetwork on a worker thread, then act on the UI
	 * thread only if it passes; the loading indicator is hidden on both paths. The more tap needs
	 * no network check.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.play){
			MyUtils.showLoading(mActivity);
			Thread t = new Thread(new Runnable() {
				public void run() {
					if(CheckNetwork.onCheckNetwork(mActivity, mProtocol)) {
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								MyUtils.hideLoading();
								// 보기
							 	play();

							}
						});
					}
					else {
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								MyUtils.hideLoading();
							}
						});
					}
				}
			});
			t.start();

		}else if(v.getId() == R.id.recording){
			MyUtils.showLoading(mActivity);
			Thread t = new Thread(new Runnable() {
				public void run() {
					if(CheckNetwork.onCheckNetwork(mActivity, mProtocol)) {
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								MyUtils.hideLoading();
								// Chooses the action from isRecordingNow, which only
								// setRecordingPvrFile sets to true.
								if (!isRecordingNow)
									recording();
								else
									stopRecording("0");
							}
						});
					}
					else {
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								MyUtils.hideLoading();
							}
						});
					}
				}
			});
			t.start();
		}else if(v.getId() == R.id.more){
			// When the account is expired, a details tap shows an activation prompt instead of the
			// details dialog.
			if(MyUtils.isExpired(mActivity)){
				final NeoDialog dialog = new NeoDialog(mActivity);
				dialog.setTitle(R.string.warning);
				dialog.setDesc(R.string.available_after_activation);
				dialog.addButton(R.string.title_cancel,  new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.addButton(R.string.ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((AMain)mActivity).setToExpired();
						// OK needs the host activity to be AMain; setToExpired is called before
						// the dialog closes.
						dialog.dismiss();
					}
				});
				try{
					dialog.show();
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			else{
				// Not expired: open the details dialog that matches the program's entity type.
				showByGenre();
			}
		}
	}

	/**
	 * There are three paths. A PVR file is streamed in APlayer. A schedule that MyData lists as
	 * recording is turned into a watch reservation (type 2). Any other schedule is offered for
	 * cancellation. With neither a file nor a schedule the tap does nothing.
	 */
	private void play() {
		if (mRecording != null) {
				MyUtils.showLoading(mActivity);
				Thread play_before_connect = new Thread(new Runnable() {
					@Override
					public void run() {
						// This connect passes an extra true that the other connects here do not.
						// The player starts only when it returns 0.
						int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT, true);
						if (result != 0) {
							if (result == Protocol.E_API_CONNECT) {
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										MyUtils.hideLoading();
										((BaseActivity)mActivity).showConnectDialog();
									}
								});
							}
							else {
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										MyUtils.hideLoading();
									}
								});
							}
						}
						else {
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// pvr_url and pvr_title are always sent. The image, chrome
									// texts and channel numbers are added only when present, and
									// the channel extras only when mProgram is also non-null.
									Intent intent = new Intent(mActivity, APlayer.class);
									intent.putExtra("pvr_url", mRecording.get_streaming_uri());
									intent.putExtra("pvr_title", mRecording.get_name());


									if (mProgram != null) {
										if (mProgram.preferredImage != null && mProgram.preferredImage.uri != null) {
											intent.putExtra("pvr_image", mProgram.preferredImage.uri);
										}
										if (mProgram.title != null) {
											intent.putExtra("pvr_chrome_title", mProgram.title);
										}
										if (mProgram.shortDescription != null) {
											intent.putExtra("pvr_chrome_desc", mProgram.shortDescription);
										}
										if (mRecording.get_meta_info()!=null) {
											if (mRecording.get_meta_info().get_channel_name() != null) {
												intent.putExtra("pvr_channel", mRecording.get_meta_info().get_channel_name());
											}
											if (mRecording.get_meta_info().get_major_number() != null) {
												intent.putExtra("pvr_major_channel", mRecording.get_meta_info().get_major_number());
											}
											if (mRecording.get_meta_info().get_minor_number() != null) {
												intent.putExtra("pvr_minor_channel", mRecording.get_meta_info().get_minor_number());
											}
										}
									}
									MyUtils.hideLoading();
									mActivity.startActivity(intent);
								}
							});
						}
					}
				});
				play_before_connect.start();
		}
		else if(mSchedule!=null){
			// Switching a recording reservation to a watch reservation is a remove followed by
			// addSchedule(2). There is no confirmation and no loading indicator, and the listener
			// is not told.
			if(MyData.getInstance().isRecording(mSchedule.UniqueID)){
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						int result;

						result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);

						if(result!=0){
							if(result == Protocol.E_API_CONNECT){
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										((BaseActivity)mActivity).showConnectDialog();
									}
								});
							}
						}
						else{
							// The old schedule is dropped on the device first; the local copy and
							// the reserve entry are deleted only when the device returns 0.
							result = mProtocol.removeSchedule(mProtocol.get_session_id(), mSchedule.UniqueID);
							if(result==0){
								MyData.getInstance().deleteSchedule(mSchedule.UniqueID, mSchedule.ServiceUID, mSchedule.Type, 0, 0);
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										GNAiring gnAiring = GNUtils.userParamToAiring(mSchedule.UserParams);
										if(gnAiring!=null){
											final long start=	DateUtils.dateToMs(gnAiring.startTime);
											final long end=	DateUtils.dateToMs(gnAiring.endTime);
											ReserveUtils.delReserve(mActivity, Integer.parseInt(mSchedule.Type), start, end, mSchedule.ServiceUID);
										}
									}
								});
								// Runs on this worker thread, which addSchedule needs because it
								// makes blocking device calls and posts its own UI updates.
								addSchedule(2);
							}
						}
					}
				});
				th.start();
			}
			else{
				// Cancelling needs a confirmation. OK removes the schedule on a new thread and
				// closes the dialog at once, without waiting for the result.
				final NeoDialog dialog = new NeoDialog(mActivity);
				dialog.setTitle(R.string.warning);
				String desc = String.format(mActivity.getString(R.string.are_you_sure_you_want_to_cancel),
						mProgram.title);
				dialog.setDesc(desc);

				dialog.addButton(R.string.title_cancel,  new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.addButton(R.string.title_ok,new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Thread th = new Thread(new Runnable() {
							@Override
							public void run() {
								int result;

								result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);

								if(result!=0){
									if(result==Protocol.E_API_CONNECT){
										mActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												((BaseActivity)mActivity).showConnectDialog();
											}
										});
									}
								}
								else{
									result = mProtocol.removeSchedule(mProtocol.get_session_id(), mSchedule.UniqueID);
									if(result==0){
										MyData.getInstance().deleteSchedule(mSchedule.UniqueID, mSchedule.ServiceUID, mSchedule.Type, 0, 0);
										mActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												GNAiring gnAiring = GNUtils.userParamToAiring(mSchedule.UserParams);
												if(gnAiring!=null){
													final long start=	DateUtils.dateToMs(gnAiring.startTime);
													final long end=	DateUtils.dateToMs(gnAiring.endTime);
													ReserveUtils.delReserve(mActivity, Integer.parseInt(mSchedule.Type), start, end, mSchedule.ServiceUID);
												}
												// The listener is told only after the device removal
												// succeeded and the local reserve was deleted.
												mListener.onScheduleRemoved(mItem);
											}
										});
									}
									else{
										LogFunc.e("result : "+result);
									}
								}
							}
						});
						th.start();
						dialog.dismiss();
					}
				});
				try{
					dialog.show();
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Mirrors play(). A PVR file is offered for deletion. A schedule MyData lists as a reservation
	 * is turned into a recording reservation (type 1). Any other schedule is offered for
	 * cancellation.
	 */
	private void recording(){
		if(mRecording!=null){
			final NeoDialog dialog = new NeoDialog(mActivity);
			dialog.setTitle(R.string.warning);
			String desc = String.format(mActivity.getString(R.string.are_you_sure_you_want_to_delete),
					mProgram.title);
			dialog.setDesc(desc);
			
			dialog.addButton(R.string.title_cancel,  new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			// OK deletes on a worker thread and closes the dialog right away. A nonzero device
			// result is only logged.
			dialog.addButton(R.string.title_ok,new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Thread th = new Thread(new Runnable() {
						@Override
						public void run() {
							int result;

							result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);

							if(result!=0){
								if(result==Protocol.E_API_CONNECT){
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											((BaseActivity)mActivity).showConnectDialog();
										}
									});
								}
							}
							else{
								// The file is identified on the device by its name and its media
								// path together.
								result = mProtocol.deletePvrFile(mProtocol.get_session_id(), mRecording.get_name(), mRecording.get_media_path());
								if(result==0){
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mListener.onFileRemoved(mItem);
										}
									});
								}
								else{
									LogFunc.e("result : "+result);
								}
							}
						}
					});
					th.start();
					dialog.dismiss();
				}
			});
			try{
				dialog.show();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		else if(mSchedule!=null){
			// The opposite of play()'s switch: a watch reservation is removed and added again as
			// type 1, with no confirmation.
			if(MyData.getInstance().isReservation(mSchedule.UniqueID)){
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						int result;

						result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);

						if(result!=0){
							if(result == Protocol.E_API_CONNECT){
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										((BaseActivity)mActivity).showConnectDialog();
									}
								});
							}
						}
						else{
							result = mProtocol.removeSchedule(mProtocol.get_session_id(), mSchedule.UniqueID);
							if(result==0){
								MyData.getInstance().deleteSchedule(mSchedule.UniqueID, mSchedule.ServiceUID, mSchedule.Type, 0, 0);
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										GNAiring gnAiring = GNUtils.userParamToAiring(mSchedule.UserParams);
										if(gnAiring!=null){
											final long start=	DateUtils.dateToMs(gnAiring.startTime);
											final long end=	DateUtils.dateToMs(gnAiring.endTime);
											ReserveUtils.delReserve(mActivity, Integer.parseInt(mSchedule.Type), start, end, mSchedule.ServiceUID);
										}
									}
								});
								// Adds the same airing back as a recording reservation, on this
								// worker thread.
								addSchedule(1);
							}
						}
					}
				});
				th.start();
			}
			else{
				// Cancels a schedule MyData does not list as a reservation. This flow matches the
				// cancel flow in play().
				final NeoDialog dialog = new NeoDialog(mActivity);
				dialog.setTitle(R.string.warning);
				String desc = String.format(mActivity.getString(R.string.are_you_sure_you_want_to_cancel),
						mProgram.title);
				dialog.setDesc(desc);
				
				dialog.addButton(R.string.title_cancel,  new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				dialog.addButton(R.string.title_ok,new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Thread th = new Thread(new Runnable() {
							@Override
							public void run() {
								int result;

								result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);

								if(result!=0){
									if(result==Protocol.E_API_CONNECT){
										mActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												((BaseActivity)mActivity).showConnectDialog();
											}
										});
									}
								}
								else{
									result = mProtocol.removeSchedule(mProtocol.get_session_id(), mSchedule.UniqueID);
									if(result==0){
										MyData.getInstance().deleteSchedule(mSchedule.UniqueID, mSchedule.ServiceUID, mSchedule.Type, 0, 0);
										mActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												GNAiring gnAiring = GNUtils.userParamToAiring(mSchedule.UserParams);
												if(gnAiring!=null){
													final long start=	DateUtils.dateToMs(gnAiring.startTime);
													final long end=	DateUtils.dateToMs(gnAiring.endTime);
													ReserveUtils.delReserve(mActivity, Integer.parseInt(mSchedule.Type), start, end, mSchedule.ServiceUID);
												}
												// Same listener call as in play()'s cancel path,
												// after the device and local removal succeeded.
												mListener.onScheduleRemoved(mItem);
											}
										});
									}
									else{
										LogFunc.e("result : "+result);
									}
								}
							}
						});
						th.start();
						dialog.dismiss();
					}
				});
				try{
					dialog.show();
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Must run off the UI thread with a connected session and mSchedule set. type 1 adds a
	 * recording reservation and type 2 a watch reservation. It reads the service's tuning values,
	 * checks the chosen storage, adds the schedule, then saves the new record id locally and in
	 * mSchedule.
	 */
	private void addSchedule(final int type){
			int result = mProtocol.getServiceInformation(mProtocol.get_session_id(), mSchedule.ServiceUID);
			// Continues when the lookup returns 0, or when its error code is neither 119 nor
			// E_UNIQUE_ID_NOT_EXIST. Any other outcome goes to the missing-channel dialog at the
			// end.
			if(result==0 || (mProtocol.get_error_code()!=119 && mProtocol.get_error_code()!=Protocol.E_UNIQUE_ID_NOT_EXIST)){
				ServiceInformation info = mProtocol.get_service_info();
				// Every tuning value is sent to addSchedule as its decimal string, for example
				// frequency 57000 becomes "57000".
				String freq = String.valueOf(info.get_frequency());
				String channeltsid = String.valueOf(info.get_channel_ts_id());
				String sourceId = String.valueOf(info.get_source_id());
				String uniqueid = String.valueOf(info.get_unique_id());
				String vpid = String.valueOf(info.get_video_pid());
				String apid = String.valueOf(info.get_audio_pid_main());
				String apid2 = String.valueOf(info.get_audio_pid_sub());

				int priority = 0;
				int force = 0;
				// DateUtils.offset() is in milliseconds and is sent in seconds; -18000000 ms
				// becomes -18000.
				int utcTimeOffset = (int) (DateUtils.offset() / 1000);
				// The bitrate setting is stored as a string and parsed here for each schedule.
				int videoBitrate = Integer.parseInt(ApplicationHelper.getInstance().getSetupVideoBitrate());

				// The airing window comes from the schedule's UserParams. Without it, the method
				// returns before anything is scheduled or any dialog is shown.
				GNAiring gnAiring = GNUtils.userParamToAiring(mSchedule.UserParams);
				if(gnAiring==null){
					return;
				}

						// Each time is shifted to local, turned into seconds, and trimmed by one
						// second at each end. 20:00:00 to 21:00:00 becomes 20:00:01 to 20:59:59.
						long startUtcTime = (DateUtils.toLocal(DateUtils.dateToMs(gnAiring.startTime)) / 1000) + 1;//ms to sec
						long stopUtcTime = (DateUtils.toLocal(DateUtils.dateToMs(gnAiring.endTime)) / 1000) - 1;//ms to sec
						boolean found_storage = false;
						// The "auto_storage_manage_check" flag picks which preference holds the
						// target path; both fall back to "data".
						boolean auto_storage = MyPref.getInstance(mActivity).getBoolean("auto_storage_manage_check", false);

						String mediaPath = null;

						if(auto_storage){
							mediaPath = MyPref.getInstance(mActivity).getString("auto_storage_manage", "data");
						} else {
							mediaPath = MyPref.getInstance(mActivity).getString("default_recording_device", "data");
						}

						// validate storage
						mProtocol.getMediaPaths(mProtocol.get_session_id());
						// The path must match one the device reports from the getMediaPaths call
						// just before; the comparison uses exact string equality.
						List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();
						for(MediaDevice md : mediaDevices){
							if(md.get_path().equals(mediaPath)){
								found_storage = true;
								break;
							}
						}

						if(!found_storage){
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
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
									try{
										dialog.show();
									}
									catch(Exception e){
										e.printStackTrace();
									}
								}
							});
							// An unknown storage path stops here, before the add, leaving the
							// device and local data unchanged.
							return;
						}

						// UserParams is URL-encoded before it is sent. priority and force are
						// always 0 on this path.
						if(mProtocol.addSchedule(mProtocol.get_session_id(), freq, channeltsid, sourceId, uniqueid, vpid, apid, apid2, type,
								priority, force, utcTimeOffset, startUtcTime, stopUtcTime, mediaPath, URLEncoder.encode(mSchedule.UserParams), videoBitrate)==0){
							// The device's new record id replaces the old UniqueID in both MyData
							// and mSchedule, so later taps act on the new schedule.
							String id = mProtocol.getRecordId();
							MyData.getInstance().saveSchedule(id, mSchedule.ServiceUID, type+"", DateUtils.dateToMs(gnAiring.startTime), DateUtils.dateToMs(gnAiring.endTime));
							mSchedule.UniqueID = mProtocol.getRecordId();
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(type==1){
										play.setBackgroundResource(R.drawable.watching_possible);
										recording.setBackgroundResource(R.drawable.reservation_recording);
									}
									else{
										play.setBackgroundResource(R.drawable.reservations_watching);
										recording.setBackgroundResource(R.drawable.recordable);
									}
									// The type is updated on the UI thread together with the icons
									// and the new local reserve entry.
									mSchedule.Type = type+"";
									ReserveUtils.newReserve(mActivity, type, gnAiring, mSchedule.ServiceUID);
								}
							});
						}
						else{
							// Only no-space and missing-file errors get a dialog; other add
							// failures leave the banner unchanged.
							if(mProtocol.get_error_code()==Protocol.E_NOT_ENOUGH_SPACE){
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
										try{
											dialog.show();
										}
										catch(Exception e){
											e.printStackTrace();
										}
									}
								});
							}
							else if(mProtocol.get_error_code()==Protocol.E_FILE_NOT_EXIST){
								// Copied into a final local so the posted Runnable can put the
								// path into the message.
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
										try{
											dialog.show();
										}
										catch(Exception e){
											e.printStackTrace();
										}
									}
								});
							}
						}
			}
			else{
				// Shown when the service lookup failed with 119 or E_UNIQUE_ID_NOT_EXIST. OK opens
				// AContainer with type 0.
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
						try{
							dialog.show();
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
				});
			}
		}

		/**
		 * Maps mProgram.entityType to a details dialog. Kids and News reuse the movie dialog, and
		 * any other type, null included, shows nothing.
		 */
		private void showByGenre(){
			if("Movie".equals(mProgram.entityType)){
				NeoDialogProgramMovie dialog = new NeoDialogProgramMovie(mActivity, mItem);
				dialog.show();
			}
			else if("Episode".equals(mProgram.entityType)){
				NeoDialogProgramEpisode dialog = new NeoDialogProgramEpisode(mActivity, mItem);
				dialog.show();
			}
			else if("Kids".equals(mProgram.entityType)){
				NeoDialogProgramMovie dialog = new NeoDialogProgramMovie(mActivity, mItem);
				dialog.show();
			}
			else if("News".equals(mProgram.entityType)){
				NeoDialogProgramMovie dialog = new NeoDialogProgramMovie(mActivity, mItem);
				dialog.show();
			}
			else if("Show".equals(mProgram.entityType)){
				NeoDialogProgramShow dialog = new NeoDialogProgramShow(mActivity, mItem);
				dialog.show();
			}
			else if("Sports".equals(mProgram.entityType)){
				NeoDialogProgramSports dialog = new NeoDialogProgramSports(mActivity, mItem);
				dialog.show();
			}
		}
	}
