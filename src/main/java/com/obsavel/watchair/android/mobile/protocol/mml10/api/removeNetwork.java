/*
 * Sends the MML "removenetwork" command for one network id. run checks only the reply header: it
 * returns 0 when the header parses and its result code is zero. A canceled reply returns
 * E_API_CANCELED, and every other case returns E_API_REMOVE_NETWORK.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.BaseParserMML10;

public class removeNetwork extends BaseCommand {
	private String _op = "removenetwork";
	private String _network_id = "";
	private BaseParserMML10 _parser = null;
	
	public removeNetwork(String session_id, String networkid) {
		this.set_base_query_string("/mml.do?cmd=");
		this.set_session_id(session_id);
		this.set_network_id(networkid);
	}
	
	public String make(String host) {
		// The network id is appended without encoding; id "7" gives "...&sessionid=S&networkid=7".
		String uri = host + get_base_query_string() + _op + "&sessionid=" + get_session_id() + "&networkid=" + get_network_id();
		this.set_query_uri(uri);
		this.set_tag(RequestTag.REQUEST_TAG_REMOVE_NETWORK);
		return uri;
	}
	
	public int run(String host) {
		String body = null;
		int errcode = Protocol.E_API_REMOVE_NETWORK;
		
		this.make(host);
	
		if (this.request_get() != null) {
			body = this.get_body();
			
			if (body != null) {
				if (body.equals("Canceled")) {
					errcode = Protocol.E_API_CANCELED;
				} else {
					// The reply carries no payload that is needed, so the base parser is used, and
					// a non-null parseHdr result is the success test instead of parse() == 0.
					_parser = new BaseParserMML10(body);
					
					if (_parser.parseHdr() != null) {
						int error_code = _parser.get_hdr_result_code();
						// Stored before the zero check, so a rejected removal still leaves the
						// server's code on the command.
						this.set_error_code(error_code);
						if (error_code == 0) {
							return 0;
						}
					}
				}
			}
		}
	
		return errcode;
	}
	
	public String get_network_id() {
		return _network_id;
	}

	public void set_network_id(String network_id) {
		_network_id = network_id;
	}
}
