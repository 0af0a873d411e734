/*
 * Request for notifGetParam; the optional listOption child carries the paging settings and is
 * omitted when null.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example")
@Root(name = "notifGetParam", strict = false)
public class NotifGetParam extends ApiParamType
{
	@Element(name = "listOption", required = false)
	public ListOptionType listOption;
}
