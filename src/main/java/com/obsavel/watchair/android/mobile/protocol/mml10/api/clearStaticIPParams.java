/*
 * Sends the command that clears the device's static IP parameters for a session. make builds the
 * query and request tag, and run sends the request and checks only the XML header of the reply
 * with BaseParserMML10, returning 0 when the header result code is 0.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.BaseParserMML10;

public class clearStaticIPParams extends BaseCommand {
	private String _op = "cleartpodstaticipparams";
	/**
	 * Created in run for each non-canceled body; only its header is parsed.
	 */
	private BaseParserMML10 _parser = null;
	
	public clearStaticIPParams(String session_id) {
		set_base_query_string("/mml.do?cmd=");
		set_session_id(session_id);
	}
	
    public String make(String ip) {
    	String query_uri = null;
    	query_uri = 
    			ip + this.get_base_query_string() + _op +
				"&sessionid=" + this.get_session_id(); 	
    	
    	this.set_query_uri(query_uri);
    	this.set_tag(RequestTag.REQUEST_TAG_CLEAR_STATIC_IP_PARAMS);
    	return query_uri;
    }
    
    public int run(String ip) {
    	int retVal = Protocol.E_API_CLEAR_TPOD_STATIC_IP_PARAMS;
    	String body = null;
        make(ip);
        // If there is no response, or the body is null, the command-specific failure code is
        // returned and no error code is recorded.
        if(request_get() != null) {
        	body = get_body();
        	if (body != null) {
        	    if (body.equals("Canceled") == true)
        	    	return Protocol.E_API_CANCELED;

        	    _parser = new BaseParserMML10(body);
        	    // A null header means the reply could not be read, so the error code is left as it
        	    // was and the failure code is returned.
        	    if (_parser.parseHdr() != null) {
        	        int error_code = _parser.get_hdr_result_code();
        	        this.set_error_code(error_code);
        	        if (error_code == 0) {
        	            return 0;
        	        }
        	    }
        	}
        }
        return retVal;
    }
}
