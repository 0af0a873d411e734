/*
 * Application subclass that serves as the process-wide hub: on start it builds the Volley request
 * queue, sets up the ActiveAndroid database with the listed model classes, records whether Google
 * Play services is new enough, builds the ExoPlayer user agent and registers a screen on/off
 * receiver. Other code reaches it through getInstance() and then reads or writes the box and
 * network settings in MyPref, gets the ProtocolManager, or asks for ExoPlayer data source
 * factories. Stored string settings mostly fall back to defaults when missing or empty. The
 * singleton, the request queue and the user agent exist only after the framework has constructed
 * the Application and run onCreate.
 */
package com.obsavel.watchair.android.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Configuration;
import com.activeandroid.app.Application;
import com.android.volley.RequestQueue;
import com.flurry.android.FlurryAgent;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.obsavel.watchair.android.mobile.atsc.Frequency;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.Award;
import com.obsavel.watchair.android.mobile.db.Caption;
import com.obsavel.watchair.android.mobile.db.Channel;
import com.obsavel.watchair.android.mobile.db.CreditCast;
import com.obsavel.watchair.android.mobile.db.CreditCrew;
import com.obsavel.watchair.android.mobile.db.CurrentRecording;
import com.obsavel.watchair.android.mobile.db.EpisodeImage;
import com.obsavel.watchair.android.mobile.db.Keyword;
import com.obsavel.watchair.android.mobile.db.Lineup;
import com.obsavel.watchair.android.mobile.db.Mso;
import com.obsavel.watchair.android.mobile.db.PreferredImage;
import com.obsavel.watchair.android.mobile.db.Program;
import com.obsavel.watchair.android.mobile.db.QualityRating;
import com.obsavel.watchair.android.mobile.db.Rating;
import com.obsavel.watchair.android.mobile.db.Recommendation;
import com.obsavel.watchair.android.mobile.db.RecordingFile;
import com.obsavel.watchair.android.mobile.db.Schedule;
import com.obsavel.watchair.android.mobile.db.Season;
import com.obsavel.watchair.android.mobile.db.TServiceInformation;
import com.obsavel.watchair.android.mobile.db.Team;
import com.obsavel.watchair.android.mobile.db.Venue;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.mml10.IASyncHttpResponse;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.Utils;
import com.obsavel.watchair.android.mobile.xml.web.ReserveGetOk;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.navercorp.volleyextensions.volleyer.Volleyer;
import com.navercorp.volleyextensions.volleyer.factory.DefaultRequestQueueFactory;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Method;

/**
 * Holds shared state (request queue, protocol manager, reservation results, ping callback target)
 * in one instance that the platform creates once per process.
 */
public class ApplicationHelper extends Application {

    private final String TAG = "ApplicationHelper";

	public static final int PRELOAD_TIME_S = 20;

	public static final String EXTRA_CHANNEL = "channel";
	public static final String EXTRA_PROGRAM = "program";
	public static final String EXTRA_AIRING_ROW_ID = "airing.rowId";
	public static final String EXTRA_AIRING_RECORDED_ID = "airing.recordedId";
	public static final String EXTRA_AIRING_CATEGORY_TYPE = "airing.categoryType";
	public static final String EXTRA_AIRING_CATEGORY_SUBTYPE = "airing.categorySubType";
	public static final String EXTRA_PVRFILE = "_pvrFile";
	public static final String EXTRA_MEDIA = "media";
	public static final String EXTRA_START_POSITION = "startPosition";
	public static final String EXTRA_INNER_UID = "inner_uid";
	public static final String EXTRA_SHOULD_START = "shouldStart";
	public static final String EXTRA_MAJOR_NUMBER = "major_number";
	public static final String EXTRA_MINOR_NUMBER = "minor_number";

	public static final String EXTRA_NETWORK_AFFILATION_UNIQUE_ID = "network_affilation_unique_id";

	public static final String EXTRA_SETUP_FROM_MENU = "setupFromMenu";
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_TITLE = "title";
	public static final String GENERIC_SOURCE_URI = "/sources/generic/generic_sources_h3.png?api_key=YOUR_API_KEY";

