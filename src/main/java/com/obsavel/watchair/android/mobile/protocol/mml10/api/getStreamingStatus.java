/*
 * Builds and sends the MML "getstreamingstatus" request for one session, then exposes the parsed
 * streaming state through accessors that hand off to the parser. run composes the URI with make,
 * sends it with the inherited request_get, and parses the body into _parser. The accessors read
 * only from the parser that run stores. They must be called only after run has created that
 * parser, which is normally after run returned 0.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.getStreamingStatusParser;
import com.obsavel.watchair.android.mobile.protocol.storage.Client;
import com.obsavel.watchair.android.mobile.protocol.storage.StreamingStatus;

public class getStreamingStatus extends BaseCommand {
	private String _op = "getstreamingstatus";
	private getStreamingStatusParser _parser = null;

	public getStreamingStatus(String session_id) {
		this.set_base_query_string("/mml.do?cmd=");
		this.set_session_id(session_id);
	}

	public String make(String host) {
		String uri = host + get_base_query_string() + _op + "&sessionid=" + get_session_id();
		this.set_query_uri(uri);
		this.set_tag(RequestTag.REQUEST_TAG_GET_STREAMING_STATUS);
		return uri;
	}

	public int run(String host) {
		String body = null;
		// This fallback is returned when the request yields nothing, the body is null, parsing
		// fails, or the header result is nonzero; a "Canceled" body replaces it with
		// E_API_CANCELED.
		int errcode = 1203;

		this.make(host);
		if (this.request_get() != null) {
			body = this.get_body();

			if (body != null) {
				if (body.equals("Canceled")) {
					errcode = Protocol.E_API_CANCELED;
				}
				else {
					_parser = new getStreamingStatusParser(body);
					if (_parser.parse() == 0) {
						int error_code = _parser.get_hdr_result_code();
						// The server's result code is stored even when it is nonzero, so callers
						// can read the real code while run returns the generic fallback.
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

	public StreamingStatus getStreamingStatus() {
		return _parser.getStreamingStatus();
	}

	public int getStatus() {
		return _parser.getStatus();
	}

	public int getNumberOfAccessed() {
		return _parser.getNumberOfAccessed();
	}

	public int getNumberOfClients() {
		return _parser.getNumberOfClients();
	}

	public Client getClient(int index) {
		return _parser.getClient(index);
	}
}
