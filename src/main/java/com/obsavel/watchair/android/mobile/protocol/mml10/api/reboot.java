/*
 * Sends the MML "reboot" command to the given host on port 9000. run sends the request and returns
 * 0 whatever the request produced.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;

public class reboot extends BaseCommand {
	private String _op = "reboot";

	public reboot(String session_id, String rebootUrl) {
		this.set_base_query_string("/mml.do?cmd=");
		this.set_session_id(session_id);
	}

	public String make(String host) {
		// The port is appended to host, so host must not already include one; the session id in
		// the query is the literal "watchair" rather than the stored one.
		String uri = host + ":9000" + get_base_query_string() + _op + "&sessionid=" + "watchair";

		this.set_query_uri(uri);
		this.set_tag(RequestTag.REQUEST_TAG_REBOOT);

		return uri;
	}

	public int run(String host) {
		this.make(host);

		if (this.request_get() == null) {
			
		}
		
		return 0;
	}
}
