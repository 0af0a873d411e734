package com.obsavel.watchair.android.mobile.nsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.LogFunc;
import com.obsavel.watchair.android.mobile.utils.MyUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

/*
NSD를 이용하여 Service를 검색하는 클래스입니다.
 */
public class NsdUtils {
	
	private static final String TAG = "NsdUtils";

	public static final String NEO_SERVICE_TYPE = "_watchairstream._tcp."; // AIr Service Type명칭
	
	public static final String SERVICE_TYPE = "_watchairstream._tcp.";
	public static final String NEO_SERVICE_NAME = "WatchAir-"; //AIr Service 명칭
	public static final String TPOD_SERVICE_NAME = "TPod-"; //TPod Service 명칭

	public static final String DEVICE_NAME = "Android-";


	private static final int REQUEST_RESOLVE_SERVICE_DELAY = 0;
	private static final int REQUEST_RESOLVE_SERVICE_RETRY_DELAY = 3 * 1000;
	/*
	 핸드러 메세지 시작은 200부터
	 */
	private static final int MSG_REQUEST_RESOLVE_SERVICE =                  200;
	/**
	 * Shares the resolve path with MSG_REQUEST_RESOLVE_SERVICE in the handler; only this one is
	 * ever cancelled by start and stop.
	 */
	private static final int MSG_REQUEST_RESOLVE_SERVICE_RETRY =            201;

	// Declare members below

	public String mServiceName = DEVICE_NAME;

	private NsdManager mNsdManager;
	private NsdManager.DiscoveryListener mDiscoveryListener;
	
	private ArrayList<NsdItem> mItems = null;

	private Context mContext;
	private Listener mListener;
	/**
	 * Handler callbacks and retries run on the Looper of the thread that built this object.
	 */
	private NsdHelperMessageHandler mHandler;
	/**
	 * One resolve listener per NsdServiceInfo key. Entries are cleared by stopDiscovery().
	 */
	private HashMap<NsdServiceInfo, MyResolveListener> mResolveListeners = new HashMap<NsdServiceInfo, MyResolveListener>();

	public NsdUtils(Context context, Listener listener) {
		mListener = null;
		mItems = null; 		
		mContext = null;
		mNsdManager = null;

		//멤버 변수 초기화
		mContext = context;
		mListener = listener;
		mItems = new ArrayList<NsdItem>();
		mItems.clear();
		mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
		
		// Uses the current thread's Looper, so this constructor must run on a thread that has one.
		mHandler = new NsdHelperMessageHandler();
		initializeNsd();
	}

	/*
	 서비스 이름 생성 및 검색 이벤트 핸들러 초기화
	 */
	private void initializeNsd() {

		// 디바이스의 MAC 주소를 이용하여 서비스 이름을 생성한다.
		try {

			// WLAN0 인터페이스의 MAC 주소를 사용한다.
			String _interface = "wlan0";
			// Any exception here, such as a null or short address, falls to the catch and leaves
			// the plain "Android-" name.
			String macAddr = MyUtils.getMACAddress(_interface);
			macAddr = macAddr.toUpperCase();

			if (!TextUtils.isEmpty(macAddr)) {
				int macAddrLen = macAddr.length();
				if (macAddrLen < 8) {

				}
			}

			// Takes the last five characters and drops the colon. For example, "AA:BB:CC:DD:EE:FF"
			// gives "EE:FF", and the name becomes "Android-EEFF".
			String macAddrSub = macAddr.substring(macAddr.length() - 5, macAddr.length());

			StringBuffer sb = new StringBuffer();

			sb.append(DEVICE_NAME);

			for (int i = 0; i < macAddrSub.length(); i++) {

				char value = macAddrSub.charAt(i);
				if (value == ':')
					continue;

				sb.append(value);

			}

			// Matched against found and resolved service names to skip this device's own service.
			mServiceName = sb.toString();

		} catch (Exception e) {
			e.printStackTrace();
			mServiceName = DEVICE_NAME;
		}

		initializeDiscoveryListener();

	}
	
