/*
 * Sends the MML "removeallnetworks" command for one session. make composes the URI and the request
 * tag, which request_get then uses when run sends the request.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;

public class removeAllNetworks extends BaseCommand {
	private String _op = "removeallnetworks";
	
	public removeAllNetworks(String session_id) {
		this.set_base_query_string("/mml.do?cmd=");
		this.set_session_id(session_id);
	}
	
	public String make(String host) {
		String uri = host + get_base_query_string() + _op + "&sessionid=" + get_session_id();
		this.set_query_uri(uri);
		this.set_tag(RequestTag.REQUEST_TAG_REMOVE_ALL_NETWORKS);
		return uri;
	}
	
	public int run(String host) {
		String status;
		
		int retcode = Protocol.E_API_REMOVE_ALL_NETWORKS;
		this.make(host);
	
		if (this.request_get() != null) {
			status = null;	
			if (status != null) {
				retcode = Integer.decode(status);
				this.set_error_code(retcode);
			} else {
				retcode = Protocol.E_API_REMOVE_ALL_NETWORKS;
			}
		}
	
		return retcode;
	}
}
