/*
 * Stops the device's data stream with the MML "stopstreamingdata" command, sending only the
 * session id and a fixed tunerid of 0. run builds the URI with make, sends it and maps a
 * "Canceled" body to E_API_CANCELED. It returns 0 only when the reply header parses with result
 * code 0, and every other case returns E_API_STOP_STREAMING_DATA.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.BaseParserMML10;

public class stopStreamingData extends BaseCommand {
	private String _op = "stopstreamingdata";
	private BaseParserMML10 _parser = null;

	public stopStreamingData(String session_id) {
		set_base_query_string("/mml.do?cmd=");
		set_session_id(session_id);
	}

	public String make(String host) {
		String uri = host + get_base_query_string() + _op + "&sessionid="
				+ get_session_id() + "&tunerid=0";
		set_query_uri(uri);
		set_tag(RequestTag.REQUEST_TAG_STOP_STREAMING_DATA);

		return uri;
	}

	public int run(String host) {
		make(host);
		if (request_get() != null) {
			String body = get_body();
			if (body != null) {
				if (body.equals("Canceled")) {
					return Protocol.E_API_CANCELED;
				}
				_parser = new BaseParserMML10(body);
				if (_parser.parseHdr() != null) {
					int error_code = _parser.get_hdr_result_code();
					set_error_code(error_code);
					if (error_code == 0)
						return 0;
				}
			}
		}
		return Protocol.E_API_STOP_STREAMING_DATA;
	}

}