	public static final int NSD_WAIT_TIME_MAX = 60 * 2;

	public static final String NEO_PREFIX = "WatchAir";
	public static final String NEO_SSID_PREFIX = NEO_PREFIX + "_";

	public static final String TPOD_PREFIX = "TPod";
	public static final String TPOD_SSID_PREFIX = TPOD_PREFIX + "_";

	// The box's address on its own Wi-Fi; a setting, so that a run can point it at this machine.
	public static String DEFALUT_NEO_IP = "192.168.21.1";
	public static final String DEFALUT_NEO_SECURITY = "WPA/WPA2 PSK";

	public static final String APP_SETUP_STATUS_INIT = "0";
	public static final String APP_SETUP_STATUS_STEP_FINISH = "FINISHED";

	private final String EMPTY_KEY_VALUE = "NONE";
	private final String DEFALUT_NEO_SSID = ApplicationHelper.NEO_SSID_PREFIX
			+ "Unknown";
	// The TV-listings hosts; settings, so that a run can point them at this machine.
	public static String DEFALUT_PG_API_HOST_ADDRESS = "http://data.tmsapi.com";
	public static String DEFALUT_PG_IMAGE_HOST_ADDRESS = "http://epic.tmsimg.com";
	private final String DEFALUT_PG_COUNTRY = "USA";
	private final String DEFALUT_PG_API_KEY = "YOUR_API_KEY";
	private final String DEFALUT_PG_POSTAL_CODE = "92618";
	private final String DEFALUT_PG_LINEUP_ID = "USA-OTA92618";

	public static final String DEFALUT_VIDEO_BITRATE = "3000000";

	private final String PREF_KEY_NEO_REGISTERED = "_KEY_NEO_REGISTERED_";
	private final String PREF_KEY_NEO_SSID = "_KEY_NEO_SSID_";
	private final String PREF_KEY_NEO_PWD = "_KEY_NEO_PWD_";
	private final String PREF_KEY_NEO_SECURITY = "_KEY_NEO_SECURITY_";
	private final String PREF_KEY_NEO_IP = "_KEY_NEO_IP_";
	private final String PREF_KEY_HOME_NETWORK_SSID = "_KEY_HOME_NETWORK_SSID_";
	private final String PREF_KEY_HOME_NETWORK_PWD = "_KEY_HOME_NETWORK_PWD_";
	private final String PREF_KEY_HOME_NETWORK_SECURITY = "_KEY_HOME_NETWORK_SECURITY_";
	private final String PREF_KEY_CURRENT_HOME_NETWORK_SSID = "_KEY_CURRENT_HOME_NETWORK_SSID_";
	private final String PREF_KEY_CURRENT_HOME_NETWORK_PWD = "_KEY_CURRENT_HOME_NETWORK_PWD_";
	private final String PREF_KEY_CURRENT_HOME_NETWORK_SECURITY = "_KEY_CURRENT_HOME_NETWORK_SECURITY_";

	private final String PREF_KEY_PG_API_HOST_ADDRESS = "_KEY_PG_API_HOST_ADDRESS_";
	private final String PREF_KEY_PG_IMAGE_HOST_ADDRESS = "_KEY_PG_IMAGE_HOST_ADDRESS_";
	private final String PREF_KEY_PG_COUNTRY = "_KEY_PG_COUNTRY_";
	private final String PREF_KEY_PG_API_KEY = "_KEY_PG_API_KEY_";
	private final String PREF_KEY_PG_POSTAL_CODE = "_KEY_PG_POSTAL_CODE_";
	private final String PREF_KEY_PG_LINEUP_ID = "_KEY_PG_LINEUP_ID_";

	private final String PREF_KEY_SETUP_STATUS_CHOOSE_WATCHAIR = "_KEY_SETUP_STATUS_CHOOSE_WATCHAIR_";
	private final String PREF_KEY_SETUP_STATUS_CHOOSE_HOMENETWORK = "_KEY_SETUP_STATUS_CHOOSE_HOMENETWORK_";
	private final String PREF_KEY_SETUP_STATUS_CHOOSE_POSTALCODE = "_KEY_SETUP_STATUS_CHOOSE_POSTALCODE_";
	private final String PREF_KEY_SETUP_STATUS_CHANNEL_SCAN = "_KEY_SETUP_STATUS_CHANNEL_SCAN_";

