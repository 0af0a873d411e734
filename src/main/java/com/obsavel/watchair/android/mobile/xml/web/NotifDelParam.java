/*
 * Request for notifDelParam; notifId is required, so serialization fails if it is left null.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example")
@Root(name = "notifDelParam", strict = false)
public class NotifDelParam extends ApiParamType
{
	@Attribute(name = "notifId", required = true)
	public Long notifId;

}
