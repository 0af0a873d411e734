/*
 * Wraps the ScheduleItem entries of a ScheduleList element.
 */
package com.obsavel.watchair.android.mobile.xml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false,name="ScheduleList")
public class XMLScheduleItemList {

	/**
	 * Inline, so each ScheduleItem appears directly under ScheduleList; with no items the list is
	 * left null.
	 */
	@ElementList(inline=true,name="ScheduleItem",required=false)
	public ArrayList<XMLScheduleItem> scheduleItem;
}
