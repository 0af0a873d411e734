/*
 * Runs MML10 device operations (scanning, service listing, streaming, event listing and
 * recording), each on its own daemon worker thread, and routes events back through an Android
 * Handler. A start method creates or reuses its worker. The matching stop method interrupts that
 * worker and clears its field, so the next start builds a fresh thread. Stop and abort call
 * ProtocolMML10 directly with the base class's host address and session id, then post completion
 * or error events. post and post_error queue Messages that handleMessage turns into onEvent calls.
 * onEvent updates shared state such as _service_informations and _eit_services, then forwards the
 * event to the listener.
 */
package com.obsavel.watchair.android.mobile.protocol;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.batch.CloseSessionWorkerThread;
import com.obsavel.watchair.android.mobile.protocol.batch.DtvScanWorkerThread;
import com.obsavel.watchair.android.mobile.protocol.batch.GetEventListWorkerThread;
import com.obsavel.watchair.android.mobile.protocol.batch.GetServiceListWorkerThread;
import com.obsavel.watchair.android.mobile.protocol.batch.StartRecordingWorkerThread;
import com.obsavel.watchair.android.mobile.protocol.batch.StopRecordingWorkerThread;
import com.obsavel.watchair.android.mobile.protocol.batch.StreamingStartWorkerThread;
import com.obsavel.watchair.android.mobile.protocol.mml10.ProtocolMML10;
import com.obsavel.watchair.android.mobile.protocol.storage.EITService;
import com.obsavel.watchair.android.mobile.protocol.storage.EventsInformation;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;

public class MML10Helper extends BaseHelper {

	static final String  TAG = "MML10Helper";
	static final boolean DEBUG = false;
	
	/**
	 * Each worker field holds one operation's thread until its stop method runs; a Thread object
	 * can be started only once, so clearing the field is what lets a later start build a new one.
	 */
	private DtvScanWorkerThread		 _scan_thread = null;
	private GetServiceListWorkerThread 	_get_svc_thread = null;
	private StreamingStartWorkerThread	_start_streaming_thread = null;
	private CloseSessionWorkerThread	_close_session_thread = null;
	private GetEventListWorkerThread	_get_event_list_thread = null;
	private StartRecordingWorkerThread	_start_recording_thread = null;
	private StopRecordingWorkerThread	_stop_recording_thread = null;
	
	/**
	 * Every event queued by post and post_error reaches onEvent through this handler, so the hooks
	 * and the listener run on the looper thread chosen in the constructor rather than on worker or
	 * _t threads.
	 */
	private EventHandler mEventHandler;
	   
	public class EventHandler extends Handler {
		private MML10Helper _helper;
	
		public EventHandler(MML10Helper helper, Looper looper) {
			super(looper);
			_helper = helper;
		}
	
		public EventHandler(MML10Helper helper) {
			_helper = helper;
		}
	
		@Override
		public void handleMessage(Message msg) {
			onEvent(msg.what, msg.arg1, msg.arg2, msg.obj);
		}
	}

	public MML10Helper(OnEventListener el) {
		super(el);

		// Events are delivered on the constructing thread's looper when it has one, such as a
		// helper built on the UI thread; a helper built on a plain background thread falls back to
		// the main looper.
		Looper looper = null;
		if( (looper = Looper.myLooper()) != null) {
	        mEventHandler = new EventHandler(this, looper);
	    } else if ((looper = Looper.getMainLooper()) != null) {
	        mEventHandler = new EventHandler(this, looper);
	    } else {
	        mEventHandler = new EventHandler(this);
	    }
	}
	
	private void onError(Object obj) {
	}
	
	private void onConnected(Object obj) {
	}
	
	private void onDisconnected() {
	}
		
	private void onScanStarted() {
	}
	
	/**
	 * Reached through the handler after scanStop or scanAbort posts EVT_ON_SCAN_FINISHED; clearing
	 * the scan thread here lets the next scanStart create a fresh one.
	 */
	private void onScanFinished() {
		scanThreadDestroy();
	}
	
	private void onScanProgress(Object obj) {
	}
	
