/*
 * Runs one add-recording request on its own thread against the ProtocolManager and reports the
 * outcome to a listener and to the manager's event queue. run marks the thread busy and calls
 * work. work posts a started event, connects through waitConnect if the manager has no connection,
 * checks for an interrupt, then sends the request with the stored parameters. If the request fails
 * with the invalid-session error, reconnectIfNeed opens a new session and the request is sent one
 * more time; any other failure ends with an aborted event and RESULT_FAILED.
 */
package com.obsavel.watchair.android.mobile.protocol.batch;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.utils.Utils;

public class AddRecordingWorkerThread extends Thread
{
	static final String TAG = "AddRecordingWorkerThread";
	static final boolean DEBUG = true;
    
	/* Result of task */
	public static final int RESULT_SUCCESS			= 0;
	public static final int RESULT_FAILED			= 1;
	public static final int RESULT_UNKNOWN_ERROR	= 2;
	public static final int RESULT_TIMEOUT			= 3;
	
	/**
	 * Fetched once in the constructor from the application singleton, the same way every worker in
	 * this package gets it; the session id and connection state are read from it and written back
	 * to it.
	 */
	ProtocolManager				_mgr			= null;
	AddRecordingWorkerThread.Listener _listener	= null;
	
	// REQ_ADD_RECORDING
	private String				_frequency		;
	private String				_channeltsid	;
	private String				_sourceId		;
	private String				_uniqueid		;
	private String				_vpid			;
	private String				_apid			;
	private String				_apid2			;
	private int					_priority		;
	private int					_force			;
	private int					_utcTimeOffset	;
	private long				_startUtcTime	;
	private long				_stopUtcTime	;
	private String				_mediaPath		;
	private String				_userParams		;
	
	/**
	 * True from the start to the end of run, and false before the thread starts and after work
	 * returns.
	 */
	private boolean 	_isRunning		= false;
	/**
	 * Holds the protocol error code copied after a failed connect or after each addRecording call,
	 * and stays 0 until one of those happens; it is handed to the listener with every result.
	 */
	private int			_errorCode		= 0;
	
	public AddRecordingWorkerThread(AddRecordingWorkerThread.Listener listener, 
									String frequency, 
									String channeltsid, 
									String sourceId, 
									String uniqueid, 
									String vpid, 
									String apid, 
									String apid2, 
									int priority, 
									int force, 
									int utcTimeOffset, 
									long startUtcTime, 
									long stopUtcTime, 
									String mediaPath, 
									String userParams)
	{
		// The listener may be null, in which case notifyListener does nothing. The manager is
		// looked up here, on the thread that builds the worker, not on the worker thread.
		this._listener			= listener;
        this._mgr           	= ApplicationHelper.getInstance().getProtocolMgr();
		
		this._frequency			= frequency		;
		this._channeltsid		= channeltsid	;
		this._sourceId			= sourceId		;
		this._uniqueid			= uniqueid		;
		this._vpid				= vpid			;
		this._apid				= apid			;
		this._apid2				= apid2			;
		this._priority			= priority		;
		this._force				= force			;
		this._utcTimeOffset		= utcTimeOffset	;
		this._startUtcTime		= startUtcTime	;
		this._stopUtcTime		= stopUtcTime	;
		this._mediaPath			= mediaPath		;
		this._userParams		= userParams	;
	}
	
	/**
	 * Called on the worker thread with the result code, the last protocol error code, and data,
	 * which is the record id on success and null on failure.
	 */
	public static interface Listener
	{
		public void onAddRecordingFinished(int result, int ErrorCode, Object data);
	}
	
	public void setListener(AddRecordingWorkerThread.Listener listener)
	{
		this._listener = listener;
	}
	
	public void notifyListener(int result, Object data)
	{
		if (this._listener != null)
		{
			this._listener.onAddRecordingFinished(result, getErrorCode(), data);
		}
	}
	
