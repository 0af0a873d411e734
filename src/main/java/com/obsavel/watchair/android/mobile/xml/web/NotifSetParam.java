/*
 * Request for notifSetParam, naming one notification by notifId along with a viewed flag. Both are
 * required and must be non-null before serializing.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example")
@Root(name = "notifSetParam", strict = false)
public class NotifSetParam extends ApiParamType
{
	@Attribute(name = "notifId", required = true)
	public Long notifId;

	@Attribute(name = "viewed", required = true)
	public Boolean viewed;
}
