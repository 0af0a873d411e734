/*
 * Runs one EIT scan on a background thread, with the shared ProtocolManager supplying the client
 * id, holding the session id that every call after connect reads back, and receiving each progress
 * event and error code. It always opens its own connection, without checking whether the manager
 * already reports one. Results reach callers in two ways: events posted through the manager, and
 * an integer result sent to the optional Listener on the connect-failure, scan-failure and
 * finished paths. An interrupt while sleeping posts the aborted event instead.
 */
package com.obsavel.watchair.android.mobile.protocol.batch;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.EventsInformation;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.utils.Utils;

import java.util.ArrayList;

/**
 * Runs one EIT scan on a fresh connection. It starts the scan, polls its status every
 * PERIODIC_MILI ms until the status leaves 1 or the thread is interrupted, then fetches the events
 * into _events_info, disconnects and posts _events_info.
 */
public class EpgScanWorkerThread extends Thread {
    
    static final String TAG = "EpgScanWorkerThread";

    /**
     * Delay between status polls, in milliseconds. The thread sleeps before each poll, so a scan
     * whose status is 1 at the first three polls and something else at the fourth sleeps 4 × 2000
     * = 8000 ms before the events are fetched.
     */
    static final int PERIODIC_MILI = 2000;
    /**
     * Taken from ApplicationHelper at construction; holds the session id that every protocol call
     * after connect reads back.
     */
    ProtocolManager _mgr = null;

    ArrayList<ServiceInformation> _service_infos = null;
    /**
     * Receives the services copied out of the protocol's events. It is cleared at the start of
     * run, and it is the object posted with the finished event and returned by get_events_info.
     */
    EventsInformation _events_info = null;
    /**
     * Optional; while it is null, notifyListener does nothing.
     */
    Listener _listener = null;

    // OK
    public static final int RESULT_EIT_SCAN_FINISHED = 0;

    // NOK
    public static final int RESULT_UNKNOWN_ERROR = 1;
    public static final int RESULT_TIMEOUT = 2;
    public static final int RESULT_NO_SERVICE_LIST = 3;

    /**
     * run sends the listener only RESULT_API_FAILED_CONNECT, RESULT_API_FAILED_SCAN_EIT and, on
     * the completing path, RESULT_EIT_SCAN_FINISHED.
     */
    public static final int RESULT_API_FAILED_CONNECT = 4;
    public static final int RESULT_API_FAILED_GET_SERVICE_LIST = 5;
    public static final int RESULT_API_FAILED_SCAN_EIT = 6;
    public static final int RESULT_API_FAILED_GET_SCAN_EIT_STAUS = 7;
    public static final int RESULT_API_FAILED_GET_EVENTS_INFO = 8;
    public static final int RESULT_API_FAILED_DISCONNECT = 9;


    public interface Listener {
        public void onEpgScanFinished(int result);
    }

    /**
     * Reads the manager here, so ApplicationHelper must already hold a ProtocolManager before this
     * object is created.
     */
    public EpgScanWorkerThread(Listener listener) {
        _mgr = ApplicationHelper.getInstance().getProtocolMgr();

        _service_infos = new ArrayList<ServiceInformation>();
        _events_info = new EventsInformation();

        _listener = listener;
    }

    public void setListener(Listener listener) { _listener = listener; }
    
    /**
     * Runs on the calling thread, which is the worker thread for every call made from run.
     */
    public void notifyListener(int result) {
        if (_listener != null)
            _listener.onEpgScanFinished(result);
    }
    
    /**
     * Returns the field itself, not a copy, so its contents change while run clears and fills it.
     */
    public EventsInformation get_events_info() {
        return _events_info;
    }
             
