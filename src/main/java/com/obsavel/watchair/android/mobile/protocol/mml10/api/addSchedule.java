/*
 * Builds and sends the command that adds a recording or watching schedule to the device, then
 * reads the XML reply. The constructor stores every query value, make turns them into one query
 * string and records it with a request tag on BaseCommand, and run calls make, sends the request
 * and parses the body with addScheduleParser. The parser is kept in _parser so that
 * getScheduleItems and getRecordId can read its results after run has processed a reply.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.addScheduleParser;
import com.obsavel.watchair.android.mobile.protocol.storage.ScheduleList;
import com.obsavel.watchair.android.mobile.utils.Utils;

public class addSchedule extends BaseCommand {
	/**
	 * Values meant for _type and sent as the type parameter; the constructor copies any int into
	 * _type without checking it against these two.
	 */
	public static int RESERVED_RECORDING	= 1;
	public static int RESERVED_WATCHING		= 2;
	
	private String _op 			= "addschedule";
    private String TAG 			= addSchedule.class.getSimpleName();
    private boolean DEBUG 		= true;
    
    private String _freq 		= null;
    private String _channeltsid = null;
    private String _sourceId 	= null;
    private String _uniqueid 	= null;
    private String _vpid 		= null;
    private String _apid 		= null;
    private String _apid2 		= null;
    private int _type 			= RESERVED_RECORDING;	// 1: RESERVED_RECORDING, 2: RESERVED_WATCHING
    private int _force 			= 0;
    /**
     * Like the other field defaults here, this value is replaced, because the constructor assigns
     * every field from _freq through _videoBitrate.
     */
    private int _videoBitrate 	= 3000000;
    private int _priority 		= 1;
    private int _utcTimeOffset 	= 0;
    private long _startUtcTime 	= 0;
    private long _stopUtcTime 	= 0;
    private String _mediaPath 	= null;
    private String _userParams 	= null;
    private String _uri = null;

    /**
     * Stays null until run receives a body other than "Canceled", and the getters below
     * dereference it.
     */
    private addScheduleParser _parser = null;
    
    public addSchedule(String session_id,
    					String freq,
    					String channeltsid,
    					String sourceId,
    					String uniqueid,
    					String vpid,
    					String apid,
    					String apid2,
    					int type,
    					int priority,
    					int force,
    					int utc_offset,
    					long startUtcTime,
    					long stopUtcTime,
    					String mediaPath, 
    					String userParams,
    					int videoBitrate) {
    	// Only the path and command prefix are set here; the full query is assembled later, in
    	// make.
    	set_base_query_string("/mml.do?cmd=");
    	set_session_id(session_id);
    	
    	this._freq 			= freq;
    	this._channeltsid 	= channeltsid;
    	this._sourceId 		= sourceId;
    	this._uniqueid 		= uniqueid;
    	this._vpid 			= vpid;
    	this._apid 			= apid;
    	this._apid2 		= apid2;
    	this._type 			= type;
    	this._priority		= priority;
    	this._force 		= force;
    	this._utcTimeOffset	= utc_offset;
    	this._startUtcTime 	= startUtcTime;
    	this._stopUtcTime	= stopUtcTime;
    	this._mediaPath 	= mediaPath;
    	this._userParams	= userParams;
    	this._videoBitrate 	= videoBitrate;
    }
    
    /**
     * Appends the fields in a fixed order and adds fixed values for tunerid (0), tvcontainer (ts),
     * tvcodec (h264), tacodec (aac), tvfps (30) and tabps (128000). Values are concatenated as
     * they are, so a null field such as _apid2 appears as the text "null", giving "&apid2=null".
     */
    public String make(String ip) {
    	String query_uri = null;
    	query_uri = 
    			ip + this.get_base_query_string() + this._op +
				"&sessionid=" + this.get_session_id() +
				"&freq=" + this._freq +
				"&channeltsid=" + this._channeltsid +
				"&sourceId=" + this._sourceId +
				"&uniqueid=" + this._uniqueid +
				"&tunerid=" + 0 +
				"&tvcontainer=" + "ts" +
				"&tvcodec=" + "h264" +
				"&tacodec=" + "aac" +
				"&tvbps=" + this._videoBitrate +
				"&tvfps=" + 30 +
				"&tabps=" + (128000) +
				"&vpid=" + this._vpid +
				"&apid=" + this._apid +
				"&apid2=" + this._apid2 +
				"&type=" + this._type +
				"&priority=" + this._priority +
				"&force=" + this._force +
				"&utctimeoffset=" + this._utcTimeOffset +
				"&startutctime=" + this._startUtcTime +
				"&stoputctime=" + this._stopUtcTime +
				"&mediapath=" + this._mediaPath +
				"&userparams=" + this._userParams;

    	
    	// Stores the query and tag on the base command; run calls make first so that request_get
    	// has them.
    	this.set_query_uri(query_uri);
    	this.set_tag(RequestTag.REQUEST_TAG_ADD_SCHEDULE);
    	
    	
    	return query_uri;
    }
    
    public int run(String ip) {
    	// Returned on every path that is neither success nor cancellation, including when no
    	// response or no body arrives, and in those two cases no error code is set.
    	int retVal = 1711;
    	String body = null;
        String uri = make(ip);
        
        if(DEBUG) {
        	Utils.LOGD(TAG, "run::uri[" + uri +"]");
        }
        
        if(request_get() != null) {
        	body = get_body();
        	if (body != null) {
                // A body of exactly "Canceled" short-circuits before any parsing and leaves the
                // error code untouched.
                if (body.equals("Canceled") == true)
                    return Protocol.E_API_CANCELED;

                _parser = new addScheduleParser(body);
                int error_code;
                // Success needs both a parse result of 0 and a header result code of 0. For
                // example, a parsed reply with header code 0 returns 0, while one with header code
                // 3 falls through.
                if (_parser.parse() == 0) {
                    error_code = _parser.get_hdr_result_code();
                    set_error_code(error_code);

                    if (error_code == 0) 
                        return 0;
                }
        	
                // Reached when parsing fails or the header code is nonzero; the header code is
                // stored in both cases, so a caller that gets 1711 back can still read the
                // device's code.
                error_code = _parser.get_hdr_result_code();
                set_error_code(error_code);
            }
        }
        
        return retVal;
    }
    
    
    /**
     * Needs run to have created _parser first; called before that, _parser is null and this throws
     * NullPointerException.
     */
    public ScheduleList getScheduleItems() {
    	return _parser.get_scheduleList();
    }
    
    public String getRecordId() {
    	return _parser.getRecordId();
    }
    
    /**
     * Returns a 256-character string taken from the start of the fixed letter text below and reads
     * no object state.
     */
    public String makeDummyParams() {
    	String strTmp =
"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
"VABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ";
    	// The text is far longer than 256 characters, so this substring cannot go out of range.
    	return strTmp.substring(0, 256);
    }
}
