/*
 * Sends the antenna power on/off command with the current session id: make builds the query and
 * sets the request tag, and run sends it without reading any reply body.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;

public class antennaPower extends BaseCommand {
	private String _op 					= "antennapower";
    /**
     * Holds the value given to the constructor, which is sent unchanged as onoff; getOnOff returns
     * this requested value, not a state read from the device.
     */
    private int _onOff 					= -1;
    
    public antennaPower(String session_id, int onOff) {
    	
    	set_base_query_string("/mml.do?cmd=");
    	set_session_id(session_id);
    	_onOff 	= onOff;
    	
    }
    
    public String make(String ip) {
    	String query_uri = null;
    	
		query_uri = 
				ip + this.get_base_query_string() + _op +
				"&sessionid=" + this.get_session_id() +
				"&onoff=" + _onOff; 	
    	
		this.set_query_uri(query_uri);
		this.set_tag(RequestTag.REQUEST_TAG_ANTENNA_POWER);
		return query_uri;
    }
    
    public int run(String ip) {
    	// run ends with this code whether or not request_get returns a response, and it sets no
    	// error code.
    	int retVal = Protocol.E_API_ANTENNA_POWER;
    	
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
    
    public int getOnOff() {
    	return this._onOff;
    }
}
