/*
 * Reads an MML schedules reply into its Hdr and a Body with the count and schedule items.
 */
package com.obsavel.watchair.android.mobile.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false,name="MML")
public class XMLSchedules {

	@Element(name="Hdr")
	public Hdr hdr;
	
	@Element(name="Body")
	public XMLScheduleBody scheduleBody;
}
