/*
 * Records scan progress, the current frequency and the number of services found. The first two are
 * set as ints, the count from text.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

public class ScanStatus {

	private int _progress = 0;
	private int _current_frequency = 0;	
	private int _number_of_services_found = 0;

	public ScanStatus () {

    }

	public int get_progress() {
		return _progress;
	}

	public void set_progress(int _progress) {
		this._progress = _progress;
	}

	public int get_current_frequency() {
		return _current_frequency;
	}

	public void set_current_frequency(int _current_frequency) {
		this._current_frequency = _current_frequency;
	}

	public int get_number_of_services_found() {
		return _number_of_services_found;
	}

	/**
	 * Null is read as "0", and other text goes through Integer.decode. So "0x0A" stores 10 and
	 * "12" stores 12, while non-numeric text throws NumberFormatException.
	 */
	public void set_number_of_services_found(String number_of_services_found) {

		String number_of_services_found_tmp = ( number_of_services_found == null) ? "0" : number_of_services_found;

		this._number_of_services_found = Integer.decode(number_of_services_found_tmp);
	}
}
