/*
 * Maps one ScheduleItem with tuning, stream, codec, timing, user and status details. Every field
 * is an optional string, so absent elements leave null and numeric values such as PIDs, bitrates,
 * resolution and frequency must be parsed by callers. With strict=false, any child element not
 * listed here is discarded rather than failing the read.
 */
package com.obsavel.watchair.android.mobile.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false,name="ScheduleItem")
public class XMLScheduleItem {

	@Element(name="ChannelTSID",required=false)
	public String ChannelTSID;
	
	@Element(name="ServiceUID",required=false)
	public String ServiceUID;
	
	/**
	 * AudioPID and AudioPID2 are separate optional elements and are read independently of each
	 * other.
	 */
	@Element(name="AudioPID",required=false)
	public String AudioPID;
	
	@Element(name="AudioPID2",required=false)
	public String AudioPID2;
	
	@Element(name="VideoPID",required=false)
	public String VideoPID;
	
	@Element(name="AudioCodec",required=false)
	public String AudioCodec;
	
	@Element(name="VideoCodec",required=false)
	public String VideoCodec;
	
	@Element(name="AudioBitrate",required=false)
	public String AudioBitrate;
	
	@Element(name="VideoBitrate",required=false)
	public String VideoBitrate;
	
	/**
	 * Width and height arrive as separate elements, so either can be null while the other is set.
	 */
	@Element(name="VideoResolutionWidth",required=false)
	public String VideoResolutionWidth;
	
	@Element(name="VideoResolutionHeight",required=false)
	public String VideoResolutionHeight;
	
	@Element(name="VideoFrameRate",required=false)
	public String VideoFrameRate;
	
	@Element(name="VideoContainer",required=false)
	public String VideoContainer;
	
	@Element(name="UniqueID",required=false)
	public String UniqueID;
	
	/**
	 * Local and UTC forms of the start and stop times are separate elements, each read
	 * independently with no consistency check between them.
	 */
	@Element(name="StartTime",required=false)
	public String StartTime;
	
	@Element(name="StartUTCTime",required=false)
	public String StartUTCTime;
	
	@Element(name="StopTime",required=false)
	public String StopTime;
	
	@Element(name="StopUTCTime",required=false)
	public String StopUTCTime;
	
	@Element(name="UserParams",required=false)
	public String UserParams;
	
	@Element(name="UserProfile",required=false)
	public String UserProfile;
	
	@Element(name="FilePrefix",required=false)
	public String FilePrefix;
	
	@Element(name="Frequency",required=false)
	public String Frequency;
	
	@Element(name="UserID",required=false)
	public String UserID;
	
	@Element(name="Type",required=false)
	public String Type;
	
	/**
	 * Status and StatusDescription are independent optional strings; either may be present without
	 * the other.
	 */
	@Element(name="Status",required=false)
	public String Status;
	
	@Element(name="Force",required=false)
	public String Force;
	
	/**
	 * The offset is kept as raw text alongside the times; nothing here applies it to them.
	 */
	@Element(name="UTCTimeOffset",required=false)
	public String UTCTimeOffset;
	
	@Element(name="MediaPath",required=false)
	public String MediaPath;
	
	@Element(name="StatusDescription",required=false)
	public String StatusDescription;
	



}
