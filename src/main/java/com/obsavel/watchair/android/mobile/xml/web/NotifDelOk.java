/*
 * Maps notifDelOk, which holds only a required Long notifId.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example")
@Root(name = "notifDelOk", strict = false)
public class NotifDelOk 
{
	@Attribute(name = "notifId", required = true)
	public Long notifId;
}
