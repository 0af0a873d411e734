/*
 * Shows a channel program guide loaded from the local database, a banner for the selected or next
 * airing, and a control for turning TV over IP off. onCreateView inflates the layout, and initUI
 * wires guide clicks to the banner, loads channels in an AsyncTask and shows a first banner. The
 * host pushes tab and keyword changes, which setUI applies to the guide, and a handler repeats
 * setUI every five minutes between onResume and onPause. While the fragment is resumed, an
 * UPDATED_AIRING local broadcast refreshes one station's airings in the loaded data. The banner
 * reports the antenna's TV-over-IP state; when that disagrees with the flag stored in preferences,
 * antenna metadata is fetched, stored in preferences and posted back with the new state before the
 * control is shown or hidden. Tapping the control asks for confirmation, then a worker thread
 * calls the protocol layer and, on success, posts the off state the same way.
 */
package com.obsavel.watchair.android.mobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.activeandroid.query.Select;
import com.android.volley.VolleyError;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.Channel;
import com.obsavel.watchair.android.mobile.db.MyData;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.epg.EPG;
import com.obsavel.watchair.android.mobile.epg.EPGClickListener;
import com.obsavel.watchair.android.mobile.epg.EPGData;
import com.obsavel.watchair.android.mobile.epg.EPGDataImpl;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.view.BannerViewNew;
import com.obsavel.watchair.android.mobile.view.IBannerView;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaGetOK;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaGetParam;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaNewOK;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaNewParam;
import com.obsavel.watchair.android.mobile.xml.web.Antennameta;

import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Fields are declared next to the region that uses them. mActivity, mContext and _view are set in
 * onCreateView, and the later callbacks read them, so those callbacks expect the view to have been
 * created first.
 */
public class FTVSchedule extends FragmentBase implements View.OnClickListener {
	// Main TAG
	private static final String TAG = "FTVSchedule";

	// Variable
	private Context mContext = null;

	/**
	 * Stores the tab even before the view exists. setUI is skipped while the fragment is detached,
	 * and the stored value is applied by the next setUI call, such as the five-minute refresh or a
	 * later change.
	 */
	public void onTabChanged(String tab) {
		mCurrentTab = tab;

		if(getActivity() != null)
			setUI();
	}

	/**
	 * Same pattern as onTabChanged: the keyword is kept and applied by the next setUI call.
	 */
	public void onKeywordChanged(String keyword) {
		mKeyword = keyword;

		if(getActivity() != null)
			setUI();
	}

	//region [Life cycle]
	/**
	 * Method called on Fragment creation
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Method called on Fragment resume
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Registered here and unregistered in onPause, so airing updates only reach the guide
		// while the fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter("UPDATED_AIRING"));

		if(mBannerView != null)
			mBannerView.refresh();

		// Clearing any pending message 0 first keeps a single refresh chain; without it, each
		// resume would start another loop. 5 * 60 * 1000 is 300000 ms.
		mHandler.removeMessages(0);
		mHandler.sendEmptyMessageDelayed(0, 5 * 60 * 1000);
	}

	/**
	 * Method called on Fragment pause
	 */
	@Override
	public void onPause() {
		super.onPause();

		// The handler callback reposts itself, so the message must be removed here or refreshes
		// continue after the fragment leaves the screen.
		mHandler.removeMessages(0);

		// unregisterReceiver throws IllegalArgumentException when the receiver was never
		// registered; both catches swallow errors so that pause always completes.
		try {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		} catch (IllegalArgumentException ex) {
			// Receiver not registered
		} catch (Exception e) {
		}
	}

	/**
	 * Method called on Fragment destroy
	 */
	@Override
	public void onDestroy() {
		// Hides any loading indicator still shown by AsyncLoadEPGData or the TVoIP disable flow
		// before the fragment is destroyed.
		MyUtils.hideLoading();

		super.onDestroy();
	}
	//endregion

	//region [Create object for view]
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The application context is preferred for mContext; the inflater's context is only a
		// fallback when no activity is attached.
		if (getActivity() != null) {
			mContext = getActivity().getApplicationContext();
			mActivity = getActivity();
		}

