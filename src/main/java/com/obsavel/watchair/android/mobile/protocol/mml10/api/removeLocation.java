/*
 * Sends the MML "removelocation" command for one session and one location name. make composes the
 * URI and request tag, and run sends it through request_get.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;

public class removeLocation extends BaseCommand {
	private String _op = "removelocation";
	private String _location = "";
	
	public removeLocation(String session_id, String location) {
		this.set_base_query_string("/mml.do?cmd=");
		this.set_session_id(session_id);
		this.set_location(location);
	}
	
	public String make(String host) {
		// The location is appended as given, without URL encoding, so the caller must pass a
		// query-safe value; "L" yields "...&sessionid=S&location=L".
		String uri = host + get_base_query_string() + _op + "&sessionid=" + get_session_id() + "&location=" + get_location();
		this.set_query_uri(uri);
		this.set_tag(RequestTag.REQUEST_TAG_REMOVE_LOCATION);
		return uri;
	}
	
	public int run(String host) {
		String status;
		
		int retcode = Protocol.E_API_REMOVE_LOCATION;
		this.make(host);
	
		if (this.request_get() != null) {
			status =  null;	
			if (status != null) {
				retcode = Integer.decode(status);
				this.set_error_code(retcode);
			} else {
				retcode = Protocol.E_API_REMOVE_LOCATION;
			}
		}
	
		return retcode;
	}
	
	public String get_location() {
		return _location;
	}

	public void set_location(String location) {
		_location = location;
	}
}
