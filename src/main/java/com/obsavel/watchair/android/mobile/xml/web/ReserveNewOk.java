/*
 * Reply to reservation creation, carrying the stored reservation with its reserveId.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "reserveNewOk", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class ReserveNewOk {

	/**
	 * Times arrive as strings and are not parsed here; a missing required attribute makes the
	 * whole read fail.
	 */
	@Attribute(name = "notifTime", required = true)
	public String notifTime;
	
	@Attribute(name = "programTitle", required = true)
	public String programTitle;
	
	@Attribute(name = "programStartTime", required = true)
	public String programStartTime;
	
	/**
	 * Optional: an absent end time leaves this null, while every other attribute is required.
	 */
	@Attribute(name = "programEndTime", required = false)
	public String programEndTime;
	
	@Attribute(name = "reserveKind", required = true)
	public String reserveKind;
	
	@Attribute(name = "serviceInfoId", required = true)
	public Integer serviceInfoId;	// Integer(max 32bit)
	
	@Attribute(name = "reserveId", required = true)
	public Long reserveId;	// Long(max 64bit)
	
}
