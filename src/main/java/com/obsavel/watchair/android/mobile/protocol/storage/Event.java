/*
 * Holds one event: its id, its GPS start time, a UTC start time derived from the GPS time, an ETM
 * location, a length in seconds and a title. It also keeps a list of Descriptor objects and an ETT
 * that holds ETMStream text. Callers add descriptors and streams one at a time and read them back
 * by index, using the counts to loop, and an index past the end returns null. clear() empties both
 * collections but keeps the scalar fields.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

import com.obsavel.watchair.android.mobile.utils.Utils;

import java.util.ArrayList;

public class Event {
	private String _event_id = null;
	private String _start_time_gps = null;
	private String _start_time_utc = null;
	private String _etm_location = null;
	private String _length_in_seconds = null;
	private String _title_text = null;
	private ArrayList<Descriptor> _descriptors = null;
	private ETT _ett = null;

	/**
	 * Creates the descriptor list and the ETT so that the add and get methods work, but leaves
	 * every string field null, including the UTC start time, which has no setter.
	 */
	public Event() {
		_descriptors = new ArrayList<Descriptor>();
		_ett = new ETT();
	}

	/**
	 * The GPS start time is passed to Utils.gpsTimeToUtcMili as text. The other fields are stored
	 * without checks.
	 */
	public Event(String event_id, String start_time_utc,
			String start_time_gps, String etm_location,
			 String length_in_seconds, String title_text) {
		_descriptors = new ArrayList<Descriptor>();
		_ett = new ETT();
		this._event_id = event_id;
		
		// the UTC start time holds the value converted from the GPS time
		this._start_time_utc = Utils.gpsTimeToUtcMili(start_time_gps);
		this._start_time_gps = start_time_gps;
		
		this._etm_location = etm_location;
		this._length_in_seconds = length_in_seconds;
		this._title_text = title_text;
	}

	public void clear() {
		if (_descriptors != null) {
			_descriptors.clear();
		}
		if (_ett != null) {
			_ett.clear();
		}
	}
	
	public String get_event_id() {
		return _event_id;
	}

	public void set_event_id(String _event_id) {
		this._event_id = _event_id;
	}

	/**
	 * The six-argument constructor is the only place this value is set. set_start_time_gps does
	 * not update it, so after that setter is called the two times can disagree.
	 */
	public String get_start_time_utc() {
		return _start_time_utc;
	}

	public String get_start_time_gps() {
		return _start_time_gps;
	}

	public void set_start_time_gps(String _start_time_gps) {
		this._start_time_gps = _start_time_gps;
	}

	public String get_etm_location() {
		return _etm_location;
	}

	public void set_etm_location(String _etm_location) {
		this._etm_location = _etm_location;
	}

	public String get_length_in_seconds() {
		return _length_in_seconds;
	}

	public void set_length_in_seconds(String _length_in_seconds) {
		this._length_in_seconds = _length_in_seconds;
	}

	public String get_title_text() {
		return _title_text;
	}

	public void set_title_text(String _title_text) {
		this._title_text = _title_text;
	}

	public void add_descriptor(Descriptor descriptor) {
		if (_descriptors != null) {
			_descriptors.add(descriptor);
		}
	}
	
	public int get_number_of_descriptors() {
		if (_descriptors != null) {
			return _descriptors.size();
		} else {
			return 0;
		}
	}
	
	public Descriptor get_descriptor(int index) {
		if (_descriptors != null) {
			if (index < _descriptors.size()) {
				return _descriptors.get(index);
			}
		}
		return null;
	}
	
	public void add_etm_streams(ETMStream etm_stream) {
		if (_ett != null) {
			_ett.add_etm_stream(etm_stream);
		}
	}
	
	public int get_number_of_etm_streams() {
		if (_ett != null) {
			return _ett.get_number_of_etm_streams();
		} else {
			return 0;
		}
	}
	
	public ETMStream get_etm_stream(int index) {
		if (_ett != null) {
			// The bound is checked here and again inside ETT.get_etm_stream, and both return null
			// past the end.
			if (index < _ett.get_number_of_etm_streams()) {
				return _ett.get_etm_stream(index);
			}
		}
		return null;
	}

}
