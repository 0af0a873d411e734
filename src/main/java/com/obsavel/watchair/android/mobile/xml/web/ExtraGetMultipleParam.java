/*
 * Request for extraGetMultipleParam, listing the wanted keys as repeated inline key elements after
 * the shared attributes; a null collection sends no keys.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import java.util.Collection;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example")
@Root(name = "extraGetMultipleParam", strict = false)
public class ExtraGetMultipleParam extends ApiParamType
{

	@ElementList(entry="key", inline=true, required=false)
	public Collection<String> key;
}
