/*
 * Request for reservations of a required kind, with an optional service id.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "reserveGetParam", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class ReserveGetParam extends ApiParamType {
	
	@Attribute(name = "reserveKind", required = true)
	public String reserveKind;
	
	/**
	 * When left null the attribute is omitted from the written element.
	 */
	@Attribute(name = "serviceInfoId", required = false)
	public Long serviceInfoId;

}
