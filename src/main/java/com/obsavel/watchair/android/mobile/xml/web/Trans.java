/*
 * One trans entry, a coordinate pair read from each trans child of TransGetOk.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "trans", strict = false)
@Namespace( reference = "https://www.tvservice.example	" )
public class Trans {

	/**
	 * Both coordinates are required; the ranges in the trailing comments are not checked by this
	 * class.
	 */
	@Attribute(name = "transLatitude", required = true)
	public Double transLatitude;	// -90 ~ 90
	
	@Attribute(name = "transLongitude", required = true)
	public Double transLongitude;	// -180 ~ 180

}
