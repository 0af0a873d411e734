/*
 * Switches antenna power on or off through one protocol request on its own thread. work posts a
 * start event, connects if the manager has no connection, stores the new session id in the
 * manager, and then sends the request with the stored on/off value. The listener gets
 * RESULT_SUCCESS with that value, or RESULT_FAILED with -1 after a failed connect or request. An
 * interrupt before the request ends the run with no further event and no listener call.
 */
package com.obsavel.watchair.android.mobile.protocol.batch;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.utils.Utils;

public class AntennaPowerWorkerThread extends Thread 
{
	static final String TAG = "AntennaPowerWorkerThread";
	static final boolean DEBUG = true;
    
	/* Result of task */
	public static final int RESULT_SUCCESS			= 0;
	public static final int RESULT_FAILED			= 1;
	public static final int RESULT_UNKNOWN_ERROR	= 2;
	public static final int RESULT_TIMEOUT			= 3;

	ProtocolManager						_mgr		= null;
	AntennaPowerWorkerThread.Listener	_listener	= null;
	
	/**
	 * Holds -1 until the constructor sets it; -1 is also what the listener receives on failure.
	 */
	int			_onOff				= -1;
	
	public static interface Listener
	{
		public void onAntennaPowerFinished(int result, int onOff);
	}
	
	public AntennaPowerWorkerThread(AntennaPowerWorkerThread.Listener listener, int onOff)
	{
		this._listener		= listener;
        this._mgr           = ApplicationHelper.getInstance().getProtocolMgr();
        
		this._onOff			= onOff;
	}
	
	public void setListener(AntennaPowerWorkerThread.Listener listener)
	{
		this._listener = listener;
	}
	
	public void notifyListener(int result, int onOff)
	{
		if (this._listener != null)
		{
			this._listener.onAntennaPowerFinished(result, onOff);
		}
	}

	@Override
	public void run()
	{
		work();
	}
	
	private void work()
	{
		int result = 0;
		
		// post->antenna power: start => go
		this._mgr.post(6001, 0, null);
		// call antenna power
		final Protocol api = this._mgr.createProtocol();
		// connect
		if (this._mgr.is_connected() == false)
		{
			result = api.connect(this._mgr.get_client_id()		,
								1	,
								Configs.PROTOCOL_TIMEOUT );
			if (result != 0)
			{
				this._mgr.post_error(Protocol.E_API_CONNECT, result);
				notifyListener(RESULT_FAILED, -1);
				return;
			}
			this._mgr.set_session_id(api.get_session_id());
			this._mgr.post(Protocol.EVT_ON_CONNECTED, 0, api.get_session_id());
		}
		Utils.LOGD(TAG, "[connect] - Done");
		
		// Interrupted Check!!!
		if (this.isInterrupted())
		{
			// isInterrupted leaves the flag set. The run returns silently, so the listener is
			// never called in this case.
			return;
		}
		
		// Execute Command
		result = api.antennaPower(this._mgr.get_session_id(), this._onOff);
		
		Utils.LOGD(TAG, "[antennaPower] - Done");
		
		// There is no invalid-session retry here, so any nonzero result ends as a failure.
		if (result != 0)
		{
			this._mgr.post_error(Protocol.E_API_ANTENNA_POWER, result);
			this._mgr.post(Protocol.EVT_ON_ANTENNA_POWER_ABORTED, 0, null);
			notifyListener(RESULT_FAILED, -1);
			return;
		}
		
		// post->antenna power: finished successfully
		this._mgr.post(Protocol.EVT_ON_ANTENNA_POWER_FINISHED, 0, null);
		// Here the finished event is posted before the listener is called.
		notifyListener(RESULT_SUCCESS, this._onOff);
	}
}
