/*
 * Sends the MML "settvoip" command with an integer on/off value. run sends the GET and checks only
 * the reply header. It returns 0 for a zero result code and E_API_CANCELED for a "Canceled" body.
 * Otherwise it returns E_API_SET_TVOIP. After run, the header result code and description can be
 * read through the two get_hdr accessors, which fall back to fixed values while no parser exists.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.BaseParserMML10;
import com.obsavel.watchair.android.mobile.utils.LibDebug;

public class setTvoIp extends BaseCommand {
	static final String TAG = "setTvoIp";
	
	private String _op = "settvoip";
	/**
	 * This default is always replaced by the constructor argument; make reads this field instead
	 * of the base-class session id.
	 */
	private String _session_id = "watchair";
	private int _onoff = 0;
	private String _code = null;
	private String _description = null;
	private BaseParserMML10 _parser = null;

	public setTvoIp(String session_id, int onoff) {
		_session_id = session_id;
		_onoff = onoff;
		this.set_base_query_string("/mml.do?cmd=");
	}

	public int get_onoff() {
		return _onoff;
	}

	public void set_onoff( int onoff ) {
		_onoff = onoff;
	}

	public String get_code() {
		return _code;
	}

	public void set_code( String code ) {
		_code = code;
	}

	public String get_description() {
		return _description;
	}

	public void set_description( String description ) {
		_description = description;
	}


	/**
	 * The on/off integer is written as decimal text, so 1 gives "...&sessionid=S&onoff=1"; the
	 * value is sent unchecked.
	 */
	private String make(String host){
		String uri = host 
				+ this.get_base_query_string() 
				+ _op 
				+ "&sessionid=" + _session_id
				+ "&onoff=" + this.get_onoff();

		this.set_query_uri(uri);
		this.set_tag(RequestTag.REQUEST_TAG_SET_TVOIP);
		
		LibDebug.e(TAG, "uri-->[" + uri + "]");
		return uri;
	}

	
	public int run(String host){
		String body = null;
		int errcode = Protocol.E_API_SET_TVOIP;

		this.make(host);
		if( this.request_get() != null ){
			body = this.get_body();
			if( body != null ){
				if( body.equals("Canceled") ){
					errcode = Protocol.E_API_CANCELED;
				}
				else{
					_parser = new BaseParserMML10(body);

					if( _parser.parseHdr() != null){
						int error_code = _parser.get_hdr_result_code();
						this.set_error_code(error_code);
						if( error_code == 0 ){

							return 0;
						}
					}
				}
			}
		}

		return errcode;
	}

	public int get_hdr_error_code() {
		// When run never reached parsing, for example because the request failed or the body was
		// null or "Canceled", this returns E_API_SET_TVOIP rather than failing on a null parser.
		return _parser!=null ? _parser.get_hdr_result_code() : Protocol.E_API_SET_TVOIP;
	}

	public String get_hdr_error_description() {
		// This falls back to a fixed message in the same cases, so callers always receive a
		// non-null-safe string to show or log.
		return _parser!=null ? _parser.get_hdr_description() : "E_API_SET_TVOIP - parser error";
	}
	
	
}
