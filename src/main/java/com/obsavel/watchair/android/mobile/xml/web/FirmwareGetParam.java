/*
 * Request for firmwareGetParam; firmwareVersion is optional and is left out of the element when
 * null.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference="https://www.broadcast-service.example")
@Root(name="firmwareGetParam", strict=false)
public class FirmwareGetParam extends ApiParamType 
{
	@Attribute(name="firmwareVersion", required=false)
	public String firmwareVersion;
}
