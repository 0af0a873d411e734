/*
 * Reads the service list from the device once on a background thread. Each service is copied into
 * _service_infos and reported both as a manager event and through the five-callback Listener. run
 * first signals the start, connects through waitConnect only when the shared ProtocolManager
 * reports no connection, then requests the list, retrying once after an invalid-session error by
 * way of reconnectIfNeed. When a listener is set, every path ends with exactly one of the
 * finished, aborted or failed callbacks.
 */
package com.obsavel.watchair.android.mobile.protocol.batch;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;

import java.util.ArrayList;
import java.util.List;

public class GetServiceInformationListWorkerThread extends Thread {
    
    static final String TAG = "GetServiceWorkerThread";

    static final boolean DEBUG = false;
    
    ProtocolManager _mgr = null;  
    Listener _listener = null;
    /**
     * Cleared at the start of run and filled with the non-null services in list order.
     */
    ArrayList<ServiceInformation> _service_infos = null;
    
    /**
     * Selectors for notifyListener; each maps to one Listener method, and any other value calls
     * nothing.
     */
    public static final int WORK_STARTED = 0;
    public static final int WORK_FOUND = 1;
    public static final int WORK_FINISHED = 2;
    public static final int WORK_ABORTED = 3;
    public static final int WORK_FAILED = 4;

    /**
     * The last protocol error code seen by run, waitConnect or reconnectIfNeed; run uses it to
     * decide whether a failed request gets one retry.
     */
    private int _errorCode = 0;
    
    public interface Listener {
        public void onGetServiceInformationStarted();
        public void onGetServiceInformationFound(Object info);
        public void onGetServiceInformationFinished();
        public void onGetServiceInformationAborted();
        public void onGetServiceInformationFailed();
    }

    public GetServiceInformationListWorkerThread(Listener listener) {
        _mgr = ApplicationHelper.getInstance().getProtocolMgr();
        _listener = listener;
        _service_infos = new ArrayList<ServiceInformation>();
        _service_infos.clear();
    }

    public void setListener(Listener listener) { _listener = listener; }

    /**
     * info is passed on only for WORK_FOUND; the other callbacks take no argument.
     */
    private void notifyListener(int what, Object info) {

        if (_listener != null) {            
            switch (what) {
                case WORK_STARTED:
                    _listener.onGetServiceInformationStarted();
                    break;

                case WORK_FOUND:
                    _listener.onGetServiceInformationFound(info);
                    break;

                case WORK_FINISHED:
                    _listener.onGetServiceInformationFinished();
                    break;

                case WORK_ABORTED:
                    _listener.onGetServiceInformationAborted();
                    break;
                    
                case WORK_FAILED:
                    _listener.onGetServiceInformationFailed();
                    break;
            }            
        }
    }

    /**
     * Connects only when the manager has no session. On failure it reports WORK_FAILED; run then
     * stops without further callbacks.
     */
    private int waitConnect(Protocol api) {
        int res = 0;
        if (!_mgr.is_connected()) {
            res = api.connect(_mgr.get_client_id(), 1, Configs.PROTOCOL_TIMEOUT);
            if (res != 0) {
                _errorCode = api.get_error_code();
                _mgr.post_error(Protocol.E_API_CONNECT, res);
                notifyListener(WORK_FAILED, null);
                return res;
            }
            _mgr.set_session_id(api.get_session_id());
            _mgr.post(Protocol.EVT_ON_CONNECTED,
                    0, api.get_session_id());
        } 
        return res;        
    }

    /**
     * Only error code 102 triggers a reconnect. A reconnect that fails with 102 stores no session
     * id; any other failure reports WORK_FAILED.
     */
    private int reconnectIfNeed(Protocol api) {
        int res = 0;
        int code = api.get_error_code();
        if (code != 0) {
            // 102: invalid session
            if (code == Protocol.E_INVALID_SESSION) {
                _mgr.post(Protocol.EVT_ON_DISCONNECTED, 0, null);
                res = api.connect(_mgr.get_client_id(), 1, Configs.PROTOCOL_TIMEOUT);

                if (res != 0) {
                    _errorCode = api.get_error_code();
                    if (_errorCode != Protocol.E_INVALID_SESSION) {
                        _mgr.post_error(Protocol.E_API_CONNECT, res);
                        notifyListener(WORK_FAILED, null);
                        return res;
                    }
                } else {
                    _mgr.set_session_id(api.get_session_id());
                    _mgr.post(Protocol.EVT_ON_CONNECTED, 0, api.get_session_id());
                }
            }
        }
        // Also reached when the reconnect fails with 102, so run then retries the request with the
        // session id already on the manager.
        return 0;        
    }

