/*
 * Maps extraGetMultipleOk, whose extra entries appear inline under the root; the collection may be
 * null when no entries are returned.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import java.util.Collection;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example")
@Root(name = "extraGetMultipleOk", strict = false)
public class ExtraGetMultipleOk 
{
	@ElementList(entry="extra", inline=true, required=false)
	public Collection<Extra> extra;
}
