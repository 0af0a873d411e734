/*
 * Puts the device on the user's home Wi-Fi. It first checks whether the phone has joined the
 * device's own access point, finds devices through DNS-SD via BonjourUtil, asks the device over
 * Protocol which home networks it sees, and sends it the chosen network's credentials. It then
 * waits until the phone and the device meet again on that network. Most steps run as delayed
 * messages on the WeakRefHandler that handleMessage dispatches, while network and Protocol calls
 * run on worker threads that post back to the UI thread. The fields mSelectedNetwork,
 * mIsConnectHomeNetwork, mIsNetworkConnecting and mIsComplete carry state between the steps, and
 * the four layouts show which step is active. From the completion screen, a chain of web API calls
 * stores device metadata in MyPref and picks the next fragment or finishes the activity.
 */
package com.obsavel.watchair.android.mobile.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.github.druk.rxdnssd.BonjourService;
import com.obsavel.watchair.android.mobile.AConnect;
import com.obsavel.watchair.android.mobile.AContainer;
import com.obsavel.watchair.android.mobile.ASetup;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.adapter.AdapterHomeNetwork;
import com.obsavel.watchair.android.mobile.connectivity.MyWifiUtils;
import com.obsavel.watchair.android.mobile.connectivity.NetworkListComparator;
import com.obsavel.watchair.android.mobile.connectivity.WifiSecurity;
import com.obsavel.watchair.android.mobile.connectivity.bonjour.BonjourUtil;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.dialog.NeoDialogHomeNetwork;
import com.obsavel.watchair.android.mobile.dialog.NeoHomeWifiPass;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.storage.DeviceInfo;
import com.obsavel.watchair.android.mobile.protocol.storage.Network;
import com.obsavel.watchair.android.mobile.protocol.storage.NetworkList;
import com.obsavel.watchair.android.mobile.utils.IOnHandlerMessage;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.LibFileIO;
import com.obsavel.watchair.android.mobile.utils.LogFunc;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.utils.WeakRefHandler;
import com.obsavel.watchair.android.mobile.view.QuestrialEditText;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaGetOK;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaGetParam;
import com.obsavel.watchair.android.mobile.xml.web.Antennameta;
import com.obsavel.watchair.android.mobile.xml.web.Extra;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetParam;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetMultipleOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetMultipleParam;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetParam;
import com.obsavel.watchair.android.mobile.xml.web.FirmwareGetOk;
import com.obsavel.watchair.android.mobile.xml.web.FirmwareGetParam;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.jsoup.helper.StringUtil;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Implements the click listener, the discovery callback (IBonjourItem) and handler dispatch
 * (IOnHandlerMessage), so this one instance receives UI, discovery and timer events.
 */
public class FHomeNetwork extends Fragment implements View.OnClickListener, IBonjourItem, IOnHandlerMessage {

	private static final String		TAG								= "FHomeNetwork";
	/**
	 * Message codes dispatched by handleMessage. allHandlerRemove cancels the idle, watch-UI,
	 * main-thread watch-UI, home-network-UI and AP-monitor codes.
	 */
	private static final int		H_MSG_SET_IDLE					= 0;
	private static final int		H_MSG_SET_WATCH_UI				= 1;
	private static final int		H_MSG_SET_WATCH_UI_MAIN_TH		= 2;
	private static final int		H_MSG_SET_HOME_NETWORK_UI		= 4;
	private static final int		H_MSG_SOFTAP_CONNECT			= 5;
	private static final int		H_MSG_WIFI_MONITOR				= 6;
	private static final int		H_MSG_WIFI_AP_CONNECT_MONITOR	= 7;

	/**
	 * Fallback wait after discovery starts, after which setBonjourItems runs even with no service
	 * callback. It is also the wait before the recheck once a device turns up on the home network.
	 */
	private static final int		DELAY_WATCH_FOR_NSD				= 30000;
	/**
	 * Timeout after credentials are sent: unless something cancels H_MSG_SET_IDLE within 60 s, the
	 * screen resets to the first layout.
	 */
	private static final int		DELAY_WATCH_FOR_WATCH_AIR		= 60000;
	/**
	 * Interval for re-polling the device's home-network list, and the wait before the result check
	 * in setBonjourItems; 1000 * 3 = 3000 ms.
	 */
	private static final int		DELAY_GET_HOME_NETWORK			= 1000 * 3;

	/**
	 * Number of trailing characters compared between the SSID and the compacted BSSID when
	 * deciding whether the phone is on the device's access point.
	 */
	private static final int		MAC_ADDRESS_SPLITE_LENGTH		= 6;

	private View					_view							= null;
	private Activity				mActivity						= null;
	private Context					mContext						= null;
	private WeakRefHandler			handler							= null;
	private ProtocolManager			mProtocolManager				= null;
	private Protocol				mProtocol						= null;
	// layout
	private View					mLayout1						= null;
	/**
	 * mLayout2 holds the home-network list (mList). mLayout4 is the completion screen; while it is
	 * visible, the SoftAP check, discovery start, the picker and apOrHomeNetwork all return early.
	 */
	private View					mLayout2						= null;
	private View					mLayout3						= null;
	private View					mLayout4						= null;
	// layout 2
	private RecyclerView			mList							= null;
	/**
	 * Held from init until deInit so the Wi-Fi stack delivers multicast packets, which DNS-SD
	 * discovery depends on.
	 */
	private WifiManager.MulticastLock	mWiFiLock					= null;
	/**
	 * Partial wake lock that keeps the CPU running from init until deInit.
	 */
	private PowerManager.WakeLock	mWakeLock						= null;
	private BonjourUtil				mBonjourUtils					= null;
	private QuestrialTextView		mConnectComplete				= null;
	/**
	 * Home network the user tapped. It is compared with the phone's SSID in isConnectedAP and with
	 * scan results in connectMyHomeNetwork, and cleared by initSetting or by the password dialog's
	 * cancel.
	 */
	private Network					mSelectedNetwork				= null;
	/**
	 * Password typed for mSelectedNetwork, reused when the phone itself joins that network; it
	 * stays null for open networks.
	 */
	private String					mSelectedNetworkPassword		= null;
	/**
	 * Set once addNetwork has gone to the device. It switches onFoundBonjourServices and
	 * setBonjourItems from picking a device to confirming that device on the home network.
	 */
	private boolean					mIsConnectHomeNetwork			= false;
	private NeoDialogHomeNetwork	mNeoDialogHomeNetwork			= null;
	private WifiManager				wifimanager						= null;
	/**
	 * Device name with the fixed service-name prefix removed, matched against discovered service
	 * names after the device moves to the home network.
	 */
	private String					mWatchAirNameForConnection		= "";
	/**
	 * Set by setConnectComplete; from then on, networkDiscoveryStart and connectMyHomeNetwork do
	 * nothing.
	 */
	private boolean					mIsComplete						= false;
	/**
	 * Taken from the "progress" argument. When true, the fragment is hosted by ASetup and moves on
	 * by switching fragments; when false, outcomes end by finishing the activity or launching
	 * AContainer.
	 */
	private boolean					mIsProgress						= true;
	/**
	 * Firmware list from firmware/get; getDeviceInfo reads the server's version from its first
	 * entry.
	 */
	private FirmwareGetOk			mOk								= null;
	private DeviceInfo				mDeviceInfo						= null;
	/**
	 * Set when the picker entry without a tagged service is tapped; while it is set,
	 * setBonjourItems won't reopen the picker. onPause clears it.
	 */
	private boolean					mIsRegisterNewWatchAir			= false;
	/**
	 * True while the user is choosing or joining a network; it suppresses the 3 s re-poll of the
	 * home-network list.
	 */
	private boolean					mIsNetworkConnecting			= false;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LibDebug.e(TAG, "onCreate()");

