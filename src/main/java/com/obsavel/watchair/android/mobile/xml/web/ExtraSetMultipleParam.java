/*
 * Request for extraSetMultipleParam, sending Extra entries inline. Each entry needs a non-null key
 * to serialize, while its value may be left null.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import java.util.Collection;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example")
@Root(name = "extraSetMultipleParam", strict = false)
public class ExtraSetMultipleParam extends ApiParamType
{

	@ElementList(entry="extra", inline=true, required=false)
	public Collection<Extra> extra;
}
