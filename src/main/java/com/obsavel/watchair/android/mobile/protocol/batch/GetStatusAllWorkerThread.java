/*
 * Polls the device status every two seconds until the thread is interrupted, handing each
 * successful result to a listener. Each round posts a started event, builds a fresh Protocol and
 * connects through the shared ProtocolManager if it reports no connection. It then requests the
 * status; a failed request forces a reconnect, and the loop continues either way. Interruption,
 * whether during the sleep or at one of the checks, leaves the loop. The listener then gets
 * RESULT_FINISHED, followed by the finished event.
 */
package com.obsavel.watchair.android.mobile.protocol.batch;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;

public class GetStatusAllWorkerThread extends Thread {
	static final String TAG = "GetStatusAllWorkerThread";
	static final boolean DEBUG = false;
	/**
	 * Pause between polling rounds, in milliseconds, passed to sleep.
	 */
	static final int WAIT_MILI = 2000;

	public static final int RESULT_FINISHED = 0;
	public static final int RESULT_FAILED = 1;
	public static final int RESULT_UPDATED = 2;
	public static final int RESULT_UNKNOWN_ERROR = 3;
	public static final int RESULT_TIMEOUT = 4;

	public interface Listener {

		public void onStatusAllFinished(int status);

		public void onStatusAllUpdated(Object info);
	}

	ProtocolManager _mgr = null;
	Listener _listener = null;
	private int _errorCode = 0;

	public GetStatusAllWorkerThread(Listener listener) {
		super();
		_listener = listener;
		_mgr = ApplicationHelper.getInstance().getProtocolMgr();
	}

	public void setListener(Listener listener) {
		_listener = listener;
	}

	/**
	 * RESULT_UPDATED goes to onStatusAllUpdated with the payload; every other code goes to
	 * onStatusAllFinished and the payload is dropped. With no listener set, nothing is reported.
	 */
	public void notifyListener(int status, Object info) {
		if (_listener != null) {
			if (status == RESULT_UPDATED) {
				_listener.onStatusAllUpdated(info);
			}
			else {
				_listener.onStatusAllFinished(status);
			}
		}
	}

	/**
	 * Returns 0 when already connected or when the connect succeeds. On failure it records the
	 * error code, posts E_API_CONNECT and reports RESULT_FAILED itself.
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
		return status;
	}
	
	/**
	 * With forceReconnect true, it posts a disconnect event and connects again whatever the last
	 * error code was. It returns the connect status only when that failure's error code is not
	 * E_INVALID_SESSION; otherwise it returns 0.
	 */
	private int reconnectIfNeed(Protocol api, boolean forceReconnect) {
		int status = 0;
		
		int errorCode = api.get_error_code();
		if (forceReconnect ||
			errorCode != 0) {
			if (forceReconnect ||
				errorCode == Protocol.E_INVALID_SESSION) {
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
		}
		return status;
	}

	@Override
	public void run() {
		work();
	}

	private void work() {
		try {
			// Thread.interrupted clears the flag as it reads it. The throw after the loop sends a
			// normal loop exit down the same catch path as an interrupt during sleep.
			while(!Thread.interrupted()) {
				_mgr.post(Protocol.EVT_ON_GET_STATUS_ALL_STARTED, 0, null);
				
				Protocol api = _mgr.createProtocol();
				// The return value is ignored, so the round goes on to the status request whether
				// or not this connect reported a failure.
				waitConnect(api);
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
				
				int status = api.getStatusAll(_mgr.get_session_id());
				if (status == 0) {
					_mgr.post(Protocol.EVT_ON_GET_STATUS_ALL_UPDATED, 0, null);
					notifyListener(RESULT_UPDATED, api.get_status_all());
				}
				else {
					// Any nonzero status forces a reconnect before the next round, whatever the
					// error code.
					reconnectIfNeed(api, true);
				}
				
				// If the thread is interrupted while waiting, sleep throws InterruptedException,
				// which ends polling through the catch block.
				sleep(WAIT_MILI);
			}
			throw new InterruptedException();
		}
		catch(InterruptedException e) {
			notifyListener(RESULT_FINISHED, null);
			_mgr.post(Protocol.EVT_ON_GET_STATUS_ALL_FINISHED, 0, null);
		}
	}
}
