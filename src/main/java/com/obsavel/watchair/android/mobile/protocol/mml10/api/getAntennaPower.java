/*
 * Reads the antenna power state from the device. make builds the query, and run sends it, parses
 * the reply with getAntennaPowerParser and, when the header result code is 0, stores the reported
 * value, which getOnOff then returns.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.getAntennaPowerParser;

public class getAntennaPower extends BaseCommand {
	private String _op 					= "getantennapower";
	private getAntennaPowerParser _parser = null;
	/**
	 * Stays -1 until a run succeeds, so -1 means that no value has been read yet.
	 */
	private int _onOff 					= -1;
	
	public getAntennaPower(String session_id) {
		
    	set_base_query_string("/mml.do?cmd=");
    	set_session_id(session_id);		
	}
	
	public String make(String ip) {
    	String query_uri = null;
    	query_uri = 
    			ip + this.get_base_query_string() + _op +
				"&sessionid=" + this.get_session_id();	
    	
    	this.set_query_uri(query_uri);
    	this.set_tag(RequestTag.REQUEST_TAG_GET_ANTENNA_POWER);
    	
    	return query_uri;
    }
	
	public int run(String ip) {
		int retVal = Protocol.E_API_GET_ANTENNA_POWER;
    	String body = null;
		make(ip);
    	if(request_get() != null) {
    		body = get_body();
    		if (body != null) {
	            if (body.equals("Canceled") == true)
	                return Protocol.E_API_CANCELED;
	
	            _parser = new getAntennaPowerParser(body);
	            // The stored value changes only when parsing returns 0 and the header code is 0;
	            // on any other outcome it keeps its previous value.
	            if(_parser.parse() == 0) {
		            int error_code = _parser.get_hdr_result_code();
		            
		            this.set_error_code(error_code);
		            if (error_code == 0) {
		            	// The parser's value is copied here so that it can be read after run
		            	// without holding on to the parser.
		            	setOnOff(_parser.get_antenna_power());
		            	return 0;
		            }
	            }
    		}

    	}
    	
      	return retVal;
    }
    
    public int getOnOff() {
    	return this._onOff;
    }
    
    public void setOnOff(int onOff) {
    	this._onOff = onOff;
    }
}
