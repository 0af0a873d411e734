/*
 * Request for extraGetParam, carrying the shared ApiParamType attributes and one required key
 * attribute.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example")
@Root(name = "extraGetParam", strict = false)
public class ExtraGetParam extends ApiParamType
{

	@Attribute(name="key",required=true)
	public String key;
}
