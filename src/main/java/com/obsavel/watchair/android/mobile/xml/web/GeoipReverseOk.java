/*
 * Maps geoipReverseOk: a required country code, coordinates parsed as Doubles and an optional city
 * name. A missing or non-numeric locLat or locLong fails the read.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example")
@Root(name = "geoipReverseOk", strict = false)
public class GeoipReverseOk 
{

	@Attribute(name="countryCode"  ,required=true)
	public String countryCode;
	@Attribute(name="cityName"  ,required=false)
	public String cityName;
	@Attribute(name="locLat"    ,required=true)
	public Double locLat;
	@Attribute(name="locLong"   ,required=true)
	public Double locLong;
	
}