	/* 
	서비스가 가질 수 있는 이벤트를 정의합니다.
	 */
	private void initializeDiscoveryListener() {
		mDiscoveryListener = new NsdManager.DiscoveryListener() {
			//서비스 검색이 시작될 때 호출됩니다. 
			@Override
			public void onDiscoveryStarted(String serviceType) {

				LogFunc.e("Service discovery started");
				if(mListener != null)
					mListener.onDiscoveryStarted(serviceType);
			}

			//새로운 서비스가 발견되었을 때 호출됩니다. 
			@Override
			public void onServiceFound(NsdServiceInfo serviceInfo) {
				// A service was found!  Do something with it.
				String serviceName = "unknown service";

				if (serviceInfo.getServiceName() != null){
					
					// 발견된 서비스 이름 가져오기
					serviceName = serviceInfo.getServiceName();
				}

				LogFunc.e("onServiceFound::Service discovery success, Found[" + serviceName + "]");

				//멀티 스트리밍 서비스 ServiceType : _watchairstream._tcp. 이외의 서비스 타입이 발견되면 로그만 남긴다.
				if (!serviceInfo.getServiceType().equals(SERVICE_TYPE)) {

					LogFunc.e("onServiceFound::Unknown Service Type: " + serviceInfo.getServiceType());

				} else if (serviceInfo.getServiceName().equals(mServiceName)) {
					//같은 기기인지 확인하기

					LogFunc.e("onServiceFound::Same machine: " + mServiceName);

				} else if (serviceInfo.getServiceName().contains(NEO_SERVICE_NAME) || serviceInfo.getServiceName().contains(TPOD_SERVICE_NAME)) {

					if (mListener != null)
						//멀티 스트리밍 서버에 발견되면 실제로 등록하기
						mListener.onServiceFound(serviceInfo);

					// Host is normally not yet known at this point; the IP and port arrive through
					// resolve.
					LibDebug.e("NsdUtils", "serviceInfo " + serviceInfo.getHost());

					//서버 Ip, Port를 얻기 위해 resolve 요청하기.
					requestResolveService(serviceInfo);

				}

			}

			//통신이 끊기거나 이상이 생겼을 경우 서비스를 해제해 줍니다.
			@Override
			public void onServiceLost(NsdServiceInfo serviceInfo) {

				serviceInfo.getHost();

				if (serviceInfo.getServiceName() != null){
					serviceInfo.getServiceName();
				}
				
				// The item is removed from the list before the listener hears of the loss.
				removeNsdItemByName(serviceInfo.getServiceName());

				if (mListener != null)
					mListener.onServiceLost(serviceInfo);


				LogFunc.e("onServiceLost::service lost" + serviceInfo);

			}

			//서비스 검색이 멈춤 상태 일 경우
			@Override
			public void onDiscoveryStopped(String serviceType) {
				LogFunc.e("onDiscoveryStopped::Discovery stopped: " + serviceType);
				
				if(mListener != null)
					mListener.onDiscoveryStopped(serviceType);
			}

			//검색 또는 에러 발생 이후, 디스커버를 중지 시킨다.
			@Override
			public void onStartDiscoveryFailed(String serviceType, int errorCode) {
				LogFunc.e("onStartDiscoveryFailed::Discovery failed: Error code:" + errorCode);
				if(mListener != null)
					mListener.onStartDiscoveryFailed(serviceType, errorCode);
				// Stops discovery with this same listener so it is not left half-registered after
				// a failed start.
				try {
					mNsdManager.stopServiceDiscovery(this);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}

			//검색 중지시킬 때의 에러..
			@Override
			public void onStopDiscoveryFailed(String serviceType, int errorCode) {
				LogFunc.e("onStopDiscoveryFailed::Discovery failed: Error code:" + errorCode);
				if(mListener != null)
					mListener.onStopDiscoveryFailed(serviceType, errorCode);
			}
			
		};
	}

	//서비스 resolve 요청하기.
	private void requestResolveService(NsdServiceInfo info) {
		startResolveService(info);
	}

	/* 서비스의 연결된 부분에서 서비스의 통신 시 에러가 발생하거나, 서비스를 제대로 찾지 못하였을 경우 */
	private void retryRequestResolveService(NsdServiceInfo info) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(MSG_REQUEST_RESOLVE_SERVICE_RETRY);
			if (msg != null) {
				msg.obj = info;
				// Retries after 3 seconds. If release() has already cleared the handler, no retry
				// happens.
				mHandler.sendMessageDelayed(msg, REQUEST_RESOLVE_SERVICE_RETRY_DELAY);
			}
		}
	}

	/*
	@retryRequestResolveService() 에서 보낸 메시지를 받아 서비스 resolve를 다시 시작함
	 */
	private class NsdHelperMessageHandler extends Handler {

		public NsdHelperMessageHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REQUEST_RESOLVE_SERVICE:
			case MSG_REQUEST_RESOLVE_SERVICE_RETRY:
				NsdServiceInfo info = (NsdServiceInfo) msg.obj;

				// Skips resolving once release() has cleared the manager.
				if (mNsdManager != null) {
					startResolveService(info);
				}
				break;
			default:
				break;
			}
		}
	}

	/*
	 서비스가 연결되고 ServiceInfo의 기기 정보를 가져오는 부분 [ outpu : 서버의 IP주소 및 포트 번호 ]
	 */
	private synchronized void startResolveService(NsdServiceInfo serviceInfo) {
		if (mNsdManager != null) {
			try {
				if (mResolveListeners != null) {

					MyResolveListener mResolveListener = mResolveListeners.get(serviceInfo);
					// Reuses the listener already stored for this service instead of creating a
					// second one.
					if (mResolveListener != null) {
						LogFunc.e("mResolveListeners.get(serviceInfo) != null");
						mNsdManager.resolveService(serviceInfo, mResolveListener);
						mResolveListener.setRunningStatus(true);
						return;

					}
					MyResolveListener myResolveListener = new MyResolveListener();
					mNsdManager.resolveService(serviceInfo, myResolveListener);
					myResolveListener.setRunningStatus(true);

					mResolveListeners.put(serviceInfo, myResolveListener);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
	
	/* 
	 * 등록된 서비스의 정보를 가져오는 부분
	 */
	private class MyResolveListener implements NsdManager.ResolveListener {
		private boolean isRunning = true;

		private void setRunningStatus(boolean running) {
			isRunning = running;
		}

		// Called when the resolve fails.  Use the error code to debug.
		@Override
		public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {

			if (mListener != null)
				mListener.onResolveFailed(serviceInfo, errorCode);

			String serviceName = "";
			switch (errorCode) {
			// Internal errors are only logged and reported; no retry is scheduled.
			case NsdManager.FAILURE_INTERNAL_ERROR:

				serviceName = serviceInfo.getServiceName();

				LogFunc.e("onResolveFailed [" + serviceName +
						"], errorCode=FAILURE_INTERNAL_ERROR");
				return;
			// Marks every stored listener with the same service name as not running, then retries
			// after the delay.
			case NsdManager.FAILURE_ALREADY_ACTIVE:
				// 이미 npd discovery 리스너가 등록 되었을 경우
				// 이 활성 오류가 지속될 경우 retry 한다.
				serviceName = serviceInfo.toString();

				LogFunc.e("onResolveFailed [" + serviceName +
						"], errorCode=FAILURE_ALREADY_ACTIVE");
				
				synchronized (NsdUtils.this) {
					for (NsdServiceInfo info : mResolveListeners.keySet()) {
						if (info.getServiceName().equals(serviceInfo.getServiceName())) {
							// NsdManager.FAILURE_ALREADY_ACTIVE APIs를 호출해서 에러 발생 시..
							MyResolveListener resolveListener = mResolveListeners.get(info);
							resolveListener.setRunningStatus(false);
							LibDebug.e("NsdUtils", "================= Resolve fail ======================");
							LibDebug.e("NsdUtils", "FAILURE_ALREADY_ACTIVE [" + info.getServiceName() + "]");
							LibDebug.e("NsdUtils", "FAILURE_ALREADY_ACTIVE [Set RunningStatus false]");
							LibDebug.e("NsdUtils", "================= Resolve fail ======================");
						}
					}
				}

				// Retry
				LibDebug.e("NsdUtils", "retryRequestResolveService");
				retryRequestResolveService(serviceInfo);
				return;

			// Resolve slots are exhausted, so a retry is scheduled after the delay.
			case NsdManager.FAILURE_MAX_LIMIT:
				serviceName = serviceInfo.getServiceName();

				LogFunc.e("onResolveFailed [" + serviceName +
						"], errorCode=FAILURE_MAX_LIMIT");

				retryRequestResolveService(serviceInfo);
			}
		}

		/*
		resolve 성공 시 같은 기기가 아니면 아이템을 리스트에 추가하는 부분
		 */
		@Override
		public void onServiceResolved(NsdServiceInfo serviceInfo) {
			LogFunc.e("onServiceResolved::Resolve Succeeded");

			// ServiceName이 현재 폰과 같은 지 판별
			if (serviceInfo.getServiceName().equals(mServiceName)) {
				String log = "onServiceResolved, Same IP" + serviceInfo.getServiceName() + "]";
				LogFunc.e(log);
				return;
			}

			/*
			리스트 생성
			----------------------------------------------------------
			 */
			addNsdItem(serviceInfo);
		}
	}

	//확인된 NSD 서비스 정보들을 리스트에 지정.
	public void addNsdItem(NsdServiceInfo info) {
		
		NsdItem item = new NsdItem(info);
		String serviceName = "unknown service";
		String ip = "unknown IP";
		int port = info.getPort();
		InetAddress address = info.getHost();
		if (info.getServiceName() != null)
			serviceName = info.getServiceName();
		if (address != null)
			ip = address.getHostAddress();
		
		LibDebug.e("NsdUtils", "addNsdItem, [" + serviceName + 
				"], IP[" + ip + "], Port[" + port + "]");
		
		// Duplicates are not filtered; resolving the same service twice adds two items.
		mItems.add(item);
		if (mListener != null)
			mListener.onServiceResolved(info);
	}

	/**
	 * Returns the live list, not a copy; callers see and can change later updates.
	 */
	public ArrayList<NsdItem> getNsdItems() {
		return mItems;
	}

	//NSD아이템의 서비스 이름을 가지고 검색하여 아이템을 삭제하는 메소드입니다.
	public void removeNsdItemByName(String serviceName) {
		
		ArrayList<NsdItem> list = getNsdItems();
		if (list == null || list.isEmpty())
			return;
		
		// Walks backward so removing an element does not shift entries still to be visited. The
		// match ignores case.
		int i = list.size() - 1;
		for (i = (i >= 0 ? i : 0); i >= 0; i--) {
			
			NsdItem item = mItems.get(i);
			if (item.getServiceName().equalsIgnoreCase(serviceName)) {
				mItems.remove(i);
			}
		}
	}
	
	public void clear() {
		ArrayList<NsdItem> list = getNsdItems();
		if (list == null || list.isEmpty())
			return;
		
		list.clear();
	}
	
	//stopDiscovery()에서 실행되며 리스너, 매니저, 핸들러 참조를 해제한다.
	public void release() {
		mListener = null;
		mDiscoveryListener = null;
		mNsdManager = null;
		mHandler = null;
		
	}

	/*
		서비스 검색 및 resolve 이벤트를 전달받는 인터페이스
	 */
	public interface Listener {

		public void onServiceFound(NsdServiceInfo info);

		public void onServiceLost(NsdServiceInfo info);
		
		public void onServiceResolved(NsdServiceInfo info);

		public void onResolveFailed(NsdServiceInfo info, int errorCode);
		
		public void onDiscoveryStarted(String serviceType);

		public void onDiscoveryStopped(String serviceType);

		public void onStartDiscoveryFailed(String serviceType, int errorCode);
		
		public void onStopDiscoveryFailed(String serviceType, int errorCode);
	}

	/*
		NSDManager를 시작하는 메소드
	 */
	public void startDiscovery() {
		LogFunc.e( "startDiscovery");

		// The list is emptied before discovery restarts, so earlier results never mix with new
		// ones.
		clear();
		
		try {
			if (mNsdManager == null) {
				LibDebug.e("WatchAirNsdManager", "mNsdManager is null");
				return;
			}

			LibDebug.e("WatchAirNsdManager", "discoverServices()");
			mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener );

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		if (mHandler != null) {
			// Drops pending retries from a previous run.
			mHandler.removeMessages(MSG_REQUEST_RESOLVE_SERVICE_RETRY);
		}
	}

	/*
		NSDmanager를 중지하는 메소드
	 */
	public void stopDiscovery() {
		LogFunc.e("stopDiscovery");

		synchronized (this) {
			if (mResolveListeners != null) {
				LogFunc.e("stopDiscovery   mResolveListeners.size() " + mResolveListeners.size());
				try {
					for (NsdServiceInfo info : mResolveListeners.keySet()) {
						MyResolveListener resolveListener = mResolveListeners.get(info);
						resolveListener.setRunningStatus(false);
					}

				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				mResolveListeners.clear();
			}
		}

		try {
			
			if (mNsdManager == null)
				return;
			
			// Skipped when the manager is already null; release() below still runs only if this
			// point is reached.
			mNsdManager.stopServiceDiscovery(mDiscoveryListener);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		// Cancels queued retries before release() clears the handler.
		if (mHandler != null)
			mHandler.removeMessages(MSG_REQUEST_RESOLVE_SERVICE_RETRY);

		release();
	}
}
