/*
 * Removes one recording, named by the id given at construction, on a background thread. It reports
 * the outcome together with the last protocol error code. Flow: post started, connect through the
 * shared ProtocolManager if needed, check for interruption, call removeRecording, and on an
 * invalid-session error reconnect once and retry. Every failure posts an aborted event.
 * RESULT_FAILED comes from work itself, or already from waitConnect or reconnectIfNeed when those
 * fail. Success reports RESULT_SUCCESS before posting finished. _errorCode is refreshed after each
 * protocol call, so the listener sees the code from the latest attempt.
 */
package com.obsavel.watchair.android.mobile.protocol.batch;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.utils.Utils;

public class RemoveRecordingWorkerThread extends Thread {
	static final String TAG = "RemoveRecordingWorkerThread";
	static final boolean DEBUG = true;

	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FAILED = 1;
	public static final int RESULT_UNKNOWN_ERROR = 2;
	public static final int RESULT_TIMEOUT = 3;

	public interface Listener {
		public void onRemoveRecordingFinished(int status, int errorCode);
	}

	ProtocolManager _mgr = null;
	Listener _listener = null;
	/**
	 * Set just before work starts and cleared when it returns; read by isRunning.
	 */
	private boolean _isRunning = false;
	/**
	 * Error code from the most recent protocol call; every listener notification carries it
	 * through getErrorCode.
	 */
	private int _errorCode = 0;
	private String _reservedRecordId;
	
	public RemoveRecordingWorkerThread(Listener listener, String recordId) {
		super();
		_listener = listener;
		_mgr = ApplicationHelper.getInstance().getProtocolMgr();
		// The id passed to both the first removeRecording call and its retry.
		_reservedRecordId = recordId;
	}

	public void setListener(Listener listener) {
		_listener = listener;
	}

	/**
	 * The info argument is ignored; the listener receives the status and the current _errorCode.
	 */
	public void notifyListener(int status, Object info) {
		if (_listener != null) {
			_listener.onRemoveRecordingFinished(status, getErrorCode());
		}
	}

	/**
	 * Returns 0 when already connected or when the connect succeeds. Otherwise it returns the
	 * connect status after posting the error and reporting RESULT_FAILED itself, so work only adds
	 * the aborted event.
	 */
	private int waitConnect(Protocol api) {
		int status = 0;
		if (_mgr.is_connected() == false) {
			status = api.connect(_mgr.get_client_id(),
					1, Configs.PROTOCOL_TIMEOUT);
			if (status != 0) {
				_errorCode = api.get_error_code();
				_mgr.post_error(Protocol.E_API_CONNECT, status);
				notifyListener(RESULT_FAILED, null);
				return status;
			}
			else {
				_mgr.set_session_id(api.get_session_id());
				_mgr.post(Protocol.EVT_ON_CONNECTED, 0, api.get_session_id());
			}
		}
		if (DEBUG) {
			Utils.LOGD(TAG, "[connect] - Done");
		}
		return status;
	}
	
	/**
	 * Only error code 102 leads to a reconnect; 5101 is posted first, then a new session id is
	 * stored when the connect succeeds. Other nonzero codes change nothing. Returns 0 unless the
	 * reconnect fails with a code other than 102.
	 */
	private int reconnectIfNeed(Protocol api) {
		int status = 0;
		
		int errorCode = api.get_error_code();
		if (errorCode != 0) {
			if (errorCode == Protocol.E_INVALID_SESSION) {
				// Announce the disconnect before reconnecting
				_mgr.post(Protocol.EVT_ON_DISCONNECTED, 0, null);
				
				int result = api.connect(_mgr.get_client_id(), 1, Configs.PROTOCOL_TIMEOUT);
				if (result != 0) {
					_errorCode = api.get_error_code();
					if (_errorCode != Protocol.E_INVALID_SESSION) {
						_mgr.post_error(Protocol.E_API_CONNECT, result);
						notifyListener(RESULT_FAILED, null);
						return result;
					}
				} else {
					_mgr.set_session_id(api.get_session_id());
					_mgr.post(Protocol.EVT_ON_CONNECTED, 0, api.get_session_id());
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
		_isRunning = true;
		work();
		_isRunning = false;
	}

	private void work() {
		_mgr.post(Protocol.EVT_ON_REMOVE_RECORDING_STARTED, 0, null);

		Protocol api = _mgr.createProtocol();
		int status = waitConnect(api);
		if (status != 0) {
			_mgr.post(Protocol.EVT_ON_REMOVE_RECORDING_ABORTED, 0, null);
			return;
		}

		// Thread.interrupted clears the interrupt flag as it checks it.
		if (Thread.interrupted()) {
			_mgr.post(Protocol.EVT_ON_REMOVE_RECORDING_ABORTED, 0, null);
			notifyListener(RESULT_FAILED, null);
			return;
		}

		status = api.removeRecording(_mgr.get_session_id(), _reservedRecordId);

		// Captured even when the call succeeds, so the listener later sees whatever code the
		// Protocol reports for this attempt.
		_errorCode = api.get_error_code();
		if (status != 0) {
			// Only an invalid-session error gets a reconnect and a single retry. Any other first
			// failure aborts at once, without posting E_API_REMOVE_RECORDING.
			if (_errorCode == Protocol.E_INVALID_SESSION) {
				if (reconnectIfNeed(api) != 0) {
					_mgr.post(Protocol.EVT_ON_REMOVE_RECORDING_ABORTED, 0, null);
					return;
				}
				status = api.removeRecording(_mgr.get_session_id(), _reservedRecordId);
				_errorCode = api.get_error_code();
			}
			else {
				_mgr.post(Protocol.EVT_ON_REMOVE_RECORDING_ABORTED, 0, null);
				notifyListener(RESULT_FAILED, null);
				return;
			}
		}

		if (DEBUG) {
			Utils.LOGD(TAG, "[removeRecording] Done, errorCode["+_errorCode+"]");
		}

		// A nonzero status here can only come from a failed retry. Example: the first call fails
		// with E_INVALID_SESSION, the reconnect succeeds, and the retry fails; that retry's status
		// is then posted with E_API_REMOVE_RECORDING.
		if (status != 0) {
			_mgr.post_error(Protocol.E_API_REMOVE_RECORDING, status);
			
			_mgr.post(Protocol.EVT_ON_REMOVE_RECORDING_ABORTED, 0, null);
			notifyListener(RESULT_FAILED, null);
			return;
		}
		
		// Succeed
		notifyListener(RESULT_SUCCESS, api.getRecordId());
		// The finished event is posted after the listener has been told of success.
		_mgr.post(Protocol.EVT_ON_REMOVE_RECORDING_FINISHED, 0, null);
	}
	

	public boolean isRunning() {
		return _isRunning;
	}

	public int getErrorCode() {
		return _errorCode;
	}

}