	/**
	 * Connects only when the manager reports no connection, and otherwise returns 0 without
	 * touching the network. On failure it records the error code, posts a connect error, tells the
	 * listener RESULT_FAILED and returns the nonzero result, so a caller must not notify again. On
	 * success the new session id goes into the manager, and every later get_session_id call uses
	 * it.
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
		Utils.LOGD(TAG, "[connect] - Done");
		
		return result;
	}
	
	/**
	 * Acts only when the last protocol error is 102. If connect fails again with 102, no session
	 * id is stored and the listener is not told.
	 */
	private int reconnectIfNeed(Protocol api)
	{
		int result = 0;
		
		// Returns nonzero only when the reconnect fails with an error other than invalid-session;
		// the error has then been posted and the listener told RESULT_FAILED. Every other outcome
		// returns 0, including no error, a different error, and a reconnect that fails again with
		// invalid-session, so the caller goes on to resend the request.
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
					// Storing the new id here is what lets the resent request in work pick it up
					// from the manager.
					this._mgr.set_session_id(api.get_session_id());
					this._mgr.post(Protocol.EVT_ON_CONNECTED, 0, api.get_session_id());
				}
			}
			Utils.LOGD(TAG, "[re-connect] - Done");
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
		
		// post->addRecording: start => go
		this._mgr.post(Protocol.EVT_ON_ADD_RECORDING_STARTED, 0, null);

		// A new Protocol object is made for each run; the error code, session id and record id
		// read later come from this instance only.
		final Protocol api = this._mgr.createProtocol();

		// Connect protocol layer
		result = waitConnect(api);
		// waitConnect has already told the listener on failure, so only the aborted event is
		// posted here.
		if (result != 0)
		{
			this._mgr.post(Protocol.EVT_ON_ADD_RECORDING_ABORTED, 0, null);
			return;
		}
		
		// Interrupted Check!!!
		if (Thread.interrupted())
		{
			// Thread.interrupted also clears the interrupt flag. An interrupt that arrives before
			// the request is sent stops the run with an aborted event and RESULT_FAILED.
			this._mgr.post(Protocol.EVT_ON_ADD_RECORDING_ABORTED, 0, null);
			notifyListener(RESULT_FAILED, null);
			return;
		}

		// Execute Command
		result = api.addRecording(this._mgr.get_session_id()	,					
								  _frequency				,					//java.lang.String frequency
								  _channeltsid				,					//java.lang.String channel_tsid
								  _sourceId					,					//java.lang.String source_id
								  _uniqueid					,					//java.lang.String unique_id
								  _vpid						,					//java.lang.String vpid
								  _apid						,					//java.lang.String apid
								  _apid2					,					//java.lang.String apid2
								  _priority					,					//int priority
								  _force					,					//int force
								  _utcTimeOffset			,					//int utc_time_offset
								  _startUtcTime				,					//long start_utc_time
								  _stopUtcTime				,					//long stop_utc_time
								  _mediaPath				,					//java.lang.String media_path
								  _userParams);										//java.lang.String user_params
		// The error code is read right after the call; reconnectIfNeed reads it again from the
		// same api instance to decide whether to reconnect.
		_errorCode = api.get_error_code();
		if (result != 0)
		{
			// Only the invalid-session error leads to a retry. Any other failure aborts at once
			// and does not post an E_API_ADD_RECORDING error.
			if (_errorCode != Protocol.E_INVALID_SESSION)
			{
				this._mgr.post(Protocol.EVT_ON_ADD_RECORDING_ABORTED, 0, null);
				notifyListener(RESULT_FAILED, null);
				return;
			}
			// Nonzero only when the reconnect failed with another error, and in that case the
			// listener has already been told.
			if (reconnectIfNeed(api) != 0)
			{
				this._mgr.post(Protocol.EVT_ON_ADD_RECORDING_ABORTED, 0, null);
				return;
			}
			// This is the second and last attempt. It reads the session id from the manager again,
			// which reconnectIfNeed may have just replaced.
			result = api.addRecording(this._mgr.get_session_id()	,					
									  _frequency				,					//java.lang.String frequency
									  _channeltsid				,					//java.lang.String channel_tsid
									  _sourceId					,					//java.lang.String source_id
									  _uniqueid					,					//java.lang.String unique_id
									  _vpid						,					//java.lang.String vpid
									  _apid						,					//java.lang.String apid
									  _apid2					,					//java.lang.String apid2
									  _priority					,					//int priority
									  _force					,					//int force
									  _utcTimeOffset			,					//int utc_time_offset
									  _startUtcTime				,					//long start_utc_time
									  _stopUtcTime				,					//long stop_utc_time
									  _mediaPath				,					//java.lang.String media_path
									  _userParams);										//java.lang.String user_params
			
			_errorCode = api.get_error_code();
		}
		
		Utils.LOGD(TAG, "[addRecording] Done, errorCode[" + _errorCode + "]");
		
		// Reached with a failed resend, for example invalid-session on both attempts; the
		// add-recording error is posted with the protocol result code.
		if (result != 0)
		{
			this._mgr.post_error(Protocol.E_API_ADD_RECORDING, result);
			this._mgr.post(Protocol.EVT_ON_ADD_RECORDING_ABORTED, 0, null);
			notifyListener(RESULT_FAILED, null);
			return;
		}
		
		// post->addRecording: finished successfully
		notifyListener(RESULT_SUCCESS, api.getRecordId());
		// The listener is called before the finished event is posted; the record id comes from the
		// api instance that made the successful call.
		this._mgr.post(Protocol.EVT_ON_ADD_RECORDING_FINISHED, 0, null);
	}

	public boolean isRunning()
	{
		return _isRunning;
	}
	
	/**
	 * Returns 0 if no connect has failed and no request has been made yet.
	 */
	public int getErrorCode()
	{
		return _errorCode;
	}
}
