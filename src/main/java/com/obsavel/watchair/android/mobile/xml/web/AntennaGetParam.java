/*
 * Request for antennaGetParam: the shared ApiParamType attributes plus a required macAddress, so
 * serialization fails if macAddress is left null.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example")
@Root(name = "antennaGetParam", strict = false)
public class AntennaGetParam extends ApiParamType
{

	
	@Attribute(name="macAddress",required=true)
	public String macAddress;
}
