/*
 * Reads one preference value from the device by key. run builds a URI with the URL-encoded key and
 * sends the GET. On a zero header result it stores in _prefvalue the value the parser found for
 * that key. The session id is kept in its own field instead of the base-class setter, so make
 * reads _session_id directly.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.readPreferenceParser;
import com.obsavel.watchair.android.mobile.utils.Utils;

import java.net.URLEncoder;

public class readPreference extends BaseCommand {
	static final String TAG = "readPreference";
	
	private String _op = "readpreference";
	/**
	 * This default is always replaced by the constructor argument.
	 */
	private String _session_id = "watchair";
	private String _prefkey = null;
	private String _prefvalue = null;
	private readPreferenceParser _parser = null;

	public readPreference(String session_id, String prefkey) {
		_session_id = session_id;
		_prefkey = prefkey;
		this.set_base_query_string("/mml.do?cmd=");
	}

	/**
	 * Holds null until a run has succeeded.
	 */
	public String get_prefvalue() {
		return _prefvalue;
	}

	public void set_prefvaule( String prefvalue ) {
		_prefvalue = prefvalue;
	}

	public String get_prefkey() {
		return _prefkey;
	}

	public void set_prefkey( String prefkey ) {
		_prefkey = prefkey;
	}


	private String make(String host){
		// The key is percent-encoded so spaces or '&' cannot split the query; for example, "a b&c"
		// becomes "a+b%26c". The one-argument form encodes with the platform default charset.
		String encode_prefkey = URLEncoder.encode(_prefkey);

		String uri = host 
				+ this.get_base_query_string() 
				+ _op 
				+ "&sessionid=" + _session_id
				+ "&prefkey=" + encode_prefkey;

		this.set_query_uri(uri);
		this.set_tag(RequestTag.REQUEST_TAG_READ_PREFERENCE);
		Utils.LOGI(TAG, "uri-->[" + uri + "]");
		return uri;
	}

	
	public int run(String host){
		String body = null;
		int errcode = Protocol.E_API_READ_PREFERENCE;
		this.make(host);
		if( this.request_get() != null ){
			body = this.get_body();
			if( body != null ){
				if( body.equals("Canceled") ){
					errcode = Protocol.E_API_CANCELED;
				}else{
					// The parser receives the key so it can pick that one preference out of the
					// reply.
					_parser = new readPreferenceParser(this.get_body(), _prefkey);

					if( _parser.parse() == 0 ){
						int error_code = _parser.get_hdr_result_code();
						this.set_error_code(error_code);
						if( error_code == 0 ){

							this.set_prefvaule( _parser.get_prefvalue());

							return 0;
						}
					}
				}
			}
		}else{
			// Only a failed request is logged; a canceled or unparsable reply returns its code
			// without logging.
			Utils.LOGE(TAG, "readPreference Request - ERROR");
		}

		return errcode;
	}


}