		if(inflater != null) {
			if(mContext == null)
				mContext = inflater.getContext();

			_view = inflater.inflate(R.layout.f_tv_schedule, container, false);
		}

		// initUI looks up views in _view, so it must run after inflation and before the view is
		// returned.
		initUI();

		return _view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private void initUI() {
		mBannerContainer = (LinearLayout) _view.findViewById(R.id.banner);

		mEpg = (EPG) _view.findViewById(R.id.epg);

		mTvoIP = (LinearLayout) _view.findViewById(R.id.tvoip);
		mTvoIP.setOnClickListener(this);
		// The control starts hidden and only becomes visible through setTVoIP or
		// onWatchAirTVoIPEnable.
		mTvoIP.setVisibility(View.GONE);

		mEpg.setEPGClickListener(new EPGClickListener() {
			@Override
			public void onChannelClicked(int channelPosition, Channel epgChannel) {

			}

			@Override
			public void onEventClicked(int channelPosition, int programPosition, Airing epgEvent) {
				// Selecting a program shows it in the banner and marks it in the guide; invalidate
				// makes the guide redraw with the new selection.
				setBanner(epgEvent);
				mEpg.setAiring(epgEvent);
				mEpg.invalidate();
			}

			@Override
			public void onResetButtonClicked() {
				// Passes true, unlike the initial load in AsyncLoadEPGData, which passes false.
				mEpg.recalculateAndRedraw(true);
			}
		});

		// Channels load off the main thread. mEpgData is assigned inside the task, so broadcasts
		// that arrive before it finishes are dropped by the receiver's null check.
		new AsyncLoadEPGData(mEpg).execute();

		// The first banner is chosen with a null tab, while onExpired later passes mCurrentTab.
		Airing item = MyData.getInstance().getBannerForTemp(null);
		setBanner(item);
	}
	//endregion

	//region [Update view]
	private void setBanner(Airing item) {
		// A null airing leaves the current banner in place.
		if(item != null) {
			mBannerContainer.removeAllViews();
			// Each call builds a new banner view and replaces the old one, so mBannerView refers
			// to the banner on screen, which onResume refreshes.
			mBannerView = new BannerViewNew(getActivity(), mOnChancedListener);
			mBannerContainer.addView(mBannerView.getView());

			// Airings that ended before the current UTC time take the past-program path; for
			// example, endTime 1000 with utc() returning 2000 calls setProgramForBeforeSchedule.
			if (item.endTime < DateUtils.utc()) {
				mBannerView.setProgramForBeforeSchedule(item);
			} else {
				mBannerView.setProgram(item);
			}
			mBannerContainer.invalidate();
		}
	}

	/**
	 * Pushes the stored keyword and tab into the guide. A null or empty tab becomes -1; otherwise
	 * the tab string is parsed as an int, so "3" gives setTab(3) and a non-numeric tab throws
	 * NumberFormatException.
	 */
	private void setUI() {
		if(mEpg != null) {
			mEpg.setKeyword(mKeyword);

			if(TextUtils.isEmpty(mCurrentTab))
				mEpg.setTab(-1);
			else
				mEpg.setTab(Integer.parseInt(mCurrentTab));

			mEpg.invalidate();
		}
	}

	@Override
	public void onClick(View v) {
		// Only the TVoIP control is handled; any other id matches no case and does nothing.
		int id = v.getId();
		switch(id) {
			case R.id.tvoip:
				onDisableTVoIP();
				break;
		}
	}
	//endregion

	//region [TV over IP]
	private LinearLayout mTvoIP = null;

