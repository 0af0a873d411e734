/*
 * Shows one airing in a banner with play, record and details buttons, and carries out those
 * buttons' requests on the device. setProgram stores mProgram and mAiring and calls refresh.
 * refresh draws the channel, text, times and thumbnail from local ActiveAndroid tables and picks
 * the button backgrounds, either from saved schedules or, for a live airing that is not a recorded
 * file, from device status fetched on a worker thread. Play and record taps check the network off
 * the UI thread, set mType, and call play or recording. Those start the player, start or stop a
 * recording, delete a file, remove a schedule, or query conflicts before addSchedule. Blocking
 * protocol calls run on plain threads and post view changes through runOnUiThread, so mForce,
 * mType and mRecordingStarted are read and written from both sides.
 */
package com.obsavel.watchair.android.mobile.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.activeandroid.query.Select;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.obsavel.watchair.android.mobile.AContainer;
import com.obsavel.watchair.android.mobile.AMain;
import com.obsavel.watchair.android.mobile.APlayer;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.BaseActivity;
import com.obsavel.watchair.android.mobile.CheckNetwork;
import com.obsavel.watchair.android.mobile.PlayerIntentItem;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.SUtils;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.Channel;
import com.obsavel.watchair.android.mobile.db.MyData;
import com.obsavel.watchair.android.mobile.db.PreferredImage;
import com.obsavel.watchair.android.mobile.db.Program;
import com.obsavel.watchair.android.mobile.db.RecordingFile;
import com.obsavel.watchair.android.mobile.db.Schedule;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.dialog.NeoDialogProgramNewEpisode;
import com.obsavel.watchair.android.mobile.dialog.NeoDialogProgramNewMovie;
import com.obsavel.watchair.android.mobile.dialog.NeoDialogProgramNewShow;
import com.obsavel.watchair.android.mobile.dialog.NeoDialogProgramNewSports;
import com.obsavel.watchair.android.mobile.dialog.NeoNewConflict;
import com.obsavel.watchair.android.mobile.dialog.NeoNewResolve;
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
import com.obsavel.watchair.android.mobile.protocol.storage.RecInfo;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.protocol.storage.StatusAll;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.LibFileIO;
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
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * The banner view is inflated once in the constructor and reused, so callers change only which
 * airing it shows. The IResponseListener callbacks are empty, so results of the add-schedule
 * request started in the constructor are not used by this class.
 */
public class BannerViewNew extends IBannerView implements View.OnClickListener, IResponseListener {

	private static final String TAG = "BannerViewNew";

	/**
	 * mProtocol is created once per banner from the stored login. Each device call below reads
	 * mProtocol.get_session_id() for its session and get_error_code() right after a failure, so
	 * calls made on different threads all go through this one object.
	 */
	ProtocolManager mProtocolManager = null;
	Protocol mProtocol = null;

	/**
	 * Backgrounds of the record button. setRecodingIcon takes these values, and mType holds
	 * STATE_RECORDABLE after a record tap.
	 */
	private final int STATE_RECORDING = 0x00000000;
	private final int STATE_RECORDABLE = 0x00000001;
	private final int STATE_RES_RECORDING = 0x00000002;
	private final int STATE_RECORDING_DELETE = 0x00000003;
	/**
	 * Backgrounds of the play button. They reuse the values 0 to 2, so a value alone does not say
	 * which button it means. mType holds STATE_RES_WATCHING (2) after a play tap, which is what
	 * the icon-reset branches compare against.
	 */
	private final int STATE_WATCHING = 0x00000000;
	private final int STATE_WATCHABLE = 0x00000001;
	private final int STATE_RES_WATCHING = 0x00000002;

	/**
	 * Set only after the user drops an existing schedule in the conflict dialog. The next
	 * successful addSchedule shows NeoNewResolve with this profile once, then clears both fields.
	 */
	private boolean mIsConflicted = false;
	private String mConflictedProfile = null;

	/**
	 * Root view inflated from R.layout.banner, handed out by getView and used as the parent for
	 * the findViewById lookups below.
	 */
	private View mView = null;

	private QuestrialTextView banner_title;
	private QuestrialTextView banner_sub_title;
	private QuestrialTextView banner_desc;
	private QuestrialTextView banner_status_message;
	private ImageView banner_image;

	/**
	 * mProgram and mAiring are set together by the setProgram methods. refresh and onClick do
	 * nothing while mProgram is null, and the other methods assume mAiring is set whenever
	 * mProgram is.
	 */
	private Program mProgram = null;
	private Airing mAiring = null;

	private Activity mActivity = null;

	/**
	 * Play, record and details buttons. Their background resource is the only state shown to the
	 * user, and it is changed from several threads through runOnUiThread.
	 */
	private View watching;
	private View recording;
	private View more;

	/**
	 * Kind of schedule the last tap asked for: STATE_RES_WATCHING from play, STATE_RECORDABLE from
	 * record. addSchedule saves it as the local schedule type, and the icon-reset branches use it
	 * to pick which button to restore.
	 */
	private int mType = STATE_RECORDABLE;
	/**
	 * Sent as the force flag to startStreamingData and startRecording. It becomes "1" when the
	 * user agrees to take over a device already in use, and a fresh record tap on a live airing
	 * sets it back to "0".
	 */
	private String mForce = "0";
	/**
	 * URI of the image refresh loaded for the current airing, passed to the player as pvr_image.
	 * It stays null when neither a recording thumbnail nor a preferred image was found.
	 */
	private String mThumbnail = null;
	/**
	 * Channel label built by refresh, for example "Ch.7.1 CALL", passed to the player as
	 * pvr_channel.
	 */
	private String mChannelName = null;

	/**
	 * Add-schedule request sent once per banner from the constructor. Its results come back to the
	 * empty callbacks of this class.
	 */
	private ReqAddSchedule mReqAddSchedule = null;

	/**
	 * mListener is told when the player is launched, when a recorded file is deleted and, from
	 * getRecordingState, whether TVoIP is enabled. Some calls check it for null and some do not.
	 */
	private OnChancedListener mListener = null;
	/**
	 * True while a live recording of this airing is believed to be running. A record tap on a live
	 * airing uses it to choose stopRecording or startRecording. It is set from both worker threads
	 * and the UI thread.
	 */
	private boolean mRecordingStarted = false;

	/**
	 * Builds the banner for the given activity. The user and profile come from the "email" and
	 * "nickname" preferences, with an empty string when unset. The layout is inflated, all three
	 * buttons route their clicks to onClick, and the add-schedule request is sent right away.
	 */
	public BannerViewNew(Activity activity, OnChancedListener l) {
		mListener = l;

		mThumbnail = null;
		// The protocol manager is taken from the application singleton, so every banner shares its
		// host address, which the conflict queries build their URLs from.
		mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
		String userId = MyPref.getInstance(activity).getString("email", "");
		String profileId= MyPref.getInstance(activity).getString("nickname", "");
		mProtocol = mProtocolManager.createProtocol(userId, profileId);

		mActivity = activity;

		mView = activity.getLayoutInflater().inflate(R.layout.banner, null);

		banner_title = (QuestrialTextView) mView.findViewById(R.id.banner_title);
		banner_sub_title = (QuestrialTextView) mView.findViewById(R.id.banner_sub_title);
		banner_desc = (QuestrialTextView) mView.findViewById(R.id.banner_desc);
		banner_status_message = (QuestrialTextView) mView.findViewById(R.id.banner_status_message);
		banner_image = (ImageView) mView.findViewById(R.id.banner_image);

		watching = mView.findViewById(R.id.play);
		recording = mView.findViewById(R.id.recording);
		more = mView.findViewById(R.id.more);

		watching.setOnClickListener(this);
		recording.setOnClickListener(this);
		more.setOnClickListener(this);

		// The request is given this object as its listener, so its success and error results
		// arrive at onReqResponseSucc and onReqResponseError.
		mReqAddSchedule = new ReqAddSchedule(mActivity, this);
		if (null != mReqAddSchedule) {
			mReqAddSchedule.request_add_schedule();
		}
	}

	/**
	 * Nothing is done with the result of the add-schedule request. The banner's icons come from
	 * refresh and the device calls instead.
	 */
	@Override
	public void onReqResponseSucc(ExtraGetMultipleOk result) {

	}

	@Override
	public void onReqResponseError() {

	}

