package com.obsavel.watchair.android.mobile.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.obsavel.watchair.android.mobile.nsd.NsdUtils;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.storage.DeviceInfo;
import com.obsavel.watchair.android.mobile.protocol.storage.Network;
import com.obsavel.watchair.android.mobile.protocol.storage.NetworkList;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.LibFileIO;
import com.obsavel.watchair.android.mobile.utils.LogFunc;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.view.QuestrialEditText;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;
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
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * 홈 네트워크 정보 설정
 */
public class FHomeNetwork_B extends Fragment implements View.OnClickListener {

	private static final String TAG = "FHomeNetwork";
	/**
	 * 40,000 ms between starting discovery and the H_MSG_SET_WATCH_UI check of the Bonjour
	 * results; it is also the wait after a name match in onServiceResolved before
	 * H_MSG_SET_WATCH_UI_MAIN_TH fires.
	 */
	private static final int DELAY_WATCH_FOR_NSD = 40 * 1000;
	/**
	 * 90,000 ms after a network is handed to the device, H_MSG_SET_IDLE returns the screen to
	 * layout 1 unless something removes the message first.
	 */
	private static final int DELAY_WATCH_FOR_WATCH_AIR = 90 * 1000;
	/**
	 * 3,000 ms between network-list fetches while layout 2 is shown; each successful fetch queues
	 * the next one.
	 */
	private static final int DELAY_GET_HOME_NETWORK = 3 * 1000;
	/**
	 * Message codes that mH switches on: SET_IDLE resets the flow, SET_WATCH_UI evaluates
	 * discovery on a new thread, WATCH_UI_MAIN_TH does the same on the handler's thread, and
	 * HOME_NETWORK_UI runs one poll of the device's network list.
	 */
	private static final int H_MSG_SET_IDLE = 0;
	private static final int H_MSG_SET_WATCH_UI = 1;
	private static final int H_MSG_SET_WATCH_UI_MAIN_TH = 2;
	private static final int H_MSG_SET_HOME_NETWORK_UI = 4;

	/**
	 * Root view inflated in onCreateView and cleared in deInit; while it is null, initUI binds
	 * nothing.
	 */
	private View _view = null;
	/**
	 * 액티비티
	 */
	private Activity mActivity = null;
	/**
	 * 컨텍스트
	 */
	private Context mContext = null;
	/**
	 * 통신
	 */
	private BonjourUtil mBonjourUtils = null;							// BJ Network Discovery
	private ProtocolManager mProtocolManager = null;					// 프로토콜 매니저
	/**
	 * Replaced by a fresh createProtocol result before most device sessions, often from a worker
	 * thread, so each reader sees whichever instance was created most recently.
	 */
	private Protocol mProtocol = null;									// 프로토콜

	private RecyclerView mList = null;									// Home Network List

	/**
	 * The four layouts act as steps. SET_IDLE shows only layout 1, setHomeNetworkUI swaps layout 1
	 * for layout 2, and setConnectComplete hides layouts 1 to 3 and shows layout 4.
	 */
	private View mLayout1 = null;										// [1] Layout 1
	private View mLayout2 = null;										// [2] Layout 2
	private View mLayout3 = null;										// [3] Layout 3
	private View mLayout4 = null;										// [4] Layout 4

	private QuestrialTextView mConnectComplete = null;

	/**
	 * Set by show() before any dialog appears, read by connectMyHomeNetwork to match scan results
	 * by SSID, and cleared by SET_IDLE.
	 */
	private Network mSelectedNetwork = null;							// 현열 선택된 Network 정보

	private String mSelectedNetworkPassword = null;						// 현열 선택된 Network 비밀번호

	/**
	 * Set to true on a worker thread after addNetwork. setWatchAirUI and onServiceResolved read it
	 * to choose between finishing the connection and picking a device again.
	 */
	private boolean mIsConnectHomeNetwork = false;						// 홈 네트워크 접속 시도 중

	/**
	 * Read from the "progress" argument. True keeps the ASetup fragment flow (switchFragment);
	 * false finishes the activity or launches AContainer instead. It stays true only when no
	 * arguments were passed at all.
	 */
	private boolean mIsProgress = true;									// 진행 중 표시

	private NeoDialogHomeNetwork mNeoDialogHomeNetwork = null;

	/**
	 * Device name with the "WatchAir-" prefix removed; onServiceResolved compares resolved
	 * services against it to find the chosen device again.
	 */
	private String mWatchAirNameForConnection = "";						// WatchAir name connected

	/**
	 * Set when the picker's untagged row is tapped. It keeps setWatchAirUI from showing the picker
	 * again until onPause clears it.
	 */
	private boolean mIsRegisterNewWatchAir = false;						// 새로운 WatchAir 등록 체크

	// ##################################################################################
	// Listener
	// ##################################################################################
	/**
	 * WatchAir 클릭
	 */
	private View.OnClickListener mWatchAirClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Drops any queued list poll before switching devices; setHomeNetworkUI queues a new
			// one once the connect succeeds.
			mH.removeMessages(H_MSG_SET_HOME_NETWORK_UI);

