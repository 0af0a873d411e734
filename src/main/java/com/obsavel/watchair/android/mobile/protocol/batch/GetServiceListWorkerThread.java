/*
 * Runs one background pass that makes sure a protocol session exists, asks for the service list at
 * the default location, then fetches details for each listed service. The shared ProtocolManager
 * holds the connection flag, the client id and the session id. When this thread has to connect, it
 * stores the new session id there before making any further call. Progress is reported only
 * through events posted on the manager: connected, list started, one found event per service
 * fetched, and list finished. A failed connect or list request posts an error instead.
 */
package com.obsavel.watchair.android.mobile.protocol.batch;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.protocol.BaseHelper;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.Service;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceList;

import java.util.ArrayList;

public class GetServiceListWorkerThread extends Thread {

	static final String LOG_TAG = "GetServiceWorkerThread";
	
	ProtocolManager _mgr = null;
	/**
	 * Details gathered during a run; emptied at the start of run so each pass begins with no
	 * entries.
	 */
	ArrayList<ServiceInformation>	_service_infos = null;
	
	public GetServiceListWorkerThread() {
		super();
		_mgr = ApplicationHelper.getInstance().getProtocolMgr();
		_service_infos = new ArrayList<ServiceInformation>();
		_service_infos.clear();
	}
	
	@Override
	public void run() {
		_service_infos.clear();
		// A fresh Protocol is built for each run; only the session id carries over between calls,
		// through the manager.
		Protocol api = _mgr.createProtocol();
        if( !_mgr.is_connected() ) {
            // A nonzero return counts as failure: it is posted with E_API_CONNECT and the run ends
            // with no started or finished event.
            int wait = api.connect(_mgr.get_client_id(), 1, Configs.PROTOCOL_TIMEOUT);
            if( wait != 0 ) {
            	_mgr.post_error(Protocol.E_API_CONNECT, wait);
            	return;
            } else {
            	_mgr.set_session_id(api.get_session_id());
            	_mgr.post(Protocol.EVT_ON_CONNECTED, 0, 0);
            }
        }
        _mgr.post(Protocol.EVT_ON_GET_SERVICE_LIST_STARTED, 0, 0);
        
        int wait = api.getServiceList( _mgr.get_session_id(), BaseHelper.DEFAULT_LOCATION );
        if( wait != 0 ) {
        	_mgr.post_error( Protocol.E_API_GET_SERVICE_LIST, wait );
        } else {
        	ServiceList service_list = api.get_service_list();
        	if( service_list == null ) {
        		_mgr.post(Protocol.EVT_ON_GET_SERVICE_LIST_FINISHED, 0, null);
          		return;
        	}
        	int nCount = service_list.get_number_of_services();
        	// isInterrupted does not clear the flag; an interrupt stops fetching further details,
        	// but the finished event below is still posted.
        	for( int i = 0; (i < nCount) && (Thread.currentThread().isInterrupted() == false); i ++ ) {
        		Service service = service_list.get_service(i);
        		// Null entries, entries with no unique id, and failed or null detail requests are
        		// all skipped silently, so fewer found events than nCount can be posted.
        		if( service == null ) {
        			// ignore
        		} else {
        			String service_id = service.get_unique_id();
        			if( service_id == null ) {
        				// ignore
        			} else {
        				wait = api.getServiceInformation( _mgr.get_session_id(), service_id );
                        if( wait == 0 ) {
                        	ServiceInformation service_info = api.get_service_info();
                        	if( service_info != null ) {
                        		_service_infos.add(service_info);
                        		_mgr.post(Protocol.EVT_ON_SERVICE_FOUND, 0, service_info);
                        	}
                        }        				
        			}
        		}
        	}
        	_mgr.post(Protocol.EVT_ON_GET_SERVICE_LIST_FINISHED, 0, null);
        }
        
        return;
	}
}