	/**
	 * Redraws the banner from mProgram, mAiring and the local tables. Nothing changes when
	 * mProgram is null or no Channel row matches mAiring.channelId. It touches views directly, so
	 * it must run on the UI thread; setProgram and setProgramForBeforeSchedule call it there.
	 */
	@Override
	public void refresh() {
		if (mProgram != null) {
			// The channel is looked up by row ID equal to the airing's channelId, with the number
			// placed straight into the where clause.
			Channel channel = new Select().from(Channel.class).where("ID = " + mAiring.channelId).executeSingle();
			LibDebug.e(TAG, "channel " + channel);
			if (channel != null) {
				// Title line: major channel, then ".minor" when a minor number exists, then the
				// program title. Major "7", minor "1" and title "News" give "7.1 News". An empty
				// minor gives "7 News".
				String title = channel.major_channel;
				if (!TextUtils.isEmpty(channel.minor_channel)) {
					title += "." + channel.minor_channel;
				}
				title += " " + mProgram.title;
				banner_title.setText(title);
				banner_sub_title.setText(mProgram.shortDescription);
				banner_desc.setText(mProgram.longDescription);
				// The long description may be taller than its view, so a scrolling movement method
				// lets the user scroll it in place.
				banner_desc.setMovementMethod(new ScrollingMovementMethod());

				// shortDesc와 longDesc와 안의 내용이 같거나 할 경우, shortDesc를 보이지 않도록.
				if (!TextUtils.isEmpty(mProgram.shortDescription) &&
						!TextUtils.isEmpty(mProgram.longDescription) &&
						mProgram.shortDescription.equals(mProgram.longDescription)) {
					// INVISIBLE keeps the subtitle's space in the layout, so hiding it does not
					// move the views around it.
					banner_sub_title.setVisibility(View.INVISIBLE);
				} else {
					banner_sub_title.setVisibility(View.VISIBLE);
				}

				// Status-line label: "Ch." plus the channel number, then the affiliate call sign,
				// or the plain call sign when that is empty, or no suffix when both are empty.
				// Major "7", minor "1" and call sign "CALL" give "Ch.7.1 CALL".
				title = "Ch.";
				title += channel.major_channel;
				if (!TextUtils.isEmpty(channel.minor_channel)) {
					title += "."+ channel.minor_channel;
				}
				if (!TextUtils.isEmpty(channel.affiliateCallSign)) {
					title += " " + channel.affiliateCallSign;
				} else if (!TextUtils.isEmpty(channel.callSign)) {
					title += " " + channel.callSign;
				}
				// Kept for play, which hands the same label to the player.
				mChannelName = title;

				// Start and end are shifted with DateUtils.toLocal before formatting. The result
				// reads like "3/5 8:00 PM - 3/5 9:00 PM" and is appended to the channel label.
				String status_message = String.format("%s - %s",
						DateUtils.msToDate(DateUtils.toLocal(mProgram.startTime), "M/d h:mm aa"),
						DateUtils.msToDate(DateUtils.toLocal(mProgram.endTime), "M/d h:mm aa")
				);

				banner_status_message.setText(title + " " + status_message);

				// Cleared first, so a thumbnail from the previously shown airing is not passed to
				// the player when this one has none.
				mThumbnail = null;

				// A recorded airing shows its recording file's thumbnail. Other airings show the
				// program's preferred image, loaded through GNUtils.getImage, while mThumbnail
				// keeps the stored uri as it is.
				if (mAiring.isRecording) {
					RecordingFile rf = new Select().from(RecordingFile.class).where("airingId = " + mAiring.getId()).executeSingle();
					if (rf != null) {
						Glide.with(mActivity).load(rf.thumbnailUri).diskCacheStrategy(DiskCacheStrategy.ALL).bitmapTransform(new CenterCrop(mActivity)).into(banner_image);
						mThumbnail = rf.thumbnailUri;
					}
				} else {
					PreferredImage preferredImage = new Select().from(PreferredImage.class).where("programId = " + mProgram.getId()).executeSingle();
					if (preferredImage != null) {
						Glide.with(mActivity).load(GNUtils.getImage(preferredImage.uri)).diskCacheStrategy(DiskCacheStrategy.ALL).bitmapTransform(new CenterCrop(mActivity)).into(banner_image);
						mThumbnail = preferredImage.uri;
					}
				}

				// Redraws the image view after the load request.
				banner_image.invalidate();

				// For a live airing that is not a recorded file, the device is asked whether it is
				// already recording. Pending connect, service-information, streaming and status
				// requests are cancelled first, and the record icon is set later by
				// getRecordingState.
				if (!mAiring.isRecording && isPlayNow()) {
					ApplicationHelper.getInstance().getRequestQueue().cancelAll(RequestTag.REQUEST_TAG_CONNECT);
					ApplicationHelper.getInstance().getRequestQueue().cancelAll(RequestTag.REQUEST_TAG_GET_SERVICE_INFORMATION);
					ApplicationHelper.getInstance().getRequestQueue().cancelAll(RequestTag.REQUEST_TAG_START_STREAMING_DATA);
					ApplicationHelper.getInstance().getRequestQueue().cancelAll(RequestTag.REQUEST_TAG_GET_STATUS_ALL);

					getRecordingState();
				} else {
					// Otherwise the icons come from the local schedule list. The reservation check
					// sets the play icon first, and the recording checks that follow may replace
					// it. A reserved airing that is also a recorded file ends with
					// watching_possible and recording_delete.
					if (MyData.getInstance().isReservation(mAiring.serviceInformationId, mAiring.startTime, mAiring.endTime)) {
						watching.setBackgroundResource(R.drawable.reservations_watching);  // STATE_RES_WATCHING
						recording.setBackgroundResource(R.drawable.recordable); // STATE_RECORDABLE
					} else {
						watching.setBackgroundResource(R.drawable.watching_possible);  // STATE_WATCHABLE
					}

					// A recorded file wins over a scheduled recording, and a scheduled recording
					// over a plain recordable state. Both of the first two cases show the play
					// button as watchable.
					if (mAiring.isRecording) {
						recording.setBackgroundResource(R.drawable.recording_delete); // STATE_RECORDING_DELETE
						watching.setBackgroundResource(R.drawable.watching_possible);  // STATE_WATCHABLE
					} else if (MyData.getInstance().isRecording(mAiring.serviceInformationId, mAiring.startTime, mAiring.endTime)) {
						recording.setBackgroundResource(R.drawable.reservation_recording);  // STATE_RES_RECORDING
						watching.setBackgroundResource(R.drawable.watching_possible);  // STATE_WATCHABLE
					} else {
						recording.setBackgroundResource(R.drawable.recordable);  // STATE_RECORDABLE
					}
				}
			}
		}
	}

	/**
	 * Returns true only when the context is non-null and the home-network running file exists.
	 * getRecordingState skips its device query when this returns true.
	 */
	public boolean getFile(Context context) {
		boolean bRes = false;

		if (context == null) {
			LibDebug.e(TAG, "getFile(), context is null...");
			return bRes;
		}

		// The path comes from LibFileIO. parseLine treats a null or empty path as "no file".
		String strPath = LibFileIO.getHomeNetworkRunningFilePath(context);

		bRes = parseLine(strPath);

		return bRes;
	}

	/**
	 * Returns false for a null or empty path, otherwise whether a file exists at that path. The
	 * file's contents are not read.
	 */
	private boolean parseLine(String str) {
		boolean bRes = false;

		if (str == null || str.length() < 1)
			return bRes;

		bRes = LibFileIO.isFileExist(str);

		return bRes;
	}

