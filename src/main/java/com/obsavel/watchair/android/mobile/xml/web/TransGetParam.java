/*
 * Request carrying the client's latitude and longitude in order to fetch nearby trans entries.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "transGetParam", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class TransGetParam extends ApiParamType {

	/**
	 * Both coordinates are required, so neither may be null when the request is written; no range
	 * check happens here.
	 */
	@Attribute(name = "clientLatitude", required = true)
	public Double clientLatitude;	// -90 ~ 90

	@Attribute(name = "clientLongitude", required = true)
	public Double clientLongitude;	// -180 ~ 180

}
