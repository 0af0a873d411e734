/*
 * Maps a Result element's Code, Description and RequestCmdId as text; strict=false lets unknown
 * child elements pass without failing.
 */
package com.obsavel.watchair.android.mobile.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false,name="Result")
public class Result {

	@Element(name="Code")
	public String Code;
	
	@Element(name="Description")
	public String Description;
	
	@Element(name="RequestCmdId")
	public String RequestCmdId;
	

	
}
