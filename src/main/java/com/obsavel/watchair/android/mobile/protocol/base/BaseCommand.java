/*
 * Holds the settings of one protocol command (query URI, tag, session and device ids, timeouts,
 * error and HTTP status codes) and turns protocol error numbers into readable text. A caller sets
 * the query URI and tag, then calls a request_get overload. That overload sends them synchronously
 * through the shared MyClient instance and keeps the returned body for get_body. The error-text
 * helpers are static and work without an instance.
 */
package com.obsavel.watchair.android.mobile.protocol.base;

import com.obsavel.watchair.android.mobile.net.MyClient;
import com.obsavel.watchair.android.mobile.utils.Utils;

public class BaseCommand {
	final static String TAG = "BaseCommand";
	
	protected boolean _showBody = false;
	public void showResponseBody(boolean show){
		_showBody = show;
	}
	//item time out miliseconds
	protected int 		_connection_timeout_mili = 15000;
	/**
	 * Defaults are 15 s to connect and 30 s per socket read, in milliseconds. request_get(int)
	 * takes its own timeout argument rather than these fields.
	 */
	protected int 		_socket_timeout_mili = 30000;

	//define command url
	protected String _base_query_string = "/mml.do?cmd=";
	
	//Debug Mode
	private boolean 	DEBUG = false;
	//ERROR NO
	private int _error_code = 2002;
	//http status code
	private int _http_status_code = 404;
	
	/**
	 * Print Error code
	 * @param err_no
	 */
	public static void print_error(int err_no){
		// Builds the text with getErrorMessage, so an unmatched code still logs its number in the
		// fallback form.
		String msg = getErrorMessage(err_no);
		Utils.LOGI(TAG, msg);
	}
	
	/**
	 * 에러코드에 해당하는 메세지를 반환한다.
	 * @param err_no 에러 코드
	 * @return 에러 코드에 해당하는 스트링 메세지
	 */
	public static String getErrorMessage(int err_no){
		
		// Fallback for any code that no case below matches, so the result is never null and still
		// shows the number, for example "Unknown error no[n]".
		String msg = "Unknown error no["+err_no+"]";
		
		// Each case label must be a compile-time constant, and Java rejects duplicate labels, so
		// the Protocol codes used here are distinct from each other and from 0.
		switch (err_no) {
		// A code of 0 yields "[0, E_NO_ERROR] no error". Each message keeps the form "[number,
		// NAME] text".
		case 0:
			msg = "["+err_no+", E_NO_ERROR] no error";
			break;
		case Protocol.E_INVALID_CLIENTID:
			msg = "["+err_no+", E_INVALID_CLIENTID] client id is omitted or longer than 256 bytes";
			break;
		case Protocol.E_UNKNOWN:
			msg = "["+err_no+", E_UNKNOWN] generic/unknown error";
			break;
		case Protocol.E_INVALID_SESSION:
			msg = "["+err_no+", E_INVALID_SESSION] session id does not exist/session not opened";
			break;
		case Protocol.E_UNABLE_TUNE:
			msg = "["+err_no+", E_UNABLE_TUNE] Unable to tune frequency";
			break;
		case Protocol.E_INVALID_TRANSCODE_PARAMS:
			msg = "["+err_no+", E_INVALID_TRANSCODE_PARAMS] transcoding parameters not supported";
			break;
		case Protocol.E_INVALID_PID:
			msg = "["+err_no+", E_INVALID_PID] none of the pids among vpid, apid, pidlist exist";
			break;
		case Protocol.E_STREAMING_NOT_STARTED:
			msg = "["+err_no+", E_STREAMING_NOT_STARTED] streaming not started";
			break;
		case Protocol.E_STREAMING_ALREADY_STARTED:
			msg = "["+err_no+", E_STREAMING_ALREADY_STARTED] streaming already started";
			break;
		case Protocol.E_WATCHAIR_ALREADY_PAIRED:
			msg = "["+err_no+", E_WATCHAIR_ALREADY_PAIRED] if the WatchAir is already paired to another client";
			break;
		case Protocol.E_INVALID_PARAMS:
			msg = "["+err_no+", E_INVALID_PARAMS] invalid input parameters";
			break;
		case Protocol.E_UNIQUE_ID_NOT_EXIST:
			msg = "["+err_no+", E_UNIQUE_ID_NOT_EXIST] unique id does not exist (applicable to startstreamingdata, startrecording)";
			break;
		case Protocol.E_REC_NOT_STARTED:
			msg = "["+err_no+", E_REC_NOT_STARTED] recording not started";
			break;
		case Protocol.E_REC_ALREADY_FINISHED:
			msg = "["+err_no+", E_REC_ALREADY_FINISHED] recording already finished";
			break;
		case Protocol.E_UNKNOWN_REC_ID:
			msg = "["+err_no+", E_UNKNOWN_REC_ID] unknown recording id";
			break;
		case Protocol.E_REC_TIME_CONFLICT:
			msg = "["+err_no+", E_REC_TIME_CONFLICT] Recording time conflicted";
			break;
		case Protocol.E_FILE_ALREADY_EXIST:
			msg = "["+err_no+", E_FILE_ALREADY_EXIST] file/folder already exists";
			break;
		case Protocol.E_FILE_NOT_EXIST:
			msg = "["+err_no+", E_FILE_NOT_EXIST] unkown media path/file does not exist";
			break;
		case Protocol.E_FOLDER_NOT_EMPTY:
			msg = "["+err_no+", E_FOLDER_NOT_EMPTY] folder is not empty";
			break;
		case Protocol.E_INVALID_COMMAND:
			msg = "["+err_no+", E_INVALID_COMMAND] invalid command (for instance if device is in sleep mode, where only a wake up command is accepted)";
			break;
		case Protocol.E_CMD_NOT_IMPL:
			msg = "["+err_no+", E_CMD_NOT_IMPL] command not implemented";
			break;
		case Protocol.E_NOT_ENOUGH_SPACE:
			msg = "["+err_no+", E_NOT_ENOUGH_SPACE] not enough free space to do the recording";
			break;
		case Protocol.E_TO_LATE_START_REC:
			msg = "["+err_no+", E_TO_LATE_START_REC] too late to start recording";
			break;
		case Protocol.E_NO_RESOURCES:
			msg = "["+err_no+", E_NO_RESOURCES] no resources (tuner) available";
			break;
		case Protocol.E_SCANING_NOT_STARTED:
			msg = "["+err_no+", E_SCANING_NOT_STARTED] scanning not started";
			break;
		case Protocol.E_SCANING_ALREADY_STARTED:
			msg = "["+err_no+", E_SCANING_ALREADY_STARTED] scanning already started";
			break;
		case Protocol.E_TIMEOUT:
			msg = "["+err_no+", E_TIMEOUT] timeout";
			break;
		case Protocol.E_UNZIP:
			msg = "["+err_no+", E_UNZIP] firmware.zip unzip error";
			break;
		}
		// Each case only reassigns msg and breaks, so exactly one message or the fallback is
		// returned.
		return msg;
	}
	
