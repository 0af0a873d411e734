/*
 * Pairs a numeric status, parsed from text, with a list of RecInfo entries; toString prints both.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

import java.util.ArrayList;

public class RecordingStatus {

	private int _status = 0;
	private ArrayList<RecInfo> _recInfoList = null;

	public RecordingStatus () {
		_recInfoList = new ArrayList<RecInfo>();
	}

	public int getStatus() {
		return _status;
	}

	/**
	 * Integer.decode accepts decimal, hex or octal text, so "0x10" stores 16. Non-numeric text
	 * throws NumberFormatException and leaves the previous status in place.
	 */
	public void setStatus(String status) {
		this._status = Integer.decode(status);
	}

	public ArrayList<RecInfo> getRecInfoList() {
		return _recInfoList;
	}

	/**
	 * Keeps the caller's list reference rather than copying it. Null is accepted, and toString
	 * then prints "No Data".
	 */
	public void setRecInfoList(ArrayList<RecInfo> recInfo) {
		this._recInfoList = recInfo;
	}

	@Override
	public String toString() {
		return "RecordingStatus [status=" + getStatus() +
				", recInfo=" + ((null != _recInfoList ) ? _recInfoList.toString() : "No Data" ) +
				"]";
	}
	
}
