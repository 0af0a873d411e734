/*
 * Sends the MML "setnameinnetwork" command that carries a name for one session. The constructor
 * stores the name, make places it in the query, and run checks the reply header. It returns 0 only
 * when the header parses with a zero result code.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.BaseParserMML10;

public class setNameInNetwork extends BaseCommand {
	private String _op = "setnameinnetwork";
	private String _tpod_name = "";
	private BaseParserMML10 _parser = null;
	
	public setNameInNetwork(String session_id, String tpod_name) {
		this.set_base_query_string("/mml.do?cmd=");
		this.set_session_id(session_id);
		this.set_tpod_name(tpod_name);
	}
	
	public String make(String host) {
		// The name is appended without URL encoding; name "N" gives "...&sessionid=S&tpodname=N",
		// so a name with spaces or '&' must be encoded by the caller.
		String uri = host + get_base_query_string() + _op + "&sessionid=" + get_session_id() + "&tpodname=" + get_tpod_name();
		this.set_query_uri(uri);
		this.set_tag(RequestTag.REQUEST_TAG_SET_NAME_IN_NETWORK);
		return uri;
	}
	
	public int run(String host) {
		String body = null;
		
		// This stays the result unless the reply is "Canceled" or the header reports zero.
		int errcode = Protocol.E_API_SET_TPOD_NAME_IN_NETWORK;
		// request_get sends the name; the reply is then checked for the result code.
		this.make(host);
	
		// the response is parsed, and the failure code is returned unless it reports success
		if (this.request_get() != null) {
			body = this.get_body();
			
			if (body != null) {
				if (body.equals("Canceled")) {
					errcode = Protocol.E_API_CANCELED;
				} else {
					// The base parser is used because only the header result code is read from the
					// reply.
					_parser = new BaseParserMML10(body);
					
					if (_parser.parseHdr() != null) {
						int error_code = _parser.get_hdr_result_code();
						// The server's code is kept even when it is nonzero, so callers can tell
						// why the name was rejected.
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
	
	public String get_tpod_name() {
		return _tpod_name;
	}

	public void set_tpod_name(String tpod_name) {
		_tpod_name = tpod_name;
	}
}
