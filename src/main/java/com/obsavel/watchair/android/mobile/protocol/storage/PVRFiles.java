/*
 * Wraps an ordered list of PVRFile entries with add, bounds-checked lookup, count and clear. The
 * list is created in the constructor and never replaced, so no method checks it for null.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

import java.util.ArrayList;
import java.util.List;

public class PVRFiles {
	
	private List<PVRFile> _pvrFileList = null;

	public PVRFiles() {
		_pvrFileList = new ArrayList<PVRFile>();
		_pvrFileList.clear();
	}
	
	public void clear() {
		_pvrFileList.clear();
	}

	/**
	 * @return the _pvrFileList
	 */
	public List<PVRFile> get_pvrFileList() {
		// Returns the live list; changes made through it are seen by getPvrFile and
		// get_number_of_pvrfiles.
		return _pvrFileList;
	}

	/**
	 * @param pvrFile the file to add to _pvrFileList
	 */
	public void addPvrFile(PVRFile pvrFile) {
		this._pvrFileList.add(pvrFile);
	}
	
	public PVRFile getPvrFile(int index) {
		
		PVRFile pvrFile = null;
		
		// Both bounds are checked, so -1 or any index >= size gives null.
		if( index >= 0 && index < _pvrFileList.size() ) {
			pvrFile = _pvrFileList.get(index);
		}
		
		return pvrFile;
	}
	
	public int get_number_of_pvrfiles() {
		return _pvrFileList.size();
	}

}