		// Without arguments, mIsProgress keeps its default of true.
		Bundle bundle = getArguments();
		if (bundle != null) {
			mIsProgress = bundle.getBoolean("progress");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
		LibDebug.e(TAG, "onCreateView()");

		if (getActivity() != null) {
			mActivity = getActivity();
			mContext = getActivity().getApplicationContext();
		}

		if (inflater != null) {
			if (mContext == null) {
				mContext = inflater.getContext();
			}

			this._view = inflater.inflate(R.layout.f_home_network, container, false);
		}
		// SCREEN_ORIENTATION_LOCKED keeps whatever orientation is current for as long as this
		// request stands.
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		init();

		return (this._view);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initUI();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cleared so the device picker may show again. Discovery stops here and only restarts on a
		// later networkDiscoveryStart call.
		mIsRegisterNewWatchAir = false;

		networkDiscoveryStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		LibDebug.e(TAG, "onResume()");

		// checks the current Wi-Fi connection and schedules monitoring as needed
		isConnectedWatchAir();

		// Writes the running marker file on every resume; deInit deletes it, so the file exists
		// from the first resume until teardown.
		setFile(mContext);
	}

	/*
	 ** @brief callback method to receive memory warning from system
	 **/
	@Override
	public void onLowMemory() {
		System.gc();
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		this.deInit();

		System.gc();
		super.onDestroy();
	}

	/**
	 * Builds a fresh Protocol from the stored email and nickname. It is called again after each
	 * change of the stored device address, and before getDeviceInfo connects.
	 */
	private void onCreateProtocol() {
		String userId = MyPref.getInstance(this.mActivity).getString("email", "");
		String profileId = MyPref.getInstance(this.mActivity).getString("nickname", "");
		this.mProtocol = this.mProtocolManager.createProtocol(userId, profileId);
	}

	private void init() {
		mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
		onCreateProtocol();

		if (wifimanager == null) {
			wifimanager = (WifiManager) this.mContext.getSystemService(Context.WIFI_SERVICE);
		}

		// With reference counting, each acquire needs one release; deInit releases this single
		// acquire.
		mWiFiLock = wifimanager.createMulticastLock("wifiLock");
		mWiFiLock.setReferenceCounted(true);
		mWiFiLock.acquire();

		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeLock");
		mWakeLock.acquire();
	}

	private void initUI() {
		if (this._view != null) {
			// Created once and reused; handleMessage receives its messages through
			// IOnHandlerMessage.
			if (this.handler == null) {
				this.handler = new WeakRefHandler(this);
			}
			
			mList = (RecyclerView) this._view.findViewById(R.id.list);
			mConnectComplete = (QuestrialTextView) this._view.findViewById(R.id.your_watch_air_is_connecting_to_your);
			mLayout1 = this._view.findViewById(R.id.layout_1);
			mLayout2 = this._view.findViewById(R.id.layout_2);
			mLayout3 = this._view.findViewById(R.id.layout_3);
			mLayout4 = this._view.findViewById(R.id.layout_4);
			this._view.findViewById(R.id.go_settings).setOnClickListener(this);
			this._view.findViewById(R.id.yes_i_did).setOnClickListener(this);
			this._view.findViewById(R.id.play_video).setOnClickListener(this);
			this._view.findViewById(R.id.next_4).setOnClickListener(this);

			LinearLayoutManager lm = new LinearLayoutManager(mActivity);
			lm.setOrientation(LinearLayoutManager.VERTICAL);
			mList.setLayoutManager(lm);

			// Discovery starts as soon as the views exist, so the single-device shortcut or the
			// picker in setBonjourItems can run.
			networkDiscoveryStart();
		}
	}

	/**
	 * Undoes init and initUI: pending messages, both locks, the discovery listener, the marker
	 * file, then the references. It runs from onDestroy. Afterwards mActivity and mContext are
	 * null, which the worker-thread callbacks check before touching the UI.
	 */
	private void deInit() {
		if (this.handler != null) {
			this.allHandlerRemove();
			this.handler = null;
		}

		if (mWiFiLock != null) {
			mWiFiLock.release();
			mWiFiLock = null;
		}
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}

		if (this.mBonjourUtils != null) {
			this.mBonjourUtils.setInterface(null);
		}

		wifimanager = null;

		this.networkDiscoveryStop();

		deleteFile(mContext);

