/*
 * Builds an MML10 addnetwork query URI from a session id and network credentials, sends it through
 * the BaseCommand request helpers and turns the reply body into a result code. The constructor
 * stores the arguments, and make assembles the URI and records it with its request tag. run calls
 * make before requesting, so the stored URI matches the current fields. The parser from the last
 * run that got a usable body is kept in _parser.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import android.text.TextUtils;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.BaseParserMML10;

import java.net.URLEncoder;

/**
 * @brief addnetwork 명령을 내보내고 이 명령이 처리되고 나면 처리된 Body를 받아오는 일을 하는 Class.
 */
public class addNetwork extends BaseCommand{
	private static final String TAG = "addnetwork";

	private String _op = "addnetwork";
	private String _network_id = "";
	private String _user = "";
	private String _password = "";
	private String _priority = "";
	
	private BaseParserMML10				_parser = null;	
	
	/**
	 * A null argument leaves its field at the empty default, and a user made only of spaces is
	 * ignored too, so a user of "  " still yields "&user=" in make.
	 */
	public addNetwork(String session_id, String networkid, String user, String password, String priority) {
		set_base_query_string(MML10.QUERY_COMMAND_STRING);
		set_session_id(session_id);
		
		if (networkid != null)
			set_network_id(networkid);
		if ((user != null) && (user.trim().length() > 0))
			set_user(user);
		if (password != null)
			set_password(password);
		if (priority != null)
			set_priority(priority);
	}

	public String make(String host) {
        StringBuffer sb = new StringBuffer();
        sb.append(host +  get_base_query_string());
        sb.append (_op);
        sb.append ("&sessionid=" + get_session_id ());
        sb.append ("&networkid=" + URLEncoder.encode (get_network_id ()));
        sb.append ("&user=" + URLEncoder.encode (get_user ()));
        
        // Network id and user are always sent URL-encoded, even when empty, but the password
        // parameter is left out entirely when it is empty.
        if (!TextUtils.isEmpty (get_password ()))
        	sb.append ("&password=" + URLEncoder.encode (get_password ()));
        
        sb.append ("&priority=" + get_priority ());

        set_query_uri(sb.toString());
        set_tag(RequestTag.REQUEST_TAG_ADD_NETWORK);
        
        return sb.toString();
	}
	
	public int run(String host) {
        make (host);
		        
        // Only a non-null request result with a non-null body reaches parsing. A literal
        // "Canceled" body maps to E_API_CANCELED. Every other failure, including an unparsable
        // header or a nonzero result code, falls through to E_API_ADD_NETWORK.
        if (request_get() != null) {
        	String body = get_body();        
    		if (body != null)
    		{
    			if (body.equals("Canceled")) {
    				return Protocol.E_API_CANCELED;
    			} else {
    				_parser = new BaseParserMML10 (body);
    				if (_parser.parseHdr () != null) {
    					int error_code = _parser.get_hdr_result_code ();
    					// The server code is stored before the zero check, so it stays available
    					// even when run reports failure.
    					set_error_code(error_code);
    					if (error_code == 0)
    						return 0;
    				}
    		    }
        }
        }
        return Protocol.E_API_ADD_NETWORK;
	}
	
	
	public String get_network_id() {
		return _network_id;
	}

	public void set_network_id(String network_id) {
		_network_id = network_id;
	}

	public String get_user() {
		return _user;
	}

	public void set_user(String user) {
		_user = user;
	}

	public String get_password() {
		return _password;
	}

	public void set_password(String password) {
		_password = password;
	}

	public String get_priority() {
		return _priority;
	}

	public void set_priority(String priority) {
		_priority = priority;
	}
}
