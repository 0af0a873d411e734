/*
 * Maps a schedules Body: the Count as text and the required ScheduleList holding the items.
 */
package com.obsavel.watchair.android.mobile.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false,name="Body")
public class XMLScheduleBody {

	/**
	 * Count stays a string and is not checked against the list size here.
	 */
	@Element(name="Count")
	public String Count;
	
	@Element(name="ScheduleList")
	public XMLScheduleItemList ScheduleList;
}
