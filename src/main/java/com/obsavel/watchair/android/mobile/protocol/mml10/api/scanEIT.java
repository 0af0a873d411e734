/*
 * Sends the MML "scaneit" command with a frequency list and a timeout. run sends the GET and
 * checks only the reply header. It returns 0 for a zero result code and E_API_CANCELED for a
 * "Canceled" body. It returns a fixed fallback code for every other outcome.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.BaseParserMML10;

public class scanEIT extends BaseCommand {
	private String _op = "scaneit";
	private String _frequency = null;
	/**
	 * Sent as the "timeout" query value; the constructor always replaces this default with its
	 * argument.
	 */
	private int _timeout = 10;
	
	private BaseParserMML10 _parser = null;
	
	public scanEIT(String sessionid, String frequency, int timeout) {
		this.set_base_query_string("/mml.do?cmd=");
		this.set_session_id(sessionid);
		this.set_frequency(frequency);
		this.set_timeout(timeout);
	}
	
	public String make(String host) {
		// The frequency string goes in as "freqbwlist" unencoded; frequency "F" with timeout 10
		// gives "...&sessionid=S&freqbwlist=F&timeout=10".
		String uri = host + get_base_query_string() + _op + "&sessionid=" + get_session_id() + "&freqbwlist=" + 
						get_frequency() + "&timeout=" + get_timeout();
		this.set_query_uri(uri);
		this.set_tag(RequestTag.REQUEST_TAG_SCAN_EIT);
		return uri;
	}
	
	public int run(String host) {
		String body = null;
		// Returned when the request fails, the body is null, the header does not parse, or it
		// reports nonzero.
		int retcode = 1201;
		
		this.make(host);
		
		if (this.request_get() != null) {
			body = this.get_body();
			
			if (body != null) {
				if (body.equals("Canceled")) {
					retcode = Protocol.E_API_CANCELED;
				} else {
					// Only the header result matters, so the base parser's parseHdr is enough to
					// decide success.
					_parser = new BaseParserMML10(body);
					
					if (_parser.parseHdr() != null) {
						int error_code = _parser.get_hdr_result_code();
						this.set_error_code(error_code);
						if (error_code == 0) {
							return 0;
						}
					}
				}
			}
		} 
		
		return retcode;
	}
	
	public String get_frequency() {
		return _frequency;
	}

	public void set_frequency(String frequency) {
		_frequency = frequency;
	}
	
	public int get_timeout() {
		return _timeout;
	}

	public void set_timeout(int timeout) {
		_timeout = timeout;
	}
}
