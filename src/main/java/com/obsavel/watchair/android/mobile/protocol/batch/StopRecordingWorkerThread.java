/*
 * Stops a recording on a background thread by calling stopRecording with two fixed "0" arguments.
 * It posts started, connects through the shared ProtocolManager when it reports no connection,
 * bails out if interrupted, then sends the stop request. On an invalid-session error it reconnects
 * once and retries; any other first failure aborts at once. Each failure posts the aborted event
 * and the listener gets RESULT_FAILED. Success gives RESULT_SUCCESS, followed by the finished
 * event.
 */
package com.obsavel.watchair.android.mobile.protocol.batch;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.utils.Utils;

public class StopRecordingWorkerThread extends Thread {
	static final String TAG = "StopRecordingWorkerThread";
	static final boolean DEBUG = true;

	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FAILED = 1;
	public static final int RESULT_UNKNOWN_ERROR = 2;
	public static final int RESULT_TIMEOUT = 3;

	public interface Listener {
		public void onStopRecordingFinished(int status);
	}

	ProtocolManager _mgr = null;
	Listener _listener = null;
	/**
	 * Error code from the latest connect or stop attempt; it decides between retry and abort.
	 */
	private int _errorCode = 0;

	public StopRecordingWorkerThread(Listener listener) {
		super();
		_listener = listener;
		_mgr = ApplicationHelper.getInstance().getProtocolMgr();
	}

	public void setListener(Listener listener) {
		_listener = listener;
	}

	/**
	 * Only the status is passed on; the info argument is ignored.
	 */
	public void notifyListener(int status, Object info) {
		if (_listener != null) {
			_listener.onStopRecordingFinished(status);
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
	 * Reconnects only after E_INVALID_SESSION, posting a disconnect event first and storing the
	 * new session id on success. It returns nonzero only when the reconnect fails with another
	 * error, after reporting RESULT_FAILED; otherwise it returns 0 and the caller retries.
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
		_mgr.post(Protocol.EVT_ON_STOP_RECORDING_STARTED, 0,
				null);

		Protocol api = _mgr.createProtocol();
		int status = waitConnect(api);
		if (status != 0) {
			_mgr.post(Protocol.EVT_ON_STOP_RECORDING_ABORTED, 0, null);
			return;
		}

		// Thread.interrupted clears the flag; an interrupt here aborts before any stop request is
		// sent.
		if (Thread.interrupted()) {
			_mgr.post(
					Protocol.EVT_ON_STOP_RECORDING_ABORTED,
					0, null);
			notifyListener(RESULT_FAILED, null);
			return;
		}

		status = api.stopRecording(_mgr.get_session_id(), "0",
				"0");

		_errorCode = api.get_error_code();
		if (status != 0) {
			// Example: the first stop fails with E_INVALID_SESSION, the reconnect stores a new
			// session id, and the retry sends the same "0" arguments with it. If the reconnect
			// fails with a different error, work posts only the aborted event, because the
			// listener was already told.
			if (_errorCode == Protocol.E_INVALID_SESSION) {
				if (reconnectIfNeed(api) != 0) {
					_mgr.post(Protocol.EVT_ON_STOP_RECORDING_ABORTED, 0, null);
					return;
				}
				status = api.stopRecording(_mgr.get_session_id(),
						"0", "0");
				_errorCode = api.get_error_code();
			} else {
				_mgr.post(
						Protocol.EVT_ON_STOP_RECORDING_ABORTED,
						0, null);
				notifyListener(RESULT_FAILED, null);
				return;
			}
		}

		if (DEBUG) {
			Utils.LOGD(TAG, "[stopRecording] - Done");
		}

		// Reached with a nonzero status only when the retry failed; then E_API_STOP_RECORDING is
		// posted with that retry's status.
		if (status != 0) {
			_mgr.post_error(Protocol.E_API_STOP_RECORDING, status);

			_mgr.post(
					Protocol.EVT_ON_STOP_RECORDING_ABORTED,
					0, null);
			notifyListener(RESULT_FAILED, null);
			return;
		}

		// Succeed
		notifyListener(RESULT_SUCCESS, null);
		// Posted after the listener has received RESULT_SUCCESS.
		_mgr.post(Protocol.EVT_ON_STOP_RECORDING_FINISHED, 0,
				null);
	}

}
