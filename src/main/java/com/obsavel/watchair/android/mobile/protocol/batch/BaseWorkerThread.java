/*
 * Provides protected connection helpers for subclasses. waitConnect opens a session only when the
 * manager has none, and reconnectIfNeed opens a new one after an invalid-session error. Both store
 * the new session id in the manager, post a connected event and post connect errors, but neither
 * calls a listener, so each subclass decides how to report failure. _errorCode keeps the protocol
 * error from the last failed connect.
 */
package com.obsavel.watchair.android.mobile.protocol.batch;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;

public class BaseWorkerThread extends Thread
{
	static final String TAG = "BaseWorkerThread";
	static final boolean DEBUG = false;
    
	protected ProtocolManager	_mgr		= null;
	protected int				_errorCode	= 0;
	
	public BaseWorkerThread()
	{
        this._mgr = ApplicationHelper.getInstance().getProtocolMgr();
	}
	
	/**
	 * Returns 0 when the manager is already connected or the connect succeeds; otherwise it
	 * returns the connect result after recording the error code.
	 */
	protected int waitConnect(Protocol api)
	{
		int result = 0;
		
		// Connect protocol layer
		if (this._mgr.is_connected() == false)
		{
			result = api.connect(this._mgr.get_client_id()		,
								1	,
								Configs.PROTOCOL_TIMEOUT );
			if (result != 0)
			{
				_errorCode = api.get_error_code();
				
				this._mgr.post_error(Protocol.E_API_CONNECT, result);
				return result;
			}
			this._mgr.set_session_id(api.get_session_id());
			this._mgr.post(Protocol.EVT_ON_CONNECTED, 0, api.get_session_id());
		}
		
		return result;
	}
	
	/**
	 * Acts only when the last error is 102. A connect that fails again with 102 stores no session
	 * id.
	 */
	protected int reconnectIfNeed(Protocol api)
	{
		int result = 0;
		
		// Returns nonzero only when the reconnect fails with an error other than invalid-session.
		// No error, a different error, or a repeated invalid-session all return 0.
		int errorCode = api.get_error_code();
		if (errorCode != 0)
		{
			// 102: session is no longer valid
			if (errorCode == Protocol.E_INVALID_SESSION)
			{
				// post: reconnect
				this._mgr.post(Protocol.EVT_ON_DISCONNECTED, 0, null);
				
				result = api.connect(this._mgr.get_client_id()      ,
									 1,
									 Configs.PROTOCOL_TIMEOUT);
				if (result != 0)
				{
					_errorCode = api.get_error_code();
					if(_errorCode != Protocol.E_INVALID_SESSION)
					{
						this._mgr.post_error(Protocol.E_API_CONNECT, result);
						return result;
					}
				}
				else
				{
					this._mgr.set_session_id(api.get_session_id());
					this._mgr.post(Protocol.EVT_ON_CONNECTED, 0, api.get_session_id());
				}
			}
		}
		
		return 0;
	}
}
