/*
 * Sends the factory reset command: make builds the query and sets the request tag, and run sends
 * it without reading the reply.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;

public class factoryReset extends BaseCommand {
	private String _op = "factoryreset";
	
    public factoryReset(String session_id) {
    	set_base_query_string("/mml.do?cmd=");
    	set_session_id(session_id);
    }
    
    public String make(String ip) {
    	String query_uri = null;
    	query_uri = 
    			ip + this.get_base_query_string() + _op +
				"&sessionid=watchair"; 
    	
    	this.set_query_uri(query_uri);
    	this.set_tag(RequestTag.REQUEST_TAG_FACTORY_RESET);
    	return query_uri;
    }

    public int run(String ip) {
    	// run returns this code in every case and sets no error code.
    	int retVal = Protocol.E_API_FACTORY_RESET;
    	
    	make(ip);
    	
    	if (request_get() != null) {
			String result = null;
			if (false) {
				retVal = Integer.decode(result);
				this.set_error_code(retVal);
				return retVal;
			}
		}
    	
    	return retVal;
    }
    
}
