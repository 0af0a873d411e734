/*
 * Maps RecordingStatus as a numeric status plus an optional list of recording Info entries.
 */
package com.obsavel.watchair.android.mobile.xml;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false,name="RecordingStatus")
public class XMLRecordingStatus {

	@Element(name="Status")
	public Integer status;
	
	/**
	 * Not inline, so the entries are read from inside a wrapping Info element; an absent wrapper
	 * leaves the list null.
	 */
	@ElementList(name="Info",required=false)
	public ArrayList<XMLRecInfo> recInfoList;
}
