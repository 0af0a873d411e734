/*
 * Wraps an ordered list of ScheduleItem entries with add, bounds-checked lookup, count and clear.
 * The list is built once in the constructor.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

import java.util.ArrayList;
import java.util.List;

public class ScheduleList {

    private List<ScheduleItem> _list = null;

	public ScheduleList() {
        _list = new ArrayList<ScheduleItem>();
        _list.clear();
	}

	public void clear() {
        _list.clear();
	}

	/**
	 * @return the _list
	 */
	public List<ScheduleItem> get_pvrList() {
        // Despite its name, returns the live ScheduleItem list; edits through it change what
        // getItem and get_number_of_items return.
        return _list;
	}

	/**
	 * @param item the item to add to _list
	 */
	public void addItem(ScheduleItem item) {
        this._list.add(item);

    }

    public ScheduleItem getItem(int index) {

        ScheduleItem item = null;

        // An index of -1 or any index >= size returns null.
        if( index >= 0 && index < _list.size() ) {
            item = _list.get(index);
        }
        return item;
	}

    public int get_number_of_items() {
        return _list.size();
    }

}
