/*
 * Base of every request Param class here, supplying the common attributes. clientApiVersion,
 * accessKey and secureKey are required and must be set before any subclass is serialized, while
 * the two ids may stay null and are then omitted.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example")
@Root(name = "apiParamType", strict = false)
public class ApiParamType
{

	
	@Attribute(name="clientApiVersion",required=true)
	public String clientApiVersion;
	@Attribute(name="myProfileId",required=false)
	public Long myProfileId;
	@Attribute(name="myUserId" ,required=false)
	public Long myUserId;
	@Attribute(name="accessKey",required=true)
	public String accessKey;
	@Attribute(name="secureKey",required=true)
	public String secureKey;
}
