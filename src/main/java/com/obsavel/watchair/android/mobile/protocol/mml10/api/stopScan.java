/*
 * Stops a running channel scan with the MML "stopscan" command. Two integer flags tell the device
 * whether to discard the services found so far and whether to erase the service list. The
 * constructor stores the flags through setters and make reads them back through getters, so
 * changing them before run changes the request. run returns 0 only for a parsed header with result
 * code 0.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.BaseParserMML10;

public class stopScan extends BaseCommand{
	private String _op = "stopscan";
	private int _discardservicesfound = 0;
	private int _eraseservicelist = 0;
	private BaseParserMML10 _parser = null;
	
	public stopScan(String session_id, int discardservicesfound, int eraseservicelist)
	{
		set_base_query_string("/mml.do?cmd=");
		set_session_id(session_id);
		
		set_discard_services_found(discardservicesfound);
		set_erase_service_list(eraseservicelist);
	}
	
	
	public String make(String host)
	{
		// The flags are sent as decimal integers exactly as stored. There is no range check, so
		// values other than 0 and 1 reach the device unchanged.
		String uri = host + get_base_query_string() + _op 
				+ "&sessionid=" + get_session_id()
				+ "&discardservicesfound=" + get_discard_services_found()
				+ "&eraseservicelist=" + get_erase_service_list()
				;
		set_query_uri(uri);
		set_tag(RequestTag.REQUEST_TAG_STOP_SCAN);
		
		return uri;
	}
	
	public int run(String host)
	{
		make(host);
		if(request_get() != null)
		{
			String body = get_body();
			if(body != null)
			{			
				if(body.equals("Canceled")){
					return Protocol.E_API_CANCELED;
				}
				_parser = new BaseParserMML10(body);
				if(_parser.parseHdr() != null)
				{
					int error_code = _parser.get_hdr_result_code();
					set_error_code(error_code);
					if(error_code == 0)
						return 0;	
				}
			}	
		}
		return Protocol.E_API_STOP_SCAN;	
	}
	
	public int get_discard_services_found() {
		return _discardservicesfound;
	}
	public void set_discard_services_found(int discardservicesfound) {
		this._discardservicesfound = discardservicesfound;
	}
	public int get_erase_service_list() {
		return _eraseservicelist;
	}
	public void set_erase_service_list(int eraseservicelist) {
		this._eraseservicelist = eraseservicelist;
	}

}