	private void onGetSeriviceListStarted() {
		// Drops services from any earlier listing before the new ones arrive.
		_service_informations.clear();
	}
	
	private void onGetSeriviceListFinished() {
	}
	
	private void onSeriviceFound(Object obj) {
		ServiceInformation svcInfo = (ServiceInformation) obj;

		String sn = svcInfo.get_short_name();
		String mcn= svcInfo.get_major_channel_number();
		
		// A service is kept only when it has a short name and its major channel number string
		// parses to a non-zero integer: "5" is added, "0" is dropped.
		if(sn != null) {
			if(Integer.valueOf(mcn)!=0)
				_service_informations.add((ServiceInformation)obj);
		}
	}
	
	private void onStreamingStarted() {
	}
	
	private void onStreamingFinished() {
	}
	
	private void onReachableNetworksStarted() {
	}
	
	private void onReachableNetworksUpdated() {
	}
	
	private void onReachableNetworksFinished() {
	}
	
	private void onAddNetworkStarted() {
	}
	
	private void onAddNetworkFinished() {
	}

	private void onAddNetworkAborted() {
	}
	
	private void onScanEitStarted() {
	}
	
	private void onScanEitFound(Object obj) {
        EITService service = (EITService) obj;

        // Appended as each EIT service arrives; nothing in this class clears the list.
        _eit_services.add(service);
        
		service.get_frequency();
		service.get_channel_ts_id();
		service.get_source_id();
	}
	
	private void onScanEitFinished(Object obj) {
	}
	
	private void onScanEitAborted() {
	}
	
	private void onCloseSessionStarted() {
	}
	
	private void onCloseSessionFinished() {
	}
	
	private void onGetEventListStarted() {
	}
	
	private void onGetEventListFinished(Object obj) {
		EventsInformation events_info = (EventsInformation) obj;
	}
	
	private void onGetEventListAborted() {
	}
	
	private void onRemoveAllNetworksStarted() {
	}
	
	private void onRemoveAllNetworksFinished() {
	}
	
	private void onRemoveAllNetworksAborted() {
	}
	
	private void onStartRecordingStarted() {
	}
	
	private void onStartRecordingFinished() {
	}
	
	private void onStartRecordingAborted() {
	}
	
	private void onStopRecordingStarted() {
	}
	
	private void onStopRecordingFinished() {
	}
	
	private void onStopRecordingAborted() {
	}
	
	
	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void deinitialize() {
		super.deinitialize();
	}
	
	@Override
	public void scanThreadCreate() {
		super.scanThreadCreate();

		// Builds a thread only when none is held; as a daemon it does not keep the process alive
		// if a scan never finishes.
		if(_scan_thread == null) {
			_scan_thread = new DtvScanWorkerThread(null);
			_scan_thread.setDaemon(true);
			_scan_thread.setPriority(Thread.NORM_PRIORITY);
		}		
	}
	
	@Override
	public void scanThreadDestroy() {
		super.scanThreadDestroy();

		if(_scan_thread != null) {  
			// The field is cleared before the interrupt so a later create builds a new worker;
			// interrupt only asks the thread to stop and does not wait for it.
			Thread t = _scan_thread;
			_scan_thread = null;
	        t.interrupt();        			
		}					
	}
	
	public void scanStart() {
		super.scanStart();
		
		// A scan starts only when the base state says none is running; scanThreadCreate supplies
		// the thread if the field is empty.
		if(isScanning() == false) {
			scanThreadCreate();
			_scan_thread.start();			
		}
	}
	
	public int scanStop() {
		super.scanStop();
		int result = 0;
		// Returns 0 without contacting the device when no scan is running; otherwise it sends
		// stopScan for the current session with discard_services_found 0 and erase_service_list 1.
		if(isScanning()) {
			ProtocolMML10 api = new ProtocolMML10(getHostAddr(), "", "");
			int discard_services_found = 0;
			int erase_service_list = 1;			
			result = api.stopScan(getSessionId(), discard_services_found, erase_service_list);
			// The finished event, which tears down the scan thread, is posted only when stopScan
			// returns 0; any other code goes back to the caller and the thread stays.
			if (result == 0) {
				post(Protocol.EVT_ON_SCAN_FINISHED, 0, null);
			}			
		}
		return result;
	}
	
