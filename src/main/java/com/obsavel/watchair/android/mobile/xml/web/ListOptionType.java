/*
 * Paging options nested in NotifGetParam. maxItems is an attribute, and the other three are child
 * elements that are omitted when null.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class ListOptionType
{
	/**
	 * Starts at 100, so it is sent as 100 unless changed.
	 */
	@Attribute(name="maxItems",required=false)
	public Integer maxItems = 100;
	@Element(name="itemsBefore",required=false)
	public String itemsBefore;
	@Element(name="itemsAfter" ,required=false)
	public String itemsAfter;
	@Element(name="itemsOffset",required=false)
	public Integer itemsOffset;
}
