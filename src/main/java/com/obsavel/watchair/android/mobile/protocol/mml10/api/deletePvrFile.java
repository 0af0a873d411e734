/*
 * Deletes a recorded file on the device. make builds a query carrying the session id, the media
 * path and the file name, and run sends it, logs the query and body, and checks the reply header
 * with BaseParserMML10. It returns 0 only when the header result code is 0,
 * Protocol.E_API_CANCELED for a "Canceled" body, and the deletePvrFile failure code otherwise.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.BaseParserMML10;
import com.obsavel.watchair.android.mobile.utils.Utils;

import java.net.URLEncoder;

public class deletePvrFile extends BaseCommand {
	private String _op = "deletepvrfile";
    private BaseParserMML10 _parser = null;
    /**
     * The file name is sent as pvrfilename; both this and _mediaPath are passed to
     * URLEncoder.encode in make.
     */
    private String _name				= null;
    private String _mediaPath			= null;

    
	public deletePvrFile(String session_id, String name, String mediaPath) {
    	set_base_query_string("/mml.do?cmd=");
    	this.set_session_id(session_id);
    	this._name = name;
    	this._mediaPath = mediaPath;
    }
	
    /**
     * The constructor takes the name before the path, but the query sends mediapath first. Both
     * values are URL-encoded, as the start of a recording encodes its file prefix.
     */
    public String make(String ip) {
    	String query_uri = null;
    	query_uri = 
    			ip + this.get_base_query_string() + _op +
				"&sessionid=" + this.get_session_id() + 
				"&mediapath=" + URLEncoder.encode(this._mediaPath) +
				"&pvrfilename=" + URLEncoder.encode(this._name);
    	
    	this.set_query_uri(query_uri);
		this.set_tag(RequestTag.REQUEST_TAG_DELETE_PVR_FILE);
		return query_uri;
    }
    
    /**
     * The request is sent only after make has stored the query and tag.
     */
    public int run(String ip) {
    	int retVal = Protocol.E_API_DELETE_PVR_FILE;
    	String body = null;
        make(ip);
        
        if(request_get() != null) {
        	body = get_body();
        	if (body != null) {
	            if (body.equals("Canceled") == true)
	                return Protocol.E_API_CANCELED;
	
	            _parser = new BaseParserMML10(body);
	            // Logs the full query and the raw reply body on every non-canceled reply, before
	            // the header is checked.
	            Utils.LOGD("deletePvrFile", "Query[" +this.get_query_uri() +"]");
	            Utils.LOGD("deletePvrFile", "Body[" +body +"]");
	            // A null header leaves the error code unset; a readable header records its code
	            // even when that code is nonzero.
	            if (_parser.parseHdr() != null) {
	                int error_code = _parser.get_hdr_result_code();
	                this.set_error_code(error_code);
	                if (error_code == 0) {
	                	return 0;
	                }
	            }
        	}
        	
        }
        return retVal;
    }
}
