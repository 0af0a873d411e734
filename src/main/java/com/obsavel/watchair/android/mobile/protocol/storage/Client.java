/*
 * Holds one client's remote IP, user agent, start time and last time as plain strings, set
 * together by the constructor and changed one at a time through setters. No value is checked or
 * parsed, so null or any text is kept exactly as given.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

public class Client {
	private String _remoteIp = null;
	private String _userAgent = null;
	private String _startTime = null;
	private String _lastTime = null;
	
	public Client(String _remoteIp, String _userAgent, String _startTime,
			String _lastTime) {
		super();
		this._remoteIp = _remoteIp;
		this._userAgent = _userAgent;
		this._startTime = _startTime;
		this._lastTime = _lastTime;
	}

	public String getRemoteIp() {
		return _remoteIp;
	}

	public void setRemoteIp(String _remoteIp) {
		this._remoteIp = _remoteIp;
	}

	public String getUserAgent() {
		return _userAgent;
	}

	public void setUserAgent(String _userAgent) {
		this._userAgent = _userAgent;
	}

	public String getStartTime() {
		return _startTime;
	}

	public void setStartTime(String _startTime) {
		this._startTime = _startTime;
	}

	public String getLastTime() {
		return _lastTime;
	}

	public void setLastTime(String _lastTime) {
		this._lastTime = _lastTime;
	}

	@Override
	public String toString() {
		return "Client [remoteIp=" + getRemoteIp() + ", userAgent="
				+ getUserAgent() + ", startTime=" + getStartTime()
				+ ", lastTime=" + getLastTime() + "]";
	}
	

}
