/*
 * Maps one Client entry: remote IP, user agent, requested file, and start and last times, all as
 * raw strings.
 */
package com.obsavel.watchair.android.mobile.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false,name="Client")
public class XMLClient {

	@Element(name="RemoteIP")
	public String RemoteIP;
	
	@Element(name="UserAgent")
	public String UserAgent;
	
	@Element(name="RequestFile")
	public String RequestFile;
	
	@Element(name="StartTime")
	public String StartTime;
	
	@Element(name="LastTime")
	public String LastTime;
	
	/**
	 * This is the only optional field; an absent SessionID leaves null instead of failing the
	 * read.
	 */
	@Element(name="SessionID",required=false)
	public String SessionID;
	
}