    public void run() {
                      
        int res;
        // Posted before connecting, so manager listeners see a start even when connect then fails.
        _mgr.post(Protocol.EVT_ON_SCAN_EIT_STARTED, 0, null);
        Utils.LOGD(TAG, "EpgScanWorkerThread::run");
        _events_info.clear();
        
        try {
            
            // A new Protocol for each run; connect below always runs on it, whatever the manager's
            // connection state.
            Protocol api = _mgr.createProtocol();
            int reason = 0;
            
            //=====================================
            //===== 1. connect
            //=====================================  
            reason = api.connect(_mgr.get_client_id(), 1, Configs.PROTOCOL_TIMEOUT);
            // A failed connect posts the error and tells the listener, with no aborted event and
            // no disconnect.
            if (reason != 0) {
                _mgr.post_error(Protocol.E_API_CONNECT, reason);
                notifyListener(RESULT_API_FAILED_CONNECT);
                return;
            }
            
            //=====================================
            //===== 2. save session_id
            //=====================================  
            _mgr.set_session_id(api.get_session_id());
             _mgr.post(Protocol.EVT_ON_CONNECTED, 0, 0);
            
            Utils.LOGD(TAG, "EpgScanWorkerThread::[connect] - Done");
            

            // An interrupt at this point returns without posting an event or calling the listener.
            if (isInterrupted()) 
                return; // thread is interrupted.

            //=====================================
            //===== 4. scan eit
            //=====================================  
            String set_channel = "";
            int priority = 5;
            res = api.scanEIT(_mgr.get_session_id(), set_channel, priority);
            Utils.LOGD(TAG, "EpgScanWorkerThread::[scanEIT] - Done");
            // On failure the error is posted, then the listener is told, then the aborted event is
            // posted, in that order.
            if (res != 0) {
                _mgr.post_error(Protocol.E_API_SCAN_EIT, res);
                notifyListener(RESULT_API_FAILED_SCAN_EIT);
                _mgr.post(Protocol.EVT_ON_SCAN_EIT_ABORTED, 0, null);
                return;
            }
            
            // Polls until the status read after a poll is anything but 1. An interrupt during the
            // sleep throws into the catch below; one that arrives between polls ends the loop and
            // still fetches the events.
            while (!isInterrupted()) {

                Thread.sleep(PERIODIC_MILI);
                
                //=====================================
                //===== 5. Get EIT Scan Status
                //=====================================  
                res = api.getScanEITStatus(_mgr.get_session_id());
                
                Utils.LOGD(TAG, "EpgScanWorkerThread::[getScanEITStatus] - Done");
                
                // A failed status request is only posted as an error. The loop still reads
                // get_scan_eit_status and keeps polling while that value stays 1.
                if (res != 0) {
                    _mgr.post_error(Protocol.E_API_GET_SCAN_EIT_STATUS, res);
                } 
                    
                int status = api.get_scan_eit_status();
                if (status != 1) {
                    Utils.LOGD(TAG, "getScanEITStatus::getScanEITStatus is stoppted, reason[status=" + status + "]");

                    break;
                }

            }

            //=====================================
            //===== 6. get events information
            //=====================================
            res = api.getEventsInformation(_mgr.get_session_id());
            // A failed fetch does not stop the run: disconnect and the finished callback still
            // follow.
            if (res != 0) {
                _mgr.post_error(Protocol.E_API_GET_EVENT_INFORMATION, res);
            } else {
                EventsInformation events_info = api.get_events_information();
                // Services are copied one by one into this thread's own collection, so the object
                // posted later is _events_info, not the protocol's container.
                for (int i = 0; i < events_info.get_number_of_services(); i++)
                    _events_info.add_service(events_info.get_service(i));
            }
            
            //=====================================
            //===== 7. disconnect
            //===================================== 
            reason = api.disconnect(_mgr.get_session_id());
            // Posted whether or not disconnect succeeded; a failure only adds an error post after
            // it.
            _mgr.post(Protocol.EVT_ON_DISCONNECTED, 0, null);
            Utils.LOGD(TAG, "EpgScanWorkerThread::ProtocolSPC110[disconnect] - Done");
            if (reason != 0) {
                _mgr.post_error(Protocol.E_API_DISCONNECT, reason);
            }

            // _events_info holds the events fetched in step 6; a failed fetch is only posted as
            // an error and leaves it empty.
            _mgr.post(Protocol.EVT_ON_SCAN_EIT_FINISHED, 0, _events_info);

            // On this path the listener gets RESULT_EIT_SCAN_FINISHED even when the status
            // request, the fetch or the disconnect posted errors.
            notifyListener(RESULT_EIT_SCAN_FINISHED);

            return;

        } catch (InterruptedException e) {

            //
            // This is NOT runtime-exception.
            // the thread is stopped by another thread.
            // 

            e.printStackTrace();
            // Only the aborted event is posted here; no listener result is sent from this path.
            _mgr.post(Protocol.EVT_ON_SCAN_EIT_ABORTED, 0, null);

        }
    }

}
