/*
 * Wraps one location string. The one-argument constructor turns null into the text "location",
 * while the no-argument constructor leaves the field null.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

public class	Location {
	
	private String _location = null;
	
	public Location() {
		super();
	}
	public Location(String location) {
		super();
		if (null == location) {
			location = "location";
		}
		this.set_location(location);
	}
	public String get_location() {
		return _location;
	}
	public void set_location(String _location) {
		this._location = _location;
	}
}