	public void scanStop_t() {
		super.scanStop_t();
		
		// Runs scanStop on a new thread so the caller is not blocked by the device request; the
		// return value is lost, so completion shows only through the posted event.
		Runnable r = new Runnable() {
	        public void run() {
	        	scanStop();
	        }
	    };
	    Thread t = new Thread(null, r, "scan_stop_t");
	    t.start();
	}
	
	public int scanAbort() {
		super.scanAbort();

		int result = 0;
		if(isScanning()) {
			ProtocolMML10 api = new ProtocolMML10(getHostAddr(), "", "");
			int discard_services_found = 0;
			int erase_service_list = 1;			
			result = api.stopScan(getSessionId(), discard_services_found, erase_service_list);
			// Unlike scanStop, the finished event is posted whatever stopScan returns, so an abort
			// during a scan always tears down the scan thread.
			post(Protocol.EVT_ON_SCAN_FINISHED, 0, null);
		}
		return result;
	}	
	
	public void scanAbort_t() {
		super.scanAbort_t();
		
		Runnable r = new Runnable() {
	        public void run() {
	        	scanAbort();
	        }
	    };
	    Thread t = new Thread(null, r, "scan_abort_t");
	    t.start();
	}	

	public void getServiceListStart() {
		super.getServiceListStart();

		// Stopping first interrupts any earlier listing and clears the field, so the null check
		// below always creates a new thread.
		getServiceListStop();
		
		if(_get_svc_thread == null) {
			_get_svc_thread = new GetServiceListWorkerThread();
			_get_svc_thread.setDaemon(true);
			_get_svc_thread.setPriority(Thread.NORM_PRIORITY);
		}
		
		// Cleared before the worker starts; found services are added back one by one in
		// onSeriviceFound as events reach the handler.
		_service_informations.clear();
		_get_svc_thread.start();
	}
	
	public void getServiceListStop() {
		super.getServiceListStop();

		if(_get_svc_thread != null) {  
			Thread t = _get_svc_thread;
			_get_svc_thread = null;
	        t.interrupt();        			
		}		
	}
	
	public void getServiceInformationListStart() {
		super.getServiceInformationListStart();

	}
	
	public void getServiceInformationListStop() {
		super.getServiceInformationListStop();

	}
	
	public void streamingStart(String unique_id) {
		super.streamingStart(unique_id);
		
		// Any earlier stream is stopped first, including the device-side stop when isStreaming
		// reports one, before a worker for unique_id starts.
		streamingStop();
		
		if(_start_streaming_thread == null) {
			_start_streaming_thread = new StreamingStartWorkerThread(unique_id);
			_start_streaming_thread.setDaemon(true);
			_start_streaming_thread.setPriority(Thread.NORM_PRIORITY);
		}
		
		_start_streaming_thread.start();
	}
	
	public void streamingStop() {
		super.streamingStop();

		if(_start_streaming_thread != null) {  
			Thread t = _start_streaming_thread;
			_start_streaming_thread = null;
	        t.interrupt();        			
		}
	
		// The device-side stop is sent only while the base state reports streaming; a non-zero
		// result posts an error carrying E_API_STOP_STREAMING_DATA and that result, and
		// EVT_ON_STREAMING_FINISHED is then not posted.
		if(isStreaming()) {
			ProtocolMML10 api = new ProtocolMML10(getHostAddr(), "", "");
			int result = api.stopStreamingData(getSessionId());
			if(result != 0) {
				post_error(Protocol.E_API_STOP_STREAMING_DATA, result);
				return;
			}
			
			post(Protocol.EVT_ON_STREAMING_FINISHED, 0, null);
		}		
	}
	
	public void streamingStop_t() {
		super.streamingStop_t();

		Runnable r = new Runnable() {
	        public void run() {
	        	streamingStop();
	        }
	    };
	    Thread t = new Thread(null, r, "streaming_stop_t");
	    t.start();
	}