		this._view = null;
		this.mActivity = null;
		this.mContext = null;
	}
	
	/**
	 * Stops pending step timers before a state switch; setConnectComplete and the error-dialog
	 * path in setBonjourItems both rely on it.
	 */
	private void allHandlerRemove() {
		this.handler.removeMessages(H_MSG_SET_WATCH_UI);
		this.handler.removeMessages(H_MSG_SET_IDLE);
		this.handler.removeMessages(H_MSG_SET_WATCH_UI_MAIN_TH);
		this.handler.removeMessages(H_MSG_SET_HOME_NETWORK_UI);
		this.handler.removeMessages(H_MSG_WIFI_AP_CONNECT_MONITOR);
	}

	/**
	 * Resets the per-attempt network choice so the next attempt starts clean; it runs on idle and
	 * when the home-network confirmation fails.
	 */
	private void initSetting() {
		this.mSelectedNetwork = null;
		this.mIsConnectHomeNetwork = false;
		this.mSelectedNetworkPassword = null;
		this.mIsNetworkConnecting = false;
	}

	/*
	 ** @brief    Removes the home network running file.
	 ** @param    context        application context.
	 ** @return    void
	 **/
	public void deleteFile(Context context) {
		if (LibFileIO.isFileExist(LibFileIO.getHomeNetworkRunningFilePath(context)) == true) {
			LibDebug.e(TAG, "setFile(), remove file...");
			LibFileIO.deleteFile(LibFileIO.getHomeNetworkRunningFilePath(context));
		}
	}

	/*
	 ** @brief    Writes the home network running file.
	 ** @param    context        application context.
	 ** @return    int            result of the write, or -1
	 **/
	public int setFile(Context context) {
		// Returns -1 when context is null; otherwise it returns LibFileIO.write's result for
		// writing "1" to the marker path.
		int ret = -1;

		if (context == null) {
			LibDebug.e(TAG, "setFile(), context is null...");
			return ret;
		} else {
			String line = "1";
			if (line != null && line.length() > 0) {
				ret = LibFileIO.write(LibFileIO.getHomeNetworkRunningFilePath(context), line, false);
			} else {
				if (LibFileIO.isFileExist(LibFileIO.getHomeNetworkRunningFilePath(context)) == true) {
					LibDebug.e(TAG, "setFile(), remove file...");
					LibFileIO.deleteFile(LibFileIO.getHomeNetworkRunningFilePath(context));
				}
			}
		}

		return (ret);
	}

	/**
	 * Polls once a second after credentials are sent, until the phone's SSID equals the selected
	 * network's id; it then starts discovery to find the device on that network. Needs
	 * mSelectedNetwork, which showNetworkConnectDialog sets before onSetNetwork runs.
	 */
	public void isConnectedAP() {
		ConnectivityManager connManager = (ConnectivityManager) this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (networkInfo.isConnected()) {

			WifiInfo connectionInfo = wifimanager.getConnectionInfo();

			if (connectionInfo != null) {
				String ssid = connectionInfo.getSSID();
				// Android reports the SSID inside double quotes, so they are removed before
				// comparing.
				ssid = ssid.replace("\"", "");

				String mac = String.valueOf(connectionInfo.getBSSID());
				mac = mac.replace(":", "");
				mac = mac.toUpperCase();

				LibDebug.e(TAG, "==============> SSID " + ssid + "/" + ssid.length());
				LibDebug.e(TAG, "==============> BSSID " + mac);
				LibDebug.e(TAG, "==============> if " + ssid + " = " + this.mSelectedNetwork.get_network_id() + " ?");
				if (ssid.equals(this.mSelectedNetwork.get_network_id())) {

					this.networkDiscoveryStart();
					return;
				}
			}
		}

		// Not on the chosen network yet, or not on Wi-Fi at all: check again in 1 s. The loop ends
		// when H_MSG_SET_IDLE is handled, since that case removes this message.
		this.handler.sendEmptyMessageDelayed(H_MSG_WIFI_AP_CONNECT_MONITOR, 1000);
	}

	/**
	 * Returns true when the caller has nothing more to do. That covers the completion screen
	 * showing, no context, the phone being on the device's access point, an SSID too short to
	 * compare, or a 1 s recheck already queued. False means the phone is on some other Wi-Fi; the
	 * H_MSG_WIFI_MONITOR handler then starts discovery.
	 */
	public boolean isConnectedWatchAir() {
		boolean flag = true;

		if (this.mLayout4 != null && this.mLayout4.getVisibility() == View.VISIBLE) {
			return (true);
		} else {
			if (this.mContext == null) {
				return (true);
			} else {
				flag = false;
			}
		}

		MyUtils.showLoading(this.mActivity);

		ConnectivityManager connManager = (ConnectivityManager) this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (networkInfo.isConnected()) {

			WifiInfo connectionInfo = wifimanager.getConnectionInfo();

			// Connected but with no SSID reported yet: treated like not connected and retried in 1
			// s.
			if (connectionInfo == null || StringUtil.isBlank(connectionInfo.getSSID())) {
				flag = true;
				this.handler.sendEmptyMessageDelayed(H_MSG_WIFI_MONITOR, 1000);
			} else {
				String ssid = connectionInfo.getSSID();
				ssid = ssid.replace("\"", "");
				
				String mac = connectionInfo.getBSSID();
				mac = mac.replace(":", "");
				mac = mac.toUpperCase();
				
				try {
					// Example: BSSID 00:11:22:a1:b2:c3 becomes 001122A1B2C3, and its last six
					// characters A1B2C3 match an SSID such as Device-A1B2C3. Strings shorter than
					// six characters throw and end up in the catch.
					mac = mac.substring(mac.length() - MAC_ADDRESS_SPLITE_LENGTH, mac.length());
					LibDebug.e(TAG, "==============>(isConnectedWatchAir()) SSID " + ssid + "/" + ssid.length());
					LibDebug.e(TAG, "==============>(isConnectedWatchAir()) BSSID " + mac);
					LibDebug.e(TAG, "==============>(isConnectedWatchAir()) if " + ssid.substring(ssid.length() - MAC_ADDRESS_SPLITE_LENGTH, ssid.length()) + " = " + mac + " ?");

					if (ssid.substring(ssid.length() - MAC_ADDRESS_SPLITE_LENGTH, ssid.length()).equals(mac)) {
						LibDebug.e(TAG, "==============> SoftAP Connect!");
						flag = true;
						mIsNetworkConnecting = false;
						this.mWatchAirNameForConnection = ssid;
						LibDebug.e(TAG, this.mWatchAirNameForConnection);
						MyPref.getInstance(this.mActivity).putString("current_watch_air_name", ssid);
						// The SoftAP path continues in handleMessage, which resets the device
						// address to ApplicationHelper.DEFALUT_NEO_IP and starts the network-list
						// step.
						this.handler.sendEmptyMessageDelayed(H_MSG_SOFTAP_CONNECT, 10);
					}
				} catch (StringIndexOutOfBoundsException e) {
					// SSID or BSSID shorter than six characters: returns true with no recheck
					// queued.
					flag = true;
				}
			}
		} else {
			flag = true;
			// Wi-Fi is not connected: recheck in 1 s. Once a connection appears, the next check
			// takes either the SoftAP path or returns false.
			this.handler.sendEmptyMessageDelayed(H_MSG_WIFI_MONITOR, 1000);
		}

		return (flag);
	}

	private void networkDiscoveryStop() {
		if (this.mBonjourUtils != null) {
			this.mBonjourUtils.stopDiscovery();
		}
	}

	/**
	 * Restarts DNS-SD discovery from scratch. It stops any running search, clears and re-inits the
	 * shared BonjourUtil, and registers this fragment for callbacks. A 30 s H_MSG_SET_WATCH_UI is
	 * queued so setBonjourItems still runs if no callback comes. Does nothing without an activity,
	 * once mIsComplete is set, or while the completion screen shows.
	 */
	private void networkDiscoveryStart() {
		if (this.mActivity != null) {

			if (!this.mIsComplete) {
				if (this.mLayout4 != null && this.mLayout4.getVisibility() == View.VISIBLE) {
					return;
				}
				this.networkDiscoveryStop();
				MyUtils.showLoading(this.mActivity);
				this.handler.sendEmptyMessageDelayed(H_MSG_SET_WATCH_UI, DELAY_WATCH_FOR_NSD);
				// BonjourUtil is a shared instance; deInit detaches this fragment as its listener.
				this.mBonjourUtils = BonjourUtil.getInstance(this.mActivity.getApplicationContext());
				mBonjourUtils.onBonjourClear();
				mBonjourUtils.init();
				this.mBonjourUtils.setInterface(this);
				this.mBonjourUtils.startDiscovery();
			}
		}
	}

	@Override
	public void onFoundBonjourServices(ArrayList<BonjourService> services) {
		
		// After credentials were sent, a service only counts if its name matches the device being
		// moved; its IPv4 address then becomes the stored device address.
		if (this.mIsConnectHomeNetwork) {
			LibDebug.e(TAG, "ApplicationHelper.getInstance().getNeoIp() :: "+ApplicationHelper.getInstance().getNeoIp());
			for (BonjourService service : services) {
				String name = service.getServiceName();
				// Service names carry a fixed prefix, which is stripped so they compare with
				// mWatchAirNameForConnection.
				name = name.replace("WatchAir-", "");
				
				if (name.equals(this.mWatchAirNameForConnection)) {
					// Repeated callbacks for an address that is already stored return here without
					// re-running the steps below.
					if (ApplicationHelper.getInstance().getNeoIp().equals(service.getInet4Address().getHostAddress())) {
						return;
					} else {
						ApplicationHelper.getInstance().setNeoIp(service.getInet4Address().getHostAddress());
					}
					onCreateProtocol();
					MyPref.getInstance(this.mActivity).putString("current_watch_air_name", name);
					this.connectMyHomeNetwork();
					// Finding the device cancels the 60 s idle timeout. setBonjourItems runs 30 s
					// later, sees a non-default address and completes the flow.
					this.handler.removeMessages(H_MSG_SET_IDLE);
					WeakRefHandler.sendHandler(this.handler, H_MSG_SET_WATCH_UI_MAIN_TH, 0, 0, null, DELAY_WATCH_FOR_NSD);
				}
			}
		} else {
			// Before credentials are sent, each callback refreshes the device picker.
			this.setBonjourItems();
		}
	}

	/**
	 * Result callback of setExtra; ok receives the key echoed in the extra/set response.
	 */
	interface SetExtraListener {
		void ok(String key);

		void fail();
	}
	
	@Override
	public void onClick(View view) {
		// yes_i_did moves straight to the network-list layout, next_4 on the completion screen
		// starts the registration chain, and go_settings opens the system Wi-Fi settings.
		if (view.getId() == R.id.yes_i_did) {
			mLayout1.setVisibility(View.GONE);
			mLayout2.setVisibility(View.VISIBLE);
			mLayout3.setVisibility(View.GONE);
		} else if (view.getId() == R.id.next_4) {
			this.setWatchAirName();
			// Clears the flag that apOrHomeNetwork reads to bypass the access-point update prompt.
			MyPref.getInstance(this.mActivity).putBoolean("is_skip_ap_update", false);
		} else if (view.getId() == R.id.go_settings) {
			
			// Discovery stops while the user is in settings; onResume rechecks the Wi-Fi
			// connection on return.
			networkDiscoveryStop();

			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			startActivity(intent);
		}
	}

	/**
	 * Has two modes, chosen by mIsConnectHomeNetwork. After credentials were sent, success is
	 * judged by the stored device address: anything other than ApplicationHelper.DEFALUT_NEO_IP
	 * means the device was found on the home network and the flow completes. Otherwise an error
	 * dialog is shown and the screen resets to idle. Before credentials are sent, it takes the
	 * single-device shortcut or fills and shows the device picker.
	 */
	private void setBonjourItems() {
		if (this.mIsConnectHomeNetwork) {

			if (mIsProgress) {
				// In the setup flow the check waits 3 s first, and mActivity is checked again
				// inside because deInit may have cleared it by then.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						if (mActivity == null) {
							return;
						}

						if (!ApplicationHelper.getInstance().getNeoIp().equals(ApplicationHelper.DEFALUT_NEO_IP)) {
							setConnectComplete();
							MyUtils.hideLoading();
						} else {
							// Clears the selection and connecting flags; the dialog's OK button
							// then restarts the home-network list poll.
							initSetting();
							final NeoDialog dialog = new NeoDialog(mActivity);
							dialog.setTitle(R.string.network_error);
							dialog.setDesc(R.string.network_ap_password_error);
							dialog.addButton(R.string.title_ok, new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
									WeakRefHandler.sendHandler(handler, H_MSG_SET_HOME_NETWORK_UI, 0, 0, null, 0);
								}
							});

							// Cancels pending timers, including the AP monitor, then resets to the
							// first layout at once.
							allHandlerRemove();
							WeakRefHandler.sendHandler(handler, H_MSG_SET_IDLE, 0, 0, null, 0);
							
							try {
								dialog.show();
							} catch (WindowManager.BadTokenException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}, DELAY_GET_HOME_NETWORK);
			} else {
				if (!ApplicationHelper.getInstance().getNeoIp().equals(ApplicationHelper.DEFALUT_NEO_IP)) {
					setConnectComplete();
					MyUtils.hideLoading();
				} else {
					initSetting();
					final NeoDialog dialog = new NeoDialog(mActivity);
					dialog.setTitle(R.string.network_error);
					dialog.setDesc(R.string.network_ap_password_error);
					dialog.addButton(R.string.title_ok, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							WeakRefHandler.sendHandler(handler, H_MSG_SET_HOME_NETWORK_UI, 0, 0, null, 0);
						}
					});

					allHandlerRemove();
					WeakRefHandler.sendHandler(handler, H_MSG_SET_IDLE, 0, 0, null, 0);
					
					try {
						dialog.show();
					} catch (WindowManager.BadTokenException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		} else {

			// While the completion screen shows or a network is already chosen, the picker is left
			// alone.
			if (mLayout4.getVisibility() == View.VISIBLE) {
				return;
			}

			if (mSelectedNetwork != null) {
				return;
			}

			MyUtils.hideLoading();

			if (mBonjourUtils == null) {
				return;
			}

			if (mBonjourUtils.getItems() == null || mBonjourUtils.getItems().isEmpty()) {
				return;
			}

			// Shortcut when there is exactly one service and its address equals
			// ApplicationHelper.DEFALUT_NEO_IP, the same default that the SoftAP message sets. The
			// address is stored once, with repeats returning early, and apOrHomeNetwork checks the
			// device version before the network list.
			if (mBonjourUtils.getItems().size() == 1) {
				BonjourService item = mBonjourUtils.getItems().get(0);
				if (item.getInet4Address() != null && item.getInet4Address().getHostAddress().equals(ApplicationHelper.DEFALUT_NEO_IP)) {
					if (!ApplicationHelper.getInstance().getNeoIp().equals(item.getInet4Address().getHostAddress())) {
						onCreateProtocol();
						ApplicationHelper.getInstance().setNeoIp(item.getInet4Address().getHostAddress());
						String name = item.getServiceName();
						name = name.replace("WatchAir-", "");
						this.mWatchAirNameForConnection = name;
						MyPref.getInstance(this.mActivity).putString("current_watch_air_name", name);
						this.apOrHomeNetwork();
					}
					return;
				}
			}

			// The picker is built once and refilled with the current items on every call. It only
			// opens on the first layout, when not already showing, and while
			// mIsRegisterNewWatchAir is false.
			if (this.mNeoDialogHomeNetwork == null) {
				this.mNeoDialogHomeNetwork = new NeoDialogHomeNetwork(this.mActivity);
			}

			this.mNeoDialogHomeNetwork.setBonjourItem(this.mBonjourUtils.getItems(), this.mWatchAirClickListener);
			
			if (!this.mNeoDialogHomeNetwork.isShowing() && mLayout1.getVisibility() == View.VISIBLE && !this.mIsRegisterNewWatchAir) {
				try {
					this.mNeoDialogHomeNetwork.show();
				} catch (WindowManager.BadTokenException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/*
	 ** @brief handler to do specific task after receiving messages
	 ** @return	            void
	 */
	@Override
	public void handleMessage(Message msg) {
		// Runs on the handler's thread for every delayed step; each case resets, refreshes the
		// picker, polls the network list or rechecks Wi-Fi.
		if (msg == null) {
			Log.e(TAG, "handleMessage - msg is null...");
			return;
		}

		switch (msg.what) {

			// Idle: stop the AP monitor, clear per-attempt state and show the first layout.
			case H_MSG_SET_IDLE :
				this.handler.removeMessages(H_MSG_WIFI_AP_CONNECT_MONITOR);
				MyUtils.hideLoading();
				initSetting();
				this.mLayout1.setVisibility(View.VISIBLE);
				this.mLayout2.setVisibility(View.GONE);
				this.mLayout3.setVisibility(View.GONE);
				break;

			case H_MSG_SET_WATCH_UI:
				this.setBonjourItems();
				break;

			// Both watch-UI codes run the same check; the main-thread code is the one queued after
			// a device turns up on the home network.
			case H_MSG_SET_WATCH_UI_MAIN_TH:
				this.setBonjourItems();
				break;

			case H_MSG_SET_HOME_NETWORK_UI:
				this.getNetworkList();
				break;

			// The phone is on the device's access point, so the device is addressed at the default
			// IP and the network list is requested.
			case H_MSG_SOFTAP_CONNECT:
				LibDebug.e(TAG, "WiFi Connected :: WatchAir(SoftAP) => go to getAPList");
				ApplicationHelper.getInstance().setNeoIp(ApplicationHelper.DEFALUT_NEO_IP);
				this.setHomeNetworkUI();
				break;

			// Rechecks Wi-Fi; a false result means the phone is on another network, so discovery
			// starts there.
			case H_MSG_WIFI_MONITOR:
				if (!this.isConnectedWatchAir()) {
					this.networkDiscoveryStart();
				}
				break;

			case H_MSG_WIFI_AP_CONNECT_MONITOR:
				this.isConnectedAP();
				break;

			default:
				break;
		}
	}

	/**
	 * Connects to the device on a worker thread and reads its software version. On the UI thread
	 * it then chooses between the home-network list and an access-point update. The version with
	 * its dots removed is compared with saved_wa_version from MyPref, which defaults to 0. Missing
	 * device info or version hides the loading and stops here.
	 */
	private void apOrHomeNetwork() {
		if (this.mLayout4.getVisibility() == View.VISIBLE) {
			return;
		}

		MyUtils.showLoading(this.mActivity);

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// The connect arguments are the device id, 1, and 24 * 60 * 60 = 86400 seconds;
				// every connect in this class passes the same values.
				mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 24 * 60 * 60);

				mProtocol.getDeviceInfo(mProtocol.get_session_id());
				final DeviceInfo di = mProtocol.get_device_info();

				if (mActivity != null) {

					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (mActivity == null) {
								return;
							}

							MyUtils.hideLoading();

							int savedWaVersion = MyPref.getInstance(mActivity).getInt("saved_wa_version", 0);

							if (di == null || TextUtils.isEmpty(di.get_sw_version())) {
								LibDebug.e(TAG, "di != null && !TextUtils.isEmpty(di.get_sw_version())");
								return;
							}

							// Example: "1.2.10" becomes 1210. A saved value of 1300 is larger, so
							// unless is_skip_ap_update is set, the update path is taken.
							int waVersion = Integer.valueOf(di.get_sw_version().replace(".", ""));
							boolean flag = MyPref.getInstance(mActivity).getBoolean("is_skip_ap_update", false);

							// If the stored version is not above the device's, or the user skipped
							// the update, the flow goes on to the network list.
							if (savedWaVersion <= waVersion) {
								setHomeNetworkUI();
							} else if (flag) {
								setHomeNetworkUI();
							} else {

								if (mIsProgress) {
									((ASetup) mActivity).switchFragment(new FAPSoftwareUpdate());
								} else {
									// Outside the setup flow, the update container (type 2) is
									// launched at most once, tracked by is_launched_ap_update.
									boolean isLaunched = MyPref.getInstance(mActivity).getBoolean("is_launched_ap_update", false);
									if (isLaunched) {
										LogFunc.e("isLaunched");
									} else {
										MyPref.getInstance(mActivity).putBoolean("is_launched_ap_update", true);
										LogFunc.e("AContainer.TYPE_AP_SOFTWARE_UPDATE");
										Intent intent = new Intent(mActivity, AContainer.class);
										intent.putExtra("type", 2);
										mActivity.startActivity(intent);
									}
								}
							}
						}
					});
				}
			}
		});
		t.start();
	}

	/**
	 * Acts only from the first layout, so the SoftAP message, the picker and the shortcut together
	 * start the list poll just once. The first poll comes 3 s later, and removing any pending poll
	 * first keeps a single chain.
	 */
	private void setHomeNetworkUI() {
		if (this.mLayout1.getVisibility() == View.VISIBLE) {
			this.mLayout1.setVisibility(View.GONE);
			this.mLayout2.setVisibility(View.VISIBLE);
			
			if (this.mNeoDialogHomeNetwork != null && this.mNeoDialogHomeNetwork.isShowing()) {
				this.mNeoDialogHomeNetwork.dismiss();
			}
			
			this.handler.removeMessages(H_MSG_SET_HOME_NETWORK_UI);
			WeakRefHandler.sendHandler(this.handler, H_MSG_SET_HOME_NETWORK_UI, 0, 0, null, DELAY_GET_HOME_NETWORK);
		}
	}

	private void setConnectComplete() {

		// Set first so discovery and connectMyHomeNetwork stop reacting to late callbacks.
		this.mIsComplete = true;
		this.allHandlerRemove();
		this.networkDiscoveryStop();
		MyUtils.hideLoading();
		this.mLayout1.setVisibility(View.GONE);
		this.mLayout2.setVisibility(View.GONE);
		this.mLayout3.setVisibility(View.GONE);
		
		// Copies the login, password and stored user and profile ids from MyPref into the device's
		// preferences on a worker thread, using ProtocolManager's session id.
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String email = MyPref.getInstance(mActivity).getString("email", "");
				String password = MyPref.getInstance(mActivity).getString("password", "");
				MyPref.getInstance(mActivity).getString("secureKey", "1111");
				String myUserId = String.valueOf(MyPref.getInstance(mActivity).getLong("myUserId", 0L));
				String myProfileId = String.valueOf(MyPref.getInstance(mActivity).getLong("profileId", 0L));
				mProtocol.writePreference(mProtocolManager.get_session_id(), "login", email);
				mProtocol.writePreference(mProtocolManager.get_session_id(), "password", password);
				mProtocol.writePreference(mProtocolManager.get_session_id(), "myUserId", myUserId);
				mProtocol.writePreference(mProtocolManager.get_session_id(), "myProfileId", myProfileId);
			}
		});
		th.start();

		// Name saved when the device was chosen or found; it fills the completion text.
		String watchAirName = MyPref.getInstance(this.mActivity).getString("current_watch_air_name", "");
		String desc = String.format(getString(R.string.your_watch_air_is_connecting_to_your), watchAirName);

		// When no network was chosen in this session, the router that getNetworkList saved is
		// kept.
		if (this.mSelectedNetwork != null) {
			MyPref.getInstance(this.mActivity).putString("connected_wifi_router", this.mSelectedNetwork.get_network_id());
		}
		this.mConnectComplete.setText(desc);

		this.mLayout4.setVisibility(View.VISIBLE);
	}

	/**
	 * First link of the registration chain started from the completion screen. It stores
	 * installed_wa through extra/setmultiple, then the same key through extra/set, then calls
	 * getAntennametaInfo. Any failure hides the loading and ends the chain.
	 */
	private void setWatchAirName() {
		MyUtils.showLoading(this.mActivity);

		final String watchAirName = MyPref.getInstance(this.mActivity).getString("current_watch_air_name", "");
		Collection<Extra> extras = new ArrayList<Extra>();
		Extra extra = new Extra();
		extra.key = "installed_wa";
		// URLEncoder.encode without a charset argument uses the platform default encoding.
		extra.value = URLEncoder.encode(watchAirName);
		extras.add(extra);

		ExtraSetMultipleParam param = new ExtraSetMultipleParam();
		param.extra = extras;

		WebApi.getInstance().callApi(mActivity, "extra/setmultiple", param, new WebApi.ApiCallBack() {

			@Override
			public void onResponse(String response) {
				Serializer serializer = new Persister();
				try {
					ExtraSetMultipleOk ok = serializer.read(ExtraSetMultipleOk.class, response);
					setExtra("installed_wa", watchAirName, new SetExtraListener() {

						@Override
						public void ok(String key) {
							getAntennametaInfo(watchAirName);
						}

						@Override
						public void fail() {
                            MyUtils.hideLoading();
                        }
					});
				} catch (Exception e) {
					MyUtils.hideLoading();
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
				MyUtils.hideLoading();
			}
		});
	}

	/**
	 * Looks up metadata for the device name and copies the matching entry's TV-over-IP switch,
	 * port status, addresses and ports into MyPref. setExtraOther runs after both success and
	 * error, so a failed or unreadable response only leaves the previously stored values in place.
	 */
	private void getAntennametaInfo(final String watchAirName) {

        AntennaMetaGetParam param = new AntennaMetaGetParam();
        param.antennaSSID = watchAirName;
        LibDebug.e(TAG, "Antenna SSID :: "+watchAirName);

        WebApi.getInstance().callApi(getActivity(), "antennameta/get", param, new WebApi.ApiCallBack() {

			@Override
			public void onResponse(String response) {
				LibDebug.e(TAG, "=====> Antennameta/get response");
				LibDebug.e(TAG, "\t\t" + response);

				Serializer serializer = new Persister();
				try {
				    AntennaMetaGetOK ok = serializer.read(AntennaMetaGetOK.class, response);

				    for (Antennameta obj : ok.antennameta) {
				        // Only entries whose ssid equals the device name are stored; if several
				        // match, the last one wins.
				        if (obj.ssid.equals(watchAirName)) {
				            if (TextUtils.isEmpty(obj.tvoverip)) {
				                MyPref.getInstance(mActivity).putBoolean("tvoverip", false);
                            } else {
				                // Values other than on or off leave the stored flag unchanged.
				                if (obj.tvoverip.equals("on")) MyPref.getInstance(mActivity).putBoolean("tvoverip", true);
				                if (obj.tvoverip.equals("off")) MyPref.getInstance(mActivity).putBoolean("tvoverip", false);
                            }
                            if (TextUtils.isEmpty(obj.portstatus)) {
                                MyPref.getInstance(mActivity).putInt("portstatus", 1);
                            } else {
                                // Port status mapping: empty or unknown gives 1, NotSupport 1,
                                // Direct 2, SingleNAT 3, DoubleNAT 4.
                                MyPref.getInstance(mActivity).putInt("portstatus", 1);
                                if (obj.portstatus.equals("NotSupport")) MyPref.getInstance(mActivity).putInt("portstatus", 1);
                                if (obj.portstatus.equals("Direct")) MyPref.getInstance(mActivity).putInt("portstatus", 2);
                                if (obj.portstatus.equals("SingleNAT")) MyPref.getInstance(mActivity).putInt("portstatus", 3);
                                if (obj.portstatus.equals("DoubleNAT")) MyPref.getInstance(mActivity).putInt("portstatus", 4);
                            }
                            if (TextUtils.isEmpty(obj.privateip)) {
                                MyPref.getInstance(mActivity).putString("privateip", "");
                            } else {
                                MyPref.getInstance(mActivity).putString("privateip", obj.privateip);
                            }
                            if (TextUtils.isEmpty(obj.publicip)) {
                                MyPref.getInstance(mActivity).putString("publicip", "");
                            } else {
                                MyPref.getInstance(mActivity).putString("publicip", obj.publicip);
                            }
                            if (TextUtils.isEmpty(obj.ctrlport)) {
                                MyPref.getInstance(mActivity).putString("ctrlport", "");
                            } else {
                                MyPref.getInstance(mActivity).putString("ctrlport", obj.ctrlport);
                            }
                            if (TextUtils.isEmpty(obj.sysport)) {
                                MyPref.getInstance(mActivity).putString("sysport", "");
                            } else {
                                MyPref.getInstance(mActivity).putString("sysport", obj.sysport);
                            }
                            if (TextUtils.isEmpty(obj.strmport)) {
                                MyPref.getInstance(mActivity).putString("strmport", "");
                            } else {
                                MyPref.getInstance(mActivity).putString("strmport", obj.strmport);
                            }

                            LibDebug.e(TAG, "=========================TVoIP==========================");
                            LibDebug.e(TAG, "\tOnOff: " + MyPref.getInstance(mActivity).getBoolean("tvoverip", false));
                            LibDebug.e(TAG, "\tPort Status: " + MyPref.getInstance(mActivity).getInt("portstatus", 1));
                            LibDebug.e(TAG, "\tWatchAir: " + MyPref.getInstance(mActivity).getString("current_watch_air_name", ""));
                            LibDebug.e(TAG, "\tPrivate IP: " + MyPref.getInstance(mActivity).getString("privateip", ""));
                            LibDebug.e(TAG, "\tPublic IP: " + MyPref.getInstance(mActivity).getString("publicip", ""));
                            LibDebug.e(TAG, "\tCtrl port: " + MyPref.getInstance(mActivity).getString("ctrlport", ""));
                            LibDebug.e(TAG, "\tSys port: " + MyPref.getInstance(mActivity).getString("sysport", ""));
                            LibDebug.e(TAG, "\tStrm port: " + MyPref.getInstance(mActivity).getString("strmport", ""));
                            LibDebug.e(TAG, "========================================================");
                        }
                    }

				} catch (Exception e) {
				    e.printStackTrace();
                }
				setExtraOther(watchAirName);
			}

			@Override
			public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                LibDebug.e(TAG, "=====> Antennameta/get onError");
                LibDebug.e(TAG, "\t\tURL: " + url);
                LibDebug.e(TAG, "\t\terror: " + error.getMessage());

                setExtraOther(watchAirName);
			}
		});
	}
	
	/**
	 * Stores a JSON summary under the device name as its key. The summary holds the current device
	 * address plus zip code, router SSID, install flag and service-list flag from MyPref, with
	 * defaults 90001, empty, 1 and 0. In the setup flow, success leads to firmware/get and then
	 * getDeviceInfo. Otherwise the activity result is set to OK and getServiceList picks the next
	 * screen.
	 */
	private void setExtraOther(final String watchAirName) {
		String ip = ApplicationHelper.getInstance().getNeoIp();
		
		String zip = MyPref.getInstance(this.mActivity).getString("current_postal_code", "90001");
		String ssid = MyPref.getInstance(this.mActivity).getString("connected_wifi_router", "");
		String installed = MyPref.getInstance(this.mActivity).getString("smart_installed", "1");
		String serviceCreated = MyPref.getInstance(this.mActivity).getString("service_list_created", "0");
		
		JSONObject extra = MyUtils.makeExtraString(ip, zip, ssid, installed, serviceCreated);

		this.setExtra(watchAirName, URLEncoder.encode(extra.toString()), new SetExtraListener() {

            @Override
            public void ok(String key) {
                MyUtils.hideLoading();

                // A firmware/get error only hides the loading, while a parse failure still goes on
                // to getDeviceInfo with mOk unchanged.
                if (mIsProgress) {
                    MyUtils.showLoading(mActivity);

                    FirmwareGetParam params = new FirmwareGetParam();
                    WebApi.getInstance().callApi(mActivity, "firmware/get", params, new WebApi.ApiCallBack() {

                        @Override
                        public void onResponse(String response) {
                            if (mActivity != null) {
                                MyUtils.hideLoading();

                                Serializer serializer = new Persister();
                                try {
                                    mOk = serializer.read(FirmwareGetOk.class, response);
                                    getDeviceInfo();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    getDeviceInfo();
                                }

                            }
                        }

                        @Override
                        public void onError(String url, VolleyError error, Map<String, String> params,
                                WebApi.ApiCallBack cb) {
                            MyUtils.hideLoading();

                        }
                    });
                } else {
                    mActivity.setResult(Activity.RESULT_OK);
                    getServiceList();
                }
            }

            @Override
            public void fail() {
                MyUtils.hideLoading();
            }
        });
	}

	/**
	 * Posts one key/value through extra/set and reports to the listener. ok gets the echoed key;
	 * fail is called on a network error, a parse error, or an empty key in the response. An empty
	 * key argument returns without calling the listener.
	 */
	private void setExtra(String key, String value, final SetExtraListener listener) {
		if (TextUtils.isEmpty(key)) {
			return;
		}

		ExtraSetParam es = new ExtraSetParam();
		es.key = key;
		es.value = value;

		WebApi.getInstance().callApi(this.mActivity, "extra/set", es, new WebApi.ApiCallBack() {

			@Override
			public void onResponse(String response) {

				// Loading is hidden before parsing, so a listener that starts another call shows
				// it again itself.
				MyUtils.hideLoading();

				Serializer serializer = new Persister();
				try {
					ExtraSetOk ok = serializer.read(ExtraSetOk.class, response);

					if (ok == null || TextUtils.isEmpty(ok.key)) {
						listener.fail();
						return;
					}

					listener.ok(ok.key);
				} catch (Exception e) {
					e.printStackTrace();
					listener.fail();
				}
			}

			@Override
			public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
				listener.fail();
			}
		});
	}

	/**
	 * Asks the device on a worker thread for the home networks it sees. On the UI thread it then
	 * either completes, when an entry is marked connected and the device is off the default
	 * address, or refreshes the list. It re-queues itself every 3 s through
	 * H_MSG_SET_HOME_NETWORK_UI unless the user is connecting. A null list just schedules the next
	 * poll.
	 */
	private void getNetworkList() {

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 24 * 60 * 60);
				mProtocol.getHomeNetworks(mProtocol.get_session_id());

				if (mActivity != null) {

					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							if (mActivity == null) {
								return;
							}
							
							NetworkList nl = mProtocol.get_network_list();

							if (nl != null) {
								ArrayList<Network> networkList = nl.get_networks();

								for (Network n : networkList) {
									if (n.get_connected() == 1) {
										// A connected entry while the device is still addressed at
										// the default IP is skipped, so completion needs the
										// device to be known at another address.
										if (ApplicationHelper.getInstance().getNeoIp().equals(ApplicationHelper.DEFALUT_NEO_IP)) {
											continue;
										}

										MyPref.getInstance(mActivity).putString("connected_wifi_router", n.get_network_id());
										setConnectComplete();
										return;
									}
								}

								// Orders the list with NetworkListComparator, given null and
								// WifiSecurity.PSK, before it is handed to the adapter.
								Collections.sort(networkList, new NetworkListComparator(null, WifiSecurity.PSK));
								final AdapterHomeNetwork adapter = new AdapterHomeNetwork(mActivity, nl.get_networks());
								adapter.setListener(mNetworkClickListener);
								mList.setAdapter(adapter);
								MyUtils.hideLoading();
								
								// Removing both codes before re-queuing keeps a single poll
								// pending and drops the 30 s discovery fallback.
								handler.removeMessages(H_MSG_SET_WATCH_UI);
								handler.removeMessages(H_MSG_SET_HOME_NETWORK_UI);
								
								if (!mIsNetworkConnecting) {
									WeakRefHandler.sendHandler(handler, H_MSG_SET_HOME_NETWORK_UI, 0, 0, null, DELAY_GET_HOME_NETWORK);
								}
								
							} else {
								handler.removeMessages(H_MSG_SET_WATCH_UI);
								handler.removeMessages(H_MSG_SET_HOME_NETWORK_UI);
								if (!mIsNetworkConnecting) {
									WeakRefHandler.sendHandler(handler, H_MSG_SET_HOME_NETWORK_UI, 0, 0, null, DELAY_GET_HOME_NETWORK);
								}
							}
						}
					});
				}
			}
		});
		t.start();
	}

	/**
	 * Tapping a network sets mIsNetworkConnecting, which halts the list poll, and opens the
	 * credentials step.
	 */
	private AdapterHomeNetwork.OnNetworkClickListener mNetworkClickListener = new AdapterHomeNetwork.OnNetworkClickListener() {
		@Override
		public void onClick(Network item) {
			mIsNetworkConnecting = true;
			showNetworkConnectDialog(item);
		}
	};

	/**
	 * Networks with encryption value 0 or 8 go straight to onSetNetwork with an empty user and
	 * password. Others get a dialog with a password field and a user field from setWPA.
	 */
	private void showNetworkConnectDialog(final Network item) {
		this.mIsNetworkConnecting = true;
		this.handler.removeMessages(H_MSG_SET_HOME_NETWORK_UI);
		final Activity activity = this.mActivity;
		this.mSelectedNetwork = item;

		if (item.get_encryption() == 8 || item.get_encryption() == 0) {
			MyUtils.showLoading(mActivity);
			onSetNetwork(item, "", "");
		} else {
			final NeoHomeWifiPass dialog = new NeoHomeWifiPass(activity);
			dialog.setTitle(String.format(getResources().getString(R.string.enter_home_wifi), item.get_network_id()));
			final QuestrialEditText input = dialog.setPassword(true);

			final QuestrialEditText user = dialog.setWPA();

			input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						MyUtils.showLoading(mActivity);
						dialog.dismiss();
						// The password is kept for the phone's own join in connectMyHomeNetwork;
						// the keyboard's Done action and the OK button do the same thing.
						mSelectedNetworkPassword = input.getText().toString();
						onSetNetwork(item, user.getText().toString(), input.getText().toString());
						return true;
					}
					return false;
				}
			});

			dialog.addButton(R.string.title_cancel, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cancel clears the choice and restarts the list poll after 3 s.
					dialog.dismiss();
					mSelectedNetwork = null;
					mIsNetworkConnecting = false;
					WeakRefHandler.sendHandler(handler, H_MSG_SET_HOME_NETWORK_UI, 0, 0, null, DELAY_GET_HOME_NETWORK);
				}
			});

			dialog.addButton(R.string.title_ok, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MyUtils.showLoading(mActivity);
					dialog.dismiss();
					mSelectedNetworkPassword = input.getText().toString();
					onSetNetwork(item, user.getText().toString(), input.getText().toString());

				}
			});

			dialog.show();
		}
	}

	/**
	 * Sends the chosen network's credentials to the device on a worker thread (connect,
	 * addNetwork, disconnect) and sets mIsConnectHomeNetwork before the UI follow-up. On the UI
	 * thread the phone joins the same network, the 1 s AP monitor starts, and a 60 s idle timeout
	 * is queued.
	 */
	private void onSetNetwork(final Network item, final String user, final String input) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 24 * 60 * 60);

				mProtocol.addNetwork(mProtocolManager.get_session_id(), item.get_network_id(), user, input, item.get_priority());

				mProtocol.disconnect(mProtocol.get_session_id());
				mIsConnectHomeNetwork = true;

				if (mActivity != null) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Order matters: connectMyHomeNetwork removes any pending
							// H_MSG_SET_IDLE, so the timeout has to be queued after it.
							connectMyHomeNetwork();
							handler.sendEmptyMessageDelayed(H_MSG_WIFI_AP_CONNECT_MONITOR, 1000);
							WeakRefHandler.sendHandler(handler, H_MSG_SET_IDLE, 0, 0, null, DELAY_WATCH_FOR_WATCH_AIR);
						}
					});
				}
			}
		});
		t.start();
	}

	/**
	 * Joins the phone to the selected network. It finds the network by SSID in the latest scan
	 * results and passes that result's capabilities and the stored password to MyWifiUtils. If the
	 * SSID is not among the scan results, nothing is joined. It ends by cancelling any pending
	 * idle timeout.
	 */
	private void connectMyHomeNetwork() {

		if (mActivity == null) {
			return;
		}

		if (this.mIsComplete) {
			return;
		}

		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> list = wifiManager.getScanResults();

		for (ScanResult sr : list) {

			if (!TextUtils.isEmpty(sr.SSID) && mSelectedNetwork != null && !TextUtils.isEmpty(mSelectedNetwork.get_network_id())) {

				if (sr.SSID.equals(this.mSelectedNetwork.get_network_id())) {
					MyWifiUtils.connectToAP(mActivity, sr.capabilities, sr.SSID, this.mSelectedNetworkPassword);
				}
			}
		}

		this.handler.removeMessages(H_MSG_SET_IDLE);
	}

	/**
	 * Handles taps in the device picker. A view with no tagged service means registering a new
	 * device: the picker closes and mIsRegisterNewWatchAir keeps it closed. A tagged service
	 * becomes the current device, and only a connect result of 0 moves on to the network list and
	 * drops the picker.
	 */
	private View.OnClickListener mWatchAirClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mIsNetworkConnecting = true;
			// Stops the list poll while a device is being chosen.
			handler.removeMessages(H_MSG_SET_HOME_NETWORK_UI);
			final BonjourService item = (BonjourService) v.getTag(R.id.id_object);

			if (v.getTag(R.id.id_object) == null) {
				if (mNeoDialogHomeNetwork != null) {
					mNeoDialogHomeNetwork.dismiss();
					mIsRegisterNewWatchAir = true;
				}
			} else {

				if (item != null) {
					ApplicationHelper.getInstance().setNeoIp(item.getInet4Address().getHostAddress());
					onCreateProtocol();
					String name = item.getServiceName();
					name = name.replace("WatchAir-", "");
					MyPref.getInstance(mActivity).putString("current_watch_air_name", name);
					mWatchAirNameForConnection = name;

					Thread t = new Thread(new Runnable() {

						@Override
						public void run() {
							int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 24 * 60 * 60);
							if (result == 0) {
								if (mActivity != null) {
									mActivity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											setHomeNetworkUI();

											if (mNeoDialogHomeNetwork != null) {
												mNeoDialogHomeNetwork.dismiss();
												mNeoDialogHomeNetwork = null;
											}
										}
									});
								}

							}
						}
					});
					t.start();
				}
			}
		}
	};

	/**
	 * ok receives the stored value; fail receives the key that was requested.
	 */
	interface GetExtraListener {
		void ok(String value);

		void fail(String key);
	}

	/**
	 * Reads one key through extra/get; a response without a key counts as a failure.
	 */
	private void getExtra(final String key, final GetExtraListener listener) {
		MyUtils.showLoading(this.mActivity);

		ExtraGetParam es = new ExtraGetParam();
		es.key = key;

		WebApi.getInstance().callApi(this.mActivity, "extra/get", es, new WebApi.ApiCallBack() {
			@Override
			public void onResponse(String response) {
				MyUtils.hideLoading();

				Serializer serializer = new Persister();
				try {
					ExtraGetOk ok = serializer.read(ExtraGetOk.class, response);
					if (ok == null || TextUtils.isEmpty(ok.key)) {
						listener.fail(key);
						return;
					} else {
						listener.ok(ok.value);
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.fail(key);
				}
			}

			@Override
			public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
				MyUtils.hideLoading();
				listener.fail(key);
			}
		});
	}

	/**
	 * Used outside the setup flow. An empty serviceList value opens FChannel, while a stored value
	 * or any failure cancels pending connect requests and finishes the activity.
	 */
	private void getServiceList() {
		this.getExtra("serviceList", new GetExtraListener() {
			@Override
			public void ok(String value) {
				if (TextUtils.isEmpty(value)) {
					LibDebug.d(TAG, "ServiceList EMPTY()");
					MyUtils.hideLoading();
					((ASetup) mActivity).switchFragment(new FChannel());
				} else {
					ApplicationHelper.getInstance().getRequestQueue().cancelAll(RequestTag.REQUEST_TAG_CONNECT);
					MyUtils.hideLoading();
					mActivity.finish();
				}
			}

			@Override
			public void fail(String key) {
				ApplicationHelper.getInstance().getRequestQueue().cancelAll(RequestTag.REQUEST_TAG_CONNECT);
				MyUtils.hideLoading();
				mActivity.finish();
			}
		});
	}

	/**
	 * Final check in the setup flow. It connects with a fresh Protocol, reads the device's
	 * software version and compares it with the first firmware version in mOk. A
	 * compareVersion(server, device) result of zero or below leads to FZipCode; a positive result,
	 * or a missing version on either side, leads to FSoftwareUpdate. Outside the setup flow, every
	 * outcome cancels connect requests and finishes.
	 */
	private void getDeviceInfo() {
		MyUtils.showLoading(mActivity);

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				onCreateProtocol();

				int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 24 * 60 * 60);

                if (result != 0) {
                    // Only E_API_CONNECT shows the warning dialog, whose connect button opens
                    // AConnect; other nonzero results stop here.
                    if (result == Protocol.E_API_CONNECT) {
                        Log.d("Jordan_Debug", "Cant connect watchair :: FHomeNetwork");
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                MyUtils.hideLoading();

                                final NeoDialog dialog = new NeoDialog(mActivity);
                                dialog.setTitle(R.string.warning);
                                dialog.setDesc(R.string.can_not_connect_watch_air_desc);
                                dialog.addButton(R.string.close, new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.addButton(R.string.connect, new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        startActivity(new Intent(mActivity, AConnect.class));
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

                    result = mProtocol.getDeviceInfo(mProtocol.get_session_id());
                    LogFunc.e("#########result" + " : " + result);
                    mDeviceInfo = mProtocol.get_device_info();
                    if (mActivity != null && mDeviceInfo == null) {
                        MyUtils.hideLoading();
                        if (mIsProgress) {
                            ((ASetup) mActivity).switchFragment(new FSoftwareUpdate());
                        } else {
                            ApplicationHelper.getInstance().getRequestQueue().cancelAll(RequestTag.REQUEST_TAG_CONNECT);
                            MyUtils.hideLoading();
                            mActivity.finish();
                        }
                    } else if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (mActivity == null) {
                                    return;
                                }
                                String serverVersion = "0", watchAirVersion = "0";

                                MyUtils.hideLoading();
                                if (mOk != null && mOk.firmware != null && !mOk.firmware.isEmpty() &&
                                        !TextUtils.isEmpty(mOk.firmware.get(0).firmwareVersion)) {
                                    serverVersion = mOk.firmware.get(0).firmwareVersion;
                                } else {
                                    if (mIsProgress) {
                                        ((ASetup) mActivity).switchFragment(new FSoftwareUpdate());
                                    } else {
                                        ApplicationHelper.getInstance().getRequestQueue().cancelAll(RequestTag.REQUEST_TAG_CONNECT);
                                        MyUtils.hideLoading();
                                        mActivity.finish();
                                    }
                                    return;
                                }

                                if (mDeviceInfo != null && !TextUtils.isEmpty(mDeviceInfo.get_sw_version())) {
                                    watchAirVersion = mDeviceInfo.get_sw_version();
                                } else {
                                    if (mIsProgress) {
                                        ((ASetup) mActivity).switchFragment(new FSoftwareUpdate());
                                    } else {
                                        ApplicationHelper.getInstance().getRequestQueue().cancelAll(RequestTag.REQUEST_TAG_CONNECT);
                                        MyUtils.hideLoading();
                                        mActivity.finish();
                                    }
                                    return;
                                }

                                if (MyUtils.compareVersion(serverVersion, watchAirVersion) <= 0) {
                                    if (mIsProgress) {
                                        ((ASetup) mActivity).switchFragment(new FZipCode());
                                    } else {
                                        ApplicationHelper.getInstance().getRequestQueue().cancelAll(RequestTag.REQUEST_TAG_CONNECT);
                                        MyUtils.hideLoading();
                                        mActivity.finish();
                                    }
                                } else {
                                    if (mIsProgress) {
                                        ((ASetup) mActivity).switchFragment(new FSoftwareUpdate());
                                    } else {
                                        ApplicationHelper.getInstance().getRequestQueue().cancelAll(RequestTag.REQUEST_TAG_CONNECT);
                                        MyUtils.hideLoading();
                                        mActivity.finish();
                                    }
                                }
                            }
                        });
                    }
                }
			}
		});
		t.start();
	}
}