	/**
	 * Fetches antenna metadata from the web service and copies the entry whose ssid equals the
	 * stored current antenna name into preferences. It then calls setAntennaMataInfo with the
	 * requested state. When no entry matches, nothing is stored and no follow-up request is sent.
	 */
	private void getAntennametaInfo(boolean onoff) {
		LibDebug.e(TAG, "getAntennametaInfo()");

		// Copied into a final local so that the anonymous callback can read it.
		final boolean _onoff = onoff;
		AntennaMetaGetParam param = new AntennaMetaGetParam();
		param.antennaSSID = MyPref.getInstance(mActivity).getString("current_watch_air_name", "");
		LibDebug.e(TAG, "Antenna SSID :: " + MyPref.getInstance(mActivity).getString("current_watch_air_name", ""));

		WebApi.getInstance().callApi(mActivity, "antennameta/get", param, new WebApi.ApiCallBack() {
			@Override
			public void onResponse(String response) {
				// The response is XML parsed with Simple XML; any parse or field error is caught
				// and only logged.
				Serializer serializer = new Persister();
				try {
					AntennaMetaGetOK ok = serializer.read(AntennaMetaGetOK.class, response);
					for (Antennameta meta : ok.antennameta) {
						if (meta.ssid.equals(MyPref.getInstance(mActivity).getString("current_watch_air_name", ""))) {
							// An empty tvoverip stores false; any value other than on or off
							// leaves the stored flag unchanged.
							if (TextUtils.isEmpty(meta.tvoverip))
								MyPref.getInstance(mActivity).putBoolean("tvoverip", false);
							else {
								if (meta.tvoverip.equals("on"))
									MyPref.getInstance(mActivity).putBoolean("tvoverip", true);
								if (meta.tvoverip.equals("off"))
									MyPref.getInstance(mActivity).putBoolean("tvoverip", false);
							}

							// portstatus is stored as a code: NotSupport 1, Direct 2, SingleNAT 3,
							// DoubleNAT 4. Empty or unknown values end up as 1, because 1 is
							// written before the comparisons.
							if (TextUtils.isEmpty(meta.portstatus))
								MyPref.getInstance(mActivity).putInt("portstatus", 1);
							else {
								MyPref.getInstance(mActivity).putInt("portstatus", 1);
								if (meta.portstatus.equals("NotSupport"))
									MyPref.getInstance(mActivity).putInt("portstatus", 1);
								if (meta.portstatus.equals("Direct"))
									MyPref.getInstance(mActivity).putInt("portstatus", 2);
								if (meta.portstatus.equals("SingleNAT"))
									MyPref.getInstance(mActivity).putInt("portstatus", 3);
								if (meta.portstatus.equals("DoubleNAT"))
									MyPref.getInstance(mActivity).putInt("portstatus", 4);
							}

							// Address and port fields are stored as given, with empty strings for
							// missing values, so setAntennaMataInfo can send them back as they
							// are.
							if (TextUtils.isEmpty(meta.privateip))
								MyPref.getInstance(mActivity).putString("privateip", "");
							else
								MyPref.getInstance(mActivity).putString("privateip", meta.privateip);

							if (TextUtils.isEmpty(meta.publicip))
								MyPref.getInstance(mActivity).putString("publicip", "");
							else
								MyPref.getInstance(mActivity).putString("publicip", meta.publicip);

							if (TextUtils.isEmpty(meta.ctrlport))
								MyPref.getInstance(mActivity).putString("ctrlport", "");
							else
								MyPref.getInstance(mActivity).putString("ctrlport", meta.ctrlport);

							if (TextUtils.isEmpty(meta.sysport))
								MyPref.getInstance(mActivity).putString("sysport", "");
							else
								MyPref.getInstance(mActivity).putString("sysport", meta.sysport);

							if (TextUtils.isEmpty(meta.strmport))
								MyPref.getInstance(mActivity).putString("strmport", "");
							else
								MyPref.getInstance(mActivity).putString("strmport", meta.strmport);

							// Runs once for each matching entry, so duplicate ssids in the reply
							// send more than one antennameta/new request.
							setAntennaMataInfo(_onoff);
						}
					}
				} catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
				}
			}

			@Override
			public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
				// On failure this only logs, and the control keeps its current visibility.
				LibDebug.e(TAG, "=====> Antennameta/get onError");
				LibDebug.e(TAG, "\t\tURL: " + url);
				LibDebug.e(TAG, "\t\terror: " + error.getMessage());
			}
		});
	}

	/**
	 * Sends the stored metadata back to antennameta/new with tvoverip set to on or off, turning
	 * the stored port status code back into its text name. The control is shown or hidden when the
	 * reply names the same antenna.
	 */
	private void setAntennaMataInfo(boolean onoff) {
		String s_port_status = null;
		int port_status = MyPref.getInstance(mActivity).getInt("portstatus", 1);
		// This reverses the mapping in getAntennametaInfo; for example, code 3 becomes SingleNAT,
		// and codes outside 1 to 4 are sent as NotSupport.
		if (port_status == 1) {
			s_port_status = "NotSupport";
		} else if (port_status == 2) {
			s_port_status = "Direct";
		} else if (port_status == 3) {
			s_port_status = "SingleNAT";
		} else if (port_status == 4) {
			s_port_status = "DoubleNAT";
		} else {
			s_port_status = "NotSupport";
		}

		final boolean _onoff = onoff;
		AntennaMetaNewParam param = new AntennaMetaNewParam();
		param.antennaSSID = MyPref.getInstance(mActivity).getString("current_watch_air_name", "");
		if (onoff) {
			param.tvoverip = "on";
		} else {
			param.tvoverip = "off";
		}
		param.portstatus = s_port_status;
		param.sysport = MyPref.getInstance(mActivity).getString("sysport", "");
		param.ctrlport = MyPref.getInstance(mActivity).getString("ctrlport", "");
		param.strmport = MyPref.getInstance(mActivity).getString("strmport", "");
		param.privateip = MyPref.getInstance(mActivity).getString("privateip", "");
		param.publicip = MyPref.getInstance(mActivity).getString("publicip", "");

		WebApi.getInstance().callApi(mActivity, "antennameta/new", param, new WebApi.ApiCallBack() {
			@Override
			public void onResponse(String response) {
				Serializer serializer = new Persister();
				try {
					AntennaMetaNewOK ok = serializer.read(AntennaMetaNewOK.class, response);
					// The control is only updated when the echoed ssid matches the current
					// antenna; a reply for another antenna is ignored.
					if (ok.ssid.equals(MyPref.getInstance(mActivity).getString("current_watch_air_name", ""))) {
						setTVoIP(_onoff);
					}
				} catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
				}
			}

			@Override
			public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
				// Show the TVoIP control even when this request fails
				setTVoIP(_onoff);
			}
		});
	}

	/**
	 * Called from network callbacks and worker threads, so visibility changes are posted to the UI
	 * thread; the null check covers a view that was never created.
	 */
	private void setTVoIP(boolean onoff) {
		if (onoff) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mTvoIP != null)
						mTvoIP.setVisibility(View.VISIBLE);
				}
			});
		} else {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mTvoIP != null)
						mTvoIP.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Asks for confirmation. Only Yes shows the loading indicator and starts the request on a new
	 * thread, because the protocol call returns its result directly and would otherwise run on the
	 * UI thread.
	 */
	private void onDisableTVoIP() {
		LibDebug.e(TAG, "onDisableTVoIP()");

		final NeoDialog dialog = new NeoDialog(mActivity);
		dialog.setTitle(R.string.tv_over_ip_title);
		dialog.setDesc(R.string.tvoip_diable);
		dialog.addButton(R.string.no, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.addButton(R.string.yes, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyUtils.showLoading(mActivity);
				Thread t = new Thread(new setTvoIpRunnable(0));
				t.start();

				dialog.dismiss();
			}
		});

		// show can throw BadTokenException when the activity window is no longer valid; the error
		// is logged and no dialog appears.
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Set by setTvoIpRunnable on its worker thread each time it runs.
	 */
	ProtocolManager mProtocolManager;
	Protocol mProtocol;

	/**
	 * Worker that creates a protocol session from the stored email and nickname and sends the
	 * TV-over-IP request. On a result of 0 it reports the off state to the web service. The
	 * loading indicator is hidden on both outcomes.
	 */
	public class setTvoIpRunnable implements Runnable {
		private int _onoff = 0;

		public setTvoIpRunnable(int onoff) {
			_onoff = onoff;
		}

		@Override
		public void run() {
			mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
			String userId = MyPref.getInstance(mActivity).getString("email", "");
			String profileId = MyPref.getInstance(mActivity).getString("nickname", "");
			mProtocol = mProtocolManager.createProtocol(userId, profileId);
			int result = mProtocol.setTvoIp(mProtocol.get_session_id(), 0);

			if (result == 0) {
				// Success
				setAntennaMataInfo(false);

				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MyUtils.hideLoading();
					}
				});
			} else {
				// Fail
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LibDebug.e(TAG, "=======> Set TVOverIP fail");

						MyUtils.hideLoading();
					}
				});
			}

		}
	}
	//endregion

	//region [Receiver]
	private EPG mEpg;
	private EPGDataImpl mEpgData = null;

	/**
	 * Async task for loading EPGData from sqlite
	 */
	private class AsyncLoadEPGData extends AsyncTask<Void, Void, EPGData> {

		EPG epg;

		public AsyncLoadEPGData(EPG epg) {
			this.epg = epg;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Hidden again in onPostExecute, and also in onDestroy if the fragment is destroyed
			// first.
			MyUtils.showLoading(getActivity());
		}

		@Override
		protected EPGData doInBackground(Void... voids) {
			// Order channels numerically rather than lexicographically
			List<Channel> channels = new Select().from(Channel.class).orderBy("CAST(major_channel AS INTEGER)").execute();
			// Kept in the field so the broadcast receiver can later update the airings of a single
			// station.
			mEpgData = new EPGDataImpl(channels);
			return mEpgData;
		}

		@Override
		protected void onPostExecute(EPGData epgData) {
			epg.setEPGData(epgData);
			// Runs on the UI thread: the guide gets its data and is laid out before the loading
			// indicator is hidden.
			epg.recalculateAndRedraw(false);

			MyUtils.hideLoading();
		}
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing station_id extra yields -1 and is ignored, as is any update that arrives
			// before the guide data has loaded.
			if (intent.getAction().equals("UPDATED_AIRING")) {
				long stationId = intent.getLongExtra("station_id", -1);

				if(mEpgData != null && stationId != -1)
					mEpgData.updateAiring(stationId);
			}
		}
	};
	//endregion

	//region [Interface & Listener]
	private LinearLayout mBannerContainer = null;

	private IBannerView mBannerView = null;
	/**
	 * Banner callbacks: expiry moves to the next banner airing, and TVoIP reports drive the
	 * control's visibility; the other callbacks do nothing here.
	 */
	private IBannerView.OnChancedListener mOnChancedListener =
			new IBannerView.OnChancedListener() {

				@Override
				public void onExpired() {
					// The guide is marked with this airing even when it is null, while setBanner
					// ignores a null airing.
					Airing item = MyData.getInstance().getBannerForTemp(mCurrentTab);
					setBanner(item);

					mEpg.setAiring(item);
					mEpg.invalidate();
				}

				@Override
				public void onExpiredForFirstIndex() {

				}

				@Override
				public void onFileRemoved(Airing item) {

				}

				@Override
				public void onAPlayerStart() {

				}

				@Override
				public void onWatchAirTVoIPEnable(final boolean on) {
					LibDebug.e(TAG, "WatchAir TVoIP[" + String.valueOf(on) + "]");

					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Compares the antenna's reported state with the server flag that
							// getAntennametaInfo stored. When they agree, the control changes
							// directly. When they differ, the metadata is fetched and posted with
							// the antenna's state first; for example, on=true with a stored false
							// calls getAntennametaInfo(true).
							boolean serverTVoIP = MyPref.getInstance(mContext).getBoolean("tvoverip", false);

							if (on) {
								if(serverTVoIP) {
									if (mTvoIP != null)
										mTvoIP.setVisibility(View.VISIBLE);
								} else {
									getAntennametaInfo(on);
								}
							} else {
								if(serverTVoIP) {
									getAntennametaInfo(on);
								} else {
									if (mTvoIP != null)
										mTvoIP.setVisibility(View.GONE);
								}
							}
						}
					});
				}
			};

	private Activity mActivity = null;
	private String mCurrentTab = null;
	private String mKeyword = null;

	/**
	 * Each message reapplies the keyword and tab and queues the next refresh five minutes later,
	 * so the loop runs until onPause removes message 0.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			setUI();

			mHandler.sendEmptyMessageDelayed(0, 5 * 60 * 1000);
			return true;
		}
	});
	//endregion

	//region [General]
	private View _view = null;
	//endregion
}
