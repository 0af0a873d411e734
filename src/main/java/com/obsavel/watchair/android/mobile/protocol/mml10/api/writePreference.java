/*
 * Builds a write-preference request from a host, a session id and a key/value pair, sends it, and
 * turns the reply into a status code. run calls make first, which stores the URI and the request
 * tag on the base command; request_get is then called, and a null result counts as failure. A
 * reply body goes to BaseParserMML10, and a header result code of 0 gives 0. A body of exactly
 * "Canceled" gives E_API_CANCELED, and every other outcome gives E_API_WRITE_PREFERENCE.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.BaseParserMML10;
import com.obsavel.watchair.android.mobile.utils.Utils;

import java.net.URLEncoder;

public class writePreference extends BaseCommand {
    @SuppressWarnings("unused")
	static final String	TAG = "writePreference";

	private String			_op 			= "writepreference";
	private String			_session_id 	= "watchair";
	private String			_prefkey		= "";
	private String			_prefvalue		= "";
	
	private BaseParserMML10		_parser			= null;
	
	/**
	 * Constructor
	 * @param session_id
	 * @param prefkey
	 * @param prefvalue
	 */
	public writePreference(String session_id, String prefkey, String prefvalue){
		_session_id = session_id;
		_prefkey 	= prefkey;
		_prefvalue	= prefvalue;

		set_base_query_string("/mml.do?cmd=");
   }
	
	// Get methods
	public String get_prefvalue() {
		return _prefvalue;
	}
	// Set methods
	public void set_prefvaule(String prefvalue){
		_prefvalue = prefvalue;
	}
	
	
	// Get methods
	public String get_prefkey() {
		return _prefkey;
	}
	// Set methods
	public void set_prefkey(String prefkey){
		_prefkey = prefkey;
	}
	
	private String make(String host){
		// Only the key and value are URL-encoded; op and the session id are appended as they
		// stand. For example, host H, session S, key "a b" and value "x&y" give
		// H/mml.do?cmd=writepreference&sessionid=S&prefkey=a+b&prefvalue=x%26y.
		String uri = host + get_base_query_string() + 
				_op + "&sessionid=" + _session_id + "&prefkey=" + URLEncoder.encode(_prefkey) + 
				"&prefvalue=" + URLEncoder.encode(_prefvalue);
		
		set_query_uri(uri);
		set_tag(RequestTag.REQUEST_TAG_WRITE_PREFERENCE);
		Utils.LOGI(TAG, "uri-->["+uri+"]");
		return uri;
	}
	
	/**
	 * make must run before request_get, because request_get relies on the query URI and tag that
	 * make stores.
	 */
	public int run(String host){
		make(host);

		if( request_get() != null ) {
			String xml = get_body();
			// A "Canceled" body is a cancel marker, not XML, so it is kept away from the parser.
			if( xml != null && xml.equals("Canceled") == false) {
				_parser = new BaseParserMML10(xml);
		
				if( _parser.parseHdr() != null) {
					int resultCode = _parser.get_hdr_result_code();
					// The error code is recorded for any decoded header code, including failures,
					// so a caller can read it after a non-zero return.
					set_error_code(resultCode);
					if( resultCode == 0){
						return 0;
					}
				}
			}
			else if ( xml != null && xml.equals("Canceled") == true )
				return Protocol.E_API_CANCELED;
		}
		
		return Protocol.E_API_WRITE_PREFERENCE;
	}

}
