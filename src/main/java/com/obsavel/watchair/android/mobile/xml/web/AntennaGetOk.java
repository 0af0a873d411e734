/*
 * Maps an antennaGetOk response with four required attributes: the MAC address and the
 * first-paired, last-paired and activation times. The times are kept as raw strings, and a reply
 * missing any of the four fails to deserialize.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example")
@Root(name = "antennaGetOk", strict = false)
public class AntennaGetOk
{
	
	@Attribute(name="macAddress",required=true)
	public String macAddress;
	@Attribute(name="firstPairedTime",required=true)
	public String firstPairedTime;
	@Attribute(name="lastPairedTime",required=true)
	public String lastPairedTime;
	@Attribute(name="activatedTime" ,required=true)
	public String activatedTime;
}
