/*
 * Maps StreamingStatus: numeric status and access count, optional service and user details, and
 * the connected clients.
 */
package com.obsavel.watchair.android.mobile.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false,name="StreamingStatus")
public class XMLStreamingStatus {

	@Element(name="Status")
	public Integer status;
	
	@Element(name="NumberOfAccessed")
	public Integer NumberOfAccessed;
	
	@Element(name="ServiceInformation",required=false)
	public XMLServiceInformation ServiceInformation;
	
	@Element(name="UserId",required=false)
	public String UserId;
	
	@Element(name="UserProfile",required=false)
	public String UserProfile;
	
	/**
	 * The Clients element is required even when no clients are connected; its inner Client list
	 * may still be null.
	 */
	@Element(name="Clients")
	public XMLClients Clients;
}
