/*
 * Performs a single remove-all-networks request on a background thread, then ends the session. It
 * connects through the shared ProtocolManager only when no connection is reported, then removes
 * all networks, then disconnects. If any step returns nonzero, a matching error and an aborted
 * event are posted and RESULT_FAILED goes to the listener. Only when every step returns 0 are the
 * finished event posted and RESULT_SUCCESS reported.
 */
package com.obsavel.watchair.android.mobile.protocol.batch;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.utils.Utils;

public class RemoveAllNetworksWorkerThread extends Thread {

	static final String TAG = "RemoveAllNetworksWorkerThread";
	static final boolean DEBUG = true;
	
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FAILED = 1;
	public static final int RESULT_UNKNOWN_ERROR = 2;
	public static final int RESULT_TIMEOUT = 3;

	public interface Listener {
		public void onWorksFinished(int status);
	}
	
	ProtocolManager _mgr = null;
	Listener _listener = null;
	
	
	public RemoveAllNetworksWorkerThread(Listener listener) {
		super();
		_listener = listener;
		_mgr = ApplicationHelper.getInstance().getProtocolMgr();
	}
	
	public void setListener(Listener listener) {
		_listener = listener;
	}
	
	/**
	 * The listener can be replaced through setListener; while it is null, results are dropped.
	 */
	public void notifyListener(int status) {
		if (_listener != null) {
			_listener.onWorksFinished(status);
		}
	}

	@Override
	public void run() {
		work();
	}
	
	private void work() {
		_mgr.post(Protocol.EVT_ON_REMOVE_ALL_NETWORKS_STARTED, 0, null);
		
		Protocol api = _mgr.createProtocol();
	    if( !_mgr.is_connected() ) {
	        int wait = api.connect(_mgr.get_client_id(), 1, Configs.PROTOCOL_TIMEOUT);
	        // A connect failure returns right after the error, with no aborted event following the
	        // started one.
	        if( wait != 0 ) {
	        	_mgr.post_error(Protocol.E_API_CONNECT, wait);
	        	notifyListener(RESULT_FAILED);
	        	return;
	        } else {
	        	_mgr.set_session_id(api.get_session_id());
	        	_mgr.post(Protocol.EVT_ON_CONNECTED, 0, api.get_session_id());
	        }
	    }
	    if (DEBUG) {
	    	Utils.LOGD(TAG, "[connect] - Done");
	    }
	    
	    // isInterrupted leaves the flag set. If the thread is interrupted here, it ends without
	    // reporting to the listener and without a finished or aborted event.
	    if (!isInterrupted()) {
		    int status = api.removeAllNetworks(_mgr.get_session_id());
		    if (DEBUG) {
		    	Utils.LOGD(TAG, "[removeAllNetworks] - Done");
		    }
		    if (status != 0) {
		    	_mgr.post_error(Protocol.E_API_REMOVE_ALL_NETWORKS, status);
		    	_mgr.post(Protocol.EVT_ON_REMOVE_ALL_NETWORKS_ABORTED, 0, null);
		    	notifyListener(RESULT_FAILED);
		    	return;
		    }
		    
		    // Disconnect runs only after a successful removal. The disconnected event is posted
		    // whether or not the disconnect call returned 0.
		    status = api.disconnect(_mgr.get_session_id());
		    _mgr.post(Protocol.EVT_ON_DISCONNECTED, 0, null);
		    if (DEBUG) {
		    	Utils.LOGD(TAG, "[disconnect] - Done");
		    }
		    if (status != 0) {
		    	_mgr.post_error(Protocol.E_API_DISCONNECT, status);
		    	_mgr.post(Protocol.EVT_ON_REMOVE_ALL_NETWORKS_ABORTED, 0, null);
		    	notifyListener(RESULT_FAILED);
		    	return;
		    }
		    
		    _mgr.post(Protocol.EVT_ON_REMOVE_ALL_NETWORKS_FINISHED, 0, null);
		    notifyListener(RESULT_SUCCESS);
	    }
	}
}
