/*
 * Request for extraSetParam. Unlike Extra and ExtraGetOk, both key and value are required here, so
 * a null value fails serialization.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example")
@Root(name = "extraSetParam", strict = false)
public class ExtraSetParam extends ApiParamType
{

	
	@Attribute(name="key"    ,required=true)
	public String key;
	@Attribute(name="value"  ,required=true)
	public String value;
}
