/*
 * Maps one notif entry of notifGetOk. notifId, creationTime, notifName and viewed are required, so
 * an entry lacking any of them fails the whole read. The begin and end times, title, body and link
 * are optional and stay null when absent, and all times are raw strings.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example\t")
@Root(name = "notif", strict = false)
public class Notif 
{

	@Attribute(name="notifId",required=true)
	public Long notifId;
	
	@Attribute(name="creationTime",required=true)
	public String creationTime;
	
	@Attribute(name="beginTime",required=false)
	public String beginTime;
	
	@Attribute(name="endTime",required=false)
	public String endTime;
	
	@Attribute(name="title",required=false)
	public String title;
	
	@Attribute(name="body",required=false)
	public String body;
	
	@Attribute(name="link",required=false)
	public String link;
	
	@Attribute(name="notifName",required=true)
	public String notifName;
	
	@Attribute(name="viewed",required=true)
	public Boolean viewed;
}
