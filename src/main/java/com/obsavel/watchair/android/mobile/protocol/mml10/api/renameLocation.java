/*
 * Sends the MML "renamelocation" command that carries an old and a new location name for one
 * session. The constructor stores both names through their setters. make places both names in the
 * query, and run sends the request through request_get.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;

public class renameLocation extends BaseCommand {
	private String _op = "renamelocation";
	private String _old_location_name = "";
	private String _new_location_name = "";
	
	public renameLocation(String session_id, String old_location_name, String new_location_name) {
		this.set_base_query_string("/mml.do?cmd=");
		this.set_session_id(session_id);
		this.set_old_location_name(old_location_name);
		this.set_new_location_name(new_location_name);
	}
	
	public String make(String host) {
		// Both names are concatenated raw; for example, old "A" and new "B" give
		// "...&sessionid=S&oldlocationname=A&newlocationname=B". A name that contains '&', '=' or
		// a space would change the query, so callers must pass query-safe names.
		String uri = host + get_base_query_string() + _op + 
		"&sessionid=" + get_session_id() + "&oldlocationname=" + get_old_location_name() + 
		"&newlocationname=" + get_new_location_name();
		
		this.set_query_uri(uri);
		this.set_tag(RequestTag.REQUEST_TAG_RENAME_LOCATION);
		return uri;
	}
	
	public int run(String host) {
		String status;
		
		int retcode = Protocol.E_API_RENAME_LOCATION;
		this.make(host);
	
		if (this.request_get() != null) {
			status =  null;	
			if (status != null) {
				retcode = Integer.decode(status);
				this.set_error_code(retcode);
			} else {
				retcode = Protocol.E_API_RENAME_LOCATION;
			}
		}
		return retcode;
	}
	
	public String get_old_location_name() {
		return _old_location_name;
	}

	public void set_old_location_name(String location) {
		_old_location_name = location;
	}
	
	public String get_new_location_name() {
		return _new_location_name;
	}

	public void set_new_location_name(String location) {
		_new_location_name = location;
	}
}
