/*
 * Maps notifSetOk: a required Long notifId and a required Boolean viewed flag, so both are
 * non-null after a successful read.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example")
@Root(name = "notifSetOk", strict = false)
public class NotifSetOk 
{
	@Attribute(name = "notifId", required = true)
	public Long notifId;

	@Attribute(name = "viewed", required = true)
	public Boolean viewed;
}
