/*
 * Maps SpaceInfo storage figures as raw strings; all four elements are required, and any unit or
 * number parsing is left to callers.
 */
package com.obsavel.watchair.android.mobile.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false,name="SpaceInfo")
public class XMLSpaceInfo {

	@Element(name="Capacity")
	public String Capacity;
	
	@Element(name="Used")
	public String Used;
	
	@Element(name="Available")
	public String Available;
	
	@Element(name="Free")
	public String Free;
}
