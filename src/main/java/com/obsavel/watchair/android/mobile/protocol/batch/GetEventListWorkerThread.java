/*
 * Fetches the device's current event list once on a background thread and copies it into this
 * thread's EventsInformation. getEventList reuses the ProtocolManager's session when the manager
 * reports a connection; otherwise it connects and stores the new session id there, and every later
 * call reads that id back. Each non-null service is posted to the manager as it is copied. The
 * full collection is posted at the end, before the Listener gets RESULT_GET_EVENT_LIST_FINISHED.
 * There is no status polling and no disconnect.
 */
package com.obsavel.watchair.android.mobile.protocol.batch;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.EITService;
import com.obsavel.watchair.android.mobile.protocol.storage.EventsInformation;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.utils.Utils;

import java.util.ArrayList;

public class GetEventListWorkerThread extends Thread { 
 
    static final int PERIODIC_MILI = 2000;
    static final String TAG = "GetEventListWorkerThread";
    
    private final boolean DEBUG = false;
    
    ProtocolManager _mgr = null;

    ArrayList<ServiceInformation> _service_infos = null;
    /**
     * Filled by getEventList and cleared at the start of each call; get_events_info returns this
     * same object.
     */
    EventsInformation _events_info = null;
    Listener _listener = null;

    // OK
    public static final int RESULT_GET_EVENT_LIST_FINISHED = 0;

    // NOK
    public static final int RESULT_UNKNOWN_ERROR = 1;
    public static final int RESULT_TIMEOUT = 2;

    public static final int RESULT_API_FAILED_CONNECT = 3;
    /**
     * getEventList sends the listener only RESULT_API_FAILED_CONNECT,
     * RESULT_API_FAILED_GET_EVENTS_LIST and RESULT_GET_EVENT_LIST_FINISHED.
     */
    public static final int RESULT_API_FAILED_GET_EVENTS_LIST = 4;

    public interface Listener {
        public void onEventGetEventList(int result);
    }

    public GetEventListWorkerThread(Listener listener) {
        _mgr = ApplicationHelper.getInstance().getProtocolMgr();
        _service_infos = new ArrayList<ServiceInformation>();
        _events_info = new EventsInformation();

        _listener = listener;
    }

    public void setListener(Listener listener) { _listener = listener; }

    public void notifyListener(int result) {
        if (_listener != null)
            _listener.onEventGetEventList(result);
    }
    
    /**
     * Returns the field itself, so callers see it being cleared and refilled while getEventList
     * runs.
     */
    public EventsInformation get_events_info() {
        return _events_info;
    }

    public void run() {
    	Utils.LOGD(TAG, "Thread Start!");
    	getEventList();
    	Utils.LOGD(TAG, "Thread Finish!");
    }
   
    /**
     * Public, so it can also be called directly on another thread; isInterrupted below then tests
     * this Thread object's flag, not the caller's.
     */
    public void getEventList(){
    	
    	
    	
    	 int res;
         _mgr.post(Protocol.EVT_ON_GET_EVENT_LIST_STARTED, 0, null);
         // Clearing before the fetch means a repeat call replaces the earlier list rather than
         // appending to it.
         _events_info.clear();
         Protocol api = _mgr.createProtocol();
         
         //=====================================
         //===== 1. connect
         //=====================================  
         if (!_mgr.is_connected()) {
        	 
        	 res = api.connect(_mgr.get_client_id(), 1, Configs.PROTOCOL_TIMEOUT);
             if (res != 0) {
                 _mgr.post_error(Protocol.E_API_CONNECT, res);
                 notifyListener(RESULT_API_FAILED_CONNECT);
                 return;
             }
             
             //=====================================
             //===== 2. save session_id
             //===================================== 
             _mgr.set_session_id(api.get_session_id());
             _mgr.post(Protocol.EVT_ON_CONNECTED, 0, api.get_session_id());
         	}

         Utils.LOGD(TAG, "ProtocolSPC110[connect] - Done");
         
         
         
         // An interrupt at this point returns with no event and no listener call.
         if (isInterrupted()) 
             return; // thread is interrupted.
         
         
         //=====================================
         //===== 4. get event list
         //===================================== 
         res = api.getEventList(_mgr.get_session_id());

         Utils.LOGD(TAG, "ProtocolSPC110[getEventList] - Done");
         
         // On failure the error is posted, then the listener gets
         // RESULT_API_FAILED_GET_EVENTS_LIST, then the aborted event is posted.
         if (res != 0) {
             _mgr.post_error(Protocol.E_API_GET_EVENT_LIST, res);
             notifyListener(RESULT_API_FAILED_GET_EVENTS_LIST);
             _mgr.post(Protocol.EVT_ON_GET_EVENT_LIST_ABORTED, 0, null);
             return;
         } 
         
         EventsInformation events_info =  api.get_events_information();
         // A null result is not treated as an error: the loop is skipped and the empty collection
         // is posted as finished.
         if (events_info != null) {
             
             for (int i = 0; i < events_info.get_number_of_services(); i++) {
                 EITService eit_service = events_info.get_service(i);
                 // Null entries are skipped. For example, 5 services with one null give 4 found
                 // events and 4 stored services.
                 if (eit_service != null) {
                     _events_info.add_service(eit_service);
                     _mgr.post(Protocol.EVT_ON_SCAN_EIT_FOUND, 0, eit_service);
                 }
             }
         }
         // Posted after every per-service found event, with the collection this thread owns.
         _mgr.post(Protocol.EVT_ON_GET_EVENT_LIST_FINISHED, 0, _events_info);

         notifyListener(RESULT_GET_EVENT_LIST_FINISHED);

         return;
    	
    }
    

   
}
