/*
 * Holds descriptive data about one recording as strings: channel, channel numbers, title, start
 * time, duration, description and user parameters. The full constructor also derives an end time
 * from the start time and duration through SUtils.getDateTime. The end time has no setter, so
 * changing the start time or duration through their setters later does not recompute it.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

import com.obsavel.watchair.android.mobile.SUtils;

public class MetaInfo {

	/**
	 * Every field starts as an empty string, so an object from the no-argument constructor returns
	 * "" from each getter rather than null.
	 */
	private String _rec_id = "";
	private String _channel_name = "";
	private String _major_number = "";
	private String _minor_number = "";
	private String _title = "";
	private String _start_time = "";
	private String _duration_in_sec = "";
	private String _description = "";
	private String _userParams = "";

	private String _end_time = "";

	public MetaInfo() {

	}

	/**
	 * The record id keeps its default, and the channel numbers, user parameters and end time are
	 * reset to empty. No end time is derived here, even when a start time and duration are given.
	 */
	public MetaInfo(String channel_name, String title, String start_time, String duration_in_sec, String description) {

		this._channel_name = channel_name;
		this._title = title;
		this._start_time = start_time;
		this._duration_in_sec = duration_in_sec;
		this._description = description;

		this._userParams = "";
		this._major_number = "";
		this._minor_number = "";
		this._end_time = "";
	}

	/**
	 * Stores all arguments as given, then derives the end time. This is the only place _end_time
	 * can receive a non-empty value.
	 */
	public MetaInfo(String rec_id, String channel_name, String major_number, String minor_number, String title,
			String start_time, String duration_in_sec, String description, String userParams) {

		this._rec_id = rec_id;
		this._channel_name = channel_name;
		this._major_number = major_number;
		this._minor_number = minor_number;
		this._title = title;
		this._start_time = start_time;
		this._duration_in_sec = duration_in_sec;
		this._description = description;
		this._userParams = userParams;
		this._end_time = "";

		// compute end_time from start time and duration.
		if (this._start_time != null && this._duration_in_sec != null) {
			// The duration must be plain decimal text; input such as "90s" makes Integer.parseInt
			// throw NumberFormatException out of the constructor.
			int duration_sec = Integer.parseInt(this._duration_in_sec);
			// A zero or negative duration leaves the end time empty: "0" gives get_end_time() ==
			// "", while "3600" passes 3600 seconds and the start time to SUtils.getDateTime.
			if (duration_sec > 0) {
				this._end_time = SUtils.getDateTime(this._start_time, duration_sec);
			}
		}
	}

	public String get_rec_id() {
		return _rec_id;
	}

	public void set_rec_id(String _rec_id) {
		this._rec_id = _rec_id;
	}

	public String get_channel_name() {
		return _channel_name;
	}

	public void set_channel_name(String _channel_name) {
		this._channel_name = _channel_name;
	}

	public String get_major_number() {
		return _major_number;
	}

	public void set_major_number(String _major_number) {
		this._major_number = _major_number;
	}

	public String get_minor_number() {
		return _minor_number;
	}

	public void set_minor_number(String _minor_number) {
		this._minor_number = _minor_number;
	}

	public String get_title() {
		return _title;
	}

	public void set_title(String _title) {
		this._title = _title;
	}

	public String get_start_time() {
		return _start_time;
	}

	public void set_start_time(String _start_time) {
		this._start_time = _start_time;
	}

	public String get_duration_in_sec() {
		return _duration_in_sec;
	}

	public void set_duration_in_sec(String _duration_in_sec) {
		this._duration_in_sec = _duration_in_sec;
	}

	public String get_description() {
		return _description;
	}

	public void set_description(String _description) {
		this._description = _description;
	}

	public String get_userParams() {
		return _userParams;
	}

	public void set_userParams(String _userParams) {
		this._userParams = _userParams;
	}

	/**
	 * Returns "" for objects built with any other constructor.
	 */
	public String get_end_time() {
		return _end_time;
	}

	@Override
	public String toString() {
		// Omits the record id, the major and minor numbers and the end time, so objects that
		// differ only in those print the same.
		return "MetaInfo{" +
				"channel_name=" + get_channel_name() +
				", title=" + get_title() +
				", start_time=" + get_start_time() +
				", duration_in_sec=" + get_duration_in_sec() +
				", description=" + get_description() +
				", userparams=" + get_userParams() +
				"}";
	}
}
