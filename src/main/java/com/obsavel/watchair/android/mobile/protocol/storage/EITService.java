/*
 * Describes one service by its source id, frequency, channel_ts_id and version strings, and holds
 * the Event objects added to it in insertion order. Callers read the events back by index, using
 * get_number_of_events as the loop bound.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

import java.util.ArrayList;

public class EITService {
	private String _frequency = null;
	private String _source_id = null;
	private String _channel_ts_id = null;
	private String _version = null;
	private ArrayList<Event> _events = null;
	
	public EITService() {
		_events = new ArrayList<Event> ();
	}
	
	/**
	 * Each null argument is replaced by "0", so this constructor never leaves a string field null.
	 * The no-argument constructor differs: it creates only the event list and leaves every string
	 * null.
	 */
	public EITService(String source_id, String frequency, String channel_ts_id, String version) {
		if (frequency == null) {
			frequency = "0";
		}
		if (channel_ts_id == null) {
			channel_ts_id = "0";
		}
		if (version == null) {
			version = "0";
		}
		if (source_id == null) {
			source_id = "0";
		}
		this.set_source_id(source_id);
		this.set_frequency(frequency);
		this.set_channel_ts_id(channel_ts_id);
		this.set_version(version);
		_events = new ArrayList<Event> ();
	}
	public String get_source_id() {
		return _source_id;
	}
	public void set_source_id(String source_id) {
		this._source_id = source_id;
	}
	public String get_frequency() {
		return _frequency;
	}
	public void set_frequency(String frequency) {
		this._frequency = frequency;
	}
	public String get_channel_ts_id() {
		return _channel_ts_id;
	}
	public void set_channel_ts_id(String channel_ts_id) {
		this._channel_ts_id = channel_ts_id;
	}
	public String get_version() {
		return _version;
	}
	public void set_version(String version) {
		this._version = version;
	}
	
	public void add_event(Event event) {
		_events.add(event);
	}
	
	/**
	 * Only the upper bound is checked, so an index at or past the end returns null instead of
	 * throwing.
	 */
	public Event get_event(int index) {
		if (_events != null && index < _events.size()) {
			return _events.get(index);
		} else {
			return null;
		}
	}
	
	public int get_number_of_events() {
		return _events.size();
	}

}
