/*
 * Request carrying the client's coordinates to obtain the optimal bearing reply.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "transOptimalParam", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class TransOptimalParam extends ApiParamType {

	/**
	 * Both coordinates are required and must be set before writing; ranges are not validated here.
	 */
	@Attribute(name = "clientLatitude", required = true)
	public Double clientLatitude;	// -90 ~ 90

	@Attribute(name = "clientLongitude", required = true)
	public Double clientLongitude;	// -180 ~ 180

}
