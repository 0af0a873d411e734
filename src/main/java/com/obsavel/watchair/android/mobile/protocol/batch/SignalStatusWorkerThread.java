/*
 * Polls the signal status once a second until interrupted, passing each reading to a listener.
 * Each round posts a started event, builds a fresh Protocol, connects through the shared
 * ProtocolManager when it reports no connection, and requests the signal status. A failed connect
 * ends the thread at once with RESULT_FAILED. An interrupt ends it with RESULT_FINISHED and the
 * finished event.
 */
package com.obsavel.watchair.android.mobile.protocol.batch;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;

public class SignalStatusWorkerThread extends Thread {

	static final String TAG = "SignalStatusWorkerThread";
	static final boolean DEBUG = false;
	static final int WAIT_MILI = 1000;

	public static final int RESULT_FINISHED = 0;
	public static final int RESULT_FAILED = 1;
	public static final int RESULT_UPDATED = 2;
	public static final int RESULT_UNKNOWN_ERROR = 3;
	public static final int RESULT_TIMEOUT = 4;

	public interface Listener {

		public void onSignalStatusFinished(int status);

		public void onSignalStatusChanged(Object info);
	}

	ProtocolManager _mgr = null;
	Listener _listener = null;

	public SignalStatusWorkerThread(Listener listener) {
		super();
		_listener = listener;
		_mgr = ApplicationHelper.getInstance().getProtocolMgr();
	}

	public void setListener(Listener listener) {
		_listener = listener;
	}

	/**
	 * RESULT_UPDATED is routed to onSignalStatusChanged with the payload; every other code goes to
	 * onSignalStatusFinished.
	 */
	public void notifyListener(int status, Object info) {
		if (_listener != null) {
			if (status == RESULT_UPDATED) {
				_listener.onSignalStatusChanged(info);
			} else {
				_listener.onSignalStatusFinished(status);
			}
		}
	}

	@Override
	public void run() {
		work();
	}

	private void work() {
		try {
			while (!Thread.interrupted()) {
				_mgr.post(Protocol.EVT_ON_GET_SIGNAL_STATUS_STARTED, 0, null);

				Protocol api = _mgr.createProtocol();
				int wait = 0;
				if (_mgr.is_connected() == false) {
					wait = api.connect(_mgr.get_client_id(),
							1, Configs.PROTOCOL_TIMEOUT);
					if (wait != 0) {
						_mgr.post_error(Protocol.E_API_CONNECT,
								wait);
						notifyListener(RESULT_FAILED, null);
						// This return leaves the loop without RESULT_FINISHED or the finished
						// event.
						return;
					}

					_mgr.set_session_id(api.get_session_id());
					_mgr.post(
							Protocol.EVT_ON_CONNECTED,
							0,
							api.get_session_id());
				}

				// Thread.interrupted clears the flag; throwing here reaches the same catch block
				// as an interrupt during sleep.
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}

				wait = api.getSignalStatus(_mgr.get_session_id());
				// A failed request posts an error and an aborted event. The updated event and
				// listener call below still run with whatever get_signal_status returns.
				if (wait != 0) {
					_mgr.post_error(Protocol.E_API_GET_SIGNAL_STATUS,
							wait);
					_mgr.post(Protocol.EVT_ON_GET_SIGNAL_STATUS_ABORTED, 0, null);
				}

				_mgr.post(Protocol.EVT_ON_GET_SIGNAL_STATUS_UPDATED, 0, null);
				notifyListener(RESULT_UPDATED, api.get_signal_status());

				// An interrupt during this wait throws InterruptedException into the catch block.
				sleep(WAIT_MILI);
			}
			throw new InterruptedException();
		} catch (InterruptedException e) {
			notifyListener(RESULT_FINISHED, null);
			_mgr.post(Protocol.EVT_ON_GET_SIGNAL_STATUS_FINISHED, 0, null);
		}
	}
}
