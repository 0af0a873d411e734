/*
 * Adapts the abstract Protocol contract to the MML10 device API by wrapping one request object per
 * operation and caching what each returns. Most operations follow the same path: sendPing may
 * first re-point _host_addr, then a request object is built from the arguments, run against
 * _host_addr, and its error code copied into _error_code; only when run returns 0 is the parsed
 * payload stored in a field for the matching getter. The ping response listener is an inner object
 * that rewrites _host_addr, so the address used by later requests depends on the last ping
 * outcome. A number of operations simply return 0 without sending any request.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.addNetwork;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.addRecording;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.addSchedule;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.antennaPower;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.connect;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.deletePvrFile;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.disconnect;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.factoryReset;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.getAntennaPower;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.getDeviceInfo;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.getEventList;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.getHomeNetworks;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.getMediaPaths;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.getPvrFileList;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.getScanEITStatus;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.getScanStatus;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.getServiceInformation;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.getServiceInformationList;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.getServiceList;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.getSignalStatus;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.getStatusAll;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.ping;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.readPreference;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.reboot;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.removeAllNetworks;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.removeRecording;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.removeSchedule;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.scanEIT;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.setTvoIp;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.startRecording;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.startRecordingTs;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.startScan;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.startStreamingData;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.stopRecording;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.stopRecordingTs;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.stopScan;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.stopStreamingData;
import com.obsavel.watchair.android.mobile.protocol.mml10.api.writePreference;
import com.obsavel.watchair.android.mobile.protocol.storage.DeviceInfo;
import com.obsavel.watchair.android.mobile.protocol.storage.EventsInformation;
import com.obsavel.watchair.android.mobile.protocol.storage.MediaDevice;
import com.obsavel.watchair.android.mobile.protocol.storage.NetworkList;
import com.obsavel.watchair.android.mobile.protocol.storage.PVRFiles;
import com.obsavel.watchair.android.mobile.protocol.storage.ScanStatus;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceList;
import com.obsavel.watchair.android.mobile.protocol.storage.SignalStatus;
import com.obsavel.watchair.android.mobile.protocol.storage.StatusAll;
import com.obsavel.watchair.android.mobile.protocol.storage.StreamingStatus;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.LibFileIO;
import com.obsavel.watchair.android.mobile.utils.LogFunc;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class ProtocolMML10 extends Protocol {

	/**
	 * Log tag used by every LibDebug and Utils log call in this class.
	 */
	static final String TAG = "ProtocolMMLl10";

	private int _specialPort = 9000; // TODO: Hard coding

	/**
	 * Filled only by a successful getDeviceInfo call and read through get_device_info; it stays
	 * null until then and again after deInit.
	 */
	private DeviceInfo _deviceInfo = null;

	/**
	 * Antenna on/off value as last reported by the device; -1 until antennaPower or
	 * getAntennaPower succeeds and stores the reported value.
	 */
	private int _lnaOnOff = -1;

	/**
	 * Creates the two lists up front because set_service_info_list, setMediaDevices and
	 * getMediaPaths clear and refill these same list objects instead of replacing them.
	 */
	public ProtocolMML10(String host_addr, String userId, String profileId) {

		this._host_addr = host_addr;
		this._service_infos = new ArrayList<ServiceInformation>();
		this._devices = new ArrayList<MediaDevice>();

		this._userId = userId;
		this._profileId = profileId;

	}

	/**
	 * Drops the cached session, identity and device data, clearing each collection before
	 * releasing it. Afterwards _service_infos and _devices are null, so set_service_info_list,
	 * setMediaDevices and getMediaPaths must not be called on this instance again.
	 */
	public void deInit() {
		_host_addr = null;
		_session_id = null;
		_userId = null;
		_profileId = null;
		_device_id = null;
		_streaming_uri = null;
		_recordId = null;
		if (_network_list != null) {
			_network_list.clear();
		}
		_network_list = null;
		_scan_status = null;
		_signal_status = null;
		_streaming_status = null;
		if (_service_info != null) {
			_service_info.clear();
		}
		
		_service_info = null;
		if (_service_infos != null) {
			_service_infos.clear();
		}
		
		_service_infos = null;
		if (_pvrFiles != null) {
			_pvrFiles.clear();
		}
		_pvrFiles = null;
		 if (_statuAll != null) {
			 _statuAll = null;
		 }
		 if (_devices != null) {
			 _devices.clear();
		 }
		 _devices = null;
		 _deviceInfo = null;
	}

	/**
	 * Passes the code through unchanged and only logs a boxed banner when it is non-zero; for
	 * example, 0 returns 0 silently and 5 logs the banner with "[5]" and returns 5.
	 */
	@Override
	public int validateErrorCode(int error) {

		if (error != 0) {
			Utils.LOGE(TAG,
					"EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
			Utils.LOGE(TAG,
					"E                                            E");
			Utils.LOGE(TAG, "E    MML10 Founds an Error [" + error + "]  ");
			Utils.LOGE(TAG,
					"E                                            E");
			Utils.LOGE(TAG,
					"EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");
		}

		return error;

	}
	
	@Override
	public String getUserID() {
		return this._userId;
	}

	public void setUserId(String _userId) {
		this._userId = _userId;
	}

	@Override
	public String getProfileID() {
		return this._profileId;
	}

	public void setProfileId(String _profileId) {
		this._profileId = _profileId;
	}

	@Override
	public String get_host_addr() {
		return this._host_addr;
	}

	@Override
	public void set_host_addr(String address) {
		this._host_addr = address;
	}

	@Override
	public String get_session_id() {
		return this._session_id;
	}

	@Override
	public void set_session_id(String session_id) {
		this._session_id = session_id;
	}

	@Override
	public String get_device_id() {
		return this._device_id;
	}

	@Override
	public void set_device_id(String device_id) {
		this._device_id = device_id;
	}
	
	@Override
	public DeviceInfo get_device_info() {
		return this._deviceInfo;
	}

	@Override
	public void set_device_info(DeviceInfo info) {
		this._deviceInfo = info;
	}

	@Override
	public NetworkList get_network_list() {
		return this._network_list;
	}

	@Override
	public void set_network_list(NetworkList network_list) {
		this._network_list = network_list;
	}

	@Override
	public ScanStatus get_scan_status() {
		return this._scan_status;
	}

	@Override
	public void set_scan_status(ScanStatus scan_status) {
		this._scan_status = scan_status;
	}

	@Override
	public SignalStatus get_signal_status() {
		return this._signal_status;
	}

	@Override
	public void set_signal_status(SignalStatus signal_status) {
		this._signal_status = signal_status;
	}

	@Override
	public StreamingStatus get_streaming_status() {
		return this._streaming_status;
	}

	@Override
	public void set_streaming_status(StreamingStatus streaming_status) {
		this._streaming_status = streaming_status;
	}

	@Override
	public StatusAll get_status_all() {
		return this._statuAll;
	}

	@Override
	public void set_status_all(StatusAll statusAll) {
		this._statuAll = statusAll;
	}

	@Override
	public ServiceList get_service_list() {
		return this._service_list;
	}

	@Override
	public void set_service_list(ServiceList service_list) {
		this._service_list = service_list;
	}

	@Override
	public ServiceInformation get_service_info() {
		return this._service_info;
	}

	@Override
	public void set_service_info(ServiceInformation service_info) {
		this._service_info = service_info;
	}

	@Override
	public List<ServiceInformation> get_service_info_list() {
		return this._service_infos;
	}

	/**
	 * Refills the existing list in place, so a list reference previously obtained from
	 * get_service_info_list sees the new contents. Passing that same list back clears it before
	 * copying and leaves it empty, and a null argument makes addAll throw NullPointerException.
	 */
	@Override
	public void set_service_info_list(List<ServiceInformation> service_infos) {
		this._service_infos.clear();
		this._service_infos.addAll(service_infos);
	}

	@Override
	public int get_error_code() {
		return _error_code;
	}

	@Override
	public void set_error_code(int error_code) {
		_error_code = error_code;
	}

	@Override
	public String get_streaming_uri() {
		return _streaming_uri;
	}

	@Override
	public void set_streaming_uri(String uri) {
		_streaming_uri = uri;
	}

	@Override
	public int get_scan_eit_status() {
		return this._scan_eit_status;
	}

	@Override
	public void set_scan_eit_status(int scan_eit_status) {
		this._scan_eit_status = scan_eit_status;
	}

	@Override
	public EventsInformation get_events_information() {
		return this._events_info;
	}

	@Override
	public void set_events_information(EventsInformation events_info) {
		this._events_info = events_info;
	}

	@Override
	public PVRFiles get_pvr_files() {
		return this._pvrFiles;
	}

	@Override
	public void set_pvr_files(PVRFiles pvrFiles) {
		this._pvrFiles = pvrFiles;
	}

	@Override
	public String getRecordId() {
		return this._recordId;
	}

	@Override
	public void setRecordId(String recordId) {
		this._recordId = recordId;
	}

	@Override
	public int getLnaOnOff() {
		return this._lnaOnOff;
	}

	@Override
	public void setLnaOnOff(int onOff) {
		this._lnaOnOff = onOff;
	}

	@Override
	public List<MediaDevice> getMediaDevices() {
		return this._devices;
	}

	/**
	 * Same in-place refill as set_service_info_list: the list object handed out by getMediaDevices
	 * is reused, not replaced.
	 */
	@Override
	public void setMediaDevices(List<MediaDevice> devices) {
		this._devices.clear();
		this._devices.addAll(devices);
	}

	// Checks whether the home network running file exists.
	public boolean getFile(Context context) {
		boolean result = false;
		// Without a context the running-file path cannot be resolved, so false is returned instead
		// of an exception.
		if (context == null) {
			LibDebug.e(TAG, "getFile(), context is null...");
			return result;
		}

		String fileName = LibFileIO.getHomeNetworkRunningFilePath(context);
		result = parseLine(fileName);
		return result;
	}

	/**
	 * Despite the name, no line is read: the result is true only when the path is non-null,
	 * non-empty and LibFileIO reports that the file exists.
	 */
	private boolean parseLine(String fileName) {

		if (fileName == null || fileName.length() < 1 || LibFileIO.isFileExist(fileName) == false) {
			return false;
		}

		return true;
	}

	@Override
	public String getHostAddr() {
		return _host_addr;
	}

	/**
	 * Sends a ping only when the "tvoverip" preference is true; with the default false nothing is
	 * sent and _host_addr stays as it is.
	 */
	@Override
	public void ping() {
		boolean doping = MyPref.getInstance(ApplicationHelper.getInstance()
				.getContext()).getBoolean("tvoverip", false);

		if (doping) {
			// The listener must be registered before the request runs so that the ping outcome
			// reaches IasyncHttpResponse and can rewrite _host_addr.
			ApplicationHelper.getInstance().setAsyncHttpResponseInterface(
					IasyncHttpResponse);
			ping api = new ping(this._session_id);
			api.run();
		}
	} 

	/**
	 * Same ping as ping(), but without the "tvoverip" preference check, so it is sent whenever
	 * this is called.
	 */
	@Override
	public void ping_every() {
		ApplicationHelper.getInstance().setAsyncHttpResponseInterface(
				IasyncHttpResponse);
		ping api = new ping(this._session_id);
		api.run();
	}

	// Switches the host address to the private IP on ping success, or to the public IP and control port on failure.
	IASyncHttpResponse IasyncHttpResponse = new IASyncHttpResponse() {

		@Override
		public void onASyncHttpResponseSuccess(int statusCode,
				Header[] headers, byte[] responseBody) {

			String ip = "http://"
					+ MyPref.getInstance(
							ApplicationHelper.getInstance().getContext())
							.getString("privateip",
									ApplicationHelper.getInstance()
											.getNeoIp());

			_host_addr = ip;

			LibDebug.e(TAG,
					" PING ::Send RUN !!! onASyncHttpResponseSuccess "
							+ _host_addr);
		}

		@Override
		public void onASyncHttpResponseFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {

			_host_addr = "http://"
					+ MyPref.getInstance(
							ApplicationHelper.getInstance().getContext())
							.getString("publicip",
									ApplicationHelper.getInstance().getNeoIp())
					+ ":"
					+ MyPref.getInstance(
							ApplicationHelper.getInstance().getContext())
							.getString("ctrlport", "");

			LibDebug.e(TAG,
					" PING ::Send RUN !!! onASyncHttpResponseFailure "
							+ _host_addr);
		}
	};

	/**
	 * Runs the ping only while the Wi-Fi network reports itself connected; on any other network,
	 * or when no Wi-Fi info is returned, _host_addr is left untouched.
	 */
	public void sendPing() {

		ConnectivityManager conMan = (ConnectivityManager) ApplicationHelper
				.getInstance().getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo network = conMan
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (network != null && network.isConnected()) {

			LibDebug.e(TAG,
					"=================== WIFI CONNECT===============");

			ping();
		}

	}

	/**
	 * Opens a session: pending requests tagged REQUEST_TAG_CONNECT are cancelled first so that an
	 * earlier connect cannot complete after this one. The session id is stored only when run
	 * returns 0.
	 */
	@Override
	public int connect(String clientid, int force, int timeout) {

		ApplicationHelper.getInstance().getRequestQueue()
				.cancelAll(RequestTag.REQUEST_TAG_CONNECT);

		sendPing();

		// Captured after sendPing, so it holds whatever address the ping step left in _host_addr,
		// and that is also the address the connect request uses.
		String requestIP = _host_addr;

		connect api = new connect(clientid, force, timeout, getUserID(), getProfileID());
		int result = api.run(_host_addr);
		// The error code is stored before the result is adjusted below, so get_error_code still
		// reports the device's code even when the returned result is forced to 0.
		set_error_code(api.get_error_code());

		if (result == 0) {
			String session_id = api.get_session_id();
			set_session_id(session_id);
		}

		LibDebug.e(TAG, "Request IP [" + requestIP + "] Current IP ["
				+ ApplicationHelper.getInstance().getNeoIp() + "]");

		if (!requestIP.contains(ApplicationHelper.getInstance().getNeoIp()))
			result = 0;

		// An already existing session counts as success.
		if (result == E_API_CONNECT) 
			result = 0;

		return result;
	}
	
	/**
	 * Follows the same steps as the three-argument connect, including forcing 0 when the address
	 * does not contain getNeoIp(), but E_API_CONNECT is returned to the caller instead of being
	 * mapped to 0.
	 */
	@Override
	public int connect(String clientid, int force, int timeout, boolean popup) {
		
		ApplicationHelper.getInstance().getRequestQueue()
		.cancelAll(RequestTag.REQUEST_TAG_CONNECT);

sendPing();

String requestIP = _host_addr;

connect api = new connect(clientid, force, timeout, getUserID(), getProfileID());
int result = api.run(_host_addr);
set_error_code(api.get_error_code());

if (result == 0) {
	String session_id = api.get_session_id();
	set_session_id(session_id);
}

LibDebug.e(TAG, "Request IP [" + requestIP + "] Current IP ["
		+ ApplicationHelper.getInstance().getNeoIp() + "]");

if (!requestIP.contains(ApplicationHelper.getInstance().getNeoIp()))
	result = 0;

return result;
	}

	/**
	 * Ends the session on the device; the cached _session_id is left as it is.
	 */
	@Override
	public int disconnect(String sessionid) {
		sendPing();

		disconnect api = new disconnect(sessionid);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		return result;
	}

	/**
	 * Sends the same home-network request as getHomeNetworks and caches the result in the same
	 * network-list field, so both getters show whichever of the two calls succeeded last.
	 */
	@Override
	public int getReachableNetworks(String sessionid) {

		sendPing();

		getHomeNetworks api = new getHomeNetworks(sessionid);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		if (result == 0) {
			this.set_network_list(api.get_network_list());
		}

		return result;
	}

	@Override
	public int getHomeNetworks(String sessionid) {

		sendPing();

		getHomeNetworks api = new getHomeNetworks(sessionid);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		if (result == 0) {
			this.set_network_list(api.get_network_list());
		}

		return result;
	}

	/**
	 * Unlike the other wrappers, the value returned by run is itself stored as the error code, so
	 * get_error_code equals this method's return value.
	 */
	@Override
	public int addNetwork(String session_id, String networkid, String user,
			String password, String priority) {

		sendPing();

		addNetwork api = new addNetwork(session_id, networkid, user, password,
				priority);
		int result = api.run(this._host_addr);
		this.set_error_code(result);

		return result;
	}

	/**
	 * Returns 0 without sending a request; callers cannot tell this apart from a real success.
	 */
	@Override
	public int removeNetwork(String session_id) {
		return 0;
	}

	@Override
	public int removeAllNetworks(String session_id) {

		sendPing();

		removeAllNetworks api = new removeAllNetworks(session_id);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		return result;
	}

	@Override
	public int getNetworkList(String session_id) {
		return 0;
	}

	@Override
	public int setTPodNameInNetwork(String session_id) {
		return 0;
	}

	@Override
	public int setTPodStaticIPParams(String session_id) {
		return 0;
	}

	@Override
	public int clearTPodStaticIPParams(String session_id) {
		return 0;
	}

	/**
	 * Starts a channel scan and keeps no result; progress has to be polled through getScanStatus,
	 * which caches a ScanStatus on success.
	 */
	@Override
	public int startScan(String session_id, int force, String freqbwlist,
			String location) {

		sendPing();

		startScan api = new startScan(session_id, force, freqbwlist, location);
		int result = api.run(this._host_addr);

		this.set_error_code(api.get_error_code());
		return result;
	}

	@Override
	public int stopScan(String session_id, int discardservicesfound,
			int eraseservicelist) {

		sendPing();

		stopScan api = new stopScan(session_id, discardservicesfound,
				eraseservicelist);
		int result = api.run(this._host_addr);

		this.set_error_code(api.get_error_code());
		return result;
	}

	/**
	 * A failed poll leaves the previously cached scan status in place, so get_scan_status can
	 * return stale data after a non-zero result.
	 */
	@Override
	public int getScanStatus(String session_id) {

		sendPing();

		getScanStatus api = new getScanStatus(session_id);
		int result = api.run(this._host_addr);

		this.set_error_code(api.get_error_code());

		if (result == 0) {
			this.set_scan_status(api.get_scan_status());
		}

		return result;
	}

	@Override
	public int getServiceList(String session_id, String location) {

		sendPing();

		getServiceList api = new getServiceList(session_id, location);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		if (result == 0) {
			this.set_service_list(api.get_service_list());
		}

		return result;
	}

	@Override
	public int getServiceInformation(String session_id, String unique_id) {

		sendPing();

		getServiceInformation api = new getServiceInformation(session_id,
				unique_id);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		if (result == 0) {
			this.set_service_info(api.get_service_info());
		}

		return result;
	}

	/**
	 * On success the returned list is copied into the existing _service_infos through
	 * set_service_info_list rather than replacing the field.
	 */
	@Override
	public int getServiceInformationList(String session_id) {

		sendPing();

		getServiceInformationList api = new getServiceInformationList(
				session_id);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		if (result == 0) {
			this.set_service_info_list(api.get_service_info_list());
		}

		return result;
	}

	@Override
	public int getUTCDateTime(String session_id) {
		return 0;
	}

	@Override
	public int getTable(String session_id) {
		return 0;
	}

	@Override
	public int getSignalStatus(String session_id) {

		sendPing();

		getSignalStatus api = new getSignalStatus(session_id);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		if (result == 0) {
			this.set_signal_status(api.get_signal_status());
		}

		return result;
	}

	/**
	 * Caches the combined status object only when run returns 0; otherwise the previous StatusAll
	 * stays available.
	 */
	@Override
	public int getStatusAll(String session_id) {

		sendPing();

		getStatusAll api = new getStatusAll(session_id);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		if (result == 0) {
			this.set_status_all(api.getStatusAll());
		}

		return result;
	}

	@Override
	public int getLocationList(String session_id) {
		return 0;
	}

	@Override
	public int removeLocation(String session_id) {
		return 0;
	}

	@Override
	public int renameLocation(String session_id) {
		return 0;
	}

	/**
	 * Only triggers the EIT scan; its progress is read later through getScanEITStatus, which
	 * stores an int status.
	 */
	@Override
	public int scanEIT(String session_id, String frequency, int timeout) {

		sendPing();

		scanEIT api = new scanEIT(session_id, frequency, timeout);
		int result = api.run(this._host_addr);

		this.set_error_code(api.get_error_code());
		return result;
	}

	@Override
	public int getScanEITStatus(String session_id) {

		sendPing();

		getScanEITStatus api = new getScanEITStatus(session_id);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		if (result == 0) {
			this.set_scan_eit_status(api.get_scan_eit_status());
		}

		return result;
	}

	/**
	 * Sends the same getEventList request as getEventList below, and both store into the same
	 * events-information field.
	 */
	@Override
	public int getEventsInformation(String session_id) {

		sendPing();

		getEventList api = new getEventList(session_id);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		if (result == 0) {
			this.set_events_information(api.get_events_information());
		}

		return result;
	}

	@Override
	public int getEventList(String session_id) {

		sendPing();

		getEventList api = new getEventList(session_id);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		if (result == 0) {
			this.set_events_information(api.get_events_information());
		}

		return result;
	}

	/**
	 * Starts a stream with the tuning arguments passed through unchanged; the streaming URI is
	 * replaced only on success, so after a failure get_streaming_uri still returns the previous
	 * stream's URI.
	 */
	@Override
	public int startStreamingData(String sessionid, String force, String freq,
			String channeltsid, String sourceId, String uniqueid, String vpid,
			String apid, String apid2, int videoBitrate, String pretune) {
		sendPing();

		startStreamingData api = new startStreamingData(sessionid, force, freq,
				channeltsid, sourceId, uniqueid, vpid, apid, apid2,
				videoBitrate, pretune);
		int result = api.run(this._host_addr);

		this.set_error_code(api.get_error_code());

		if (result == 0)
			this.set_streaming_uri(api.get_uri());

		return result;
	}

	@Override
	public int startStreamingFile(String session_id) {
		return 0;
	}

	@Override
	public int stopStreamingData(String sessionid) {

		sendPing();

		stopStreamingData api = new stopStreamingData(sessionid);
		int result = api.run(this._host_addr);

		this.set_error_code(api.get_error_code());
		return result;
	}

	@Override
	public int factoryReset(String session_id) {

		sendPing();

		factoryReset api = new factoryReset(session_id);
		int result = api.run(this._host_addr);

		this.set_error_code(api.get_error_code());
		return result;
	}

	@Override
	public int sleep(String session_id) {
		return 0;
	}

	@Override
	public int wakeUp(String session_id) {
		return 0;
	}

	@Override
	public int setAutoSleepTimeout(String session_id) {
		return 0;
	}

	@Override
	public int getAutoSleepTimeout(String session_id) {
		return 0;
	}

	@Override
	public int getDeviceUniqueId(String session_id) {
		return 0;
	}

	@Override
	public int getChargingStatus(String session_id) {
		return 0;
	}

	/**
	 * Uses the device-info request but keeps only its unique id in _device_id; _deviceInfo is not
	 * updated here, unlike getDeviceInfo.
	 */
	@Override
	public int getDeviceId(String session_id) {

		sendPing();

		getDeviceInfo api = new getDeviceInfo(session_id);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		if (result == 0) {
			this.set_device_id(api.get_device_info().get_unique_id());
		}

		return result;
	}

	@Override
	public int getMACAddress(String session_id) {
		return 0;
	}

	@Override
	public int getBatteryStatus(String session_id) {
		return 0;
	}

	@Override
	public int getFirmwareVersion(String session_id) {
		return 0;
	}

	/**
	 * Skips sendPing and runs against rebootUrl instead of _host_addr, so the reboot target does
	 * not depend on the ping outcome.
	 */
	@Override
	public int reboot(String session_id, String rebootUrl) {
		reboot api = new reboot(session_id, rebootUrl);
		int result = api.run(rebootUrl);

		this.set_error_code(api.get_error_code());
		return result;
	}

	/**
	 * Stores the whole DeviceInfo on success; getDeviceId runs the same request but keeps only the
	 * unique id.
	 */
	@Override
	public int getDeviceInfo(String session_id) {

		sendPing();

		getDeviceInfo api = new getDeviceInfo(session_id);
		int result = api.run(this._host_addr);

		this.set_error_code(api.get_error_code());

		if (result == 0) {
			DeviceInfo info = api.get_device_info();
			this.set_device_info(info);
		}

		return result;
	}

	/**
	 * After a successful switch, the value stored in _lnaOnOff is the one the request object
	 * reports, not the onOff argument.
	 */
	@Override
	public int antennaPower(String session_id, int onOff) {

		sendPing();

		antennaPower api = new antennaPower(session_id, onOff);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		if (result == 0) {
			int lna = api.getOnOff();
			this.setLnaOnOff(lna);
		}

		return result;
	}

	@Override
	public int getAntennaPower(String session_id) {

		sendPing();

		getAntennaPower api = new getAntennaPower(session_id);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		if (result == 0) {
			this.setLnaOnOff(api.getOnOff());
		}

		return result;
	}

	@Override
	public int setSDCardLogging(String session_id) {
		return 0;
	}

	@Override
	public int getSDCardLogging(String session_id) {
		return 0;
	}

	/**
	 * The file name is logged before any request is made, so it shows up even when the request
	 * later fails.
	 */
	@Override
	public int startRecording(String session_id, String mediapath,
			String filename, int duration, String force, String userParams) {
		
		LogFunc.e("filename "+filename);

		sendPing();

		startRecording api = new startRecording(session_id, mediapath, filename, duration, force, userParams);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		return result;
	}

	@Override
	public int stopRecording(String session_id, String force, String uniqueId) {

		sendPing();

		stopRecording api = new stopRecording(session_id, force, uniqueId);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		return result;
	}

	@Override
	public int startRecordingTs(String session_id, String mediapath,
			String filename, int duration, String userParams) {

		sendPing();

		startRecordingTs api = new startRecordingTs(session_id, mediapath, filename, duration, userParams);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		return result;
	}

	@Override
	public int stopRecordingTs(String session_id, String filename) {

		sendPing();

		stopRecordingTs api = new stopRecordingTs(session_id, filename);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		return result;
	}

	/**
	 * A successful add stores the id returned for the new recording, replacing any earlier id;
	 * addSchedule writes the same field.
	 */
	@Override
	public int addRecording(String sessionid, String freq, String channeltsid, String sourceId,
			String uniqueid, String vpid, String apid, String apid2,
			int priority, int force, int utcTimeOffset, long startUtcTime,
			long stopUtcTime, String mediaPath, String userParams) {

		sendPing();

		addRecording api = new addRecording(sessionid, freq, channeltsid, sourceId,
				uniqueid, vpid, apid, apid2, priority, force, utcTimeOffset,
				startUtcTime, stopUtcTime, mediaPath, userParams);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		if (result == 0) {
			this.setRecordId(api.getRecordId());
		}

		return result;
	}

	/**
	 * Like addRecording, but with a schedule type and video bitrate passed through; on success its
	 * id overwrites the same _recordId.
	 */
	@Override
	public int addSchedule(String sessionid, String freq, String channeltsid, String sourceId,
			String uniqueid, String vpid, String apid, String apid2,
			int type, int priority, int force, int utcTimeOffset,
			long startUtcTime, long stopUtcTime, String mediaPath, String userParams, int videoBitrate) {

		sendPing();

		addSchedule api = new addSchedule(sessionid, freq, channeltsid, sourceId,
				uniqueid, vpid, apid, apid2, type, priority, force,
				utcTimeOffset, startUtcTime, stopUtcTime, mediaPath, userParams, videoBitrate);
		int result = api.run(this._host_addr);

		this.set_error_code(api.get_error_code());

		if (result == 0) {
			this.setRecordId(api.getRecordId());
		}

		return result;
	}

	@Override
	public int removeRecording(String sessionid, String pvrUniqueId) {

		sendPing();

		removeRecording api = new removeRecording(sessionid, pvrUniqueId);
		int result = api.run(this._host_addr);

		this.set_error_code(api.get_error_code());
		return result;
	}

	/**
	 * Returns 0 without contacting the device; the recording times are not changed.
	 */
	@Override
	public int updateRecording(String sessionid, String pvrUniqueId,
			int utcTimeOffset, long startUtcTime, long stopUtcTime) {
		return 0;
	}

	@Override
	public int removeSchedule(String sessionid, String uniqueId) {

		sendPing();

		removeSchedule api = new removeSchedule(sessionid, uniqueId);
		int result = api.run(this._host_addr);

		this.set_error_code(api.get_error_code());
		return result;
	}

	@Override
	public int updateSchedule(String sessionid, String uniqueId,
			int utcTimeOffset, long startUtcTime, long stopUtcTime) {
		return 0;
	}

	@Override
	public int getRecordingsList(String session_id) {
		return 0;
	}

	@Override
	public int getRecordingStatus(String session_id) {
		return 0;
	}

	@Override
	public int getPvrFileList(String session_id) {

		sendPing();

		getPvrFileList api = new getPvrFileList(session_id);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		if (result == 0) {
			this.set_pvr_files(api.get_pvrFiles());
		}

		return result;
	}

	@Override
	public int deletePvrFile(String session_id, String name,
			String mediaPath) {

		sendPing();

		deletePvrFile api = new deletePvrFile(session_id, name, mediaPath);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		return result;
	}

	/**
	 * Clears the device list before the request runs, so after a failed request getMediaDevices
	 * returns an empty list instead of the old entries.
	 */
	@Override
	public int getMediaPaths(String session_id) {

		sendPing();

		getMediaPaths api = new getMediaPaths(session_id);
		this._devices.clear();
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		if (result == 0) {
			this.setMediaDevices(api.getDevices());
		}

		return result;
	}

	@Override
	public int getMediaDataSize(String session_id) {
		return 0;
	}

	@Override
	public int getMediaDataUsed(String session_id) {
		return 0;
	}

	@Override
	public int getFolderList(String session_id) {
		return 0;
	}

	@Override
	public int getFileList(String session_id) {
		return 0;
	}

	@Override
	public int createFolder(String session_id) {
		return 0;
	}

	@Override
	public int deleteFolder(String session_id) {
		return 0;
	}

	@Override
	public int getFile(String session_id) {
		return 0;
	}

	@Override
	public int pushFile(String session_id) {
		return 0;
	}

	@Override
	public int deleteFile(String session_id) {
		return 0;
	}

	@Override
	public int renameFile(String session_id) {
		return 0;
	}

	@Override
	public int getFileStat(String session_id) {
		return 0;
	}

	@Override
	public int upgradeFirmwarePrepare(String session_id) {
		return 0;
	}

	/**
	 * Returns the preference value rather than a status code: null when run returns non-zero, with
	 * the reason left in get_error_code.
	 */
	@Override
	public String readPreference(String session_id, String prefkey) {
		String prefvaule = null;

		sendPing();

		readPreference api = new readPreference(session_id, prefkey);
		int result = api.run(this._host_addr);

		this.set_error_code(api.get_error_code());

		if (result == 0) {
			prefvaule = api.get_prefvalue();
		}

		return prefvaule;
	}

	/**
	 * Writes a key/value preference on the device; only the status and error code are kept.
	 */
	@Override
	public int writePreference(String session_id, String prefkey,
			String prefvlaue) {

		sendPing();

		writePreference api = new writePreference(session_id, prefkey, prefvlaue);
		int result = api.run(this._host_addr);
		this.set_error_code(api.get_error_code());

		return result;
	}

	/**
	 * Uses ping_every instead of sendPing, so the ping goes out whether or not the "tvoverip"
	 * preference is set and regardless of Wi-Fi state.
	 */
	@Override
	public int setTvoIp(String session_id, int onoff) {
		String description = null;

		ping_every();

		setTvoIp api = new setTvoIp(session_id, onoff);
		int result = api.run(this._host_addr);

		this.set_error_code(api.get_error_code());

		// On success the device's description is only logged; the return value is still the run
		// result.
		if (result == 0) {
			api.get_code();
			description = api.get_description();
			LibDebug.e(TAG, "==========setTvoIp " + description);
		}


		return result;
	}	
}
