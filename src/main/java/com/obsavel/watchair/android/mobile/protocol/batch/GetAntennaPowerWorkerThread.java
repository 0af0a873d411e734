/*
 * Reads the antenna setting from the device on a background thread. It uses the shared
 * ProtocolManager's session when the manager reports a connection; otherwise it connects and
 * stores the new session id there. The Listener gets a result code plus the value from
 * getLnaOnOff, with -1 in place of that value whenever the connect or the request failed. Progress
 * and errors are also posted through the manager.
 */
package com.obsavel.watchair.android.mobile.protocol.batch;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.utils.Utils;

public class GetAntennaPowerWorkerThread extends Thread {

    static final boolean DEBUG = true;
    static final String TAG = "GetAntennaPowerWorkerThread";
    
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
        public void onGetAntennaPowerFinished(int res, int onOff);
    }

    public GetAntennaPowerWorkerThread(Listener listener) { 
        _listener = listener;
        _mgr = ApplicationHelper.getInstance().getProtocolMgr();
    }
    
    public void setListener(Listener listener) { _listener = listener; }

    public void notifyListener(int res, int onOff) {
        if (_listener != null)
            _listener.onGetAntennaPowerFinished(res, onOff);
    }

    public void run() {

        work();

    }
    
    private void work() {
        
        int res;
        
        _mgr.post(Protocol.EVT_ON_GET_ANTENNA_POWER_STARTED, 0, null);

        Protocol api = _mgr.createProtocol();
        
        //=====================================
        //===== 1. connect
        //=====================================  
        if (!_mgr.is_connected()) {
            // Reached only when the manager reports no connection; otherwise the request uses the
            // session id already stored on the manager.
            res = api.connect(_mgr.get_client_id(), 1, Configs.PROTOCOL_TIMEOUT);
            if (res != 0) {
                _mgr.post_error(Protocol.E_API_CONNECT, res);
                notifyListener(RESULT_FAILED, -1);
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
        
        // An interrupt at this point returns without a listener call.
        if (isInterrupted()) 
            return;
        
        //=====================================
        //===== 3. get antenna power
        //=====================================  
        res = api.getAntennaPower(_mgr.get_session_id());

        if (DEBUG) {
            Utils.LOGD(TAG, "[getAntennaPower] - Done");
        }
        
        // On failure, error 2002 is posted carrying res, then event 6103, before RESULT_FAILED and
        // -1 reach the listener. On success, event 6102 is posted and the getLnaOnOff value is
        // passed on unchanged.
        if (res != 0) {

            _mgr.post_error(2002, res);
            _mgr.post(6103, 0, null);
            notifyListener(RESULT_FAILED, -1);

        } else {
            
            // Read from api only after getAntennaPower returned 0.
            int lnaOnOff = api.getLnaOnOff();
            _mgr.post(6102, 0, null);
            notifyListener(RESULT_SUCCESS, lnaOnOff);
           
        }

    }
    
    
}
