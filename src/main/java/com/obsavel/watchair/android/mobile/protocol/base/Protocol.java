/*
 * Declares the shared contract for a client that sends commands to a remote tuner/recorder device:
 * integer error codes, command identifiers and event identifiers, protected state slots, and
 * abstract command and accessor methods that a concrete subclass must supply. Nothing here runs by
 * itself; the constants are plain ints grouped by numeric range, so callers compare results and
 * event ids by value. Most protected fields pair with an abstract getter and setter further down
 * (for example _scan_status with get_scan_status and set_scan_status), which leaves storage and
 * updating of command results to the subclass.
 */
package com.obsavel.watchair.android.mobile.protocol.base;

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

import java.util.List;

/**
 * Being abstract with no constructor or bodies, this class can only be used through a subclass
 * that implements every abstract method below; the static constants can still be read as
 * Protocol.E_... without an instance.
 */
public abstract class  Protocol
{
	/**
	 * E_NO_ERROR is the only success value in this block; E_PB_NO_ERROR further down also equals
	 * 0, so a zero result reads as success under either set.
	 */
	public static final int E_NO_ERROR 			= 0;
	/**
	 * Values from 100 to 123 cover session, tuning, streaming and recording failures, but the
	 * numbering has gaps (110 to 112, 114 to 117, 119).
	 */
	public static final int E_INVALID_CLIENTID 	= 100;
	public static final int E_UNKNOWN			= 101;
	public static final int E_INVALID_SESSION	= 102;
	public static final int E_UNABLE_TUNE		= 103;
	public static final int E_BAD_SIGNAL		= 104;
	public static final int E_INVALID_TRANSCODE_PARAMS = 105;
	public static final int E_INVALID_PID			= 106;
	public static final int E_STREAMING_NOT_STARTED = 107;
	public static final int E_STREAMING_ALREADY_STARTED = 108;
	public static final int E_WATCHAIR_ALREADY_PAIRED = 109;
	
	/**
	 * Recording-related errors sit at 118 and 120 to 123, while E_INVALID_PARAMS (113) is declared
	 * after them, so declaration order does not follow numeric order here.
	 */
	public static final int E_UNIQUE_ID_NOT_EXIST = 118;
	public static final int E_REC_NOT_STARTED			= 120;
	public static final int E_REC_ALREADY_FINISHED		= 121;
	public static final int E_UNKNOWN_REC_ID			= 122;
	public static final int E_REC_TIME_CONFLICT			= 123;
	
	public static final int E_INVALID_PARAMS			= 113;	
	/**
	 * The 300 range is for command-level failures: a command id that is not recognised (300) or
	 * one that is recognised but not implemented (301).
	 */
	public static final int E_INVALID_COMMAND			= 300;
	public static final int E_CMD_NOT_IMPL				= 301;
	
	// File Error Code
	public static final int E_FILE_ALREADY_EXIST		= 200;
	/**
	 * File errors occupy 200 to 202 and do not collide with any other E_ constant in this class.
	 */
	public static final int E_FILE_NOT_EXIST			= 201;
	public static final int E_FOLDER_NOT_EMPTY			= 202;
	
	/**
	 * The 400 to 800 values each stand alone by hundreds: storage and timing at 400, resources and
	 * scan state at 500, then timeout, unzip and interrupt at 600, 700 and 800.
	 */
	public static final int E_NOT_ENOUGH_SPACE			= 400;
	public static final int E_TO_LATE_START_REC			= 401;
	public static final int E_NO_RESOURCES				= 500;
	public static final int E_SCANING_NOT_STARTED		= 501;
	public static final int E_SCANING_ALREADY_STARTED	= 502;
	public static final int E_TIMEOUT					= 600;
	public static final int E_UNZIP						= 700;
	public static final int E_INTERRUPT					= 800;

	// Program guide error codes
	public static final int E_PB_NO_ERROR				= 0;
	/**
	 * The program guide codes 2000 to 2003 overlap E_API_GET_ANTENNA_POWER (2001) and
	 * E_API_ANTENNA_POWER (2002), so code that turns one of these ints into a message has to know
	 * which set the value came from.
	 */
	public static final int E_PB_ERROR					= 2000;
	public static final int E_PB_CONNECTION				= 2001;
	public static final int E_PB_HTTP_NOT_OK			= 2002;
	public static final int E_PB_XML_PARSE				= 2003;

