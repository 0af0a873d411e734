/*
 * Request for geoipReverseParam; the ip attribute is optional and is left out of the element when
 * null.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference="https://www.broadcast-service.example")
@Root(name="geoipReverseParam", strict=false)
public class GeoipReverseParam extends ApiParamType
{
	@Attribute(name="ip", required=false)
	public String ip;
}
