/*
 * Describes a storage device by its path, description, available space, capacity and used space,
 * each a plain string that starts empty. No numbers are parsed, so the units and format are
 * whatever text the setter was given.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

public class MediaDevice {
	private String _path = "";
	private String _description = "";
	private String _available = "";
	private String _capacity = "";
	private String _used = "";
	public String get_path() {
		return _path;
	}
	public void set_path(String _path) {
		this._path = _path;
	}
	public String get_description() {
		return _description;
	}
	public void set_description(String _description) {
		this._description = _description;
	}
	public String get_available() {
		return _available;
	}
	public String get_capacity() {
		return _capacity;
	}
	public String get_used() {
		return _used;
	}
	public void set_available(String _available) {
		this._available = _available;
	}
	public void set_capacity(String _capacity) {
		this._capacity = _capacity;
	}
	public void set_used(String _used) {
		this._used = _used;
	}
	
	
	
}