	public void getEventListStart() {
		super.getEventListStart();

		// Same stop-then-start pattern as the service list: the previous worker is interrupted and
		// a new one is always built.
		getEventListStop();
		
		if(_get_event_list_thread == null) {
			_get_event_list_thread = new GetEventListWorkerThread(null);
			_get_event_list_thread.setDaemon(true);
			_get_event_list_thread.setPriority(Thread.NORM_PRIORITY);
		}
		_get_event_list_thread.start();
	}
	
	public void getEventListStop() {
		super.getEventListStop();

		if(_get_event_list_thread != null) {  
			Thread t = _get_event_list_thread;
			_get_event_list_thread = null;
	        t.interrupt();			
		}		
	}
	
	public void getEventListStop_t() {
		super.getEventListStop_t();
		
		Runnable r = new Runnable() {
	        public void run() {
	        	getEventListStop();
	        }
	    };
	    Thread t = new Thread(null, r, "get_event_list_stop_t");
	    t.start();		
	}
	
	public void startRecordingStart_t() {
		super.startRecordingStart();
		
		Runnable r = new Runnable() {
	        public void run() {
	        	startRecordingStart();
	        }
	    };
	    Thread t = new Thread(null, r, "startRecordingStart_t");
	    t.start();		
	}
	
	public void startRecordingStart() {
		super.startRecordingStart();
		
		// A TERMINATED thread cannot be restarted, so a finished worker is replaced by a new one
		// built with the current getUserParams values.
		if(_start_recording_thread == null || _start_recording_thread.getState() == Thread.State.TERMINATED) {
			_start_recording_thread = new StartRecordingWorkerThread(null, getUserParams());
			_start_recording_thread.setDaemon(true);
			_start_recording_thread.setPriority(Thread.NORM_PRIORITY);
		}
		_start_recording_thread.start();		
	}
	
	public void stopRecordingStart_t() {
		super.startRecordingStart();
		
		Runnable r = new Runnable() {
	        public void run() {
	        	stopRecordingStart();
	        }
	    };
	    Thread t = new Thread(null, r, "stopRecordingStart_t");
	    t.start();		
	}	
	
	public void stopRecordingStart() {
		super.startRecordingStart();
		
		if(_stop_recording_thread == null || _stop_recording_thread.getState() == Thread.State.TERMINATED) {
			_stop_recording_thread = new StopRecordingWorkerThread(null);
			_stop_recording_thread.setDaemon(true);
			_stop_recording_thread.setPriority(Thread.NORM_PRIORITY);
		}
		_stop_recording_thread.start();		
	}	
	
