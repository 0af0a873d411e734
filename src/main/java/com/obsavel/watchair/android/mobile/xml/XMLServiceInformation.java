/*
 * Maps ServiceInformation for a streamed service: frequency and unique id are required, while
 * short name and channel numbers are optional.
 */
package com.obsavel.watchair.android.mobile.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false,name="ServiceInformation")
public class XMLServiceInformation {

	@Element(name="Frequency")
	public String Frequency;
	
	@Element(name="UniqueId")
	public String UniqueId;
	
	@Element(name="ShortName",required=false)
	public String ShortName;
	
	/**
	 * Channel numbers are kept as strings here, unlike the Integer channel numbers in XMLRecInfo.
	 */
	@Element(name="MajorChannelNumber",required=false)
	public String MajorChannelNumber;
	
	@Element(name="MinorChannelNumber",required=false)
	public String MinorChannelNumber;
	
}
