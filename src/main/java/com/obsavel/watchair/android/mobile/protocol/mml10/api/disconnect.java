/*
 * Ends a device session: make builds a disconnect query carrying the session id given to the
 * constructor, and run sends it and checks the reply header with BaseParserMML10.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.BaseParserMML10;

public class disconnect extends BaseCommand {

	static final String TAG = disconnect.class.getSimpleName();
	private String _op = "disconnect";
    private BaseParserMML10 _parser = null;
    
    public disconnect(String session_id) {
    	set_base_query_string("/mml.do?cmd=");
    	set_session_id(session_id);
    }
    
    public String make(String ip) {
    	
    	String uri = null;
    	// Only the session id is sent, so the object must be built with the id obtained from a
    	// successful connect.
    	uri = ip + this.get_base_query_string() + _op + "&sessionid=" + this.get_session_id();
    	
    	this.set_query_uri(uri);
    	this.set_tag(RequestTag.REQUEST_TAG_DISCONNECT);
    	return uri;
    }
    
    public int run(String ip) {
    	int retVal = Protocol.E_API_DISCONNECT;
    	String body = null;
        make(ip);

        // With no response or no body, the result is the disconnect failure code and no error code
        // is stored.
        if(request_get() != null) {
        	body = get_body();
        	if (body != null) {
        		if (body.equals("Canceled") == true)
        			return Protocol.E_API_CANCELED;

        		_parser = new BaseParserMML10(body);
        		// Success is a readable header whose result code is 0; any other header code is
        		// recorded and the failure code is returned.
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
