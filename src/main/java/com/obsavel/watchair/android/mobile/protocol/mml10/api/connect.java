/*
 * Opens a session with the device. The constructor stores the client id, force flag, timeout, user
 * id and profile id; make builds the connect query; and run sends it and parses the reply with
 * connectParser. On success, run stores the returned session id on this object through
 * set_session_id, where a caller can read it to construct commands such as disconnect, which take
 * a session id.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import android.util.Log;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.connectParser;
import com.obsavel.watchair.android.mobile.utils.Utils;

import java.net.URLEncoder;

public class connect extends BaseCommand {
	
	static final String TAG = connect.class.getSimpleName();
	private String _op = "connect";
    /**
     * These "unique_id" defaults never reach a query, because the constructor overwrites all three
     * fields.
     */
    private String _client_id = "unique_id";
    private String _userId = "unique_id";
    private String _profileId = "unique_id";
    private int _force = 0;
    /**
     * Default only; the constructor always replaces it with the timeout argument, which make sends
     * as given.
     */
    private int _timeout = 259200;
    
    private connectParser _parser = null;

    /**
     * No session id is set here; this object gets one only from a successful run.
     */
    public connect(String client_id, int force, int timeout, String userId, String profileId) {
        this._userId = userId;
        this._profileId = profileId;

        set_base_query_string("/mml.do?cmd=");
        this.set_client_id(client_id);
        this.set_force(force);
        this.set_timeout(timeout);
    }
    
    public String get_client_id() {
        return this._client_id;
    }

    public void set_client_id(String client_id) {
        this._client_id = client_id;
    }

    public int get_force() {
        return this._force;
    }

    public void set_force(int force) {
        this._force = force;
    }

    public int get_timeout() {
        return this._timeout;
    }

    public void set_timeout(int timeout) {
        this._timeout = timeout;
    }
    
    /**
     * The client id is sent raw, while user and profile ids pass through the single-argument
     * URLEncoder.encode, which uses the platform's default charset. For example, a profile "Living
     * Room" is sent as "Living+Room".
     */
    private String make(String ip) {
    	String query_uri = null;
    	query_uri = 
    			ip + this.get_base_query_string() + _op +
    			"&clientid=" + this.get_client_id() + 
    			"&force=" + this.get_force() + 
    			"&timeout=" + this.get_timeout() +
    			"&clientUserId=" + URLEncoder.encode(this._userId) +
    			"&clientUserProfile=" + URLEncoder.encode(this._profileId);
    	
    	this.set_query_uri(query_uri);
    	this.set_tag(RequestTag.REQUEST_TAG_CONNECT);
    	// Logs the full query, including the client, user and profile ids.
    	Utils.LOGI(TAG, "uri-->[" +query_uri +"]");
    	return query_uri;
    }
    
    public int run(String ip)  {
    	int retVal = Protocol.E_API_CONNECT;
        String body = null;
        // build query
        make(ip);
    
        if(request_get() != null) {
        	body = get_body();
        	if (body != null) {
                if (body.equals("Canceled") == true)
                     return Protocol.E_API_CANCELED;

                /* Connection Data */
                _parser = new connectParser(body);
                // Both a parse result of 0 and a header code of 0 are needed before the session id
                // is taken from the reply.
                if (_parser.parse() == 0) {
                    int error_code = _parser.get_hdr_result_code();
                    set_error_code(error_code);
                    if (error_code == 0) {
                        // Every later session-bound command depends on this value, so it is set
                        // only on full success.
                        set_session_id(_parser.get_session_id());
                        Log.e("Dev_Debug", "Request connect session ID received");
                        return 0;
                    }
                }
            }
        } else {
            // Only the no-response case is logged; a null body or a parse failure returns the
            // failure code silently.
            Utils.LOGE(TAG, "connect Request - ERROR");
        }

        return retVal;
    }
}