	// API command identifiers
	public static final int E_API_ERROR							= 1000;
	/**
	 * Command identifiers are grouped by thousand-plus-hundreds: 10xx for connection-level ids,
	 * 11xx networks, 12xx scanning and services, 13xx EIT, 14xx streaming, 15xx device control,
	 * 16xx logging, 17xx recording, 18xx media files, 19xx firmware and 20xx antenna.
	 */
	public static final int E_API_CONNECT						= 1001;
	public static final int E_API_DISCONNECT					= 1002;
	public static final int E_API_CANCELED						= 1003;

	/**
	 * Network commands run from 1101 to 1109 and line up with getReachableNetworks,
	 * getHomeNetworks, addNetwork, removeNetwork, removeAllNetworks, getNetworkList and the TPod
	 * name and static IP methods below.
	 */
	public static final int E_API_GET_REACHABLE_NETWORKS		= 1101;
	public static final int E_API_GET_HOME_NETWORKS				= 1102;
	public static final int E_API_ADD_NETWORK					= 1103;
	public static final int E_API_REMOVE_NETWORK				= 1104;
	public static final int E_API_REMOVE_ALL_NETWORKS			= 1105;
	public static final int E_API_GET_NETWORK_LIST				= 1106;
	public static final int E_API_SET_TPOD_NAME_IN_NETWORK		= 1107;
	public static final int E_API_SET_TPOD_STATIC_IP_PARAMS		= 1108;
	public static final int E_API_CLEAR_TPOD_STATIC_IP_PARAMS	= 1109;

	/**
	 * Scan and service ids 1201 to 1211 also include UTC time, table, signal status and location
	 * commands, so this group is not limited to channel scanning.
	 */
	public static final int E_API_START_SCAN					= 1201;
	public static final int E_API_STOP_SCAN						= 1202;
	public static final int E_API_GET_SCAN_STATUS				= 1203;
	public static final int E_API_GET_SERVICE_LIST				= 1204;
	public static final int E_API_GET_SERVICE_INFORMATION		= 1205;
	public static final int E_API_GET_UTC_TIME					= 1206;
	public static final int E_API_GET_TABLE						= 1207;
	public static final int E_API_GET_SIGNAL_STATUS				= 1208;
	public static final int E_API_GET_LOCATION_LIST				= 1209;
	public static final int E_API_REMOVE_LOCATION				= 1210;
	public static final int E_API_RENAME_LOCATION				= 1211;

	/**
	 * EIT ids pair with scanEIT and getScanEITStatus, and event ids pair with getEventList and
	 * getEventsInformation.
	 */
	public static final int E_API_SCAN_EIT						= 1301;
	public static final int E_API_GET_SCAN_EIT_STATUS			= 1302;
	public static final int E_API_GET_EVENT_INFORMATION			= 1303;
	public static final int E_API_GET_EVENT_LIST				= 1304;

	/**
	 * Streaming has start ids for both live data (1401) and a file (1402) but a single stop id
	 * (1403).
	 */
	public static final int E_API_START_STREAMING_DATA			= 1401;
	public static final int E_API_START_STREAMING_FILE			= 1402;
	public static final int E_API_STOP_STREAMING_DATA			= 1403;

	/**
	 * Device control ids 1501 to 1514 cover power, sleep, identity and status queries; 1513 and
	 * 1514 match getDeviceInfo and getStatusAll.
	 */
	public static final int E_API_FACTORY_RESET					= 1501;
	public static final int E_API_SLEEP							= 1502;
	public static final int E_API_WAKEUP						= 1503;
	public static final int E_API_SET_AUTO_SLEEP_TIMEOUT		= 1504;
	public static final int E_API_GET_AUTO_SLEEP_TIMEOUT		= 1505;
	public static final int E_API_GET_DEVICE_UNIQUE_ID			= 1506;
	public static final int E_API_GET_CHARGING_STATUS			= 1507;
	public static final int E_API_GET_DEVICE_ID					= 1508;
	public static final int E_API_GET_MAC_ADDRESS				= 1509;
	public static final int E_API_GET_BATTERY_STATUS			= 1510;
	public static final int E_API_GET_FIRMWARE_VERSION			= 1511;
	public static final int E_API_REBOOT						= 1512;
	public static final int E_API_GET_DEVICE_INFO				= 1513;
	public static final int E_API_GET_ALL_STATUS				= 1514;