	/** 레코딩 스테이트를 갖고와서 아이콘을 설정한다. */
	private void getRecordingState() {
		LibDebug.d(TAG, "watchair connect for getRecordingState");
		// When the running file exists, the device is not contacted and the icons stay as refresh
		// left them. Otherwise a worker thread connects, reads the status, and posts the record
		// icon.
		if (getFile(mActivity.getApplicationContext())) {
			LibDebug.e(TAG, "Screen OFF => background connect popup block");
		} else {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// Connects with the device ID, the value 1 and the configured timeout. A
					// failure other than E_API_CONNECT leaves the icons unchanged. E_API_CONNECT
					// posts showConnectDialog, which needs mActivity to be a BaseActivity.
					int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
					if ( result != 0 ) {
						if (result == Protocol.E_API_CONNECT) {
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									((BaseActivity)mActivity).showConnectDialog();
								}
							});
						}
					} else {
						// Status is read with the session id set by the connect above, so this
						// call has to follow a successful connect.
						result = mProtocol.getStatusAll(mProtocol.get_session_id());
						if (result != 0 ) {
							setRecodingIcon(STATE_RECORDABLE);
							Log.e(TAG, "getStatusAll network error [" + String.valueOf(result) + "]");
						} else {
							StatusAll statusAll = mProtocol.get_status_all();

							// A failed status call and a null status both fall back to the
							// recordable icon.
							if (statusAll == null) {
								setRecodingIcon(STATE_RECORDABLE);
								Log.e(TAG, "getStatusAll is null");
							} else {
								if (statusAll != null) {
									// The user holding the stream is saved to "user_id" and
									// "user_profile" only when both values are non-empty.
									// startRecording and stopRecording read "user_profile" to name
									// that user in their warning dialogs.
									if (statusAll.getStreamingtatus() != null) {
										String userId = statusAll.getStreamingtatus().getUserId();
										String userProfile = statusAll.getStreamingtatus().getUserProfile();

										if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userProfile)) {
											MyPref.getInstance(mActivity).putString("user_id", userId);
											MyPref.getInstance(mActivity).putString("user_profile", userProfile);
										}
									}
								}

								// TVoIP availability is reported before the recording check, so
								// the listener hears it even when no recording is found.
								if (mListener != null) {
									mListener.onWatchAirTVoIPEnable(statusAll.getTVoIPOnOffEnable());
								}
								// A recording status of 0 means nothing is recording:
								// mRecordingStarted is cleared and the record button shows
								// recordable.
								if (statusAll.getRecordingtatus().getStatus() == 0) {
									mRecordingStarted = false;
									setRecodingIcon(STATE_RECORDABLE);
									Log.e(TAG, "getRecordingState return RecordingStatus.status");
								} else {
									ArrayList<RecInfo> recInfos = statusAll.getRecordingtatus().getRecInfoList();
									if (recInfos == null || recInfos.isEmpty()) {
										mRecordingStarted = false;
										setRecodingIcon(STATE_RECORDABLE);
									} else {
										// Each recording entry stores its user in the preferences,
										// then the first JSON object of its user params is parsed
										// as a GNChannel and its stationId is compared with this
										// airing's. A match posts STATE_RECORDING and stops the
										// scan. If no entry matches, the record icon keeps its
										// previous background.
										for (int i = 0; i < recInfos.size(); i++) {
											String userId = recInfos.get(i).getUserID();
											String userProfile = recInfos.get(i).getUserProfile();

											if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userProfile)) {
												MyPref.getInstance(mActivity).putString("user_id", userId);
												MyPref.getInstance(mActivity).putString("user_profile", userProfile);
											}

											String userParam = recInfos.get(i).getUserParams();
											// An empty user params string, an empty JSON array or
											// a non-numeric stationId returns from run, so entries
											// after it are not checked.
											if (TextUtils.isEmpty(userParam)) return;

											GNChannel channel = new GNChannel();
											try {
												JSONArray array = new JSONArray(userParam);
												if (array == null || array.length() == 0) return;
												JSONObject job = array.getJSONObject(0);
												channel.parse(job);

												// Station ids are compared as longs:
												// mAiring.stationId 12345 matches a parsed stationId
												// "12345".
												long stationId = mAiring.stationId;
												if (!SUtils.isStringLong(channel.stationId)) return;
												long stationId2 = Long.valueOf(channel.stationId);

												if (stationId == stationId2) {
													setRecodingIcon(STATE_RECORDING);
													Log.e(TAG, "getRecordingState return stationId == stationId2");
													return;
												}
											} catch (NullPointerException e) {
												e.printStackTrace();
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
						}
					}
				}
			});
			t.start();
		}
	}

	/**
	 * Posts the record-button background for the given state to the UI thread. STATE_RECORDING
	 * also sets mRecordingStarted; no state clears it here, and a value outside the four constants
	 * changes nothing.
	 */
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

	/**
	 * Posts the play-button background. Only STATE_WATCHING changes it; other values do nothing.
	 */
	private void setWatchingIcon(final int state) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (state == STATE_WATCHING) {
					watching.setBackgroundResource(R.drawable.watching);
				}
			}
		});
	}

	/**
	 * Loads the airing like setProgram but hides all three buttons in every case, so the banner
	 * shows only text and image. A null airing or one with no row id leaves mProgram and mAiring
	 * as they were.
	 */
	@Override
	public void setProgramForBeforeSchedule(Airing airing) {
		if (airing == null) {
			watching.setVisibility(View.GONE);
			recording.setVisibility(View.GONE);
			more.setVisibility(View.GONE);
		} else if (airing.getId() == null) {
			watching.setVisibility(View.GONE);
			recording.setVisibility(View.GONE);
			more.setVisibility(View.GONE);
		} else {
			watching.setVisibility(View.GONE);
			recording.setVisibility(View.GONE);
			more.setVisibility(View.GONE);
			// The Program row is found by airingId. If none exists, mProgram becomes null, refresh
			// draws nothing, and button taps are ignored.
			Program item = new Select().from(Program.class).where("airingId = " + airing.getId()).executeSingle();
			mProgram = item;
			mAiring = airing;
			refresh();
		}
	}

	/**
	 * Shows all three buttons and redraws for an airing that has a row id. A null airing or one
	 * without an id only hides the buttons and keeps the previous mProgram and mAiring.
	 */
	@Override
	public void setProgram(Airing airing) {
		if (airing == null) {
			watching.setVisibility(View.GONE);
			recording.setVisibility(View.GONE);
			more.setVisibility(View.GONE);
		} else if (airing.getId() == null) {
			watching.setVisibility(View.GONE);
			recording.setVisibility(View.GONE);
			more.setVisibility(View.GONE);
		} else {
			watching.setVisibility(View.VISIBLE);
			recording.setVisibility(View.VISIBLE);
			more.setVisibility(View.VISIBLE);
			Program item = new Select().from(Program.class).where("airingId = " + airing.getId()).executeSingle();
			mProgram = item;
			mAiring = airing;
			refresh();
		}
	}

	@Override
	public void onSetStartStreamingData() {
		// When a cast session with a remote media client is active, no local streaming is started.
		CastContext castContext = CastContext.getSharedInstance(mActivity);
		CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
		if (castSession != null && castSession.getRemoteMediaClient() != null) {
			LibDebug.e(TAG, "chromecast connected");
			return;
		}

		// Uses the session id from an earlier connect; no connect is made here. The worker thread
		// first reads the airing's service information, then starts streaming with its tuning
		// values.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				int result = mProtocol.getServiceInformation(mProtocol.get_session_id(), mAiring.serviceInformationId);
				if (result == 0) {
					ServiceInformation si = mProtocol.get_service_info();
					if (si != null) {
						String freq = String.valueOf(si.get_frequency());
						String channeltsid = String.valueOf(si.get_channel_ts_id());
						String sourceId = String.valueOf(si.get_source_id());
						String vpid = String.valueOf(si.get_video_pid());
						String apid = String.valueOf(si.get_audio_pid_main());
						String apid2 = "0";
						// The second audio pid is sent only when there is more than one audio
						// track; otherwise "0" is sent.
						if (si.get_audio_track_count() > 1) {
							apid2 = String.valueOf(si.get_audio_pid_sub());
						}
						// The bitrate setting is parsed as an Integer. A non-numeric setting
						// throws NumberFormatException on this worker thread.
						int videoBitrate = Integer.valueOf(ApplicationHelper.getInstance().getSetupVideoBitrate());
						// The last argument is "1" here, while startRecording passes "0" in the
						// same position. mForce carries any takeover the user agreed to earlier.
						result = mProtocol.startStreamingData(mProtocol.get_session_id(), mForce, freq, channeltsid, sourceId, si.get_unique_id(), vpid, apid, apid2, videoBitrate, "1");

						if (result != 0) {
							if (result == 1001) {
								Log.e("Eileen_Debug", "REQUEST startStreamingData => CANCELED");
							}
						}
					}
				} else if (result == Protocol.E_API_CANCELED){
					Log.e("Eileen_Debug", "REQUEST getServiceInformation => CANCELED");
				}
			}
		});
		t.start();
	}

	@Override
	public View getView() {
		return mView;
	}

	/**
	 * Taps are ignored until setProgram has loaded a program. Play and record first check the
	 * network on a worker thread with a loading indicator shown, then hide it on the UI thread.
	 * They set mType and run play or recording only when the check passes.
	 */
	@Override
	public void onClick(View v) {
		if (mProgram != null) {
			if (v.getId() == R.id.play){
				MyUtils.showLoading(mActivity);
				Thread t = new Thread(new Runnable() {
					public void run () {
						if ( CheckNetwork.onCheckNetwork(mActivity, mProtocol)) {
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									MyUtils.hideLoading();
									// mType is set before play so that any schedule play adds, and
									// any icon it resets, is treated as a watch reservation.
									mType = STATE_RES_WATCHING;
									play();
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
				});
				t.start();
			} else if (v.getId() == R.id.recording){
				MyUtils.showLoading(mActivity);
				Thread t = new Thread(new Runnable() {
					public void run () {
						if ( CheckNetwork.onCheckNetwork(mActivity, mProtocol)) {
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									MyUtils.hideLoading();
									// mType is set before recording so that schedules added down
									// this path are saved as recording reservations.
									mType = STATE_RECORDABLE;
									recording();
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
				});
				t.start();
			} else if (v.getId() == R.id.more) {
				// When the account has expired, a warning is shown instead of the details. Its OK
				// button calls setToExpired, which needs mActivity to be an AMain.
				if ( MyUtils.isExpired(mActivity)) {
					final NeoDialog dialog = new NeoDialog (mActivity);
					dialog.setTitle( R.string.warning );
					dialog.setDesc(R.string.available_after_activation);
					dialog.addButton( R.string.title_cancel, new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							dialog.dismiss();
						}
					});
					dialog.addButton( R.string.ok, new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							((AMain)mActivity).setToExpired() ;
							dialog.dismiss();
						}
					});
					// show can throw BadTokenException when the activity's window is no longer
					// valid, so failures are caught and only logged.
					try {
						dialog.show();
					} catch (  WindowManager.BadTokenException e )  {
						e.printStackTrace();
					} catch ( Exception e )  {
						e.printStackTrace();
					}
				} else {
					showByGenre();
				}
			}
		}
	}

	/**
	 * Runs on the UI thread. It cancels queued connect, service-information, streaming and status
	 * requests, then branches. A recorded file goes to the player; a live airing goes to the
	 * player in live mode. A future airing that is already reserved for watching has its
	 * reservation removed. A future airing scheduled for recording has that schedule swapped for a
	 * watch reservation. Any other future airing is checked for conflicts before addSchedule.
	 */
	private void play() {

		ApplicationHelper.getInstance().getRequestQueue().cancelAll(RequestTag.REQUEST_TAG_CONNECT);
		ApplicationHelper.getInstance().getRequestQueue().cancelAll(RequestTag.REQUEST_TAG_GET_SERVICE_INFORMATION);
		ApplicationHelper.getInstance().getRequestQueue().cancelAll(RequestTag.REQUEST_TAG_START_STREAMING_DATA);
		ApplicationHelper.getInstance().getRequestQueue().cancelAll(RequestTag.REQUEST_TAG_GET_STATUS_ALL);

		if (mAiring.isRecording) {
			// With no RecordingFile row for the airing, the tap does nothing.
			RecordingFile rf = new Select().from(RecordingFile.class).where("airingId = " + mAiring.getId()).executeSingle();
			if (rf != null) {
				Intent intent = new Intent(mActivity.getApplicationContext(), APlayer.class);
				intent.putExtra("pvr_url", rf.streamingUri);
				intent.putExtra("pvr_title", mAiring.title);
				if (mThumbnail != null) {
					intent.putExtra("pvr_image", mThumbnail);
				}

				if (mProgram != null) {
					if (mProgram.title != null) {
						intent.putExtra("pvr_chrome_title", mProgram.title);
					}
					if (mProgram.shortDescription != null) {
						intent.putExtra("pvr_chrome_desc", mProgram.shortDescription);
					}
				}
				if (mChannelName != null) {
					intent.putExtra("pvr_channel", mChannelName);
				}
				// The listener is told before the player activity starts. The request code tells
				// the caller the player was opened for a recorded file.
				mListener.onAPlayerStart();
				mActivity.startActivityForResult(intent, PlayerIntentItem.PLAYER_REQUEST_CODE_START_RECORDING);
			}
		} else {
			// Live airing: the worker thread only posts back to the UI thread, which hides the
			// loading indicator and starts the player with the service, airing and program ids
			// under the live request code.
			if (isPlayNow()) {
				MyUtils.showLoading(mActivity);
				Thread t = new Thread(new Runnable() {
					public void run () {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyUtils.hideLoading();
								RecordingFile rf = new Select().from(RecordingFile.class).where("airingId = " + mAiring.getId()).executeSingle();
								Intent intent = new Intent(mActivity.getApplicationContext(), APlayer.class);
								intent.putExtra("service_information_id", mAiring.serviceInformationId);
								intent.putExtra("airing_id", mAiring.getId());
								intent.putExtra("program_id", mProgram.getId());
								if (mThumbnail != null) {
									intent.putExtra("pvr_image", mThumbnail);
								}

								if (mProgram != null) {
									if (mProgram.title != null) {
										intent.putExtra("pvr_chrome_title", mProgram.title);
									}
									if (mProgram.shortDescription != null) {
										intent.putExtra("pvr_chrome_desc", mProgram.shortDescription);
									}
								}
								if (mChannelName != null) {
									intent.putExtra("pvr_channel", mChannelName);
								}
								mListener.onAPlayerStart();
								mActivity.startActivityForResult(intent, PlayerIntentItem.PLAYER_REQUEST_CODE_START_LIVE);
							}
						});
					}
				});
				t.start();
			} else if (MyData.getInstance().isReservation(mAiring.serviceInformationId, mAiring.startTime, mAiring.endTime)) {
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						final Schedule item = MyData.getInstance().getReservation(mAiring.serviceInformationId, mAiring.startTime, mAiring.endTime);
						if (item != null) {
							if (mProtocol.removeSchedule(mProtocol.get_session_id(), item.uniqueID) == 0) {
								MyData.getInstance().deleteSchedule(item.uniqueID, null, null, 0, 0);
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// mType is STATE_RES_WATCHING after a play tap, so this
										// resets the play icon to watchable. The record-button
										// branch applies when mType is STATE_RECORDABLE.
										if (mType == STATE_RECORDABLE) {
											recording.setBackgroundResource(R.drawable.recordable); // STATE_RECORDABLE
										} else if (mType == STATE_RES_WATCHING) {
											watching.setBackgroundResource(R.drawable.watching_possible);	// STATE_WATCHABLE
										}
										// The local reservation is deleted using the schedule's
										// own type (parsed from its string), times and service id.
										ReserveUtils.delReserve(mActivity, Integer.parseInt(item.type), item.startTime, item.endTime, item.serviceUID);
									}
								});
							}
						}
					}
				});
				th.start();
			} else if (MyData.getInstance().isRecording(mAiring.serviceInformationId, mAiring.startTime, mAiring.endTime)) {
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						final Schedule schedule = MyData.getInstance().getRecording(mAiring.serviceInformationId, mAiring.startTime, mAiring.endTime);
						if (mProtocol.removeSchedule(mProtocol.get_session_id(), schedule.uniqueID) == 0) {
							MyData.getInstance().deleteSchedule(schedule.uniqueID, schedule.serviceUID, schedule.type, 0, 0);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ReserveUtils.delReserve(mActivity, 1, mAiring.startTime, mAiring.endTime, mAiring.serviceInformationId);
								}
							});
							// addSchedule runs its blocking device calls on this worker thread.
							// Its type argument and mType are both STATE_RES_WATCHING on this
							// path.
							addSchedule(STATE_RES_WATCHING);
						}
					}
				});
				th.start();
			} else {
				// Asks the device for schedules that overlap this airing before adding one. The
				// URL carries the session id and the airing's times in whole seconds after
				// toLocal: 1,700,000,000,000 ms becomes 1700000000.
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						StringBuffer url = new StringBuffer();
						url.append(mProtocolManager.get_host_addr());
						url.append("/mml.do?cmd=getconflictedschedulelist");
						url.append("&sessionid="+mProtocol.get_session_id());
						url.append("&startutctime="+ DateUtils.toLocal(mAiring.startTime)/1000);
						url.append("&stoputctime="+ DateUtils.toLocal(mAiring.endTime)/1000);
						String response = MyClient.getInstance().requestSync(url.toString(), RequestTag.REQUEST_TAG_GET_CONFLICTED_SCHEDULE_LIST);
						// An empty response ends the thread without adding a schedule.
						if (!TextUtils.isEmpty(response)) {
							Serializer serializer = new Persister();
							try {
								final XMLSchedules schedules = serializer.read(XMLSchedules.class, response);

								// A null result, body or list also ends the thread without adding
								// anything.
								if (schedules == null) return;
								if (schedules.scheduleBody == null) return;
								if (schedules.scheduleBody.ScheduleList == null) return;

								// Each conflicting item gets showConflict on the UI thread, and no
								// schedule is added here. Adding waits for the user's choice in
								// the conflict dialog.
								if (!schedules.scheduleBody.ScheduleList.scheduleItem.isEmpty()) {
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
							} catch ( Exception e ) {
								e.printStackTrace();
							}
							// Reached when the list is empty or parsing threw. The schedule is
							// added with the type set by the tap.
							addSchedule(mType);
						}
					}
				});
				th.start();
			}
		}
	}

	/**
	 * Decides what to do with one conflicting schedule from the device. Its user params are parsed
	 * as JSON; the first object becomes a GNChannel, and that channel's first airing is compared
	 * with mAiring. If start, end and station all match, the conflict is this same airing already
	 * scheduled, so it is removed (a toggle) and no dialog appears. Otherwise, or after a JSON
	 * error, NeoNewConflict asks the user.
	 */
	private void showConflict(final XMLScheduleItem item) {
		Log.e(TAG, "showConflict");
		GNChannel channel = new GNChannel();
		try {
			JSONArray array = new JSONArray(item.UserParams);
			if (array == null || array.length() == 0) return;
			JSONObject job = array.getJSONObject(0);
			channel.parse(job);

			List<GNAiring> airings = channel.airings;
			if (airings == null) return;
			if (airings.isEmpty()) return;

			// The station id lives on the channel object, so it is copied onto the airing before
			// the comparison.
			GNAiring gnAiring = airings.get(0);
			gnAiring.stationId = channel.stationId;

			// Both times are converted to milliseconds so they compare directly with mAiring's
			// startTime and endTime.
			final long start = DateUtils.dateToMs(gnAiring.startTime);
			final long end = DateUtils.dateToMs(gnAiring.endTime);
			// All three must match. Equal times with station "501" against mAiring.stationId 502
			// leave isDuplicated false, and the dialog is shown.
			boolean isDuplicated = true;
			if (start != mAiring.startTime) isDuplicated = false;
			if (end != mAiring.endTime) isDuplicated = false;
			if (!gnAiring.stationId.equals(String.valueOf(mAiring.stationId))) isDuplicated = false;

			// The duplicate is removed on a worker thread. Local cleanup and icon reset happen
			// only when the device returns 0, and the method returns without a dialog.
			if (isDuplicated) {
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						if (mProtocol.removeSchedule(mProtocol.get_session_id(), item.UniqueID) == 0) {
							MyData.getInstance().deleteSchedule(item.UniqueID, null, null, 0, 0); // uniqueID, serviceUID, type, startTime, endTime
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (mType == STATE_RECORDABLE) {
										recording.setBackgroundResource(R.drawable.recordable); // STATE_RECORDABLE
									} else if (mType == STATE_RES_WATCHING) {
										watching.setBackgroundResource(R.drawable.watching_possible); // STATE_WATCHABLE
									}
									// The reservation entry is deleted with the parsed start and
									// end, the item's Type parsed as an int, and its ServiceUID.
									ReserveUtils.delReserve(mActivity, Integer.parseInt(item.Type), start, end, item.ServiceUID);
								}
							});
						}
					}
				});
				th.start();

				// An empty JSON array or an airing list that is null or empty returns before this
				// point, and no dialog is shown for that item.
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Keeping the current schedule does nothing, so the new airing is not added.
		new NeoNewConflict(mActivity, mAiring, item, new NeoNewConflict.OnSelectListener() {
			@Override
			public void onSelectCurrent(Airing current, XMLScheduleItem existing) {}

			// Choosing the new airing removes the existing schedule on a worker thread. When that
			// succeeds, the local row and reservation entry are deleted, the conflict is noted for
			// NeoNewResolve, and addSchedule runs on the same thread.
			@Override
			public void onSelectExisting(final Airing current, final XMLScheduleItem existing) {
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						int result = mProtocol.removeSchedule(mProtocol.get_session_id(), existing.UniqueID);
						if (result == 0) {
							MyData.getInstance().deleteSchedule(existing.UniqueID, mAiring.serviceInformationId, "" + mType, mAiring.startTime, mAiring.endTime);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									GNAiring gnAiring = GNUtils.userParamToAiring(existing.UserParams);
									if (gnAiring == null) return;
									final long startTime = DateUtils.dateToMs(gnAiring.startTime);
									final long endTime = DateUtils.dateToMs(gnAiring.endTime);
									ReserveUtils.delReserve(mActivity, Integer.valueOf(existing.Type), startTime, endTime, existing.ServiceUID);
								}
							});
							// Set before addSchedule so that its success branch can report whose
							// schedule was dropped.
							mConflictedProfile = existing.UserProfile;
							mIsConflicted = true;
							addSchedule(mType);
						}
					}
				});
				th.start();
			}
		}).show();
	}

	/**
	 * Starts recording the live airing on the device. It shows loading, then on a worker thread
	 * builds the file name and user params, reads the service information, starts streaming with
	 * force flag mForce, and checks the storage path. It then calls startRecording on one path or
	 * on each device in turn. Failures are turned into dialogs, some of which rerun this method
	 * with mForce set to "1".
	 */
	private void startRecording() {
		MyUtils.showLoading(mActivity);
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				// The airing row is reloaded by id, and its title and times are used for the file
				// name, user params and duration.
				Airing airing = new Select().from(Airing.class).where("ID = " + mAiring.getId()).executeSingle();
				// An underscore is added, special characters are removed, and longer names are
				// cut. A cleaned name of 14 characters keeps its first 10 and gets "..." appended,
				// 13 characters in all.
				String filename = airing.title+"_";
				filename = MyUtils.removeSpecialCharacters(filename);
				if (filename.length() > 10) {
					filename = filename.substring(0, 10);
					filename += "...";
				}
				// The file name and the airing's JSON user params are URL-encoded because both are
				// sent as request parameters.
				filename = URLEncoder.encode( filename );
				String userParam = ProtocolUtils.toJson(airing);
				LogFunc.e("userParam :" + userParam);
				userParam = URLEncoder.encode( userParam );

				// Error code 119 or E_UNIQUE_ID_NOT_EXIST after a failed lookup shows a dialog
				// whose OK button opens AContainer with type 0. Other failures go on to read
				// get_service_info.
				if (mProtocol.getServiceInformation(mProtocol.get_session_id(), airing.serviceInformationId) != 0 && (mProtocol.get_error_code() == 119 || mProtocol.get_error_code() == Protocol.E_UNIQUE_ID_NOT_EXIST)) {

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
				} else {
					ServiceInformation si = mProtocol.get_service_info();
					if (si != null) {
						String freq = String.valueOf(si.get_frequency());
						String channeltsid = String.valueOf(si.get_channel_ts_id());
						String sourceId = String.valueOf(si.get_source_id());
						String vpid = String.valueOf(si.get_video_pid());
						String apid = String.valueOf(si.get_audio_pid_main());
						// As in onSetStartStreamingData, the second audio pid is sent only for
						// more than one audio track.
						String apid2 = "0";
						if (si.get_audio_track_count() > 1) {
							apid2 = String.valueOf(si.get_audio_pid_sub());
						}
						int videoBitrate = Integer.valueOf(ApplicationHelper.getInstance().getSetupVideoBitrate());

						// Streaming must start before recording. The last argument is "0" here.
						if ( mProtocol.startStreamingData(mProtocol.get_session_id(), mForce, freq, channeltsid, sourceId, si.get_unique_id(), vpid, apid, apid2, videoBitrate, "0") != 0 ) {
							// When the device is already paired or out of resources, a warning
							// names the current user from "user_profile", or gives a generic
							// message when that is empty. OK sets mForce to "1" and reruns
							// startRecording.
							if (mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED|| mProtocol.get_error_code() == Protocol.E_NO_RESOURCES) {
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										MyUtils.hideLoading();
										final String userProfile = MyPref.getInstance(mActivity).getString("user_profile", "");
										final NeoDialog dialog = new NeoDialog (mActivity);
										dialog.setTitle(R.string.warning);
										if (TextUtils.isEmpty(userProfile)) {
											dialog.setDesc(R.string.there_is_already_another_channel_desc);
										} else {
											String desc = String.format(mActivity.getString(R.string.your_watchair_is_currently_used_by), userProfile);
											dialog.setDesc(desc);
										}
										dialog.addButton(R.string.title_cancel, new View.OnClickListener() {
											@Override
											public void onClick (View v) {
												dialog.dismiss();
											}
										});
										dialog.addButton(R.string.ok, new View.OnClickListener() {
											@Override
											public void onClick (View v){
												dialog.dismiss();
												// mForce is set before the retry so that its
												// startStreamingData and startRecording calls carry
												// "1".
												mForce = "1";
												startRecording();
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
								// On a weak signal, "try again" reruns startRecording with the
								// same mForce.
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										MyUtils.hideLoading();
										final NeoDialog dialog = new NeoDialog (mActivity);
										dialog.setTitle(R.string.try_again_);
										dialog.setDesc(R.string.the_signal_is_weak_try_again);
										dialog.addButton( R.string.try_again, new View.OnClickListener() {
											@Override
											public void onClick( View v ) {
												// Loading is shown here and again at the start of
												// startRecording.
												MyUtils.showLoading(mActivity);
												startRecording();
												dialog.dismiss();
											}
										} );
										dialog.addButton( R.string.close, new View.OnClickListener() {
											@Override
											public void onClick( View v ) {
												dialog.dismiss();
											}
										} );
										dialog.show();
									}
								});
							} else {
								// Any other streaming error only hides the loading indicator.
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										MyUtils.hideLoading();
									}
								});
							}
						} else {
							// Success also requires a non-empty streaming URI. An empty one shows
							// the weak-signal retry dialog.
							String streamingUri = mProtocol.get_streaming_uri();
							if (!TextUtils.isEmpty(streamingUri)) {
								// The duration in minutes is worked out from the reloaded airing's
								// start and end.
								int duration = DateUtils.getRecordingDurationMin(airing.startTime, airing.endTime);
								String path;
								// With auto storage the path comes from "auto_storage_manage",
								// otherwise from "default_recording_device". Both default to
								// "data".
								boolean auto_storage = MyPref.getInstance(mActivity).getBoolean("auto_storage_manage_check", false);

								if (auto_storage) {
									path = MyPref.getInstance(mActivity).getString("auto_storage_manage", "data");
								} else {
									path = MyPref.getInstance(mActivity).getString("default_recording_device", "data");
								}

								boolean found_storage = false;
								// The device list is refreshed, then sorted by the storage
								// comparator and reversed, so devices are tried in the reverse of
								// the comparator's order.
								mProtocol.getMediaPaths(mProtocol.get_session_id());
								List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();
								Collections.sort(mediaDevices, SUtils.comparator_auto_storage_size);
								Collections.reverse(mediaDevices);

								for (MediaDevice md : mediaDevices) {
									LibDebug.e(TAG, "\tfound storage path :: " + md.get_path());
									if (md.get_path().equals(path)) {
										found_storage = true;
										break;
									}
								}

								// Without auto storage, the saved path must equal a device path
								// exactly. With auto storage, found_storage is not used, because
								// each device is tried below.
								if (found_storage == false && auto_storage == false) {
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

									// A 400 moves on to the next device. A 121 is treated as
									// already recording: it shows the recording icon and stops. A
									// 113 posts its UI action, and the loop still goes on to the
									// next device. A 109 posts a forced retry and stops.
									for (int i=0; i<mediaDevices.size(); i++) {
										// The first device that accepts the recording ends the
										// loop with start set.
										if (mProtocol.startRecording(mProtocol.get_session_id(), mediaDevices.get(i).get_path(), filename, duration, mForce, userParam) == 0) {
											start = true;
											break;
										} else {
											// Not enough space on a device leaves start false and
											// moves on to the next device.
											if (mProtocol.get_error_code() == Protocol.E_NOT_ENOUGH_SPACE) {
												// continue
											} else if (mProtocol.get_error_code() == Protocol.E_REC_ALREADY_FINISHED) {
												mActivity.runOnUiThread( new Runnable() {
													@Override
													public void run() {
														recording.setBackgroundResource(R.drawable.recording); // STATE_RECORDING
														mRecordingStarted = true;
														MyUtils.hideLoading();
													}
												});
												return;
											} else if (mProtocol.get_error_code() == Protocol.E_INVALID_PARAMS) {
												mActivity.runOnUiThread( new Runnable() {
													@Override
													public void run() {
														MyToast.show(mActivity, "Invalid input parameters");
														MyUtils.hideLoading();
													}
												});
											} else if (mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED) {
												mActivity.runOnUiThread( new Runnable() {
													@Override
													public void run() {
														// The retry is sent with force "1". A later press of
														// the record button starts again with "0".
														mForce = "1";
														MyUtils.hideLoading();
														startRecording();
													}
												});
												return;
											}
										}
									}

									// Loading is hidden after the loop on every path that reaches
									// it, whether or not a device accepted the recording.
									mActivity.runOnUiThread( new Runnable() {
										@Override
										public void run() {
											MyUtils.hideLoading();
										}
									});

									// start stays false when every device failed without one of
									// the codes that return, including when the device list is
									// empty. Two devices that both report E_NOT_ENOUGH_SPACE end
									// here with the storage dialog.
									if (start == false) {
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
									// Without auto storage, a single startRecording call is made
									// on the saved path.
									if ( mProtocol.startRecording(mProtocol.get_session_id(), path, filename, duration, mForce, userParam) != 0 ) {
										// E_REC_ALREADY_FINISHED is handled like success: the
										// record icon shows recording and mRecordingStarted is
										// set.
										if (mProtocol.get_error_code() == Protocol.E_REC_ALREADY_FINISHED) {
											mActivity.runOnUiThread( new Runnable() {
												@Override
												public void run() {
													recording.setBackgroundResource(R.drawable.recording); // STATE_RECORDING
													mRecordingStarted = true;
													MyUtils.hideLoading();
												}
											});

											return;
										} else if (mProtocol.get_error_code() == Protocol.E_INVALID_PARAMS) {
											mActivity.runOnUiThread( new Runnable() {
												@Override
												public void run() {
													MyToast.show(mActivity, "Invalid input parameters");
													MyUtils.hideLoading();
												}
											});
										} else if (mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED ) {
											mActivity.runOnUiThread( new Runnable() {
												@Override
												public void run() {
													mForce = "1";
													MyUtils.hideLoading();
													startRecording();
												}
											});
										} else if (mProtocol.get_error_code() == Protocol.E_NOT_ENOUGH_SPACE) {
											// Not enough space on the saved path shows the storage
											// dialog and returns.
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

										// The invalid-parameters and already-paired branches fall
										// through to here. Loading is hidden and the method
										// returns, so the success steps below are skipped.
										mActivity.runOnUiThread( new Runnable() {
											@Override
											public void run() {
												MyUtils.hideLoading();
											}
										});
										return;
									}
								}

								// Reached only after a recording started. The flag is set on the
								// worker thread before the icon update is posted.
								mRecordingStarted = true;

								mActivity.runOnUiThread( new Runnable() {
									@Override
									public void run() {
										MyUtils.hideLoading();
										recording.setBackgroundResource(R.drawable.recording); //  STATE_RECORDING
									}
								});

							} else {
								// Shown when streaming started but returned no URI.
								mActivity.runOnUiThread( new Runnable() {
									@Override
									public void run() {
										MyUtils.hideLoading();
										final NeoDialog dialog = new NeoDialog (mActivity);
										dialog.setTitle(R.string.try_again_);
										dialog.setDesc(R.string.the_signal_is_weak_try_again);
										dialog.addButton( R.string.try_again, new View.OnClickListener() {
											@Override
											public void onClick( View v ) {
												MyUtils.showLoading(mActivity);
												startRecording();
												dialog.dismiss();
											}
										} );
										dialog.addButton( R.string.close, new View.OnClickListener() {
											@Override
											public void onClick( View v ) {
												dialog.dismiss();
											}
										} );
										try {
											dialog.show();
										} catch ( WindowManager.BadTokenException e )  {
											e.printStackTrace();
										} catch ( Exception e ) {
											e.printStackTrace();
										}
									}
								});
							}
						}
					} else {
						// A null service information only hides the loading indicator.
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
	 * Stops the live recording of this airing's service, sending force as given ("0" from a tap,
	 * "1" after the takeover prompt). The error code is checked before the result.
	 */
	private void stopRecording(final String force) {
		MyUtils.showLoading(mActivity);
		Thread th  = new Thread(new Runnable() {
			@Override
			public void run() {
				int result = mProtocol.stopRecording(mProtocol.get_session_id(), force, mAiring.serviceInformationId);
				// E_REC_NOT_STARTED means nothing is recording, so it is handled like a successful
				// stop: the flag is cleared and both icons are reset.
				if ( mProtocol.get_error_code() == Protocol.E_REC_NOT_STARTED ) {
					mRecordingStarted = false;
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MyUtils.hideLoading();
							watching.setBackgroundResource(R.drawable.watching_possible); // STATE_WATCHABLE
							recording.setBackgroundResource(R.drawable.recordable); // STATE_RECORDABLE
						}
					});
				} else if (mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED) {
					// isFinishing is checked before posting and again on the UI thread, since the
					// activity can start finishing in between, and a dialog should not be shown on
					// it.
					if (!mActivity.isFinishing()) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyUtils.hideLoading();
								if (!mActivity.isFinishing()) {
									final String userProfile = MyPref.getInstance(mActivity).getString("user_profile", "");
									final NeoDialog dialog = new NeoDialog(mActivity);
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
											// OK reruns the stop with force "1" on a new worker
											// thread.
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
					// A zero result with none of the error codes above clears the flag and resets
					// both icons.
					mRecordingStarted = false;
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MyUtils.hideLoading();
							watching.setBackgroundResource(R.drawable.watching_possible); // STATE_WATCHABLE
							recording.setBackgroundResource(R.drawable.recordable); // STATE_RECORDABLE
						}
					});
				} else {
					// Any other failure only hides the loading indicator.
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
	 * A plain stop sends force "0".
	 */
	private void stopRecording() {
		stopRecording("0");
	}

	/**
	 * Runs on the UI thread after a record tap. A recorded file is deleted after confirmation. A
	 * live airing toggles between starting and stopping a recording. A future airing scheduled for
	 * recording has that schedule removed. A future airing reserved for watching is switched to a
	 * recording reservation. Any other future airing is checked for conflicts and then scheduled.
	 */
	private void recording() {
		if (mAiring.isRecording) {
			final NeoDialog dialog = new NeoDialog(mActivity);
			dialog.setTitle( R.string.warning );
			String desc = String.format( mActivity.getString(R.string.are_you_sure_you_want_to_delete), mProgram.title);
			dialog.setDesc(desc);
			dialog.addButton( R.string.title_cancel, new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					dialog.dismiss();
				}
			});
			dialog.addButton( R.string.title_ok, new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// The device file is deleted on a worker thread using the recording's name and
					// media path. The local row is removed and the listener told only when the
					// device returns 0.
					Thread th = new Thread(new Runnable() {
						@Override
						public void run() {
							final RecordingFile rf = new Select().from(RecordingFile.class).where("airingId = " + mAiring.getId()).executeSingle();
							if (rf != null) {
								int result = mProtocol.deletePvrFile(mProtocol.get_session_id(), rf.name, rf.mediaPath);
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
					});
					th.start();

					// The dialog closes right away, without waiting for the delete to finish.
					dialog.dismiss();
				}
			} );
			dialog.show();
		} else {
			if (isPlayNow()) {
				// mRecordingStarted is set by startRecording, by getRecordingState and by
				// setRecodingIcon, and cleared by stopRecording.
				if (mRecordingStarted) {
					stopRecording();
				} else {
					// A fresh start from the record button sends force "0"; later retries may
					// switch it to "1".
					mForce = "0";
					startRecording();
				}
			} else if (MyData.getInstance().isRecording(mAiring.serviceInformationId, mAiring.startTime, mAiring.endTime)) {
				// Removes the recording schedule of a future airing. The device is updated first,
				// then the local row, the icon and the reservation entry.
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						final Schedule item = MyData.getInstance().getRecording(mAiring.serviceInformationId, mAiring.startTime, mAiring.endTime);
						if (mProtocol.removeSchedule(mProtocol.get_session_id(), item.uniqueID) == 0) {
							MyData.getInstance().deleteSchedule(item.uniqueID, null, null, 0, 0); // uniqueID, serviceUID, type, startTime, endTime
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(mType == STATE_RECORDABLE){
										recording.setBackgroundResource(R.drawable.recordable); // STATE_RECORDABLE
									}else if(mType == STATE_RES_WATCHING){
										watching.setBackgroundResource(R.drawable.watching_possible); // STATE_WATCHABLE
									}
									ReserveUtils.delReserve(mActivity, Integer.parseInt(item.type), item.startTime, item.endTime, item.serviceUID);
								}
							});
						}
					}
				});
				th.start();
			} else if (MyData.getInstance().isReservation(mAiring.serviceInformationId, mAiring.startTime, mAiring.endTime)) {
				// Replaces a watch reservation with a recording reservation: the reservation is
				// removed on the device and locally, type-2 reservation entries are deleted, and
				// addSchedule adds the recording on this worker thread.
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						Schedule schedule = MyData.getInstance().getReservation(mAiring.serviceInformationId, mAiring.startTime, mAiring.endTime);
						if (mProtocol.removeSchedule(mProtocol.get_session_id(), schedule.uniqueID) == 0) {
							MyData.getInstance().deleteSchedule(schedule.uniqueID, schedule.serviceUID, schedule.type, 0, 0);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ReserveUtils.delReserve(mActivity, 2, mAiring.startTime, mAiring.endTime, mAiring.serviceInformationId);
								}
							});
							addSchedule(STATE_RECORDABLE);
						}
					}
				});
				th.start();
			} else {
				// Same conflict query as in play, with the conflicts handled by showConflict or
				// the schedule added with mType.
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						StringBuffer url = new StringBuffer();
						url.append(mProtocolManager.get_host_addr());
						url.append("/mml.do?cmd=getconflictedschedulelist");
						url.append("&sessionid="+mProtocol.get_session_id());
						url.append("&startutctime="+ DateUtils.toLocal(mAiring.startTime)/1000);
						// The stop time is one second before the airing's end, which is the
						// stopUtcTime addSchedule sends. An end of 1700003600 seconds is queried
						// as 1700003599.
						url.append("&stoputctime="+((DateUtils.toLocal(mAiring.endTime)/1000)-1));
						String response = MyClient.getInstance().requestSync(url.toString(), RequestTag.REQUEST_TAG_GET_CONFLICTED_SCHEDULE_LIST);
						if (!TextUtils.isEmpty(response)) {
							Serializer serializer = new Persister();
							try {
								final XMLSchedules schedules = serializer.read(XMLSchedules.class, response);

								if (schedules == null) return;
								if (schedules.scheduleBody == null) return;
								if (schedules.scheduleBody.ScheduleList == null) return;

								if (!schedules.scheduleBody.ScheduleList.scheduleItem.isEmpty()) {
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
							} catch ( Exception e ) {
								e.printStackTrace();
							}
							// Reached when no conflict was listed or parsing threw. A null result,
							// body or list returns above without adding.
							addSchedule(mType);
						}
					}
				});
				th.start();
			}
		}
	}

	/**
	 * Adds a device schedule for mAiring with the given type, blocking the calling thread. Every
	 * caller shown runs it on a worker thread. It reads the service information, picks a storage
	 * path, and calls mProtocol.addSchedule on that path or on each device in turn. On success the
	 * record id is saved locally and the icons and reservation list are updated on the UI thread.
	 */
	private void addSchedule(int type) {
		Log.e(TAG, "addSchedule");

		// The service information supplies the tuning values sent with the schedule. Error code
		// 119 or E_UNIQUE_ID_NOT_EXIST shows the channel-missing dialog and nothing is scheduled.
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

		ServiceInformation info = mProtocol.get_service_info();
		Integer.parseInt("3000000");
		String freq = String.valueOf(info.get_frequency());
		String channeltsid = String.valueOf(info.get_channel_ts_id());
		String sourceId = String.valueOf(info.get_source_id());
		String uniqueid = String.valueOf(info.get_unique_id());
		String vpid = String.valueOf(info.get_video_pid());
		String apid = String.valueOf(info.get_audio_pid_main());
		// Unlike the streaming calls, the second audio pid is sent whatever the track count.
		String apid2 = String.valueOf(info.get_audio_pid_sub());
		// Priority and force are fixed at 0 for schedules.
		int priority = 0;
		int force = 0;

		// The UTC offset goes to the device in seconds: an offset of -18,000,000 ms is sent as
		// -18000.
		int utcTimeOffset = (int) (DateUtils.offset() / 1000);
		int videoBitrate = Integer.parseInt(ApplicationHelper.getInstance().getSetupVideoBitrate());

		String path;

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis  (mAiring.startTime);

		c = Calendar.getInstance();
		c.setTimeInMillis(mAiring.endTime);

		// StartUtcTime : +1초, StopUtcTime : -1초
		long startUtcTime = DateUtils.toLocal(mAiring.startTime)/1000 + 1;
		// An airing from 20:00:00 to 21:00:00 is therefore scheduled from 20:00:01 to 20:59:59.
		long stopUtcTime = (DateUtils.toLocal(mAiring.endTime)/1000) - 1;

		// Storage path selection and device sorting match startRecording, with the same preference
		// keys and the same "data" default.
		boolean auto_storage = MyPref.getInstance(mActivity).getBoolean("auto_storage_manage_check", false);

		if (auto_storage) {
			path = MyPref.getInstance(mActivity).getString("auto_storage_manage", "data");
		} else {
			path = MyPref.getInstance(mActivity).getString("default_recording_device", "data");
		}

		boolean found_storage = false;

		mProtocol.getMediaPaths(mProtocol.get_session_id());
		List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();

		Collections.sort(mediaDevices, SUtils.comparator_auto_storage_size);
		Collections.reverse(mediaDevices);

		for (MediaDevice md : mediaDevices) {
			if (md.get_path().equals(path)) {
				found_storage = true;
				break;
			}
		}

		if (found_storage == false && auto_storage == false) {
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
					dialog.show();
				}
			});
		}

		// User params are built from mAiring as held in memory, URL-encoded for the request.
		String userParams = URLEncoder.encode(ProtocolUtils.toJson(mAiring));

		// Without auto storage, one addSchedule call is made on the saved path.
		if (auto_storage == false) {
			int result2 = mProtocol.addSchedule(mProtocol.get_session_id(), freq, channeltsid,
					sourceId, uniqueid, vpid, apid, apid2, type, priority, force, utcTimeOffset,
					startUtcTime, stopUtcTime, path, userParams, videoBitrate);

			if (result2 == 0) {
				String id = mProtocol.getRecordId();
				// The device receives the type argument, while the local row and the icon choice
				// use mType. In every call shown the two hold the same value.
				MyData.getInstance().saveSchedule(id, mAiring.serviceInformationId, "" + mType, mAiring.startTime, mAiring.endTime);
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// A recording reservation shows reservation_recording on the record
						// button. A watch reservation shows reservations_watching on the play
						// button.
						if (mType == STATE_RECORDABLE) {
							watching.setBackgroundResource(R.drawable.watching_possible); // STATE_WATCHABLE
							recording.setBackgroundResource(R.drawable.reservation_recording); // STATE_RES_RECORDING
						} else {
							watching.setBackgroundResource(R.drawable.reservations_watching); // STATE_RES_WATCHING
							recording.setBackgroundResource(R.drawable.recordable); // STATE_RECORDABLE
						}
						ReserveUtils.newReserve(mActivity, mType, mAiring);

						// When this schedule replaced one chosen in the conflict dialog,
						// NeoNewResolve names the profile whose schedule was dropped, and the
						// conflict fields are cleared so it shows only once.
						if (mIsConflicted) {
							NeoNewResolve nnr = new NeoNewResolve(mActivity, mConflictedProfile);
							nnr.show();
							mIsConflicted = false;
							mConflictedProfile = null;
						}
					}
				});
			} else {
				// Only not-enough-space and file-not-exist get a dialog. The file-not-exist
				// message names the configured storage path.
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
					final String s = path;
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
				}
			}
		} else {
			boolean succ = false;
			// With auto storage, each device path is tried in sorted order. The first success
			// saves the record id, updates the UI and stops; any failure moves on to the next
			// device.
			for (int i=0; i<mediaDevices.size(); i++) {
				int result2 = mProtocol.addSchedule(mProtocol.get_session_id(), freq, channeltsid,
						sourceId, uniqueid, vpid, apid, apid2, type, priority, force, utcTimeOffset,
						startUtcTime, stopUtcTime, mediaDevices.get(i).get_path(), userParams, videoBitrate);

				if (result2 == 0) {
					succ = true;
					String id = mProtocol.getRecordId();
					MyData.getInstance().saveSchedule (id, mAiring.serviceInformationId, "" + mType, mAiring.startTime, mAiring.endTime);
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							if (mType == STATE_RECORDABLE) {
								watching.setBackgroundResource(R.drawable.watching_possible);  // STATE_WATCHABLE
								recording.setBackgroundResource(R.drawable.reservation_recording); // STATE_RES_RECORDING
							} else {
								watching.setBackgroundResource(R.drawable.reservations_watching); // STATE_RES_WATCHING
								recording.setBackgroundResource(R.drawable.recordable);  // STATE_RECORDABLE
							}
							ReserveUtils.newReserve(mActivity, mType, mAiring);

							if (mIsConflicted) {
								NeoNewResolve nnr = new NeoNewResolve(mActivity, mConflictedProfile);
								nnr.show();
								mIsConflicted = false;
								mConflictedProfile = null;
							}
						}
					});
					break;
				}
			}

			// The storage dialog appears when no device accepted the schedule, which includes an
			// empty device list.
			if (!succ) {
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
			}
		}
	}

	/**
	 * True while the airing is on air, using the current time from DateUtils.utc(). The start is
	 * inclusive and the end exclusive: with start 1000 and end 2000, 1000 and 1999 are live but
	 * 2000 is not.
	 */
	private boolean isPlayNow() {
		long current = DateUtils.utc();
		return mAiring.startTime <= current && mAiring.endTime > current;
	}

	private void show() {
		final NeoDialog dialog = new NeoDialog(mView.getContext());
		dialog.setTitle( R.string.resolving_conflict );
		dialog.setDesc(R.string.resolving_conflict);
		dialog.addButton( R.string.close, new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Chooses the details dialog by entity type. Movie, Kids and News use the movie dialog; Show
	 * and Sports have their own; Episode and any other type, including null, use the episode
	 * dialog.
	 */
	private void showByGenre() {
		if ("Movie".equals(mProgram.entityType)) {
			NeoDialogProgramNewMovie dialog = new NeoDialogProgramNewMovie(mActivity, mProgram);
			dialog.show();
		} else if ("Episode".equals(mProgram.entityType)) {
			NeoDialogProgramNewEpisode dialog = new NeoDialogProgramNewEpisode(mActivity, mProgram);
			dialog.show();
		} else if ("Kids".equals(mProgram.entityType)) {
			NeoDialogProgramNewMovie dialog = new NeoDialogProgramNewMovie(mActivity, mProgram);
			dialog.show();
		} else if ("News".equals(mProgram.entityType)) {
			NeoDialogProgramNewMovie dialog = new NeoDialogProgramNewMovie(mActivity, mProgram);
			dialog.show();
		} else if ("Show".equals(mProgram.entityType)) {
			NeoDialogProgramNewShow dialog = new NeoDialogProgramNewShow(mActivity, mProgram);
			dialog.show();
		} else if ("Sports".equals(mProgram.entityType)) {
			NeoDialogProgramNewSports dialog = new NeoDialogProgramNewSports(mActivity, mProgram);
			dialog.show();
		} else {
			NeoDialogProgramNewEpisode dialog = new NeoDialogProgramNewEpisode(mActivity, mProgram);
			dialog.show();
		}
	}
}
