/*
 * Deletes one recorded file by name and media path through a protocol request on its own thread.
 * work checks for an interrupt before and after connecting and sends the delete once. If the
 * delete fails with the invalid-session error, it reconnects through reconnectIfNeed and sends it
 * one more time. The outcome goes to the listener as RESULT_SUCCESS or RESULT_FAILED and to the
 * manager as a finished or aborted event.
 */
package com.obsavel.watchair.android.mobile.protocol.batch;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;

public class DeletePvrFileWorkerThread extends Thread
{
	static final String TAG = "DeletePvrFileWorkerThread";
	static final boolean DEBUG = false;
	static final int WAIT_MILI = 1000;		// 1 Sec
    
	/* Result of task */
	public static final int RESULT_SUCCESS			= 0;
	public static final int RESULT_FAILED			= 1;
	public static final int RESULT_UNKNOWN_ERROR	= 2;
	public static final int RESULT_TIMEOUT			= 3;
	
	ProtocolManager				 _mgr			= null;
	DeletePvrFileWorkerThread.Listener _listener = null;
	
	// REQ_DELETE_PVR_FILE
	String				_name				= null;
	/**
	 * The constructor always overwrites this default with its argument, even when that argument is
	 * null.
	 */
	String				_mediaPath			= "data";
	
	boolean 	_isRunning		= false;
	/**
	 * Holds the last protocol error, but the listener callback carries only the result code, so
	 * this value is not passed on.
	 */
	private int			_errorCode		= 0;
	
	public static interface Listener
	{
		public void onDeletePvrFileFinished(int result);
	}

	public DeletePvrFileWorkerThread(DeletePvrFileWorkerThread.Listener listener, 
									String name, String mediaPath)
	{
		this._listener			= listener;
        this._mgr           	= ApplicationHelper.getInstance().getProtocolMgr();
		
		this._name				= name;
		this._mediaPath			= mediaPath;
	}
	
	public void setListener(DeletePvrFileWorkerThread.Listener listener)
	{
		this._listener = listener;
	}

	
	/**
	 * data is ignored; only result reaches the listener.
	 */
	public void notifyListener(int result, Object data)
	{
		if (this._listener != null)
		{
			this._listener.onDeletePvrFileFinished(result);
		}
	}
	
	/**
	 * Connects only when the manager has no connection. On failure it records the error, posts a
	 * connect error and tells the listener RESULT_FAILED before returning the nonzero result.
	 */
	private int waitConnect(Protocol api)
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
				notifyListener(RESULT_FAILED, null);
				return result;
			}
			this._mgr.set_session_id(api.get_session_id());
			this._mgr.post(Protocol.EVT_ON_CONNECTED, 0, api.get_session_id());
		}
		
		return result;
	}
	
	private int reconnectIfNeed(Protocol api)
	{
		int result = 0;
		
		// Returns nonzero only when the reconnect fails with an error other than invalid-session,
		// after posting the error and telling the listener. All other outcomes return 0, so work
		// sends the delete again.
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
						notifyListener(RESULT_FAILED, null);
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
	
	@Override
	public void run()
	{
		this._isRunning = true;
		work();
		this._isRunning = false;
	}

	private void work()
	{
		int result = 0;
		
		// This first check runs before the started event, so an early interrupt posts an aborted
		// event with no started event before it.
		if (Thread.interrupted())
		{
			this._mgr.post(Protocol.EVT_ON_DELETE_PVR_FILE_ABORTED, 0, null);
			notifyListener(RESULT_FAILED, null);
			return;
		}
		
		// post->deletePvrFile: start => go
		this._mgr.post(Protocol.EVT_ON_DELETE_PVR_FILE_STARTED, 0, null);

		final Protocol api = this._mgr.createProtocol();

		// Connect protocol layer
		result = waitConnect(api);
		if (result != 0)
		{
			// The listener was already told by waitConnect.
			this._mgr.post(Protocol.EVT_ON_DELETE_PVR_FILE_ABORTED, 0, null);
			return;
		}
		
		// Interrupted Check!!!
		if (Thread.interrupted())
		{
			// This second check also clears the interrupt flag, because it uses
			// Thread.interrupted.
			this._mgr.post(Protocol.EVT_ON_DELETE_PVR_FILE_ABORTED, 0, null);
			notifyListener(RESULT_FAILED, null);
			return;
		}
		else
		{
			// Execute once
			result = api.deletePvrFile(this._mgr.get_session_id(), this._name ,this._mediaPath);
			
			_errorCode = api.get_error_code();
			if (result != 0)
			{
				// A failure other than invalid-session aborts at once, without posting an
				// E_API_DELETE_PVR_FILE error.
				if (_errorCode != Protocol.E_INVALID_SESSION)
				{
					this._mgr.post(Protocol.EVT_ON_DELETE_PVR_FILE_ABORTED, 0, null);
					notifyListener(RESULT_FAILED, null);
					return;
				}
				
				if (reconnectIfNeed(api) != 0)
				{
					this._mgr.post(Protocol.EVT_ON_DELETE_PVR_FILE_ABORTED, 0, null);
					return;
				}
				
				// The resend reads the session id from the manager again, which may have been
				// renewed by reconnectIfNeed.
				result = api.deletePvrFile(this._mgr.get_session_id(), this._name ,this._mediaPath);		
				_errorCode = api.get_error_code();
			}
		}
		
		// Reached after a first-try success or after the resend; only a failed resend gets here
		// with a nonzero result.
		if (result != 0)
		{
			this._mgr.post_error(Protocol.E_API_DELETE_PVR_FILE, result);
			this._mgr.post(Protocol.EVT_ON_DELETE_PVR_FILE_ABORTED, 0, null);
			notifyListener(RESULT_FAILED, null);
			return;
		}
		
		// The listener is called before the finished event is posted.
		notifyListener(RESULT_SUCCESS, null);
		this._mgr.post(Protocol.EVT_ON_DELETE_PVR_FILE_FINISHED, 0, null);
	}

	public boolean isRunning()
	{
		return _isRunning;
	}
}