	public static final int E_API_SET_SDCARD_LOGGING			= 1601;
	public static final int E_API_GET_SDCARD_LOGGING			= 1602;

	/**
	 * Recording ids run 1701 to 1711, then jump to 1720 and 1721 for PVR file listing and
	 * deletion, leaving 1712 to 1719 unused.
	 */
	public static final int E_API_START_RECORDING				= 1701;
	public static final int E_API_START_RECORDING_TS			= 1702;
	public static final int E_API_STOP_RECORDING				= 1703;
	public static final int E_API_ADD_RECORDING					= 1704;
	public static final int E_API_REMOVE_RECORDING				= 1705;
	public static final int E_API_UPDATE_RECORDING				= 1706;
	public static final int E_API_GET_RECORDING_LIST			= 1707;
	public static final int E_API_GET_RECORDING_STATUS			= 1708;
	public static final int E_API_STOP_RECORDING_TS				= 1709;
	public static final int E_API_ADD_SCHEDULE					= 1710;
	public static final int E_API_REMOVE_SCHEDULE				= 1711;
	public static final int E_API_GET_PVRFILE_LIST				= 1720;
	public static final int E_API_DELETE_PVR_FILE				= 1721;

	/**
	 * Media ids 1801 to 1815 cover storage paths, folders, files and preferences; 1815 maps to
	 * setTvoIp despite sitting in this group.
	 */
	public static final int E_API_GET_MEDIA_PATHS				= 1801;
	public static final int E_API_GET_MEDIA_DATA_SIZE			= 1802;
	public static final int E_API_GET_MEDIA_DATA_USED			= 1803;
	public static final int E_API_GET_FOLDER_LIST				= 1804;
	public static final int E_API_GET_FILE_LIST					= 1805;
	public static final int E_API_CREATE_FOLDER					= 1806;
	public static final int E_API_DELETE_FOLDER					= 1807;
	public static final int E_API_GET_FILE						= 1808;
	public static final int E_API_PUSH_FILE						= 1809;
	public static final int E_API_DELETE_FILE					= 1810;
	public static final int E_API_RENAME_FILE					= 1811;
	public static final int E_API_GET_FILE_STAT					= 1812;
	public static final int E_API_WRITE_PREFERENCE				= 1813;
	public static final int E_API_READ_PREFERENCE				= 1814;
	public static final int E_API_SET_TVOIP						= 1815;

	public static final int E_API_UPDATE_FIRMWARE_PREPARE		= 1901;

	/**
	 * 2001 and 2002 are the same values as E_PB_CONNECTION and E_PB_HTTP_NOT_OK, so these two
	 * antenna command ids cannot be told apart from program guide errors by value alone.
	 */
	public static final int E_API_GET_ANTENNA_POWER				= 2001;
	public static final int E_API_ANTENNA_POWER					= 2002;
	
	/**
	 * Starts as an empty string rather than null, so a subclass reading it before it is set gets
	 * "" and no NullPointerException on string calls.
	 */
	protected String  _host_addr = "";
	/**
	 * Unlike the other string fields this one has a non-empty default, so a session id is
	 * available even before connect or set_session_id runs.
	 */
	protected String  _session_id = "watchair";
	protected String  _userId = "";
	protected String  _profileId = "";
	/**
	 * This and the object fields below start as null and stay so until the subclass fills them;
	 * callers of the matching getters must handle null when the command has not yet run or has
	 * failed.
	 */
	protected String _device_id = null; 
	protected NetworkList _network_list = null;
	protected ScanStatus _scan_status = null;
	protected SignalStatus _signal_status = null;
	protected StreamingStatus _streaming_status = null;
	protected ServiceList _service_list = null;
	protected ServiceInformation _service_info = null;
	protected List<ServiceInformation> _service_infos = null;
	protected String _streaming_uri = null;
	/**
	 * Held as a plain int starting at 0, read and written through get_scan_eit_status and
	 * set_scan_eit_status.
	 */
	protected int _scan_eit_status = 0;
	protected EventsInformation _events_info = null;
	protected PVRFiles _pvrFiles = null;
	protected StatusAll _statuAll = null;
	protected String _recordId = null;
	/**
	 * Starts at E_UNKNOWN (101), not E_NO_ERROR (0), so a value read before any result is stored
	 * does not look like success.
	 */
	protected int _error_code = E_UNKNOWN;
	/**
	 * Starts at 0 and is exposed through setLnaOnOff and getLnaOnOff next to the antennaPower
	 * commands.
	 */
	protected int _lnaOnOff = 0;
	protected List<MediaDevice> _devices = null;
	
	
	/**
	 * Every event id is 5000 or above while every E_ constant is at most 2003, so a single int
	 * handler can separate events from error and command codes by range.
	 */
	public static final int EVT_BASE 							= 5000;
	public static final int EVT_ON_ERROR						= 5001;

