/*
 * Maps extraSetMultipleOk, listing keys as inline key elements with no values; the collection may
 * be null if none are present.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import java.util.Collection;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example")
@Root(name = "extraSetMultipleOk", strict = false)
public class ExtraSetMultipleOk 
{
	@ElementList(entry="key", inline=true, required=false)
	public Collection<String> key;
}
