/*
 * Starts one recording on a background thread, using fixed media path, duration and flag values
 * plus user parameters given by the caller. It posts started, connects through the shared
 * ProtocolManager when needed, checks for interruption, then calls startRecording. An
 * invalid-session error gets one reconnect and one retry; any other error aborts. Each failing
 * path posts the aborted event and reports RESULT_FAILED, either directly or from inside
 * waitConnect or reconnectIfNeed. Success reports RESULT_SUCCESS to the listener before the
 * finished event is posted.
 */
package com.obsavel.watchair.android.mobile.protocol.batch;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.utils.Utils;

public class StartRecordingWorkerThread extends Thread {
	static final String TAG = "StartRecordingsWorkerThread";
	static final boolean DEBUG = true;

	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FAILED = 1;
	public static final int RESULT_UNKNOWN_ERROR = 2;
	public static final int RESULT_TIMEOUT = 3;

	public interface Listener {
		public void onStartRecordingFinished(int status);
	}

	ProtocolManager _mgr = null;
	Listener _listener = null;
	/**
	 * This class never assigns it beyond its initial null; it is passed unchanged to
	 * startRecording.
	 */
	String _filename = null;
	String _mediapath = "data";
	/**
	 * Duration value sent with every start request, including the retry.
	 */
	int _duration = 3600;
	/**
	 * Supplied by the caller and forwarded unchanged as the last startRecording argument.
	 */
	String _userParams = null;
	/**
	 * Error code from the latest connect or start attempt; it decides between retry and abort.
	 */
	private int _errorCode = 0;

	public StartRecordingWorkerThread(Listener listener, String userParams) {
		super();
		_listener = listener;
		_mgr = ApplicationHelper.getInstance().getProtocolMgr();
		_userParams = userParams;
	}

	public void setListener(Listener listener) {
		_listener = listener;
	}

	/**
	 * Only the status reaches the listener; info is ignored and no error code is passed on.
	 */
	public void notifyListener(int status, Object info) {
		if (_listener != null) {
			_listener.onStartRecordingFinished(status);
		}
	}

	/**
	 * Returns 0 when already connected or when the connect succeeds. On failure it posts the error
	 * and reports RESULT_FAILED itself, so work only adds the aborted event.
	 */
	private int waitConnect(Protocol api) {
		int status = 0;
		if (_mgr.is_connected() == false) {
			status = api.connect(_mgr.get_client_id(), 1,
					Configs.PROTOCOL_TIMEOUT);
			if (status != 0) {
				_errorCode = api.get_error_code();
				_mgr.post_error(Protocol.E_API_CONNECT, status);
				notifyListener(RESULT_FAILED, null);
				return status;
			} else {
				_mgr.set_session_id(api.get_session_id());
				_mgr.post(Protocol.EVT_ON_CONNECTED, 0,
						api.get_session_id());
			}
		}
		if (DEBUG) {
			Utils.LOGD(TAG, "[connect] - Done");
		}
		return status;
	}

	/**
	 * Acts only when the last error is E_INVALID_SESSION: it posts a disconnect event, reconnects,
	 * and on success replaces the manager's session id. A nonzero return means the reconnect
	 * failed with some other error and RESULT_FAILED has already been reported.
	 */
	private int reconnectIfNeed(Protocol api) {
		int status = 0;

		int errorCode = api.get_error_code();
		if (errorCode != 0) {
			if (errorCode == Protocol.E_INVALID_SESSION) {
				// Announce the disconnect before reconnecting
				_mgr.post(Protocol.EVT_ON_DISCONNECTED, 0,
						null);

				int result = api.connect(_mgr.get_client_id(),
						1, Configs.PROTOCOL_TIMEOUT);
				if (result != 0) {
					_errorCode = api.get_error_code();
					if (_errorCode != Protocol.E_INVALID_SESSION) {
						_mgr.post_error(Protocol.E_API_CONNECT,
								result);
						notifyListener(RESULT_FAILED, null);
						return result;
					}
				} else {
					_mgr.set_session_id(api.get_session_id());
					_mgr.post(Protocol.EVT_ON_CONNECTED, 0,
							api.get_session_id());
				}
			}
			if (DEBUG) {
				Utils.LOGD(TAG, "[re-connect] - Done");
			}
		}
		return status;
	}

	@Override
	public void run() {
		work();
	}

	private void work() {
		_mgr.post(Protocol.EVT_ON_START_RECORDING_STARTED, 0,
				null);

		Protocol api = _mgr.createProtocol();
		int status = waitConnect(api);
		if (status != 0) {
			_mgr.post(Protocol.EVT_ON_START_RECORDING_ABORTED, 0, null);
			return;
		}

		// Thread.interrupted clears the interrupt flag as it checks it.
		if (Thread.interrupted()) {
			_mgr.post(Protocol.EVT_ON_START_RECORDING_ABORTED, 0, null);
			notifyListener(RESULT_FAILED, null);
			return;
		}

		status = api.startRecording(_mgr.get_session_id(), _mediapath,
				_filename, _duration, "1", _userParams);

		// Read right after the call so the session check below uses this attempt's code.
		_errorCode = api.get_error_code();
		if (status != 0) {
			// Example: the first call fails with E_INVALID_SESSION, the reconnect succeeds and
			// stores a new session id, and the retry uses it. If the reconnect itself fails with
			// E_INVALID_SESSION, reconnectIfNeed still returns 0, and the retry reads the
			// manager's session id unchanged.
			if (_errorCode == Protocol.E_INVALID_SESSION) {
				if (reconnectIfNeed(api) != 0) {
					_mgr.post(Protocol.EVT_ON_START_RECORDING_ABORTED, 0, null);
					return;
				}
				status = api.startRecording(_mgr.get_session_id(),
						_mediapath, _filename, _duration, "1", _userParams);
				_errorCode = api.get_error_code();
			} else {
				_mgr.post(Protocol.EVT_ON_START_RECORDING_ABORTED, 0, null);
				notifyListener(RESULT_FAILED, null);
				return;
			}
		}

		if (DEBUG) {
			Utils.LOGD(TAG, "[startRecording] - Done");
		}

		// Only a failed retry reaches here with a nonzero status, so E_API_START_RECORDING is
		// posted only in that case.
		if (status != 0) {
			_mgr.post_error(Protocol.E_API_START_RECORDING, status);

			_mgr.post(Protocol.EVT_ON_START_RECORDING_ABORTED, 0, null);
			notifyListener(RESULT_FAILED, null);
			return;
		}

		// Succeed
		notifyListener(RESULT_SUCCESS, null);
		// Posted after the listener has received RESULT_SUCCESS.
		_mgr.post(Protocol.EVT_ON_START_RECORDING_FINISHED, 0, null);
	}

}