	private final String PREF_KEY_SETUP_VIDEO_BITRATE = "_KEY_SETUP_VIDEO_BITRATE_";

	/**
	 * Assigned in the constructor, so getInstance() returns null until the platform has built the
	 * Application object.
	 */
	private static ApplicationHelper mSingleton = null;
	private RequestQueue requestQueue;
	private ProtocolManager _protocolMgr = null;

	/**
	 * Registered in onCreate for both screen-off and screen-on broadcasts.
	 */
	private ScreenReceiver mScreenReceiver = null;

	/**
	 * Written only by isCompareGooglePlayServiceVersion; false until onCreate has run that check.
	 */
	private boolean mEnableChromecast = false;

	/**
	 * Target that pingAsyncHttpResponse forwards results to; while null, results are only logged.
	 */
	private IASyncHttpResponse asyncInterface = null;

	/**
	 * Plain holders for the last reservation results given to the setters below; nothing here
	 * reads or clears them.
	 */
	private ReserveGetOk mRec = null;
	private ReserveGetOk mWat = null;

	public ApplicationHelper() {
		super();


		mSingleton = this;
	}

	public static synchronized ApplicationHelper getInstance() {
		return mSingleton;
	}

	/**
	 * Returns null until onCreate has called initVolley; the null case is logged but still
	 * returned to the caller.
	 */
	public final RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			Log.d(TAG, "getRequestQueue is NULL!!");
		}
		return requestQueue;
	}

	public Context getContext() {
		return getApplicationContext();
	}

	/**
	 * Reads the installed Google Play services versionCode and sets mEnableChromecast from it; if
	 * the package is missing, version stays 0.
	 */
	public void isCompareGooglePlayServiceVersion() {

		int version = 0;
		int compare_version = 11800000;

		try {
			version = getPackageManager().getPackageInfo("com.google.android.gms",
					0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			mEnableChromecast = false;
		}

		if (version == 0) {
			mEnableChromecast = false;
		}

		// This comparison alone decides the outcome: 11900000 gives true, 11700000 or the 0 of a
		// missing package gives false, so the earlier branches do not change the result.
		if (version >= compare_version) {
			mEnableChromecast = true;

		} else {
			mEnableChromecast = false;
		}
	}

	public boolean getEnableChromecast() {
		return mEnableChromecast;
	}

	/**
	 * Order matters: the request queue must exist before initVolleyer wraps it, and userAgent must
	 * be set before any data source factory is built.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// the token itself is not logged, only whether one is stored
		LibDebug.e(TAG, "Start Application getToken ["
				+ (MyPref.getInstance(getContext()).getString("token", "").length() > 0 ? "***" : "")
				+ "]");

		_protocolMgr = new ProtocolManager(1);

		// check google play service version
		isCompareGooglePlayServiceVersion();


		// initVolleyer registers the queue created here as Volleyer's default, so swapping these
		// two calls would hand it a null queue.
		initVolley();
		initVolleyer();

		// If ActiveAndroid is already initialized but has no table info, it is disposed so that
		// the initialize call below starts again with the full model list.
		if (Cache.isInitialized() && Cache.getTableInfos().isEmpty()) {
			ActiveAndroid.dispose();
		}

		Configuration.Builder config = new Configuration.Builder(this);

		// Every table model must be listed here; a model left out gets no table info from this
		// configuration.
		config.addModelClasses(Airing.class, Award.class, Caption.class,
				Channel.class, CreditCast.class, CreditCrew.class,
				CurrentRecording.class, EpisodeImage.class, Keyword.class,
				Lineup.class, Mso.class, PreferredImage.class, Program.class,
				QualityRating.class, Rating.class, Recommendation.class,
				RecordingFile.class, Schedule.class, Season.class, Team.class,
				TServiceInformation.class, Venue.class);
		ActiveAndroid.initialize(config.create());

		FlurryAgent.init(getApplicationContext(), Configs.FLURRY_KEY);

		// Stored in the field that buildHttpDataSourceFactory reads; factories built before this
		// line get a null user agent.
		userAgent = Util.getUserAgent(this, NEO_PREFIX);

		// screen on/off
		mScreenReceiver = new ScreenReceiver();

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);

		registerReceiver(mScreenReceiver, filter);
	}

	/**
	 * MultiDex.install runs in attachBaseContext, before onCreate, so classes in secondary dex
	 * files can be loaded during startup.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	private void initVolley() {
		requestQueue = DefaultRequestQueueFactory.create(this);
		requestQueue.start();
	}

	private void initVolleyer() {
		// Makes the queue created by initVolley the default for Volleyer requests.
		Volleyer.volleyer(requestQueue).settings().setAsDefault().done();

	}

	/**
	 * Returns DEFALUT_VIDEO_BITRATE (3000000) when there is no context or the stored value is
	 * empty; otherwise whatever MyPref returns, with 5000000 passed as its fallback for the key.
	 */
	public String getSetupVideoBitrate() {

		String result = DEFALUT_VIDEO_BITRATE;
		if (getContext() != null) {
			MyPref pref = MyPref.getInstance(getContext());
			result = pref.getString(PREF_KEY_SETUP_VIDEO_BITRATE,
					"5000000");
			if (result == null || !(result.length() > 0)) {
				result = DEFALUT_VIDEO_BITRATE;
			}
		}

		return result;
	}

	/**
	 * Stores the value as given, with no check for null or format; failures are logged, not
	 * thrown.
	 */
	public void setSetupVideoBitrate(String data) {
		if (getContext() != null) {
			MyPref pref = MyPref.getInstance(getContext());
			try {
				pref.putString(PREF_KEY_SETUP_VIDEO_BITRATE, data);
			} catch (Exception e) {
				Utils.LOGE(TAG, "setSetupVideoBitrate Failed - [savePreferences]");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Falls back to the static default, which can be reassigned at runtime, so the result depends
	 * on the current value of that field.
	 */
	public String getPgApiHostAddress() {
		return MyPref.getInstance(getContext()).getString(PREF_KEY_PG_API_HOST_ADDRESS, DEFALUT_PG_API_HOST_ADDRESS);
	}

	public String getPgImageHostAddress() {
		return MyPref.getInstance(getContext()).getString(PREF_KEY_PG_IMAGE_HOST_ADDRESS, DEFALUT_PG_IMAGE_HOST_ADDRESS);
	}

	/**
	 * Builds an identifier by joining the device model, with all spaces removed, to the system
	 * serial number; for model "Pixel 3" and serial "ABC" the result is "Pixel3ABC".
	 */
	public String getDeviceID(){
		String serialnum,name1,name2;
		name1 = Build.MANUFACTURER;
		name2 = Build.MODEL;

		serialnum ="_neo_client_unique_id_";
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);

			// The serial is read through reflection on the hidden SystemProperties class; if any
			// step throws, serialnum keeps its placeholder value.
			serialnum = (String) get.invoke(c, "ro.serialno");

		} catch (Exception e) {
			e.printStackTrace();
		}

		serialnum = name2.replace(" ","").trim() + serialnum;
		return serialnum;
	}


	/**
	 * Falls back to DEFALUT_NEO_IP when there is no context or the stored value is missing or
	 * empty.
	 */
	public String getNeoIp() {

		String result = DEFALUT_NEO_IP;
		if (getContext() != null) {
			MyPref pref = MyPref.getInstance(getContext());
			result = pref.getString(PREF_KEY_NEO_IP, "");
			if (result == null || !(result.length() > 0)) {
				result = DEFALUT_NEO_IP;
			}
		}

		return result;
	}

	/**
	 * Null input is ignored; a non-null address is saved and the protocol is then rebuilt for it.
	 */
	public void setNeoIp(String data) {
		if (getContext() != null && data != null) {
			MyPref pref = MyPref.getInstance(getContext());
			try {
				// The address is written under two keys, "ip" and PREF_KEY_NEO_IP, and only the
				// second is read by getNeoIp.
				MyPref.getInstance(getContext()).putString("ip", data);
				pref.putString(PREF_KEY_NEO_IP, data);
				String account = MyPref.getInstance(getApplicationContext()).getString("email", "");
				String nickname = MyPref.getInstance(getApplicationContext()).getString("nickname", "");
				// Recreates the protocol using the account email and nickname stored in
				// preferences, both empty strings if absent; any exception here is caught and
				// logged with the save failure.
				getInstance().getProtocolMgr().createProtocol(account, nickname);

			} catch (Exception e) {
				Utils.LOGE(TAG, "setNeoIp Failed - [savePreferences]");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Falls back to NEO_SSID_PREFIX followed by "Unknown" when there is no context or nothing is
	 * stored.
	 */
	public String getHomeNetworkSsid() {
		String result = DEFALUT_NEO_SSID;
		if (getContext() != null) {
			MyPref pref = MyPref.getInstance(getContext());
			result = pref.getString(PREF_KEY_HOME_NETWORK_SSID, "");
			if (result == null || !(result.length() > 0)) {
				result = DEFALUT_NEO_SSID;
			}
		}

		return result;
	}

	public void setHomeNetworkSsid(String data) {
		if (getContext() != null && data != null) {
			MyPref pref = MyPref.getInstance(getContext());
			try {
				pref.putString(PREF_KEY_HOME_NETWORK_SSID, data);
			} catch (Exception e) {
				Utils.LOGE(TAG, "setHomeNetworkName Failed - [savePreferences]");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores the reference as given, replacing any earlier result.
	 */
	public void setReserveREC(ReserveGetOk data) {
		mRec = data;
	}

	public void setReserveWAT(ReserveGetOk data) {
		mWat = data;
	}

	public ReserveGetOk getReserveREC() {
		return mRec;
	}

	public ReserveGetOk getReserveWAT() {
		return mWat;
	}

	/**
	 * Unlike the other getters, returns null instead of a default when the password is missing,
	 * empty, or there is no context.
	 */
	public String getHomeNetworkPwd() {
		String result = null;
		if (getContext() != null) {
			MyPref pref = MyPref.getInstance(getContext());
			result = pref.getString(PREF_KEY_HOME_NETWORK_PWD, "");
			if (result == null || !(result.length() > 0)) {
				result = null;
			}
		}

		return result;
	}

	/**
	 * Null input is ignored; an empty string is stored and later read back by getHomeNetworkPwd as
	 * null.
	 */
	public void setHomeNetworkPwd(String data) {
		if (getContext() != null && data != null) {
			MyPref pref = MyPref.getInstance(getContext());
			try {
				pref.putString(PREF_KEY_HOME_NETWORK_PWD, data);
			} catch (Exception e) {
				Utils.LOGE(TAG, "getHomeNetworkPwd Failed - [savePreferences]");
				e.printStackTrace();
			}
		}
	}

	public ProtocolManager getProtocolMgr() {
		return _protocolMgr;
	}

	public String getATSCFrequencies() {

		return Frequency.getATSCFrequencies();
	}

	public String getSeoulFrequencies() {

		return Frequency.getSeoulFrequencies();
	}

	/**
	 * Clears the 21 keys listed in removeAllPreferences; the video bitrate key and the plain "ip"
	 * key written by setNeoIp are not in that list, so they survive.
	 */
	public void factoryReset() {
		removeAllPreferences();
	}

	private void removeAllPreferences() {
		MyPref.getInstance(getContext()).removePref(getContext(), PREF_KEY_NEO_REGISTERED);
		MyPref.getInstance(getContext()).removePref(getContext(), PREF_KEY_NEO_SSID);
		MyPref.getInstance(getContext()).removePref(getContext(), PREF_KEY_NEO_PWD);
		MyPref.getInstance(getContext()).removePref(getContext(), PREF_KEY_NEO_SECURITY);
		MyPref.getInstance(getContext()).removePref(getContext(), PREF_KEY_NEO_IP);
		MyPref.getInstance(getContext()).removePref(getContext(), PREF_KEY_HOME_NETWORK_SSID);
		MyPref.getInstance(getContext()).removePref(getContext(), PREF_KEY_HOME_NETWORK_PWD);
		MyPref.getInstance(getContext()).removePref(getContext(), PREF_KEY_HOME_NETWORK_SECURITY);
		MyPref.getInstance(getContext()).removePref(getContext(), PREF_KEY_CURRENT_HOME_NETWORK_SSID);
		MyPref.getInstance(getContext()).removePref(getContext(), PREF_KEY_CURRENT_HOME_NETWORK_PWD);
		MyPref.getInstance(getContext()).removePref(getContext(), PREF_KEY_CURRENT_HOME_NETWORK_SECURITY);
		MyPref.getInstance(getContext()).removePref(getContext(), PREF_KEY_PG_API_HOST_ADDRESS);
		MyPref.getInstance(getContext()).removePref(getContext(), PREF_KEY_PG_IMAGE_HOST_ADDRESS);
		MyPref.getInstance(getContext()).removePref(getContext(), PREF_KEY_PG_COUNTRY);
		MyPref.getInstance(getContext()).removePref(getContext(), PREF_KEY_PG_API_KEY);
		MyPref.getInstance(getContext()).removePref(getContext(), PREF_KEY_PG_POSTAL_CODE);
		MyPref.getInstance(getContext()).removePref(getContext(), PREF_KEY_PG_LINEUP_ID);
		MyPref.getInstance(getContext()).removePref(getContext(), PREF_KEY_SETUP_STATUS_CHOOSE_WATCHAIR);
		MyPref.getInstance(getContext()).removePref(getContext(), PREF_KEY_SETUP_STATUS_CHOOSE_HOMENETWORK);
		MyPref.getInstance(getContext()).removePref(getContext(), PREF_KEY_SETUP_STATUS_CHOOSE_POSTALCODE);
		MyPref.getInstance(getContext()).removePref(getContext(), PREF_KEY_SETUP_STATUS_CHANNEL_SCAN);
	}

	/**
	 * Set once in onCreate and shared by every HTTP data source factory built afterwards.
	 */
	protected String userAgent;

	/**
	 * Wraps the HTTP factory in a DefaultDataSourceFactory, so non-HTTP sources are also handled,
	 * and both report to the same bandwidth meter.
	 */
	public DataSource.Factory buildDataSourceFactory(
			DefaultBandwidthMeter bandwidthMeter) {
		return new DefaultDataSourceFactory(this, bandwidthMeter,
				buildHttpDataSourceFactory(bandwidthMeter));
	}

	/**
	 * Each call returns a new factory using the current userAgent and the given bandwidth meter.
	 */
	public HttpDataSource.Factory buildHttpDataSourceFactory(
			DefaultBandwidthMeter bandwidthMeter) {
		return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
	}

	/**
	 * Compares two different literals, so the result is false on every call.
	 */
	public boolean useExtensionRenderers() {
		return "".equals("withExtensions");
	}

	public AsyncHttpResponseHandler getPingAsyncHttpResponse() {
		return pingAsyncHttpResponse;
	}

	/**
	 * Replaces any previous target; passing null stops forwarding to the previous target.
	 */
	public void setAsyncHttpResponseInterface(IASyncHttpResponse async) {
		asyncInterface = async;
	}

	/**
	 * Created with the Application; it reads asyncInterface when each callback runs, so a target
	 * set later still receives results.
	 */
	AsyncHttpResponseHandler pingAsyncHttpResponse = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

			LibDebug.e(TAG, "AsyncHttpResponseHandler onSuccess []");

			// Forwards status, headers and body unchanged; with no target set, a success is only
			// logged.
			if (asyncInterface != null) {
				asyncInterface.onASyncHttpResponseSuccess(statusCode, headers, responseBody);
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			LibDebug.e(TAG, "AsyncHttpResponseHandler onFailure []");

			// Failures are forwarded with the error unchanged; with no target set, they are only
			// logged.
			if (asyncInterface != null) {
				asyncInterface.onASyncHttpResponseFailure(statusCode, headers, responseBody, error);
			}

		}
	};

}
