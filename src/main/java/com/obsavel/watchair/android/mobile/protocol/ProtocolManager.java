/*
 * Acts as a facade that owns one MML10Helper and one ProtocolMML10 and forwards snake_case calls
 * to the helper. When there is no helper, each call does nothing or returns null, false or
 * Protocol.E_UNKNOWN. createProtocol hands out the same ProtocolMML10 each time after refreshing
 * its host address and ids. After deinitialize both references are null and every forwarding call
 * takes its no-helper branch.
 */
package com.obsavel.watchair.android.mobile.protocol;

import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.ProtocolMML10;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.Utils;

import java.util.List;

public class ProtocolManager {

	static final String TAG = "ProtocolManager";
	
	public final static int PROTOCOL_SPC110 = 0;
	public final static int PROTOCOL_MML10 = 1;
	
	/**
	 * Static, so every ProtocolManager shares this helper: each constructor replaces it, and
	 * deinitialize on any instance clears it for all.
	 */
	static private BaseHelper			_helper = null;
	private ProtocolMML10				mProtocolMML10 = null;
	private int							_protocol_mode = PROTOCOL_SPC110;
	
	
	
	/*
	 * Constructor
	 */
	public ProtocolManager (int protolMode) {
		Utils.LOGD(TAG, "::::::::::::::::::::::::::::::::::::::::::::::::");
		Utils.LOGD(TAG, "::      Protocol Mode:["+protolMode+"]    ::");
		Utils.LOGD(TAG, "::::::::::::::::::::::::::::::::::::::::::::::::");
		// The mode is stored and logged, but the helper built below is an MML10Helper for either
		// mode value.
		_protocol_mode = protolMode;

		// Must come before the address lookup because get_host_addr reads _helper; the helper has
		// no listener until setOnEventListener is called.
		_helper = new MML10Helper(null);
		if (mProtocolMML10 == null) {
			String addr = get_host_addr();
			mProtocolMML10 = new ProtocolMML10(addr, "", "");
		}

	}
	
	public Protocol createProtocol(String userId, String profileId) {
		
		String addr = get_host_addr();
		LibDebug.e(TAG, "Create Protocol :: ADDRESS " + addr);
		// The single ProtocolMML10 is reused and its address and ids overwritten, so a Protocol
		// returned by an earlier call sees the new values too.
		if (mProtocolMML10 != null) {
			mProtocolMML10.set_host_addr(addr);
			mProtocolMML10.setUserId(userId);
			mProtocolMML10.setProfileId(profileId);
		} else {
			mProtocolMML10 = new ProtocolMML10(addr, userId, profileId);
		}
		return mProtocolMML10;
	}
	
	public Protocol createProtocol() {
		String addr = get_host_addr();
		
		if (mProtocolMML10 != null) {
			mProtocolMML10.set_host_addr(addr);
			mProtocolMML10.setUserId("");
			mProtocolMML10.setProfileId("");
		} else {
			mProtocolMML10 = new ProtocolMML10(addr, "", "");
		}
		return mProtocolMML10;
	}	
	
	public void initialize() {
		
	}
	
	public void deinitialize() {
		// Both references are nulled even when already null, so later calls on any instance find
		// no helper.
		if(_helper != null) { _helper.deinitialize(); } _helper = null;
		if(mProtocolMML10 != null) { mProtocolMML10.deInit(); } mProtocolMML10 = null;

	}

	public String get_host_addr() {
		return ( (_helper != null) ? _helper.getHostAddr() : null);
	}
	
	public String get_client_id() {
		return ( (_helper != null) ? _helper.getClientId() : null );
	}
	
	public void set_client_id(String client_id) {
		if(_helper != null) {
			_helper.setClientId(client_id);
		}
	}
	
	public String get_session_id() {
		return ( (_helper != null) ? _helper.getSessionId() : null);
	}
	
	public void set_session_id(String session_id) {
		if(_helper != null) {
			_helper.setSessionId(session_id);
		}		
	}
	
	public boolean is_connected() {
		return ( (_helper != null) ? _helper.isConnected() : false );
	}
	
	public boolean is_scanning() {
		return ( (_helper != null) ? _helper.isScanning() : false );
	}	

	public boolean is_streaming() {
		return ( (_helper != null) ? _helper.isStreaming() : false );
	}
	
	
	///
	// Methods
	
	public void create_scan_thread() {
		if(_helper != null) {
			_helper.scanThreadCreate();
		}		
	}
	
	public void destroy_scan_thread() {
		if(_helper != null) {
			_helper.scanThreadDestroy();
		}
	}
	
	public void scan_start() {
		if(_helper != null) {
			_helper.scanStart();
		}	
	}
	
	public int scan_stop() {
		if(_helper != null) {
			return _helper.scanStop();
		}
		
		// E_UNKNOWN is returned only when there is no helper; otherwise the caller gets the
		// helper's result, which is 0 when no scan was running.
		return Protocol.E_UNKNOWN;
	}
	
	public void scan_stop_t() {
		if(_helper != null) {
			_helper.scanStop_t();
		}		
	}
	
	public int scan_abort() {
		if(_helper != null) {
			return _helper.scanAbort();
		}
		
		return Protocol.E_UNKNOWN;		
	}
	
	public void scan_abort_t() {
		if(_helper != null) {
			_helper.scanAbort_t();
		}		
	}
	
	public void get_service_list_start() {
		if(_helper != null) {
			_helper.getServiceListStart();
		}
	}
	
	public void get_service_list_stop() {
		if(_helper != null) {
			_helper.getServiceListStop();
		}
	}
	
	public void getServiceInformationList_start() {
		if(_helper != null) {
			_helper.getServiceInformationListStart();
		}
	}
	
	public void getServiceInformationList_stop() {
		if(_helper != null) {
			_helper.getServiceInformationListStop();
		}
	}
	
	public void streaming_start(String unique_id) {
		if(_helper != null) {
			_helper.streamingStart(unique_id);
		}
	}
	
	public void streaming_stop() {
		if(_helper != null) {
			_helper.streamingStop();
		}
	}
	
	public void streaming_stop_t() {
		if(_helper != null) {
			_helper.streamingStop_t();
		}
	}
		
	public void get_event_list_start() {
		if(_helper != null) {
			_helper.getEventListStart();
		}
	}
	
	public void get_event_list_stop() {
		if(_helper != null) {
			_helper.getEventListStop();
		}
	}
	
	public void get_event_list_stop_t() {
		if(_helper != null) {
			_helper.getEventListStop_t();
		}
	}

	public void post_error(int arg1, int arg2) {
		if(_helper != null) {
			_helper.post_error(arg1, arg2);
		}		
	}
	
	public void post(int what, int arg1, Object obj) {
		if(_helper != null) {
			_helper.post(what, arg1, obj);
		}		
	}

	public void setOnEventListener(BaseHelper.OnEventListener ol) {
		if(_helper != null) {
			_helper.setOnEventListener(ol);
		}			
	}
	
	public List<ServiceInformation> getServiceInformationList() {
		if(_helper != null) {
			// Returns the helper's list, filled by service-found events on the handler thread;
			// null when there is no helper.
			return _helper.getServiceInformationList();
		}	
		
		return null;
	}
	
}
