/*
 * Ends a packet capture for a path by sending the same MML "packetcapture" command as
 * startRecordingTs, but with onoff=0, then reads the result code from the reply header.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.BaseParserMML10;

public class stopRecordingTs extends BaseCommand{
	private String _op = "packetcapture";
	private String _path = null;
	private BaseParserMML10 _parser = null;
	
	public stopRecordingTs(String sessionid, String path)
	{
		set_base_query_string("/mml.do?cmd=");
		set_session_id(sessionid);
		this._path = path;
	}
	
	
	public String make(String host)
	{
		// The sessionid parameter is sent as fixed text, and the path is appended with no
		// encoding.
		String uri = host + get_base_query_string() + _op + "&sessionid=" + "watchair" 				
				+"&path=" + _path
				+"&onoff=0"
				;
		set_query_uri(uri);
		set_tag(RequestTag.REQUEST_TAG_STOP_RECORDING_TS);
		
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
				// A header that parses but carries a nonzero code is stored with set_error_code
				// before run falls through to E_API_STOP_RECORDING_TS. A missing response or body
				// skips that step and leaves the error code unchanged.
				if(_parser.parseHdr() != null)
				{
					int error_code = _parser.get_hdr_result_code();
					set_error_code(error_code);					
					if(error_code == 0)
						return 0;	
				}
			}	
		}
		return Protocol.E_API_STOP_RECORDING_TS;	
	}
}
