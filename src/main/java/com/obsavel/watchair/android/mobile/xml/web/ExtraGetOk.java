/*
 * Maps extraGetOk with one required key and an optional value, so value is null whenever that
 * attribute is absent.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example")
@Root(name = "extraGetOk", strict = false)
public class ExtraGetOk 
{

	@Attribute(name="key"    ,required=true)
	public String key;
	@Attribute(name="value"  ,required=false)
	public String value;
}
