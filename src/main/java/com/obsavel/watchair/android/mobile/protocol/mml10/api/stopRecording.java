/*
 * Stops a recording on the device with the MML "stoprecording" command, naming it by unique id and
 * passing the force flag. run builds the URI through make, sends it, and returns 0 only when the
 * reply header parses with result code 0.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.BaseParserMML10;

public class stopRecording extends BaseCommand{
	private String _op = "stoprecording";
	private BaseParserMML10 _parser = null;
	/**
	 * Both fields default to "0", but the constructor always replaces them, so a null argument is
	 * sent as "null".
	 */
	private String force = "0";
	private String uniqueId = "0";
	
	public stopRecording(String sessionid, String force, String uniqueId)
	{
		set_base_query_string("/mml.do?cmd=");
		set_session_id(sessionid);

		this.force = force;
		this.uniqueId = uniqueId;
	}
	
	
	public String make(String host)
	{
		String uri = host + get_base_query_string() + _op + "&sessionid=" + get_session_id()
				+"&force=" + force
				+"&uniqueid=" + uniqueId
				;
		set_query_uri(uri);
		set_tag(RequestTag.REQUEST_TAG_STOP_RECORDING);
		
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
					// Any other outcome, including no response or a null body, ends in
					// E_API_STOP_RECORDING.
					if(error_code == 0)
						return 0;	
				}
			}	
		}
		return Protocol.E_API_STOP_RECORDING;	
	}
}
