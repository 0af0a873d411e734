/*
 * Runs, on its own thread, the steps that start streaming one service. It makes sure the protocol
 * manager has a session, asks the device for the service's information by unique id, and then
 * requests the stream with that service's tuning and PID values. The Protocol object created at
 * the start does all the device calls. The manager supplies and stores the session id and receives
 * every outcome, through post for events and post_error for failures.
 */
package com.obsavel.watchair.android.mobile.protocol.batch;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;

public class StreamingStartWorkerThread extends Thread
{
	static final String LOG_TAG = StreamingStartWorkerThread.class.getSimpleName();
	
	/**
	 * The manager is fetched once from the application singleton when the thread is built, so it
	 * is the one in place at construction, not at run time.
	 */
	ProtocolManager _mgr = null;
	private String	_unique_id;
	
	public StreamingStartWorkerThread(String unique_id)
	{
		_mgr       = ApplicationHelper.getInstance().getProtocolMgr();	  
		_unique_id = unique_id;
	}	
	public void run() 
	{		
		Protocol api = _mgr.createProtocol();
		int rc;
		
		// If the manager already reports a connection, a disconnected event is posted first. The
		// second is_connected check alone decides whether a new connect is made.
		if (_mgr.is_connected())
			_mgr.post(Protocol.EVT_ON_DISCONNECTED,  0, null);
		
		if (!_mgr.is_connected())
		{
			// A nonzero rc means failure: the error is posted and the thread ends. On success the
			// new session id is stored in the manager, because the later calls read it from there.
			rc = api.connect(_mgr.get_client_id(), 1, Configs.PROTOCOL_TIMEOUT);
			if (rc != 0)
			{
				_mgr.post_error( Protocol.E_API_CONNECT, rc);
				return;
			}
			_mgr.set_session_id( api.get_session_id() );
			
			_mgr.post(Protocol.EVT_ON_CONNECTED,  0, 0);
		}
		
		rc = api.getServiceInformation(_mgr.get_session_id(), _unique_id);
		if (rc != 0)
		{
			_mgr.post_error( Protocol.E_API_GET_SERVICE_INFORMATION, rc);
			return;
		}
		
		ServiceInformation service_info = api.get_service_info();
		// A zero rc does not guarantee that service information was read, so a null result is also
		// posted as a service-information error.
		if (service_info == null)
		{
			_mgr.post_error( Protocol.E_API_GET_SERVICE_INFORMATION, rc);
			return;
		}
		
		String freq         = String.valueOf( service_info.get_frequency() );
		String channeltsid  = String.valueOf( service_info.get_channel_ts_id() );
		String sourceId     = String.valueOf( service_info.get_source_id() ); 
		String vpid         = String.valueOf( service_info.get_video_pid() );
		String apid         = String.valueOf( service_info.get_audio_pid_main() );
		String pretune	   = "0";
		// The second audio PID stays "0" unless the service reports more than one audio track.
		String apid2		   = "0";			// default : no sub audio
		int    videoBitrate = Integer.valueOf(ApplicationHelper.getInstance().getSetupVideoBitrate());
		
	if (service_info.get_audio_track_count() > 1)
			apid2 = String.valueOf( service_info.get_audio_pid_sub() );
		
		// The "1" argument and the pretune value "0" are fixed. The remaining values are the
		// service's fields turned into decimal strings, plus the bitrate from the app setup.
		rc = api.startStreamingData(_mgr.get_session_id(), "1", freq, channeltsid, sourceId, _unique_id, vpid, apid, apid2, videoBitrate, pretune);

		// On success the event carries the streaming URI that the Protocol object returned after
		// the start call.
		if (rc != 0)
			_mgr.post_error( Protocol.E_API_START_STREAMING_DATA, rc);
		else
			_mgr.post(Protocol.EVT_ON_STREAMING_STARTED, 0, api.get_streaming_uri());	
	}
}
