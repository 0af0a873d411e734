/*
 * Asks the device to start streaming one channel with the MML "startstreamingdata" command, and
 * keeps the media URL the device returns. The constructor only stores the tuning and PID values.
 * make turns them, with the bitrate and a fixed set of encoder settings, into the query URI. run
 * sends that URI, parses the reply with startStreamingDataParser and, on a zero result code, saves
 * the URL for get_uri.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

import android.util.Log;

import com.obsavel.watchair.android.mobile.protocol.base.BaseCommand;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.mml10.xml.startStreamingDataParser;

public class startStreamingData extends BaseCommand {
	private String _op = "startstreamingdata";
	private String _freq = null;
	private String _channeltsid = null;
	private String _sourceId = null;
	private String _uniqueid = null;
	private String _vpid = null;
	private String _apid = null;
	private String _apid2 = null;
	private String _force = null;
	/**
	 * The session id is held in this class and read directly by make, not passed to set_session_id
	 * as the other commands do.
	 */
	private String _sessionId = null;
	private String _pretune = null;

	// default video bitrate
	private int _videoBitrate = 3000000;

	private String _uri = null; // media URL returned by the device
	private startStreamingDataParser _parser = null;

	public startStreamingData(String sessionid, String force, String freq,
			String channeltsid, String sourceId, String uniqueid, String vpid,
			String apid, String apid2, int videoBitrate, String pretune) {
		set_base_query_string("/mml.do?cmd=");

		this._sessionId = sessionid;
		this._force = force;
		this._freq = freq;
		this._channeltsid = channeltsid;
		this._sourceId = sourceId;
		this._uniqueid = uniqueid;
		this._vpid = vpid;
		this._apid = apid;
		this._apid2 = apid2;
		this._videoBitrate = videoBitrate;
		this._pretune = pretune;

	}

	public String make(String host) {
		// Any null field is written as the text "null". The container, the frame rate of 30, the
		// audio bitrate of 128000 and the h264/aac codecs are fixed.
		String uri = host + get_base_query_string() + _op + "&sessionid="
				+ _sessionId + "&uniqueid=" + _uniqueid + "&freq=" + _freq
				+ "&channeltsid=" + _channeltsid + "&sourceId=" + _sourceId
				+ "&force=" + _force
				+ "&tvbps=" + _videoBitrate
				+ "&vpid=" + _vpid + "&apid=" + _apid + "&apid2=" + _apid2
				+ "&pretune=" + _pretune + "&tvcontainer=ts&tvfps=30&tabps=128000&tvcodec=h264&tacodec=aac";

		set_query_uri(uri);
		set_tag(RequestTag.REQUEST_TAG_START_STREAMING_DATA);

		Log.e("Dev_Debug", "startStreamindData uri => " + uri);
		return uri;
	}

	public int run(String host) {
		make(host);
		// Unlike the other commands, request_get receives an argument here, 10000.
		if (request_get(10000) != null) {
			String body = get_body();
			if (body != null) {
				if (body.equals("Canceled")) {
					return Protocol.E_API_CANCELED;
				}
				_parser = new startStreamingDataParser(body);
				// Success here means parse() returns 0, not a non-null header. _uri is set only on
				// result code 0, so after a failure it keeps its previous value.
				if (_parser.parse() == 0) {
					int error_code = _parser.get_hdr_result_code();
					set_error_code(error_code);
					if (error_code == 0) {
						set_uri(_parser.get_url());
						return 0;
					}
				}
			}
		}
		return Protocol.E_API_START_STREAMING_DATA;
	}

	public int getVideoBitrate() {
		return _videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate) {
		this._videoBitrate = videoBitrate;
	}

	public String get_uri() {
		return _uri;
	}

	public void set_uri(String _uri) {
		this._uri = _uri;
	}
}