	// ALWAYS ON events
	public static final int EVT_ON_CONNECTED					= 5100;
	public static final int EVT_ON_DISCONNECTED					= 5101;

	// Scanning events
	public static final int EVT_ON_SCAN_STARTED					= 5111;
	/**
	 * Scan events have a progress step between started and finished and no aborted id, unlike most
	 * groups below.
	 */
	public static final int EVT_ON_SCAN_PROGRESS				= 5112;
	public static final int EVT_ON_SCAN_FINISHED				= 5113;
	
	// Service list events
	public static final int EVT_ON_GET_SERVICE_LIST_STARTED 	= 5121;
	/**
	 * In this group FOUND is 5122, ABORTED 5123 and FINISHED 5124, so FINISHED is declared before
	 * ABORTED even though it has the larger value.
	 */
	public static final int EVT_ON_SERVICE_FOUND				= 5122;
	public static final int EVT_ON_GET_SERVICE_LIST_FINISHED	= 5124;
	public static final int EVT_ON_GET_SERVICE_LIST_ABORTED		= 5123;
	
	// Reachable networks events
	public static final int EVT_ON_REACHABLE_NETWORKS_STARTED	= 5141;
	/**
	 * Reachable network events report started, updated and finished; there is no aborted id for
	 * this group.
	 */
	public static final int EVT_ON_REACHABLE_NETWORKS_UPDATED	= 5142;
	public static final int EVT_ON_REACHABLE_NETWORKS_FINISHED	= 5143;
	
	// Streaming Events
	public static final int EVT_ON_STREAMING_STARTED 			= 5131;
	/**
	 * Streaming has only started and finished events; a failed start has no dedicated event here.
	 */
	public static final int EVT_ON_STREAMING_FINISHED			= 5132;
	
	// Get events
	public static final int EVT_ON_GET_EVENT_LIST_STARTED	= 5181;
	public static final int EVT_ON_GET_EVENT_LIST_FINISHED	= 5182;
	public static final int EVT_ON_GET_EVENT_LIST_ABORTED	= 5183;
	
	
	/**
	 * From here most groups follow one pattern: the tens digit picks the operation and the last
	 * digit gives 1 for started, 2 for finished and 3 for aborted, e.g. 5151, 5152, 5153.
	 */
	public static final int EVT_ON_ADD_NETWORK_STARTED 				= 5151;
	public static final int EVT_ON_ADD_NETWORK_FINISHED				= 5152;
	public static final int EVT_ON_ADD_NETWORK_ABORTED				= 5153;

	// Session events
	public static final int EVT_ON_CLOSE_SESSION_STARTED 	= 5171;
	public static final int EVT_ON_CLOSE_SESSION_FINISHED	= 5172;

	// Remove all networks events
	public static final int EVT_ON_REMOVE_ALL_NETWORKS_STARTED	= 5191;
	public static final int EVT_ON_REMOVE_ALL_NETWORKS_FINISHED	= 5192;
	public static final int EVT_ON_REMOVE_ALL_NETWORKS_ABORTED	= 5193;

	// Factory reset events
	public static final int EVT_ON_FACTORY_RESET_STARTED 	= 5201;
	public static final int EVT_ON_FACTORY_RESET_FINISHED	= 5202;
	public static final int EVT_ON_FACTORY_RESET_ABORTED	= 5203;

	// Get device info events
	public static final int EVT_ON_GET_DEVICE_INFO_STARTED	= 5211;
	public static final int EVT_ON_GET_DEVICE_INFO_FINISHED = 5212;
	public static final int EVT_ON_GET_DEVICE_INFO_ABORTED = 5213;


	// scanEIT events
	public static final int EVT_ON_SCAN_EIT_STARTED 	= 5161;
	/**
	 * Scan EIT uses four ids: started 5161, found 5162 for each result, finished 5163 and aborted
	 * 5164.
	 */
	public static final int EVT_ON_SCAN_EIT_FOUND 		= 5162;
	public static final int EVT_ON_SCAN_EIT_FINISHED 	= 5163;
	public static final int EVT_ON_SCAN_EIT_ABORTED 	= 5164;


