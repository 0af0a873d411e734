/*
 * Runs a full channel scan on its own thread and reports progress to a listener and to the
 * manager. run always opens a fresh connection, stops streaming if it is active, and starts a scan
 * over the application's ATSC frequency list. It then polls the status about once a second,
 * posting a progress event and calling onDtvScanProgress on each poll. The loop ends at progress
 * 100 (after stopScan), on a failed status query, when the manager stops reporting a scan, or on
 * an interrupt; every one of these exits sends RESULT_SCAN_FINISHED. A failed connect or a failed
 * scan start sends RESULT_SCAN_FAILED instead.
 */
package com.obsavel.watchair.android.mobile.protocol.batch;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.protocol.BaseHelper;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.ScanStatus;
import com.obsavel.watchair.android.mobile.utils.Utils;

public class DtvScanWorkerThread extends Thread 
{
	static final String TAG = "DtvScanWorkerThread";
	static final boolean DEBUG = false;
    
	/* Result of task */
	public static final int RESULT_SCAN_FINISHED	= 0;
	public static final int RESULT_SCAN_PROGRESS	= 1;
	public static final int RESULT_SCAN_NO_SERVICE	= 2;
	public static final int RESULT_SCAN_FAILED		= 3;
	public static final int RESULT_UNKNOWN_ERROR	= 4;
	public static final int RESULT_TIMEOUT			= 5;
	
	ProtocolManager 			_mgr			= null;
	DtvScanWorkerThread.Listener	_listener		= null;
	
	private int _errorCode	= 0;
	
	public static interface Listener
	{
		public void onDtvScanFinished(int result);
		public void onDtvScanProgress(int progress, int servicesFound);
	}
	
	public DtvScanWorkerThread(DtvScanWorkerThread.Listener listener)
	{
        this._mgr           = ApplicationHelper.getInstance().getProtocolMgr();
		this._listener		= listener;
	}
	
	public void setListener(DtvScanWorkerThread.Listener listener)
	{
		this._listener = listener;
	}
	
	/**
	 * arg1 and arg2 are used only for progress, carrying the progress value and the count of
	 * services found. For example, what = RESULT_SCAN_FAILED with zeros becomes
	 * onDtvScanFinished(3).
	 */
	private void notifyListener(int what, int arg1, int arg2)
	{
		if (this._listener != null)
		{
			switch (what)
			{
				case RESULT_SCAN_PROGRESS:
					this._listener.onDtvScanProgress(arg1, arg2);
					break;
				default:
					this._listener.onDtvScanFinished(what);
					break;
			}
		}
	}
	
	/**
	 * Connects only when the manager has no connection, and on failure reports RESULT_SCAN_FAILED
	 * to the listener before returning the nonzero result.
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
				notifyListener(RESULT_SCAN_FAILED, 0, 0);
				return result;
			}
			this._mgr.set_session_id(api.get_session_id());
			this._mgr.post(Protocol.EVT_ON_CONNECTED, 0, api.get_session_id());
		}
		
		return result;
	}
	
	private int reconnectIfNeed(Protocol api)
	{
		// Returns nonzero only when a reconnect after invalid-session fails with another error; in
		// that case it also sends RESULT_SCAN_FAILED.
		int result = 0;
		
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
						notifyListener(RESULT_SCAN_FAILED, 0, 0);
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
		int result = 0;
		final Protocol api = _mgr.createProtocol();
		
		Utils.LOGD(TAG,"DtvScanWorkerThread::run:: Start"); 

		// A disconnected event is posted and a new connection is opened even when the manager
		// already reports one, so the scan always runs on a freshly issued session id.
		_mgr.post(Protocol.EVT_ON_DISCONNECTED, 0, null);

		// Connect protocol layer
		result = api.connect(this._mgr.get_client_id()		 ,
							1	 ,
							Configs.PROTOCOL_TIMEOUT );
		if (result != 0)
		{
			_mgr.post_error(Protocol.E_API_CONNECT, result);
			notifyListener(RESULT_SCAN_FAILED, 0, 0);
			Utils.LOGD(TAG,"DtvScanWorkerThread::run:: Exit[REQ_CONNECT]");
			return;
		}
		_mgr.set_session_id(api.get_session_id());
		_mgr.post(Protocol.EVT_ON_CONNECTED, 0, _mgr.get_session_id());
		
		// stop streaming data
		if (_mgr.is_streaming() == true)
		{
			result = api.stopStreamingData(_mgr.get_session_id());
			if (result != 0)
			{
				this._mgr.post_error(Protocol.E_API_STOP_STREAMING_DATA, result);
			}
			this._mgr.post(Protocol.EVT_ON_STREAMING_FINISHED, 0, null);
		}
		
		// Start Scan
		result = api.startScan(this._mgr.get_session_id(),
							   1, 
							   ApplicationHelper.getInstance().getATSCFrequencies()		,
							   BaseHelper.DEFAULT_LOCATION);
		// A failed start returns before the loop, so the listener gets RESULT_SCAN_FAILED and
		// never RESULT_SCAN_FINISHED.
		if (result != 0)
		{
			_mgr.post_error(Protocol.E_API_START_SCAN, result);
			notifyListener(RESULT_SCAN_FAILED, 0, 0);
			Utils.LOGD(TAG,"DtvScanWorkerThread::run:: Exit");
			return;
		}
		
		_mgr.post(Protocol.EVT_ON_SCAN_STARTED, 0, 0);

		// Poll the scan status once a second
		while (Thread.currentThread().isInterrupted() == false)
		{
			// The sleep comes first, so the first status query runs about one second after the
			// scan starts.
			Utils.sleep(1000);
			result = api.getScanStatus(this._mgr.get_session_id());
			// A failed status query ends the loop with a scan-finished event, and the listener
			// still receives RESULT_SCAN_FINISHED afterward.
			if (result != 0)
			{
				this._mgr.post_error(Protocol.E_API_GET_SCAN_STATUS, result);
				this._mgr.post(Protocol.EVT_ON_SCAN_FINISHED, 0, null);
				break;
			}
			// The status object returned here is the one filled in by the getScanStatus call just
			// above.
			ScanStatus scan_status = api.get_scan_status();
			this._mgr.post(Protocol.EVT_ON_SCAN_PROGRESS, 0, scan_status);
			notifyListener(RESULT_SCAN_PROGRESS, scan_status.get_progress(),
						   scan_status.get_number_of_services_found());
			// For example, a poll that reports 100 calls stopScan; if stopScan fails, the error is
			// posted, but the finished event still carries this last status.
			if (scan_status.get_progress() >= 100)
			{
				// stopScan()
				result = api.stopScan(this._mgr.get_session_id(), 0, 1);
				if (result != 0)
				{
					Utils.LOGD(TAG," stopScan is FAILED");
					this._mgr.post_error(Protocol.E_API_STOP_SCAN, result);
				}
				Utils.LOGD(TAG," Scanning is finished successfully");
				this._mgr.post(Protocol.EVT_ON_SCAN_FINISHED, 0, scan_status);
				break;
			}
			// The loop also stops when the manager no longer reports scanning; this thread then
			// neither calls stopScan nor posts a finished event.
			if(_mgr.is_scanning() == false)
			{
				Utils.LOGD(TAG," Scanning status is OFF");
				break;
			}
		}
		
		// Every exit from the loop reaches this line, including an interrupt and a failed status
		// query.
		notifyListener(RESULT_SCAN_FINISHED, 0, 0);
		Utils.LOGD(TAG,"DtvScanWorkerThread::run:: Finished"); 
	}
}
