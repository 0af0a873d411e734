/*
 * Maps extraSetOk, which holds only a required key attribute.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example")
@Root(name = "extraSetOk", strict = false)
public class ExtraSetOk 
{
	@Attribute(name="key",required=true)
	public String key;
}
