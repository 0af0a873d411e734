/*
 * Keeps Location objects in insertion order and offers a count, add, clear and lookup by index.
 * The list is created in the constructor, so the null checks in each method pass.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

import java.util.ArrayList;

public class LocationList {

	private ArrayList<Location> _location = null;
	
	public LocationList() {
		super();
		_location = new ArrayList<Location>();
		_location.clear();
	}
	
	public void clear() {
		if (_location != null) {
			_location.clear();
		}
	}
	
	public int get_number_of_locations() {
		if (_location != null) {
			return _location.size();
		} else {
			return 0;
		}
	}
	
	public void add_location(Location location) {
		if (_location != null) {
			_location.add(location);
		}
	}
	
	/**
	 * Only the upper bound is checked, so an index at or past the end returns null.
	 */
	public Location get_location(int index) {
		if (_location != null && index < _location.size()) {
			return _location.get(index);
		} else {
			return null;
		}
	}
}
