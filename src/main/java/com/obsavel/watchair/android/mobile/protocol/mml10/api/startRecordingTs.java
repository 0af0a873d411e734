/*
 * Starts a packet capture on the device by sending the MML "packetcapture" command with onoff=1,
 * then reads the result code from the reply header. run calls make first, so the query URI and
 * request tag are set before request_get sends them.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.BaseParserMML10;

public class startRecordingTs extends BaseCommand{
	private String _op = "packetcapture";
	private int _duration = 3600;
	private BaseParserMML10 _parser = null;
	private String _path = null;
	
	
	public startRecordingTs(String sessionid, String mediapath, String path, int duration, String userParams)
	{
		set_base_query_string("/mml.do?cmd=");
		set_session_id(sessionid);
		this._path = path;
	}
	
	
	public String make(String host)
	{
		// The sessionid parameter is fixed text here. The path goes in with no encoding, so it
		// must already be valid inside a query string.
		String uri = host + get_base_query_string() + _op + "&sessionid=" + "watchair" 
				+ "&path=" + _path 
				+"&onoff=1"
				;
		set_query_uri(uri);
		set_tag(RequestTag.REQUEST_TAG_START_RECORDING_TS);
		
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
				// A body of exactly "Canceled" is reported as E_API_CANCELED before any parsing.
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
		return Protocol.E_API_START_RECORDING_TS;	
	}
}
