/*
 * Sends the MML "removerecording" command for one PVR unique id. run logs the URI, sends the GET,
 * and parses only the reply header. It returns 0 when the header result is zero. Otherwise it
 * records the parser's result code and returns the fallback value, or E_API_CANCELED for a
 * canceled reply.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.BaseParserMML10;
import com.obsavel.watchair.android.mobile.utils.Utils;

public class removeRecording extends BaseCommand {
	private String _op = "removerecording";
	
	private String TAG = "removeRecording";
	private boolean DEBUG = true;
	
	private String _pvrUniqueId = null;
	
	private BaseParserMML10 _parser = null;
	
	public removeRecording(String sessionid, String pvrUniqueId) {
		this.set_base_query_string("/mml.do?cmd=");
		this.set_session_id(sessionid);
		_pvrUniqueId = pvrUniqueId;
	}
	
	public String make(String host) {
		// The id is appended as given, so a null id is sent as the text "null".
		String uri = host + get_base_query_string() + _op + "&sessionid=" + get_session_id() + "&pvruniqueid=" + _pvrUniqueId;
		this.set_query_uri(uri);
		this.set_tag(RequestTag.REQUEST_TAG_REMOVE_RECORDING);
		return uri;
	}
	
	public int run(String host) {
		String body = null;
		// This fallback is returned for every failure except cancellation.
		int errcode = 1704;
		
		String uri = this.make(host);
		// DEBUG is fixed at true, so every run logs the full URI.
		if(DEBUG) Utils.LOGD(TAG, "run::uri[" + uri + "]");
		
		if (this.request_get() != null) {
			body = this.get_body();
			
			if (body != null) {
				if (body.equals("Canceled")) {
					errcode = Protocol.E_API_CANCELED;
				} else {
					_parser = new BaseParserMML10(body);
					
					if (_parser.parseHdr() != null) {
						int error_code = _parser.get_hdr_result_code();
						this.set_error_code(error_code);
						if (error_code == 0) {
							return 0;
						}
					}
					
					// This is reached when the header did not parse or reported nonzero; the
					// parser's current result code is stored in both cases before the fallback is
					// returned.
					int error_code = _parser.get_hdr_result_code();
					this.set_error_code(error_code);
				}
			}
		}
	
		return errcode;
	}
	
}
