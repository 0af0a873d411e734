/*
 * Wraps an ordered list of PVRItem entries with add, bounds-checked lookup, count and clear. The
 * list is built once in the constructor and never reassigned.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

import java.util.ArrayList;
import java.util.List;

public class PVRList {

    private List<PVRItem> _pvrList = null;

	public PVRList() {
        _pvrList = new ArrayList<PVRItem>();
        _pvrList.clear();
	}

	public void clear() {
        _pvrList.clear();
	}

	/**
	 * @return the _pvrList
	 */
	public List<PVRItem> get_pvrList() {
        // Returns the live list, so external edits change what getPvrItem and
        // get_number_of_pvrItems see.
        return _pvrList;
	}

	/**
	 * @param pvrItem the item to add to _pvrList
	 */
	public void addPvrItem(PVRItem pvrItem) {
        this._pvrList.add(pvrItem);

    }

    public PVRItem getPvrItem(int index) {

        PVRItem pvrItem = null;

        // Negative or too-large indexes give null; with 3 items, index 3 returns null.
        if( index >= 0 && index < _pvrList.size() ) {
            pvrItem = _pvrList.get(index);
        }
        return pvrItem;
	}

    public int get_number_of_pvrItems() {
        return _pvrList.size();
    }

}
