/*
 * Asks the device to start a channel scan with the MML "startscan" command, passing the force
 * flag, the frequency/bandwidth list and the location as query parameters. The constructor stores
 * them through the setters, and make rebuilds the URI from the current values on every run, so
 * changes made through the setters before run take effect. run returns 0 only when the reply
 * header parses and its result code is 0.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.BaseParserMML10;

public class startScan extends BaseCommand{
	private String _op = "startscan";
	private int _force = 0;
	private String _freqbwlist = "";
	private String _location = "location";
	private BaseParserMML10 _parser = null;
	
	public startScan(String sessionid, int force, String freqbwlist, String location)
	{
		set_base_query_string("/mml.do?cmd=");
		set_session_id(sessionid);
		
		set_force(force);
		set_freqbwlist(freqbwlist);
		set_location(location);
	}
	
	
	public String make(String host)
	{
		// Parameters are joined as given, so an empty freqbwlist still yields "&freqbwlist=" with
		// no value.
		String uri = host + get_base_query_string() + _op 
				+ "&sessionid=" + get_session_id() 
				+ "&force=" + _force
				+ "&freqbwlist=" +_freqbwlist
				+ "&location=" +_location
				;
		set_query_uri(uri);
		set_tag(RequestTag.REQUEST_TAG_START_SCAN);
		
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
					// A nonzero device result code is recorded with set_error_code even though run
					// then returns E_API_START_SCAN. A missing response or body skips this step.
					set_error_code(error_code);
					if(error_code == 0)
						return 0;	
				}
			}	
		}
		return Protocol.E_API_START_SCAN;	
	}
	
	public int get_force() {
		return _force;
	}
	public void set_force(int force) {
		this._force = force;
	}
	public String get_freqbwlist() {
		return _freqbwlist;
	}
	public void set_freqbwlist(String freqbwlist) {
		this._freqbwlist = freqbwlist;
	}
	public String get_location() {
		return _location;
	}
	public void set_location(String location) {
		this._location = location;
	}
}
