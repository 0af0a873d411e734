/*
 * Collects EITService objects in the order they are added and logs a summary of them. get_service
 * returns null for an index at or past the end, and clear() empties the list so it can be filled
 * again.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

import com.obsavel.watchair.android.mobile.utils.Utils;

import java.util.ArrayList;

public class EventsInformation {
	static final String LOG_TAG = "EventsInformation";
	private ArrayList<EITService> _services = null;
	
	public EventsInformation() {
		_services = new ArrayList<EITService> ();
	}
	
	public void clear() {
		_services.clear();
	}
	
	public void add_service(EITService service) {
		_services.add(service);
	}
	
	public EITService get_service(int index) {
		if (_services != null && _services.size() > index) {
			return _services.get(index);
		} else {
			return null;
		}
	}
	
	public int get_number_of_services() {
		return _services.size();
	}
	
	/**
	 * Logs the number of services, then for each service a separator, its index, source id and
	 * frequency, and its number of events. The events themselves are not printed.
	 */
	public void debug_print() {
		int num_of_services = this.get_number_of_services();
		Utils.LOGI(LOG_TAG, "EventsInformation::Number of Services[" + num_of_services + "]");
		int i;
		for (i=0; i < num_of_services; i++) {
			Utils.LOGI(LOG_TAG, "-------------------------------------------------------------------");
			EITService service = this.get_service(i);
			Utils.LOGI(LOG_TAG, "Service[" + i + "], SourceId=" + service.get_source_id() + ", Frequency=" + service.get_frequency());
			int num_of_events = service.get_number_of_events();
			Utils.LOGI(LOG_TAG, "EventsInformation::Number of Events[" + num_of_events + "]");
		}
	}
}
