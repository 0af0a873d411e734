/*
 * Sends the MML "setstaticipparams" command that carries a static IP, a subnet mask and a default
 * gateway for one session. The constructor stores the three values through their setters. make
 * places them in the query, and run sends it and parses only the reply header. run returns 0 for a
 * zero result code and E_API_CANCELED for a "Canceled" body. Otherwise it returns
 * E_API_SET_TPOD_STATIC_IP_PARAMS.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.BaseParserMML10;

public class setStaticIPParams extends BaseCommand {
	private String _op = "setstaticipparams";
	private String _network_id = "";
	private String _static_ip = "";
	private String _subnet_mask = "";
	private String _default_gateway = "";
	private BaseParserMML10 _parser = null;
	
	public setStaticIPParams(String session_id, String static_ip, String subnet_mask, String default_gateway) {
		this.set_base_query_string("/mml.do?cmd=");
		this.set_session_id(session_id);
		this.set_static_ip(static_ip);
		this.set_subnet_mask(subnet_mask);
		this.set_default_gateway(default_gateway);
	}
	
	public String make(String host) {
		// The three values are appended unencoded, in the fixed order staticip, subnetmask,
		// defaultgateway; for example, "I", "M" and "G" give
		// "...&sessionid=S&staticip=I&subnetmask=M&defaultgateway=G".
		String uri = host + get_base_query_string() + _op + "&sessionid=" + get_session_id() + "&staticip=" + get_static_ip();
		uri += "&subnetmask=" + get_subnet_mask();
		uri += "&defaultgateway=" + get_default_gateway();
		this.set_query_uri(uri);
		this.set_tag(RequestTag.REQUEST_TAG_SET_STATIC_IP_PARAMS);
		return uri;
	}
	
	public int run(String host) {
		String body = null;
		
		int errcode = Protocol.E_API_SET_TPOD_STATIC_IP_PARAMS;
		// request_get sends the settings; the reply is then checked for the result code.
		this.make(host);
	
		// the response is parsed, and the failure code is returned unless it reports success
		if (this.request_get() != null) {
			body = this.get_body();
			
			if (body != null) {
				if (body.equals("Canceled")) {
					errcode = Protocol.E_API_CANCELED;
				} else {
					// Only the header is read, so the base parser suffices and a non-null parseHdr
					// marks a readable reply.
					_parser = new BaseParserMML10(body);
					
					if (_parser.parseHdr() != null) {
						int error_code = _parser.get_hdr_result_code();
						// Stored before the success check, so a rejected setting leaves the
						// server's code on the command.
						this.set_error_code(error_code);
						if (error_code == 0) {
							return 0;
						}
					}
				}
			}
		}
		
		return errcode;
	}
	
	public String get_static_ip() {
		return _static_ip;
	}
	
	public void set_static_ip(String static_ip) {
		_static_ip = static_ip;
	}
	
	public String get_subnet_mask() {
		return _subnet_mask;
	}
	
	public void set_subnet_mask(String subnet_mask) {
		_subnet_mask = subnet_mask;
	}
	
	public String get_default_gateway() {
		return _default_gateway;
	}
	
	public void set_default_gateway(String default_gateway) {
		_default_gateway = default_gateway;
	}
}