	public void onEvent(int what, int arg1, int arg2, Object obj) {
		super.onEvent(what, arg1, arg2, obj);

		// Internal hooks run first so shared lists and worker fields are updated before the
		// listener sees the same event; codes with no case still reach the listener.
		switch(what) {
		case Protocol.EVT_ON_ERROR:
			onError(obj);
			break;
		case Protocol.EVT_ON_CONNECTED:
			onConnected(obj);
			break;
		case Protocol.EVT_ON_DISCONNECTED:
			onDisconnected();
			break;
		case Protocol.EVT_ON_SCAN_STARTED:
			onScanStarted();
			break;
		case Protocol.EVT_ON_SCAN_PROGRESS:
			onScanProgress(obj);
			break;
		case Protocol.EVT_ON_SCAN_FINISHED:
			onScanFinished();
			break;
		case Protocol.EVT_ON_GET_SERVICE_LIST_STARTED:
			onGetSeriviceListStarted();
			break;
		case Protocol.EVT_ON_SERVICE_FOUND:
			onSeriviceFound(obj);
			break;
		case Protocol.EVT_ON_GET_SERVICE_LIST_FINISHED:
			onGetSeriviceListFinished();
			break;
		case Protocol.EVT_ON_STREAMING_STARTED:
			onStreamingStarted();
			break;
		case Protocol.EVT_ON_STREAMING_FINISHED:
			onStreamingFinished();
			break;
		case Protocol.EVT_ON_REACHABLE_NETWORKS_STARTED:
			onReachableNetworksStarted();
			break; 
		case Protocol.EVT_ON_REACHABLE_NETWORKS_UPDATED:
			onReachableNetworksUpdated();
			break;
		case Protocol.EVT_ON_REACHABLE_NETWORKS_FINISHED:
			onReachableNetworksFinished();
			break;
		case Protocol.EVT_ON_ADD_NETWORK_STARTED:
			onAddNetworkStarted();
			break;
		case Protocol.EVT_ON_ADD_NETWORK_FINISHED:
			onAddNetworkFinished();
			break;
		case Protocol.EVT_ON_ADD_NETWORK_ABORTED:
			onAddNetworkAborted();
			break;
		case Protocol.EVT_ON_SCAN_EIT_STARTED:
			onScanEitStarted();
			break;
		case Protocol.EVT_ON_SCAN_EIT_FOUND:
			onScanEitFound(obj);
			break;
		case Protocol.EVT_ON_SCAN_EIT_FINISHED:
			onScanEitFinished(obj);
			break;
		case Protocol.EVT_ON_SCAN_EIT_ABORTED:
			onScanEitAborted();		
			break;
		case Protocol.EVT_ON_CLOSE_SESSION_STARTED:
			onCloseSessionStarted();
			break;
		case Protocol.EVT_ON_CLOSE_SESSION_FINISHED:
			onCloseSessionFinished();
			break;
		case Protocol.EVT_ON_GET_EVENT_LIST_STARTED:
			onGetEventListStarted();
			break;
		case Protocol.EVT_ON_GET_EVENT_LIST_FINISHED:
			onGetEventListFinished(obj);
			break;
		case Protocol.EVT_ON_GET_EVENT_LIST_ABORTED:
			onGetEventListAborted();			
			break;
		case Protocol.EVT_ON_REMOVE_ALL_NETWORKS_STARTED:
			onRemoveAllNetworksStarted();
			break;
		case Protocol.EVT_ON_REMOVE_ALL_NETWORKS_FINISHED:
			onRemoveAllNetworksFinished();
			break;
		case Protocol.EVT_ON_REMOVE_ALL_NETWORKS_ABORTED:
			onRemoveAllNetworksAborted();			
			break;
		case Protocol.EVT_ON_START_RECORDING_STARTED:
			onStartRecordingStarted();
			break;
		case Protocol.EVT_ON_START_RECORDING_FINISHED:
			onStartRecordingFinished();
			break;
		case Protocol.EVT_ON_START_RECORDING_ABORTED:
			onStartRecordingAborted();		
			break;
		case Protocol.EVT_ON_STOP_RECORDING_STARTED:
			onStopRecordingStarted();
			break;
		case Protocol.EVT_ON_STOP_RECORDING_FINISHED:
			onStopRecordingFinished();
			break;
		case Protocol.EVT_ON_STOP_RECORDING_ABORTED:
			onStopRecordingAborted();		
			break;  
		default:
		}

		/// pass the event on to the listener
		if(mOnEventListener != null) {
			mOnEventListener.onEvent(this, what, arg1, arg2, obj);
		}
		
	}
	
	public void post_error(int arg1, int arg2) {
		super.post_error(arg1, arg2);
		if(mEventHandler != null) {
			// Error events carry the error kind in arg1 and the device result code in arg2, as
			// streamingStop sends them; with no handler the event is dropped.
			Message m = mEventHandler.obtainMessage(Protocol.EVT_ON_ERROR, arg1, arg2);
			mEventHandler.sendMessage(m);
		}		
	}
	
	public void post(int what, int arg1, Object obj) {
		super.post(what, arg1, obj);

		if(mEventHandler != null) {
			// arg2 is not set here, so onEvent receives 0 for it; the handler runs onEvent later
			// on its looper, not on the calling thread.
			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;
			msg.obj = obj;
			mEventHandler.sendMessage(msg);
		}		
	}
	
	
}