			BonjourService item = (BonjourService) v.getTag(R.id.id_object);
			// A row without a tag stands for registering a new device: the dialog closes, and the
			// flag keeps it closed on later discovery checks.
			if( v.getTag(R.id.id_object) == null ) {
				if( mNeoDialogHomeNetwork != null ) {
					mNeoDialogHomeNetwork.dismiss();
					mIsRegisterNewWatchAir = true;
				}
			}
			else if( item != null ) {
				// The tapped service's IPv4 address becomes the global device address before
				// connecting, and its name is stored without the prefix, so "WatchAir-Den" is
				// saved as "Den".
				ApplicationHelper.getInstance().setNeoIp(item.getInet4Address().getHostAddress());
				final String name = item.getServiceName().replace("WatchAir-", "");
				MyPref.getInstance(mActivity).putString("current_watch_air_name", name);
				mWatchAirNameForConnection = name;

				// connect returns its result synchronously, so the session is opened off the UI
				// thread.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						String userId = MyPref.getInstance(mActivity).getString("email", "");
						String profileId = MyPref.getInstance(mActivity).getString("nickname", "");
						mProtocol = mProtocolManager.createProtocol(userId, profileId);
						int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 24 * 60 * 60);

						// Only result 0 moves the UI to layout 2 and closes the picker; on any
						// other result nothing changes and the dialog stays open.
						if (result == 0 && mActivity != null) {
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
				});
				t.start();
			}
		}
	};

	/**
	 * Set by setConnectComplete; after that, connectMyHomeNetwork returns at once, so the phone is
	 * not asked to join the network again.
	 */
	private boolean mIsComplete = false;

	/***
	 * 리스너 정보
	 */
	private AdapterHomeNetwork.OnNetworkClickListener mListener = new AdapterHomeNetwork.OnNetworkClickListener() {
		@Override
		public void onClick(final Network item) {
			show(item);
		}
	};

	/**
	 * mOk holds the parsed firmware/get response, and getDeviceInfo compares its first firmware
	 * version with the device's version held in mDeviceInfo.
	 */
	private FirmwareGetOk mOk = null;
	private DeviceInfo mDeviceInfo = null;
	/**
	 * 핸들러
	 */
	private Handler mH = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			if( mActivity != null ) {
				if( msg.what == H_MSG_SET_WATCH_UI ) {
					// Hides the spinner that networkDiscoveryStart showed and then evaluates
					// discovery results off the handler thread.
					MyUtils.hideLoading();
					// Make thread
					Thread th = new Thread(new Runnable() {
						@Override
						public void run() {

							setWatchAirUI();
						}
					});
					th.start();
				}
				else if( msg.what == H_MSG_SET_IDLE ) {
					MyUtils.hideLoading();
					// Timeout path: the selection and password are cleared, the attempt flag
					// drops, and the user is back at layout 1.
					mSelectedNetwork = null;
					mIsConnectHomeNetwork = false;
					mSelectedNetworkPassword = null;
					mLayout1.setVisibility(View.VISIBLE);
					mLayout2.setVisibility(View.GONE);
					mLayout3.setVisibility(View.GONE);
					mLayout4.setVisibility(View.GONE);
				}
				else if( msg.what == H_MSG_SET_WATCH_UI_MAIN_TH ) {
					setWatchAirUI();
				}
				else if(msg.what == H_MSG_SET_HOME_NETWORK_UI) {
					// One poll: create a new protocol, connect, retry connect once after 2 s if it
					// failed, then ask the device for its network list.
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {

							String userId = MyPref.getInstance(mActivity).getString("email", "");
							String profileId = MyPref.getInstance(mActivity).getString("nickname", "");
							mProtocol = mProtocolManager.createProtocol(userId, profileId);
							int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 24 * 60 * 60);

							if (result != 0) {

								// The result of the retried connect is not checked; the list
								// request runs either way.
								try { Thread.sleep(2 * 1000); } catch (InterruptedException e) { e.printStackTrace(); }
								mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 24 * 60 * 60);
							}

							mProtocol.getHomeNetworks(mProtocol.get_session_id());

							if (mActivity != null) {
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (mActivity != null) {
											NetworkList nl = mProtocol.get_network_list();
											// When the device returns no list, no further poll is
											// queued, so polling stops here.
											if( nl != null ) {
												ArrayList<Network> networkList = nl.get_networks();
												for (Network n : networkList) {
													// The first network the device marks as connected
													// ends polling through setConnectComplete, but only
													// when the device address is something other than
													// 192.168.21.1. Its SSID is saved as the connected
													// router.
													if( n.get_connected() == 1 && !ApplicationHelper.getInstance().getNeoIp().equals("192.168.21.1") ) {
														MyPref.getInstance(mActivity).putString("connected_wifi_router", n.get_network_id());
														setConnectComplete();
														return;
													}
												}

												// Networks are ordered by NetworkListComparator with
												// a null first argument and PSK security before a
												// new adapter is built, so the list is rebuilt on
												// every poll.
												Collections.sort(networkList, new NetworkListComparator(null, WifiSecurity.PSK));
												AdapterHomeNetwork adapter = new AdapterHomeNetwork(mActivity, nl.get_networks());
												adapter.setListener(mListener);
												mList.setAdapter(adapter);
												// Removing both codes before queuing leaves exactly
												// one pending poll and keeps the discovery timeout
												// from switching screens during polling.
												mH.removeMessages(H_MSG_SET_WATCH_UI);
												mH.removeMessages(H_MSG_SET_HOME_NETWORK_UI);
												mH.sendEmptyMessageDelayed(H_MSG_SET_HOME_NETWORK_UI, DELAY_GET_HOME_NETWORK);
											}
										}
									}
								});
							}
						}
					});

					t.start();
				}
			}

			return true;
		}
	});
	/**
	 * nsd 관련 리스너
	 */
	private NsdUtils.Listener mNsdListener = new NsdUtils.Listener() {
		@Override
		public void onServiceFound(NsdServiceInfo serviceInfo) {

		}
		@Override
		public void onServiceLost(NsdServiceInfo serviceInfo) {

		}
		@Override
		public void onDiscoveryStarted(String regType) {

		}
		@Override
		public void onDiscoveryStopped(String serviceType) {

		}
		@Override
		public void onStartDiscoveryFailed(String serviceType, int errorCode) {

		}
		@Override
		public void onStopDiscoveryFailed(String serviceType, int errorCode) {

		}
		@Override
		public void onServiceResolved(NsdServiceInfo serviceInfo) {
			LogFunc.e("onServiceResolved " + serviceInfo);
			// During an attempt, a service whose stripped name matches the chosen device supplies
			// its new address. The phone is then told to join the network, the 90-second reset is
			// cancelled, and a confirmation check is queued 40 seconds later.
			if( mIsConnectHomeNetwork ) {
				final String name = serviceInfo.getServiceName().replace("WatchAir-", "");
				if( name.equals(mWatchAirNameForConnection) ) {
					ApplicationHelper.getInstance().setNeoIp(serviceInfo.getHost().getHostAddress());
					MyPref.getInstance(mActivity).putString("current_watch_air_name", name);
					connectMyHomeNetwork();
					mH.removeMessages(H_MSG_SET_IDLE);
					mH.sendEmptyMessageDelayed(H_MSG_SET_WATCH_UI_MAIN_TH, DELAY_WATCH_FOR_NSD);
				}
			}
			else {
				// With no attempt in progress, a resolved service just triggers a fresh evaluation
				// of the discovery results.
				setWatchAirUI();
			}
		}
		@Override
		public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {

		}
	};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if( bundle != null ) {
			// With a non-null bundle that lacks the key, getBoolean yields false, so the flow
			// switches to the non-setup behaviour.
			mIsProgress = bundle.getBoolean("progress");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
		// mActivity is required later (orientation, init, every callback); the inflater's context
		// is used only when no activity was available.
		if( getActivity() != null ) {
			mActivity = getActivity();
			mContext = getActivity().getApplicationContext();
		}

		if (inflater != null) {
			if( mContext == null ) {
				mContext = inflater.getContext();
			}
			_view = inflater.inflate(R.layout.f_home_network, container, false);
		}

		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);				// 화면 방향 고정

		// init reads preferences through mActivity, so it must run after mActivity is assigned
		// above.
		init();																					// Init

		return _view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The layout and list fields are bound only here, so every code path that toggles mLayout1
		// to mLayout4 depends on this having run.
		initUI();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the flag lets the picker appear again after the next resume; discovery is
		// stopped while the screen is hidden.
		mIsRegisterNewWatchAir = false;
		networkDiscoveryStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		LibDebug.e(TAG, "onResume()");

		// Each resume restarts discovery and queues another 40-second check, then writes the
		// marker file through setFile.
		networkDiscoveryStart();

		setFile(mContext);
	}

	@Override
	public void onLowMemory() {
		System.gc();
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		// deInit stops discovery, deletes the marker file and nulls mActivity, which the callbacks
		// check before touching the UI.
		deInit();
		System.gc();
		super.onDestroy();
	}

	// ##################################################################################
	// Init & De-Init
	// ##################################################################################
	/**
	 * 초기화
	 */
	private void init() {
		mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
		String userId = MyPref.getInstance(mActivity).getString("email", "");
		String profileId = MyPref.getInstance(mActivity).getString("nickname", "");
		mProtocol = mProtocolManager.createProtocol(userId, profileId);
	}
	/**
	 * 해지
	 */
	private void deInit() {
		networkDiscoveryStop();
		deleteFile(mContext);
		_view = null;
		mActivity = null;
		mContext = null;
	}

	/**
	 * 파일 삭제
	 * @param context 콘텍스트
	 */
	public void deleteFile(Context context) {
		// Removes the marker file that setFile wrote; if the file is absent, nothing happens.
		if (LibFileIO.isFileExist(LibFileIO.getHomeNetworkRunningFilePath(context))) {
			LibDebug.e(TAG, "setFile(), remove file...");
			LibFileIO.deleteFile(LibFileIO.getHomeNetworkRunningFilePath(context));
		}
	}

	/**
	 * 파일 설정
	 * @param context 콘텍스트
	 * @return 작업 결과
	 */
	public int setFile(Context context) {
		// Returns -1 when context is null; otherwise the value is whatever LibFileIO.write returns
		// for writing the constant "1" to the marker path.
		int ret = -1;
		if (context == null) {
			LibDebug.e(TAG, "setFile(), context is null...");
		} else {
			String line = "1";
			if (line != null && line.length() > 0) {
				ret = LibFileIO.write(LibFileIO.getHomeNetworkRunningFilePath(context), line, false);
			} else {
				if (LibFileIO.isFileExist(LibFileIO.getHomeNetworkRunningFilePath(context))) {
					LibDebug.e(TAG, "setFile(), remove file...");
					LibFileIO.deleteFile(LibFileIO.getHomeNetworkRunningFilePath(context));
				}
			}
		}
		return ret;
	}

	// ##################################################################################
	// Home Network Connection
	// ##################################################################################
	/**
	 * 홈 네트워크 접속
	 */
	private void connectMyHomeNetwork() {
		// Guard: after completion, or once the fragment is destroyed, no further join attempts are
		// made.
		if (mActivity == null || mIsComplete) return;

		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		// Uses the results of the last Wi‑Fi scan. Every entry whose SSID equals the selected
		// network id triggers connectToAP, so an SSID seen on two access points causes two calls,
		// and an empty list causes none.
		List<ScanResult> list = wifiManager.getScanResults();
		for (ScanResult sr : list) {
			if (!TextUtils.isEmpty(sr.SSID) && mSelectedNetwork != null && !TextUtils.isEmpty(mSelectedNetwork.get_network_id()) && sr.SSID.equals(mSelectedNetwork.get_network_id())) {
				MyWifiUtils.connectToAP(mActivity, sr.capabilities, sr.SSID, mSelectedNetworkPassword);
			}
		}
		// Removes any pending idle reset. The callers in show() queue a new one right afterwards,
		// so the 90 seconds count from this point.
		mH.removeMessages(H_MSG_SET_IDLE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setBodySize();
	}

	/**
	 * 초기화 UI
	 */
	private void initUI() {

		if( _view != null ) {
			setBodySize();

			mList = (RecyclerView) _view.findViewById(R.id.list);
			mConnectComplete = (QuestrialTextView) _view.findViewById(R.id.your_watch_air_is_connecting_to_your);
			mLayout1 = _view.findViewById(R.id.layout_1);
			mLayout2 = _view.findViewById(R.id.layout_2);
			mLayout3 = _view.findViewById(R.id.layout_3);
			mLayout4 = _view.findViewById(R.id.layout_4);

			// Only these four buttons are wired to onClick here.
			_view.findViewById(R.id.go_settings).setOnClickListener(this);
			_view.findViewById(R.id.yes_i_did).setOnClickListener(this);
			_view.findViewById(R.id.play_video).setOnClickListener(this);
			_view.findViewById(R.id.next_4).setOnClickListener(this);

			LinearLayoutManager lm = new LinearLayoutManager(mActivity);
			lm.setOrientation(LinearLayoutManager.VERTICAL);
			mList.setLayoutManager(lm);
		}
	}

	/**
	 * Set WatchAir
	 */
	private void setWatchAirUI() {
		// With an attempt in progress, this method confirms completion; otherwise it chooses a
		// device from the Bonjour results.
		if( mIsConnectHomeNetwork ) {
			if (mActivity != null) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if( mActivity != null ) {
							if (mIsProgress) {
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {

										if( mActivity != null && ApplicationHelper.getInstance().getNeoIp().equals("192.168.21.1")  ) {
											setConnectComplete();
											MyUtils.hideLoading();
										}
									}
								}, 3000);
							} else {
								MyUtils.hideLoading();
								setConnectComplete();
							}
						}
					}
				});
			}
		}
		else {
			if( mActivity != null ) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (mActivity != null) {
									MyUtils.hideLoading();
									if (mBonjourUtils != null && mBonjourUtils.getItems() != null && !mBonjourUtils.getItems().isEmpty()) {
										BonjourService item = mBonjourUtils.getItems().get(0);									// Get first item
										for (int i = 0 ; i < mBonjourUtils.getItems().size() ; i++) {
											LibDebug.e(TAG, "BonjourService [" + mBonjourUtils.getItems().get(i) + "] Default IP [192.168.21.1]");
										}

										// An item without an IPv4 address falls through to the
										// picker branch.
										if (item.getInet4Address() != null && item.getInet4Address().getHostAddress().equals("192.168.21.1")) {
											ApplicationHelper.getInstance().setNeoIp(item.getInet4Address().getHostAddress());
											final String name = item.getServiceName().replace("WatchAir-", "");
											mWatchAirNameForConnection = name;
											MyPref.getInstance(mActivity).putString("current_watch_air_name", name);
											apOrHomeNetwork();
										}
										else {
											if( mNeoDialogHomeNetwork == null ) {
												mNeoDialogHomeNetwork = new NeoDialogHomeNetwork(mActivity);
											}

											mNeoDialogHomeNetwork.setBonjourItem(mBonjourUtils.getItems(), mWatchAirClickListener);
											// The picker opens only while layout 1 is visible, is
											// not already showing, and the register-new row was
											// not chosen; BadTokenException is caught for a window
											// that is gone.
											if( !mNeoDialogHomeNetwork.isShowing() && mLayout1.getVisibility() == View.VISIBLE && !mIsRegisterNewWatchAir ) {
												try {
													mNeoDialogHomeNetwork.show();
												}
												catch (WindowManager.BadTokenException e) {
													e.printStackTrace();
												}
											}
										}
									}
								}
							}
						}, 1000);
					}
				});
			}
		}
	}

	/**
	 * Set Home Network
	 */
	private void setHomeNetworkUI() {
		// Switches to layout 2 and starts polling at once rather than after the 3-second interval.
		mLayout1.setVisibility(View.GONE);
		mLayout2.setVisibility(View.VISIBLE);
		if( mNeoDialogHomeNetwork != null && mNeoDialogHomeNetwork.isShowing() ) {
			mNeoDialogHomeNetwork.dismiss();
		}
		mH.removeMessages(H_MSG_SET_HOME_NETWORK_UI);
		mH.sendEmptyMessage(H_MSG_SET_HOME_NETWORK_UI);
	}

	/**
	 * Set Connect Complete
	 */
	private void setConnectComplete() {
		// Discovery stops and the loading indicator hides before the completed state is shown.
		networkDiscoveryStop();
		MyUtils.hideLoading();

		mIsComplete = true;

		mLayout1.setVisibility(View.GONE);
		mLayout2.setVisibility(View.GONE);
		mLayout3.setVisibility(View.GONE);

		// The account preferences are sent on a worker thread in the order login, password,
		// myUserId, myProfileId, using the manager's session id; missing long preferences become
		// the string "0".
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				// get preference settings from the local settings
				String email = MyPref.getInstance(mActivity).getString("email", "");
				String password = MyPref.getInstance(mActivity).getString("password", "");
				String secureKey = MyPref.getInstance(mActivity).getString("secureKey", "1111");
				String myUserId = String.valueOf(MyPref.getInstance(mActivity).getLong("myUserId", 0L));
				String myProfileId = String.valueOf(MyPref.getInstance(mActivity).getLong("profileId", 0L));

				// write them into WatchAir
				mProtocol.writePreference(mProtocolManager.get_session_id(), "login", email);
				mProtocol.writePreference(mProtocolManager.get_session_id(), "password", password);
				mProtocol.writePreference(mProtocolManager.get_session_id(), "myUserId", myUserId);
				mProtocol.writePreference(mProtocolManager.get_session_id(), "myProfileId", myProfileId);
			}
		});
		th.start();

		// WatchAir 이름 설정
		String watchAirName = MyPref.getInstance(mActivity).getString("current_watch_air_name", "");
		// The status text embeds the stored device name. The router preference is overwritten with
		// the selected network only when one was chosen, since the polling path already stored it.
		final String desc = String.format(getString(R.string.your_watch_air_is_connecting_to_your), watchAirName);
		if( mSelectedNetwork != null ) {
			MyPref.getInstance(mActivity).putString("connected_wifi_router", mSelectedNetwork.get_network_id());
		}
		mConnectComplete.setText(desc);
		mLayout4.setVisibility(View.VISIBLE);
	}

	/**
	 * 와이파이 비밀번호 다이얼로그 표시
	 */
	private void show(final Network item) {

		// Stored before anything else so that connectMyHomeNetwork can match the SSID later.
		mSelectedNetwork = item;

		// encryption 8 / 0 : registered without a password
		if( item.get_encryption() != 8 && item.get_encryption() != 0 ) {
			final NeoHomeWifiPass dialog = new NeoHomeWifiPass(mActivity);
			dialog.setTitle(String.format(getResources().getString(R.string.enter_home_wifi), item.get_network_id()));
			// The dialog provides a password field and a WPA user field; the user text is passed
			// to addNetwork as the second credential.
			final QuestrialEditText input = dialog.setPassword(true);
			final QuestrialEditText user = dialog.setWPA();
			input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// Only the Done action submits; for other actions the method returns false so
					// the system handles them.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						MyUtils.showLoading(mActivity);
						dialog.dismiss();

						mSelectedNetworkPassword = input.getText().toString();

						// 00Thread를 생성하여 Protocol과 관련된 connect, addNetwork, dispconnect 동작을 처리한다.
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								// Network attempt to register
								mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 24 * 60 * 60);
								mProtocol.addNetwork(mProtocol.get_session_id(), item.get_network_id(), user.getText().toString(), input.getText().toString(), item.get_priority());
								mProtocol.disconnect(mProtocol.get_session_id());
								// The flag is set only after the device session ends, so discovery
								// callbacks before that point still follow the picker path.
								mIsConnectHomeNetwork = true;
								if (mActivity != null) mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										connectMyHomeNetwork();
										mH.sendEmptyMessageDelayed(H_MSG_SET_IDLE, DELAY_WATCH_FOR_WATCH_AIR);
									}
								});
							}
						});
						t.start();

						handled = true;
					}
					return handled;
				}
			});

			dialog.addButton(R.string.title_cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.addButton(R.string.title_ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyUtils.showLoading(mActivity);
					dialog.dismiss();

					mSelectedNetworkPassword = input.getText().toString();

					// 00Thread를 생성하여 Protocol과 관련된 connect, addNetwork, dispconnect 동작을 처리한다.
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							// Same sequence as the Done path, except that the flag is set before
							// connecting as well and addNetwork takes the manager's session id.
							mIsConnectHomeNetwork = true;
							mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 24 * 60 * 60);
							mProtocol.addNetwork(mProtocolManager.get_session_id(), item.get_network_id(), user.getText().toString(), input.getText().toString(), item.get_priority());
							mProtocol.disconnect(mProtocol.get_session_id());
							mIsConnectHomeNetwork = true;
							if (mActivity != null) {
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										connectMyHomeNetwork();
										mH.sendEmptyMessageDelayed(H_MSG_SET_IDLE, DELAY_WATCH_FOR_WATCH_AIR);
									}
								});
							}
						}
					});

					t.start();
				}
			});
			try {
				dialog.show();
			}
			catch (WindowManager.BadTokenException e) { e.printStackTrace(); } catch (Exception e) { e.printStackTrace(); }
		}
		else {

			// Open or already-registered networks skip the dialog and send empty user and password
			// strings.
			MyUtils.showLoading(mActivity);

			// 00Thread를 생성하여 Protocol과 관련된 connect, addNetwork, dispconnect 동작을 처리한다.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 24 * 60 * 60);
					mProtocol.addNetwork(mProtocol.get_session_id(), item.get_network_id(), "", "", item.get_priority());
					mProtocol.disconnect(mProtocol.get_session_id());
					mIsConnectHomeNetwork = true;
					if (mActivity != null) mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							connectMyHomeNetwork();
							mH.sendEmptyMessageDelayed(H_MSG_SET_IDLE, DELAY_WATCH_FOR_WATCH_AIR);
						}
					});
				}
			});

			t.start();
		}
	}

	/**
	 * 몸체 크기 설정
	 */
	private void setBodySize() {
	}

	/**
	 * AP 상태에서 Home Network 정보 확인
	 */
	private void apOrHomeNetwork() {
		// Opens a new session, reads the device info, then decides on the UI thread between
		// network setup and a software update.
		MyUtils.showLoading(mActivity);

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				String userId = MyPref.getInstance(mActivity).getString("email", "");
				String profileId = MyPref.getInstance(mActivity).getString("nickname", "");
				mProtocol = mProtocolManager.createProtocol(userId, profileId);
				mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 24 * 60 * 60);

				mProtocol.getDeviceInfo(mProtocol.get_session_id());
				final DeviceInfo di = mProtocol.get_device_info();

				if( mActivity != null ) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if( mActivity != null ) {
								MyUtils.hideLoading();
								int savedWaVersion = MyPref.getInstance(mActivity).getInt("saved_wa_version", 0);
								if (di != null && !TextUtils.isEmpty(di.get_sw_version())) {

									// The version has its dots removed and is read as a number, so
									// "1.2.3" becomes 123. If saved_wa_version is 124, then 124 >
									// 123, and without the skip flag the flow goes to the update
									// path.
									int waVersion = Integer.valueOf(di.get_sw_version().replace(".", ""));
									boolean flag = MyPref.getInstance(mActivity).getBoolean("is_skip_ap_update", false);
									if (savedWaVersion <= waVersion) {
										setHomeNetworkUI();
									} else if (flag) {
										setHomeNetworkUI();
									} else {
										if (mIsProgress) {
											((ASetup) mActivity).switchFragment(new FAPSoftwareUpdate());
										} else {
											// Outside setup, the update container with type 2 is
											// launched only once; is_launched_ap_update blocks any
											// repeat.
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
								} else {
									LogFunc.e("di != null && !TextUtils.isEmpty(di.get_sw_version())");
								}
							}
						}
					});
				}
			}
		});
		t.start();
	}

	@Override
	public void onClick(View v) {
		if( v.getId() == R.id.next ) {
		}
		else if( v.getId() == R.id.yes_i_did ) {
			// Shows layout 2 directly, without starting the network-list polling that
			// setHomeNetworkUI would start.
			mLayout1.setVisibility(View.GONE);
			mLayout2.setVisibility(View.VISIBLE);
			mLayout3.setVisibility(View.GONE);
		}
		else if( v.getId() == R.id.next_4 ) {
			// Saves the device name to the server, then resets the skip flag so a later check can
			// offer the update again.
			setWatchAirName();
			MyPref.getInstance(mActivity).putBoolean("is_skip_ap_update", false);
		}
		else if( v.getId() == R.id.play_video ) {
		}
		else if( v.getId() == R.id.go_settings ) {
			// Discovery is stopped before leaving for the system Wi‑Fi settings; onResume starts
			// it again on return.
			networkDiscoveryStop();
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		}
	}

	/**
	 * Chain: extra/setmultiple with installed_wa, then extra/set with the same key, then
	 * setExtraOther. A parse failure or network error ends the chain with no further step.
	 */
	private void setWatchAirName() {
		MyUtils.showLoading(mActivity);
		final String watchAirName = MyPref.getInstance(mActivity).getString("current_watch_air_name", "");
		Collection<Extra> extras = new ArrayList<Extra>();
		Extra extra = new Extra();
		extra.key = "installed_wa";
		// The name is URL-encoded before it is sent, for both the multiple-set and single-set
		// requests.
		extra.value = URLEncoder.encode(watchAirName);
		extras.add(extra);

		ExtraSetMultipleParam param = new ExtraSetMultipleParam();
		param.extra = extras;

		WebApi.getInstance().callApi(mActivity, "extra/setmultiple", param, new WebApi.ApiCallBack() {
			@Override
			public void onResponse(String response) {
				MyUtils.hideLoading();

				Serializer serializer = new Persister();
				try {
					ExtraSetMultipleOk ok = serializer.read(ExtraSetMultipleOk.class, response);
					setExtra("installed_wa", watchAirName, new SetExtraListener() {
						@Override
						public void ok(String key) {
							MyUtils.hideLoading();
							setExtraOther(watchAirName);
						}

						@Override
						public void fail() {
							MyUtils.hideLoading();
						}
					});
				} catch (Exception e) {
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
	 * An empty serviceList value leads to the channel step in ASetup; a non-empty value or any
	 * failure cancels pending connect requests and finishes the activity.
	 */
	private void getServiceList() {
		getExtra("serviceList", new GetExtraListener() {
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
	 * Stores a JSON object of device IP, postal code, router SSID and two flags, URL-encoded,
	 * under the device name as key; missing preferences use the defaults shown.
	 */
	private void setExtraOther(final String watchAirName) {
		MyUtils.showLoading(mActivity);
		String ip = ApplicationHelper.getInstance().getNeoIp();
		String zip = MyPref.getInstance(mActivity).getString("current_postal_code", "90001");
		String ssid = MyPref.getInstance(mActivity).getString("connected_wifi_router", "");
		String installed = MyPref.getInstance(mActivity).getString("smart_installed", "1");
		String serviceCreated = MyPref.getInstance(mActivity).getString("service_list_created", "0");
		JSONObject extra = MyUtils.makeExtraString(ip, zip, ssid, installed, serviceCreated);
		setExtra(watchAirName, URLEncoder.encode(extra.toString()), new SetExtraListener() {
			@Override
			public void ok(String key) {
				MyUtils.hideLoading();
				// In setup, the server firmware info is fetched and getDeviceInfo runs even when
				// parsing fails, leaving mOk unset; outside setup, the activity is marked
				// RESULT_OK and the service list decides the next screen.
				if( mIsProgress ) {
					MyUtils.showLoading(mActivity);
					FirmwareGetParam params = new FirmwareGetParam();
					WebApi.getInstance().callApi(mActivity, "firmware/get", params, new WebApi.ApiCallBack() {
						@Override
						public void onResponse(String response) {
							if( mActivity != null ) {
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
						public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
							// A firmware/get error only hides the loading indicator, so the flow
							// stops on this screen.
							MyUtils.hideLoading();
						}
					});
				}
				else {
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
	 * With an empty key, no request is made and the listener is never called. Success requires the
	 * response to echo back a non-empty key.
	 */
	private void setExtra(String key, String value, final SetExtraListener listener) {
		if( !TextUtils.isEmpty(key) ) {
			ExtraSetParam es = new ExtraSetParam();
			es.key = key;
			es.value = value;
			WebApi.getInstance().callApi(mActivity, "extra/set", es, new WebApi.ApiCallBack() {
				@Override
				public void onResponse(String response) {
					MyUtils.hideLoading();
					Serializer serializer = new Persister();
					try {
						ExtraSetOk ok = serializer.read(ExtraSetOk.class, response);
						if( ok != null && !TextUtils.isEmpty(ok.key) ) {
							listener.ok(ok.key);
						}
						else {
							listener.fail();
						}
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
	}

	/**
	 * ok receives the stored value only when the response carries a non-empty key; parse errors
	 * and request errors both report fail with the requested key.
	 */
	private void getExtra(final String key, final GetExtraListener listener) {
		MyUtils.showLoading(mActivity);
		ExtraGetParam es = new ExtraGetParam();
		es.key = key;
		WebApi.getInstance().callApi(mActivity, "extra/get", es, new WebApi.ApiCallBack() {
			@Override
			public void onResponse(String response) {
				MyUtils.hideLoading();
				Serializer serializer = new Persister();
				try {
					ExtraGetOk ok = serializer.read(ExtraGetOk.class, response);
					if( ok != null && !TextUtils.isEmpty(ok.key) ) {
						listener.ok(ok.value);
					}
					else {
						listener.fail(key);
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
	 * Opens a new session. E_API_CONNECT brings up a warning dialog offering AConnect, and other
	 * non-zero results take no further action here; on success the device info is read and
	 * compared with the server firmware.
	 */
	private void getDeviceInfo() {
		MyUtils.showLoading(mActivity);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				String userId = MyPref.getInstance(mActivity).getString("email", "");
				String profileId = MyPref.getInstance(mActivity).getString("nickname", "");
				mProtocol = mProtocolManager.createProtocol(userId, profileId);
				int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, 24 * 60 * 60);
				if (result != 0) {
					if (result == Protocol.E_API_CONNECT) {
						Log.d("Alex_Debug", "Cant connect watchair :: FHomeNetwork");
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
					LogFunc.e("#########result : " + result);
					mDeviceInfo = mProtocol.get_device_info();

					// A device that returns no info goes to the update screen in setup, or ends
					// the activity otherwise; this branch runs on the worker thread.
					if (mActivity != null && mDeviceInfo == null) {
						MyUtils.hideLoading();
						if( mIsProgress ) {
							((ASetup) mActivity).switchFragment(new FSoftwareUpdate());
						}
						else {
							ApplicationHelper.getInstance().getRequestQueue().cancelAll(RequestTag.REQUEST_TAG_CONNECT);
							MyUtils.hideLoading();
							mActivity.finish();
						}
					} else if (mActivity != null) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mActivity != null) {
									MyUtils.hideLoading();
									String serverVersion = "0";
									String watchAirVersion = "0";

									// Both the server's first firmware version and the device's
									// software version are needed; if either is missing, the flow
									// falls to the update screen or finishes.
									if (mOk != null && mOk.firmware != null && !mOk.firmware.isEmpty() && !TextUtils.isEmpty(mOk.firmware.get(0).firmwareVersion)) {
										serverVersion = mOk.firmware.get(0).firmwareVersion;
									} else {
										if( mIsProgress ) {
											((ASetup) mActivity).switchFragment(new FSoftwareUpdate());
										}
										else {
											ApplicationHelper.getInstance().getRequestQueue().cancelAll(RequestTag.REQUEST_TAG_CONNECT);
											MyUtils.hideLoading();
											mActivity.finish();
										}
										return;
									}

									if (mDeviceInfo != null && !TextUtils.isEmpty(mDeviceInfo.get_sw_version())) {
										watchAirVersion = mDeviceInfo.get_sw_version();
									} else {
										if( mIsProgress ) {
											((ASetup) mActivity).switchFragment(new FSoftwareUpdate());
										}
										else {
											ApplicationHelper.getInstance().getRequestQueue().cancelAll(RequestTag.REQUEST_TAG_CONNECT);
											MyUtils.hideLoading();
											mActivity.finish();
										}
										return;
									}

									// A compareVersion result of zero or less, with the server
									// version first, continues to the zip-code step; any larger
									// result goes to the software update.
									if (MyUtils.compareVersion(serverVersion, watchAirVersion) <= 0) {
										if( mIsProgress ) {
											((ASetup) mActivity).switchFragment(new FZipCode());
										}
										else {
											ApplicationHelper.getInstance().getRequestQueue().cancelAll(RequestTag.REQUEST_TAG_CONNECT);
											MyUtils.hideLoading();
											mActivity.finish();
										}
									} else {
										if( mIsProgress ) {
											((ASetup) mActivity).switchFragment(new FSoftwareUpdate());
										}
										else {
											ApplicationHelper.getInstance().getRequestQueue().cancelAll(RequestTag.REQUEST_TAG_CONNECT);
											MyUtils.hideLoading();
											mActivity.finish();
										}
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

	/**
	 * Network Discovery Start
	 */
	private void networkDiscoveryStart() {
		// The spinner appears after 500 ms, the 40-second check is queued, and the BonjourUtil
		// instance is fetched with the application context before discovery starts.
		if( mActivity != null ) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					MyUtils.showLoading(mActivity);
				}
			}, 500);
			mH.sendEmptyMessageDelayed(H_MSG_SET_WATCH_UI, DELAY_WATCH_FOR_NSD);
			mBonjourUtils = BonjourUtil.getInstance(mActivity.getApplicationContext());
			mBonjourUtils.startDiscovery();
		}
	}

	/**
	 * Network Discovery Stop
	 */
	private void networkDiscoveryStop() {
		// Stops discovery only if it was started at least once; otherwise the field is still null.
		if( mBonjourUtils != null ) {
			mBonjourUtils.stopDiscovery();
		}
	}
	/**
	 * Result callback for getExtra: ok carries the stored value, and fail carries the key that was
	 * requested.
	 */
	interface GetExtraListener {
		public void ok(String value);
		public void fail(String key);
	}
	/**
	 * Result callback for setExtra: ok carries the key the server echoed back, and fail takes no
	 * arguments.
	 */
	interface SetExtraListener {
		public void ok(String key);
		public void fail();
	}
}