    public void run() {

        _service_infos.clear();

        notifyListener(WORK_STARTED, null);

        //========================================
        //======== 1. 연결한다
        //========================================

        Protocol api = _mgr.createProtocol();

        // connect
        if (waitConnect(api) != 0) {
            return;
        }

        // Thread.interrupted() tests the current thread and clears its flag, so the isInterrupted
        // checks in the copy loop below do not see this same interrupt.
        if (Thread.interrupted()) {
            _mgr.post(Protocol.EVT_ON_STOP_RECORDING_ABORTED, 0, null);
            notifyListener(WORK_FAILED, null);
            return;
        } 

        //========================================
        //======== 2. get service information list
        //========================================
        _mgr.post(Protocol.EVT_ON_GET_SERVICE_LIST_STARTED,
                0, 0);

        // Uses the session id stored on the manager, either the one waitConnect just saved or one
        // from an earlier connection.
        int res = api.getServiceInformationList(_mgr.get_session_id());
        
        _errorCode = api.get_error_code();
        
        // After a 102 retry, a failed retry ends with 5123 and WORK_FAILED.
        if (res != 0) {
            if (_errorCode == Protocol.E_INVALID_SESSION) {
                // When reconnectIfNeed returns non-zero, it has already posted the connect error
                // and reported WORK_FAILED, so only the aborted event is added here.
                if (reconnectIfNeed(api) != 0) {
                    _mgr.post(Protocol.EVT_ON_GET_SERVICE_LIST_ABORTED,
                            0, null);
                    return;
                }
                // Only one retry is made; no further reconnect follows a second failure.
                res = api.getServiceInformationList(_mgr.get_session_id());
                _errorCode = api.get_error_code();
                if (res != 0) {
                    _mgr.post(Protocol.EVT_ON_GET_SERVICE_LIST_ABORTED,
                            0, null);
                    notifyListener(WORK_FAILED, null);
                    return;
                }
            } else {
                // Any error other than 102 ends the run at once, with no retry and no error post,
                // only the aborted event and WORK_FAILED.
                _mgr.post(Protocol.EVT_ON_GET_SERVICE_LIST_ABORTED,
                        0, null);
                notifyListener(WORK_FAILED, null);
                return;
            }
        }

        List<ServiceInformation> service_list = api.get_service_info_list();
        // A null or empty list is not treated as an error: it goes straight to the finished event
        // and WORK_FINISHED with no found callbacks.
        if (service_list != null && service_list.size() > 0) {

            for (int i = 0; i < service_list.size(); i++) {

                // An interrupt stops the copy and reports WORK_ABORTED instead of finishing.
                if (Thread.currentThread().isInterrupted()) {
                    _mgr.post(Protocol.EVT_ON_GET_SERVICE_LIST_ABORTED,
                            0, null);
                    notifyListener(WORK_ABORTED, null);
                    return;
                }

                ServiceInformation service_info = service_list.get(i);
                // Null entries are skipped without a callback. For a list of 4 with one null,
                // listeners get 3 WORK_FOUND calls and _service_infos ends with 3 entries.
                if (service_info != null) {
                    _service_infos.add(service_info);
                    _mgr.post(Protocol.EVT_ON_SERVICE_FOUND,
                                    0, service_info);

                    notifyListener(WORK_FOUND, service_info);
                }
            }
            
            // Reached only when the copy loop runs to its end without an interrupt.
            _mgr.post(Protocol.EVT_ON_GET_SERVICE_LIST_FINISHED,
                    0, null);
            
            notifyListener(WORK_FINISHED, null);
            
        } else {
            _mgr.post(Protocol.EVT_ON_GET_SERVICE_LIST_FINISHED,
                    0, null);
            notifyListener(WORK_FINISHED, null);
        }
        

    }

}
