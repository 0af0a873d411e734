/*
 * Pings the device with a one-second timeout. The address comes from the stored "privateip"
 * preference rather than from a host argument. The reply goes to the response handler held by
 * ApplicationHelper and is not returned, so the outcome is handled there.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.BaseParserMML10;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.loopj.android.http.SyncHttpClient;

public class ping extends BaseCommand{
	static final String TAG = "ping";
	
	private String _op = "ping";
	private BaseParserMML10 _parser = null;
	
	public ping(String session_id) {
		this.set_base_query_string("/mml.do?cmd=");
		this.set_session_id(session_id);
	}
	
	public String make(){
		// stored private ip, falling back to the current device ip
		String ip = MyPref.getInstance( ApplicationHelper.getInstance().getContext() )
				.getString("privateip", ApplicationHelper.getInstance().getNeoIp());
		
		String uri = "http://" + ip + get_base_query_string() + _op + "&sessionid=" + get_session_id();
		LibDebug.e(TAG, "getURL " + uri);
		this.set_query_uri( uri );
		this.set_tag(RequestTag.REQUEST_TAG_PING);
		return uri;
	}
	
	public void run(){
		// SyncHttpClient runs the request on the calling thread, so run blocks until the handler
		// has finished or the timeout expires.
		SyncHttpClient client = new SyncHttpClient();   
		// loopj takes this value in milliseconds, so a silent device is given up on after one
		// second.
		client.setTimeout(1000);
		LibDebug.e(TAG, " PING ::Send RUN !!!");
		client.get( make(), ApplicationHelper.getInstance().getPingAsyncHttpResponse());
	}
	
	
}