	public int get_error_code() {
		// Starts at 2002 and changes only through set_error_code.
		return _error_code;
	}
	public void set_error_code(int error_code) {
		this._error_code = error_code;
	}
	public int get_http_status_code() {
		// Starts at 404 and changes only through set_http_status_code.
		return _http_status_code;
	}
	public void set_http_status_code(int http_status_code) {
		this._http_status_code = http_status_code;
	}
	public String get_base_query_string() {
		return _base_query_string;
	}
	public void set_base_query_string(String query_string) {
		this._base_query_string = query_string;
	}
	/**
	 * Stays null until set_query_uri is called. Both request_get overloads pass it to MyClient as
	 * it stands.
	 */
	private String _uri = null;
	public String get_query_uri() {
		return _uri;
	}
	public void set_query_uri(String uri) {
		this._uri = uri;
	}

	
	private String _tag = null;
	public String get_tag() {
		return _tag;
	}
	public void set_tag(String tag) {
		this._tag = tag;
	}
	public int get_connection_timeout_mili() {
		return _connection_timeout_mili;
	}
	public void set_connection_timeout_mili(int connection_timeout) {
		this._connection_timeout_mili = connection_timeout;
	}
	public int get_socket_timeout_mili() {
		return _socket_timeout_mili;
	}
	public void set_socket_timeout_mili(int socket_timeout) {
		this._socket_timeout_mili = socket_timeout;
	}
	
	private String 		_session_id = null;
	private String 		_device_id = null;
	public String get_session_id() {
		return _session_id;
	}
	public void set_session_id(String session_id) {
		this._session_id = session_id;
	}
	public String get_device_id() {
		return _device_id;
	}
	public void set_device_id(String device_id) {
		this._device_id = device_id;
	}
	/**
	 * timeout을 지정할수 있는 synchronous 요청 method.
	 * @return
	 */
	public String request_get(int timeout){		
		// Stores the reply in _body before returning it, so get_body reports the latest response
		// and each later request overwrites it.
		_body = MyClient.getInstance().requestSync(get_query_uri(), 1, timeout, get_tag());
		return _body;
	}
	/**
	 * synchronous 요청을 보내고 서버에서 받아온 body를 반환한다.
	 * @return
	 */
	public String request_get(){		
		// Same flow as the timeout overload but without an explicit timeout. The result also
		// replaces _body.
		_body = MyClient.getInstance().requestSync(get_query_uri(), get_tag());
		return _body;
	}

	private boolean 	_useByteArrayStream 	= false;
	
	/**
	 * response의 body값을 String으로 반환한다.
	 */
	private String 		_body = "";
	/**
	 * Returns "" before any request has run, not null, and afterwards whatever requestSync
	 * returned.
	 */
	public String get_body(){
		return _body;
	}
}
