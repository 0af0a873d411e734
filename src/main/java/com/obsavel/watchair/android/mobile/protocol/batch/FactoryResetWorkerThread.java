/*
 * Performs a device factory reset on a background thread through the shared ProtocolManager. When
 * the manager reports a connection, it reuses that session; otherwise it connects first and stores
 * the new session id on the manager. The outcome goes to the manager as posted events and to the
 * optional Listener as RESULT_SUCCESS or RESULT_FAILED. After a successful reset,
 * ApplicationHelper's own factoryReset runs, and only after the listener has been told.
 */
package com.obsavel.watchair.android.mobile.protocol.batch;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.utils.Utils;

public class FactoryResetWorkerThread extends Thread {

    static final boolean DEBUG = true;
    static final String TAG = "FactoryResetWorkerThread";
    
    ProtocolManager _mgr = null;
    Listener _listener = null;

    /**
     * work sends the listener only RESULT_SUCCESS and RESULT_FAILED.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_UNKNOWN_ERROR = 2;
    public static final int RESULT_TIMEOUT = 3;
    
    public interface Listener {
        public void onWorksFinished(int result);
    }

    public FactoryResetWorkerThread(Listener listener) { 
        _listener = listener;
        _mgr = ApplicationHelper.getInstance().getProtocolMgr();
    }
    
    public void setListener(Listener listener) { _listener = listener; }

    public void notifyListener(int result) {
        if (_listener != null)
            _listener.onWorksFinished(result);
    }

    public void run() {

        work();

    }
    
    private void work() {
        
        int res;
        _mgr.post(Protocol.EVT_ON_FACTORY_RESET_STARTED, 0, null);

        Protocol api = _mgr.createProtocol();
        
        //=====================================
        //===== 1. connect
        //=====================================  
        if (!_mgr.is_connected()) {
            // Reached only when the manager reports no connection; otherwise the reset uses the
            // session id already stored on the manager.
            res = api.connect(_mgr.get_client_id(), 1, Configs.PROTOCOL_TIMEOUT);
            if (res != 0) {
                _mgr.post_error(Protocol.E_API_CONNECT, res);
                notifyListener(RESULT_FAILED);
                return;
            }
            
            //=====================================
            //===== 2. save session_id
            //===================================== 
            _mgr.set_session_id(api.get_session_id());
            _mgr.post(Protocol.EVT_ON_CONNECTED, 0, api.get_session_id());
        }

        if (DEBUG) {
            Utils.LOGD(TAG, "[connect] - Done");
        }
        
        // An interrupt at this point returns with no event and no listener call.
        if (isInterrupted()) 
            return;
        
        //=====================================
        //===== 3. do factory reset
        //=====================================  
        res = api.factoryReset(_mgr.get_session_id());

        if (DEBUG) {
            Utils.LOGD(TAG, "[factoryReset] - Done");
        }
        
        // On failure the error is posted, then the aborted event, then RESULT_FAILED is reported.
        if (res != 0) {
            _mgr.post_error(Protocol.E_API_FACTORY_RESET, res);
            _mgr.post(Protocol.EVT_ON_FACTORY_RESET_ABORTED, 0, null);
            notifyListener(RESULT_FAILED);
        } else {
            _mgr.post(Protocol.EVT_ON_FACTORY_RESET_FINISHED, 0, null);
            notifyListener(RESULT_SUCCESS);
            
            // Runs after the finished event and the listener callback, so both see success before
            // the application-wide reset.
            ApplicationHelper.getInstance().factoryReset();
            return;
        }
       

    }
    
    
}
