/*
 * Builds an MML10 addrecording query from tuning identifiers, stream PIDs and a UTC start/stop
 * window, sends it and parses the reply with addRecordingParser. run calls make to fix the query
 * URI and tag, then requests and parses. getPvrItems and getRecordId read from the parser created
 * by that run, which exists only once run has received a non-null body other than "Canceled";
 * _parser stays null until then. Encoding settings such as container, codecs, frame rate and audio
 * bitrate are fixed in make rather than taken from the caller.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.addRecordingParser;
import com.obsavel.watchair.android.mobile.protocol.storage.PVRList;
import com.obsavel.watchair.android.mobile.utils.Utils;

/**
 * @brief addrecording 명령을 내보내고 결과 Body를 파싱하는 Class.
 * 
 */
public class addRecording extends BaseCommand{
	private String _op = "addrecording";
	private String TAG = "addRecording";
	private boolean DEBUG = true;
	
	private String _freq = null;
	private String _channeltsid = null;
	private String _sourceId = null;
	private String _uniqueid = null;
	private String _vpid = null;
	private String _apid = null;
	private String _apid2 = null;
	private int _force = 0;
	/**
	 * Sent as tvbps; nothing in the class assigns it after this, so every request carries 4000000.
	 */
	private int _videoBitrate =4000000;
	private int _priority = 1;
	private int _utcTimeOffset = 0;
	private long _startUtcTime = 0;
	private long _stopUtcTime = 0;
	private String _mediaPath = null;
	private String _userParams=null;
	
	private String _uri = null;
	private addRecordingParser _parser = null;
	
	
	/**
	 * Arguments are stored as given with no null checks; because make concatenates directly, a
	 * null string later appears as the text "null" in the query.
	 */
	public addRecording(  String sessionid,
						String freq,
						String channeltsid,
						String sourceId,
						String uniqueid,
						String vpid,
						String apid,
						String apid2,
						int priority,
						int force,
						int utcTimeOffset,
						long startUtcTime,
						long stopUtcTime,
						String mediaPath,
						String userParams	) {
		
		
		set_base_query_string(MML10.QUERY_COMMAND_STRING);
		set_session_id(sessionid);
		_freq = freq;
		_channeltsid = channeltsid;
		_sourceId = sourceId;
		_uniqueid =uniqueid;
		_vpid =vpid;
		_apid = apid;
		_apid2 = apid2;
		_priority = priority;
		_force = force;
		_utcTimeOffset = utcTimeOffset;
		_startUtcTime = startUtcTime;
		_stopUtcTime = stopUtcTime;
		_mediaPath = mediaPath;
		_userParams = userParams;
		
	}
	
	/**
	 * @brief 파라메터를 루트 uri와 붙여서 반환하여 준다.
	 * 
	 * @param host
	 */

	public String make(String host) {
		// Values are concatenated without URL encoding, so callers must pass strings that need no
		// escaping. Tunerid 0, the ts container, h264 and aac, 30 fps and 128000 audio bps are
		// constants on every request.
		String uri  = host + get_base_query_string();
		uri += _op;
		uri += "&sessionid=" + get_session_id();
		uri += "&freq="+_freq;
		uri += "&channeltsid="+_channeltsid;
		uri += "&sourceId="+_sourceId;
		uri += "&uniqueid="+_uniqueid;
		uri += "&tunerid="+0;
		uri += "&tvcontainer="+"ts";
		uri += "&&tvcodec="+"h264";
		uri += "&tacodec="+"aac";
		uri += "&tvbps="+_videoBitrate;
		uri += "&tvfps="+30;
		uri += "&tabps="+128000;
		uri += "&vpid="+_vpid;
		uri += "&apid="+_apid;
		uri += "&apid2="+_apid2;
		uri += "&priority="+_priority;
		uri += "&force=" + _force;
		uri += "&utctimeoffset="+_utcTimeOffset;
		uri += "&startutctime="+_startUtcTime;
		uri += "&stoputctime="+_stopUtcTime;
		uri += "&mediapath="+_mediaPath;
		uri += "&userparams="+makeDummyParams();
				

		set_query_uri(uri);
		set_tag(RequestTag.REQUEST_TAG_ADD_RECORDING);
		return uri;
	}
	
	public int run(String host) {
		String uri = make(host);
		// DEBUG is true, so each run logs the full URI.
		if(DEBUG) Utils.LOGD(TAG,"run::uri[" + uri+"]");
		
		
		if (request_get() != null) {
			String body = get_body();
			if (body != null) {
				if (body.equals("Canceled")) {
					return Protocol.E_API_CANCELED;
				} else {
					_parser = new addRecordingParser(body);
					
					// Success needs both parse() returning 0 and a header result code of 0.
					if (_parser.parse() == 0)
					{
						int error_code = _parser.get_hdr_result_code();
						set_error_code(error_code);
						if (error_code == 0)
							return 0;
					}
	    		    
				    // This is reached on a parse failure or a nonzero code. The header code is
				    // stored again from whatever the parser holds, so the recorded error code
				    // follows the reply before E_API_ADD_RECORDING is returned.
				    int error_code = _parser.get_hdr_result_code();
					set_error_code(error_code);		    
				}
			}
		}
        return Protocol.E_API_ADD_RECORDING;
	}

	/**
	 * Requires that run has already created the parser from a reply body; the list is whatever
	 * that parser collected.
	 */
	public PVRList getPvrItems() {
		return _parser.get_pvrList();

	}

	public String getRecordId() {
		return _parser.getRecordId();
	}
	
	
	// userparams에는 256자 길이의 더미 문자열을 보낸다.
	public String makeDummyParams() {
		
		// The concatenation is far longer than 256 characters, so substring(0, 256) always
		// succeeds. It returns the first 256 characters, and since 256 = 9 × 26 + 22, the result
		// is nine full alphabets followed by A through V.
		String dummy = "ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+

		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ"+
		"ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
		return dummy.substring(0,256);
	}
}
