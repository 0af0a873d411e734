/*
 * Maps one firmware entry of a firmwareGetOk list. Version, release time and download URL are
 * required strings, title and description are optional, and the release time is kept as a raw
 * string.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference="https://www.broadcast-service.example\t")
@Root(name = "firmware", strict = false)
public class Firmware 
{

	@Attribute(name="firmwareVersion",required=true)
	public String firmwareVersion;
	
	@Attribute(name="releaseTime",required=true)
	public String releaseTime;
	
	@Attribute(name="downloadUrl",required=true)
	public String downloadUrl;
	
	@Attribute(name="title",required=false)
	public String title;
	
	@Attribute(name="description",required=false)
	public String description;
}