	// Signal status events
	public static final int EVT_ON_GET_SIGNAL_STATUS_STARTED	= 5301;
	/**
	 * Signal status adds an updated step, so here finished is 5303 and aborted 5304 instead of the
	 * usual 2 and 3 endings.
	 */
	public static final int EVT_ON_GET_SIGNAL_STATUS_UPDATED	= 5302;
	public static final int EVT_ON_GET_SIGNAL_STATUS_FINISHED	= 5303;
	public static final int EVT_ON_GET_SIGNAL_STATUS_ABORTED	= 5304;

	// PVR File Deletion events
	public static final int EVT_ON_DELETE_PVR_FILE_STARTED	= 5601;
	public static final int EVT_ON_DELETE_PVR_FILE_FINISHED	= 5602;
	public static final int EVT_ON_DELETE_PVR_FILE_ABORTED	= 5603;

	// Get All Status events
	public static final int EVT_ON_GET_STATUS_ALL_STARTED	= 5701;
	/**
	 * Status-all uses the same four-step numbering as signal status: started, updated, finished,
	 * aborted.
	 */
	public static final int EVT_ON_GET_STATUS_ALL_UPDATED	= 5702;
	public static final int EVT_ON_GET_STATUS_ALL_FINISHED	= 5703;
	public static final int EVT_ON_GET_STATUS_ALL_ABORTED	= 5704;

	// Add Recording events
	public static final int EVT_ON_ADD_RECORDING_STARTED	= 5801;
	public static final int EVT_ON_ADD_RECORDING_FINISHED	= 5802;
	public static final int EVT_ON_ADD_RECORDING_ABORTED	= 5803;

	// Remove Recording events
	public static final int EVT_ON_REMOVE_RECORDING_STARTED	= 5901;
	public static final int EVT_ON_REMOVE_RECORDING_FINISHED	= 5902;
	public static final int EVT_ON_REMOVE_RECORDING_ABORTED	= 5903;

	// Add Schedule events
	public static final int EVT_ON_ADD_SCHEDULE_STARTED	= 5811;
	public static final int EVT_ON_ADD_SCHEDULE_FINISHED	= 5812;
	public static final int EVT_ON_ADD_SCHEDULE_ABORTED	= 5813;

	// Remove Schedule events
	public static final int EVT_ON_REMOVE_SCHEDULE_STARTED	= 5911;
	public static final int EVT_ON_REMOVE_SCHEDULE_FINISHED	= 5912;
	public static final int EVT_ON_REMOVE_SCHEDULE_ABORTED	= 5913;

	// Start Recording events
	public static final int EVT_ON_START_RECORDING_STARTED	= 5401;
	public static final int EVT_ON_START_RECORDING_FINISHED	= 5402;
	public static final int EVT_ON_START_RECORDING_ABORTED	= 5403;

	public static final int EVT_ON_STOP_RECORDING_STARTED	= 5501;
	public static final int EVT_ON_STOP_RECORDING_FINISHED	= 5502;
	public static final int EVT_ON_STOP_RECORDING_ABORTED	= 5503;

	// Antenna Power ON
	public static final int EVT_ON_ANTENNA_POWER_STARTED 	= 6101;
	/**
	 * Antenna power events 6101 to 6103 have the same values as the EVT_PG_ON_GET_CHANNEL_LISTING
	 * events 6101 to 6103.
	 */
	public static final int EVT_ON_ANTENNA_POWER_FINISHED	= 6102;
	public static final int EVT_ON_ANTENNA_POWER_ABORTED	= 6103;
	
	// Get Antenna Power
	public static final int EVT_ON_GET_ANTENNA_POWER_STARTED 	= 6001;
	/**
	 * Get antenna power events 6001 to 6003 have the same values as the EVT_PG_ON_GET_LINEUP
	 * events 6001 to 6003.
	 */
	public static final int EVT_ON_GET_ANTENNA_POWER_FINISHED	= 6002;
	public static final int EVT_ON_GET_ANTENNA_POWER_ABORTED	= 6003;

