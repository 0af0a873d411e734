/*
 * Plain holder for the five header values of a protocol message: version, session id, request
 * command id, code and description. The five-argument constructor turns every null argument into
 * an empty string, while the no-argument constructor and the setters leave or store null as given.
 * toString joins all five values and prints "null" for any that are unset.
 */
package com.obsavel.watchair.android.mobile.protocol.storage.mml10;

public class Hdr {
	private String _version = null;
	private String _session_id = null;
	private String _request_cmd_Id = null;
	private String _code = null;
	private String _description = null;

	public Hdr() {

	}

	/**
	 * The version parameter is final, so its null check is done inline instead of by reassigning
	 * the parameter like the other four.
	 */
	public Hdr(final String version, String sessionId, String requestCmdId, String code, String description) {
		if (sessionId == null)
			sessionId = "";
		if (requestCmdId == null)
			requestCmdId = "";
		if (code == null)
			code = "";
		if (description == null)
			description = "";
		this.set_version(version != null ? version : "");
		this.set_session_id(sessionId);
		this.set_request_cmd_Id(requestCmdId);
		this.set_code(code);
		this.set_description(description);
	}

	public String get_version() {
		return _version;
	}

	public void set_version(String _version) {
		this._version = _version;
	}

	public String get_session_id() {
		return _session_id;
	}

	public void set_session_id(String _session_id) {
		this._session_id = _session_id;
	}

	public String get_request_cmd_Id() {
		return _request_cmd_Id;
	}

	public void set_request_cmd_Id(String _request_cmd_Id) {
		this._request_cmd_Id = _request_cmd_Id;
	}

	public String get_code() {
		return _code;
	}

	public void set_code(String _code) {
		this._code = _code;
	}

	public String get_description() {
		return _description;
	}

	public void set_description(String _description) {
		this._description = _description;
	}

	public String toString() {
		return "Hdr Version=" + get_version() + ", SessionId=" + get_session_id() + ", RequestCmdId="+get_request_cmd_Id() + ", Code="+get_code() + ", Description="+get_description();
	}
}
