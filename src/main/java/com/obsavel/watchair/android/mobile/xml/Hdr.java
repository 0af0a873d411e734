/*
 * Maps the Hdr element: session id, a nested Result and a version, each required when read.
 */
package com.obsavel.watchair.android.mobile.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false,name="Hdr")
public class Hdr {

	@Element(name="SessionID")
	public String SessionID;
	
	@Element(name="Result")
	public Result result;
	
	@Element(name="Version")
	public String Version;
}