	/**
	 * TS recording start events 6201 to 6203 have the same values as the
	 * EVT_PG_ON_GET_LINEUP_TVGRID events.
	 */
	public static final int EVT_ON_START_RECORDING_TS_STARTED 	= 6201;
	public static final int EVT_ON_START_RECORDING_TS_FINISHED	= 6202;
	public static final int EVT_ON_START_RECORDING_TS_ABORTED	= 6203;

	public static final int EVT_ON_STOP_RECORDING_TS_STARTED 	= 6301;
	public static final int EVT_ON_STOP_RECORDING_TS_FINISHED	= 6302;
	public static final int EVT_ON_STOP_RECORDING_TS_ABORTED	= 6303;

	/**
	 * Program guide events reuse the 6000 range, so a Java switch cannot list both a program guide
	 * event and its same-valued device event as case labels; that is a compile error for duplicate
	 * labels, and the event source has to be known some other way.
	 */
	public static final int EVT_PG_GN_BASE						= 6000;
	public static final int EVT_PG_ON_GET_LINEUP_STARTED		= 6001;
	public static final int EVT_PG_ON_GET_LINEUP_FINISHED		= 6002;
	public static final int EVT_PG_ON_GET_LINEUP_ABORTED		= 6003;
	public static final int EVT_PG_ON_GET_LINEUP_OTA_FOUND		= 6004;

	public static final int EVT_PG_ON_GET_LINEUP_TVGRID_STARTED = 6201;
	public static final int EVT_PG_ON_GET_LINEUP_TVGRID_FINISHED= 6202;
	public static final int EVT_PG_ON_GET_LINEUP_TVGRID_ABORTED = 6203;
	public static final int EVT_PG_ON_GET_LINEUP_TVGRID_FOUND	= 6204;

	public static final int EVT_PG_ON_GET_CHANNEL_LISTING_STARTED 	= 6101;
	public static final int EVT_PG_ON_GET_CHANNEL_LISTING_FINISHED	= 6102;
	public static final int EVT_PG_ON_GET_CHANNEL_LISTING_ABORTED	= 6103;
	public static final int EVT_PG_ON_GET_CHANNEL_LISTING_FOUND		= 6104;
	
	//Scan TV command function
	public abstract int  startScan(String userId, int scanType, String serviceType, String filter);
	/**
	 * needResult is an int rather than a boolean; its meaning is set by the implementing subclass.
	 */
	public abstract int  stopScan(String userId, int scanType, int needResult);
	public abstract int  getScanStatus(String userId);
	
	//SERVICE
	public abstract int  getServiceList(String userId, String serviceType);
	/**
	 * getServiceInformation targets one service by id, while getServiceInformationList takes only
	 * the user id, matching the single and list getters get_service_info and
	 * get_service_info_list.
	 */
	public abstract int  getServiceInformation(String userId, String serviceId);
	public abstract int  getServiceInformationList(String userId);
	public abstract int  getFolderList(String userId);
	public abstract int  getLocationList(String userId);
		
	//utc
	public abstract int  getUTCDateTime(String userId);
	
	//event
	public abstract int  getEventList(String userId);
	//Network
	public abstract int  getHomeNetworks(String userId);
	/**
	 * These network commands take only a user id, so any network details they need have to come
	 * from elsewhere in the subclass.
	 */
	public abstract int  removeNetwork(String userId);
	public abstract int  removeAllNetworks(String userId);
	public abstract int getNetworkList(String userId);
	public abstract int setTPodNameInNetwork(String userId);
	public abstract int setTPodStaticIPParams(String userId);
	public abstract int clearTPodStaticIPParams(String userId);
	//Reach networks
	public abstract int getReachableNetworks(String userId);
	
	/**
	 * eitType is passed through as an int; completion can be checked with getScanEITStatus and the
	 * stored value read via get_scan_eit_status.
	 */
	public abstract int scanEIT(String userId, String serviceId, int eitType);
	public abstract int getScanEITStatus(String userId);
	
	//setTvoiP
	public abstract int setTvoIp(String userId, int mode);
	
	// add network
	public abstract int addNetwork(String sessionId, String ssId, String password,String security,String keyIndex);
	
	// information
	public abstract int getAutoSleepTimeout(String sessionId);
	/**
	 * The setter takes only a session id, with no timeout value in its signature.
	 */
	public abstract int setAutoSleepTimeout(String sessionId);
	/**
	 * isMediaServer is passed as a String, not a boolean.
	 */
	public abstract int reboot(String sessionId, String isMediaServer);
	
	public abstract int factoryReset(String sessionId);
	
