/*
 * Winds down device activity on its own thread. It posts a close-session start event and connects
 * if needed, then stops a running scan and then running streaming, each only when the manager
 * reports it active. A failed stop posts an error but still posts the matching finished event and
 * continues. Only a failed connect ends the run early, and in that case the close-session finished
 * event is not posted. There is no listener; results go out only as manager events.
 */
package com.obsavel.watchair.android.mobile.protocol.batch;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;

public class CloseSessionWorkerThread extends Thread 
{
	static final String LOG_TAG		= "GetServiceWorkerThread";
	
	ProtocolManager				_mgr			= null;
	
	public CloseSessionWorkerThread()
	{
        this._mgr = ApplicationHelper.getInstance().getProtocolMgr();
	}

	@Override
	public void run()
	{
		int result = 0;
		
		this._mgr.post(Protocol.EVT_ON_CLOSE_SESSION_STARTED, 0, 0);
		
		// Get API lib
		final Protocol api = this._mgr.createProtocol();

		// Connect protocol layer
		if (this._mgr.is_connected() == false)
		{
			result = api.connect(this._mgr.get_client_id()		,
								1	,
								Configs.PROTOCOL_TIMEOUT );
			if (result != 0)
			{
				this._mgr.post_error(Protocol.E_API_CONNECT, result);
				return;
			}
			this._mgr.set_session_id(api.get_session_id());
			this._mgr.post(Protocol.EVT_ON_CONNECTED, 0, 0);
		}
		
		// CheckScanStatus: stopScan()
		if(this._mgr.is_scanning() == true)
		{
			result = api.stopScan(this._mgr.get_session_id(), 0, 1);
			if (result != 0)
			{
				this._mgr.post_error(Protocol.E_API_STOP_SCAN, result);
			}
			this._mgr.post(Protocol.EVT_ON_SCAN_FINISHED, 0, null);
		}
		
		// CheckStreaming: stopStreamingData()
		if(this._mgr.is_streaming() == true)
		{
			result = api.stopStreamingData(this._mgr.get_session_id());
			if (result != 0)
			{
				this._mgr.post_error(Protocol.E_API_STOP_STREAMING_DATA, result);
			}
			this._mgr.post(Protocol.EVT_ON_STREAMING_FINISHED, 0, 0);
		}
		
		// Post end of close session
		this._mgr.post(Protocol.EVT_ON_CLOSE_SESSION_FINISHED, 0, null);
	}
}
