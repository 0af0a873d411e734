/*
 * Maps one recording Info entry: schedule id, channel name and numbers, start time, title and user
 * fields.
 */
package com.obsavel.watchair.android.mobile.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false,name="Info")
public class XMLRecInfo {

	/**
	 * The ScheduleUID element is bound to RecId and parsed as an Integer, so non-numeric text
	 * fails the read.
	 */
	@Element(name="ScheduleUID")
	public Integer RecId;
	
	@Element(name="ChannelName")
	public String ChannelName;
	
	@Element(name="MajorChannelNo")
	public Integer MajorChannelNo;
	
	@Element(name="MinorChannelNo")
	public Integer MinorChannelNo;
	
	@Element(name="StartUTCTime")
	public String StartTime;
	
	@Element(name="Title",required=true)
	public String Title;
	
	@Element(name="UserParams")
	public String UserParams;
	
	/**
	 * UserId and UserProfile are optional and stay null when absent; every other field is
	 * required.
	 */
	@Element(name="UserId",required=false)
	public String UserId;
	
	@Element(name="UserProfile",required=false)
	public String UserProfile;
	
}