	/**
	 * These three work on the error code that starts at E_UNKNOWN; validateErrorCode takes a code
	 * and returns an int whose mapping is defined by the subclass.
	 */
	public abstract int get_error_code();
	public abstract void set_error_code(int error_code);
	public abstract int validateErrorCode(int errorCode);
	
	public abstract int sleep(String sessionId);
	
	public abstract int wakeUp(String sessionId);
	
	public abstract int getDeviceUniqueId(String sessionId);
	
	public abstract int getChargingStatus(String sessionId);
	
	public abstract int getDeviceId(String sessionId);
	
	public abstract int getMACAddress(String sessionId);
	
	public abstract int getBatteryStatus(String sessionId);
	
	public abstract int getFirmwareVersion(String sessionId);
	
	public abstract int getStatusAll(String sessionId);
	/**
	 * getStatusAll and getDeviceInfo match the E_API_GET_ALL_STATUS and E_API_GET_DEVICE_INFO ids
	 * and the EVT_ON_GET_STATUS_ALL and EVT_ON_GET_DEVICE_INFO event groups.
	 */
	public abstract int getDeviceInfo(String sessionId);
	
	//Streaming
	public abstract int startStreamingData(String sessionId, String profileId,String pid, String videoPid, String audioPid, 
			String pcrPid, String videoType, String audioType, String hostIpAddress,int port, String connectionType);
	/**
	 * Unlike startStreamingData, this takes only a file name and no session, profile or target
	 * address.
	 */
	public abstract int startStreamingFile(String filename);
	public abstract int stopStreamingData(String sessionId);
	public abstract String  get_host_addr();
	public abstract void  set_host_addr(String host_addr);
	
	
	// connect command
	public abstract int connect(String ipAddress, int port, int timeout) ;
	/**
	 * The second overload adds forceUpdateSession; the three-argument form leaves that choice to
	 * the subclass.
	 */
	public abstract int connect(String ipAddress, int port, int timeout, boolean forceUpdateSession);
	
	//disconnect command
	public abstract int disconnect(String sessionId);
	
	public abstract String get_session_id();
	public abstract void set_session_id(String sessionId);
	public abstract String get_streaming_uri();
	public abstract void set_streaming_uri(String streaming_uri);

	public abstract int upgradeFirmwarePrepare(String updateVersion);

	//Debug command
	
	public abstract void ping();
	/**
	 * ping and ping_every return nothing, so their outcome is visible only through state or events
	 * in the subclass.
	 */
	public abstract void ping_every();
	
	public abstract String get_device_id();
	public abstract void set_device_id(String device_id);
	
	/**
	 * No protected DeviceInfo field is declared here, so the subclass must provide its own storage
	 * for this pair.
	 */
	public abstract DeviceInfo get_device_info();
	public abstract void set_device_info(DeviceInfo deviceInfo);

	public abstract NetworkList get_network_list();
	public abstract void set_network_list(NetworkList network_list);
	
	public abstract ScanStatus get_scan_status();
	public abstract void set_scan_status(ScanStatus scan_status);
	
	public abstract SignalStatus get_signal_status();
	public abstract void set_signal_status(SignalStatus signal_status);
	
	public abstract StreamingStatus get_streaming_status();
	public abstract void set_streaming_status(StreamingStatus streaming_status);
	
	public abstract ServiceList get_service_list();
	public abstract void set_service_list(ServiceList service_list);
	
	public abstract ServiceInformation get_service_info();
	public abstract void set_service_info(ServiceInformation service_info);
	
	public abstract List<ServiceInformation> get_service_info_list();
	public abstract void set_service_info_list(List<ServiceInformation> service_infos);
	
	public abstract EventsInformation  get_events_information();
	public abstract void set_events_information(EventsInformation events_info);
	
	public abstract void set_pvr_files(PVRFiles pvrFiles);
	public abstract PVRFiles get_pvr_files();
	
	public abstract StatusAll get_status_all();
	public abstract void set_status_all(StatusAll statu_all);
	
	public abstract int get_scan_eit_status();
	public abstract void set_scan_eit_status(int scan_eit_status);
	
	/**
	 * User and profile ids have getters only; the _userId and _profileId fields are protected so
	 * the subclass sets them directly.
	 */
	public abstract String getUserID();
	public abstract String getProfileID();

