/*
 * Request to create a reservation, sending program details, notification time, kind and service id
 * as attributes.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "reserveNewParam", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class ReserveNewParam extends ApiParamType {
	
	/**
	 * All attributes except programEndTime are required, so each must be set before writing, or
	 * serialization throws.
	 */
	@Attribute(name = "notifTime", required = true)
	public String notifTime;
	
	@Attribute(name = "programTitle", required = true)
	public String programTitle;
	
	@Attribute(name = "programStartTime", required = true)
	public String programStartTime;
	
	/**
	 * May stay null; a null optional attribute is simply not written.
	 */
	@Attribute(name = "programEndTime", required = false)
	public String programEndTime;
	
	@Attribute(name = "reserveKind", required = true)
	public String reserveKind;
	
	@Attribute(name = "serviceInfoId", required = true)
	public String serviceInfoId;

}