	public abstract void setRecordId(String val);
	public abstract String getRecordId();
	/**
	 * antennaPower sends an int setting and getAntennaPower queries it; both sit next to the LNA
	 * on/off accessors.
	 */
	public abstract int antennaPower(String userId,int value); 
	public abstract int getAntennaPower(String userId);
	public abstract void setLnaOnOff(int val);
	public abstract int getLnaOnOff();
	
	public abstract int getTable(String userId);
	
	//Location: remove/rename
	public abstract int removeLocation(String userId);
	public abstract int renameLocation(String userId);
	
	//Recording: getRecordingStatus, startRecording, stopRecording
	public abstract int getRecordingsList(String userId);
	public abstract int getRecordingStatus(String userId);
	/**
	 * startRecording names a service, location and file name, while startRecordingTs records from
	 * a stream URI and takes a session id instead of a user id.
	 */
	public abstract int startRecording(String userId,String serviceId, String startTime, int duration, String location, String fileName);
	public abstract int startRecordingTs(String sessionId, String streamURI, String startTime, int duration, String location);
	/**
	 * stopRecording takes a file path and record id; the TS variant needs only the session and
	 * record id.
	 */
	public abstract int stopRecording(String userId, String filePath, String recordId);
	public abstract int stopRecordingTs(String sessionId, String recordId);
	 
	public abstract int getSignalStatus(String sessionId);
	
	/**
	 * File size is passed as a String along with the name.
	 */
	public abstract int deletePvrFile(String userId, String fileSize,String Name);
	
	//PVRfiles
	public abstract int getPvrFileList(String userId);
	
	//schedule
	public abstract int addSchedule(String userId, String logicalChannelNumber, String serviceName,
			String eventId, String streamPid, String startTime, String duration,
			String type, int priority, int status, int repeat, int uniqueId,
			long paddingStartTime, long paddingDuration, String reserve1, String reserve2, int isCurrentProgram);
	
	/**
	 * Schedules are removed by a String uniqueId, though addSchedule receives uniqueId as an int.
	 */
	public abstract int removeSchedule(String userId, String uniqueId);
	
	//Recording
	public abstract int addRecording(String userId, String logicalChannelNumber, String serviceName,
			String eventId, String streamPid, String startTime, String duration,
			String type, int priority, int status, int repeat,
			long paddingStartTime, long paddingDuration, String reserve1, String reserve2);
	
	/**
	 * addRecording takes the same fields as addSchedule minus uniqueId and isCurrentProgram;
	 * removal takes a single String beside the user id.
	 */
	public abstract int removeRecording(String userId, String padding);
	/**
	 * updateRecording and updateSchedule share one signature, both keyed by uniqueId with padding
	 * start and duration as longs.
	 */
	public abstract int updateRecording(String userId, String uniqueId, int isCurrentProgram, long paddingStartTime, long paddingDuration);
	public abstract int updateSchedule(String userId, String uniqueId, int isCurrentProgram, long paddingStartTime, long paddingDuration);
	
	public abstract int getEventsInformation(String userId);
	public abstract int writePreference(String userId, String key,String value);
	/**
	 * readPreference is the only command here returning a String; writePreference returns an int
	 * like the rest.
	 */
	public abstract String readPreference(String userId, String key);
	public abstract int getMediaPaths(String userId);
	public abstract int getMediaDataSize(String userId);
	public abstract int getMediaDataUsed(String userId);
	
	public abstract int getFileList(String userId);
	
	/**
	 * These file operations take only a media path, with no user or session id.
	 */
	public abstract int createFolder(String mediaPath);
	public abstract int deleteFolder(String mediaPath);
	public abstract int deleteFile(String mediaPath);
	public abstract int pushFile(String mediaPath);
	public abstract int renameFile(String mediaPath);
	public abstract int getFileStat(String mediaPath);
	public abstract int setSDCardLogging(String userId);
	public abstract int getSDCardLogging(String userId);	
	/**
	 * getFile takes a URI rather than a media path.
	 */
	public abstract int getFile(String uri);

	/**
	 * getHostAddr sits alongside get_host_addr; both are abstract, and any link between them is up
	 * to the subclass.
	 */
	public abstract String getHostAddr();
	/**
	 * Media devices are held as a List in _devices, which starts null until setMediaDevices is
	 * called.
	 */
	public abstract void setMediaDevices(List<MediaDevice> _medias);
	public abstract List<MediaDevice> getMediaDevices();
}//end Protocol class
