/*
 * Maps the antennametaGetOk response, whose antennameta entries sit inline, directly under the
 * root. Callers must allow for a null collection when no entries are returned.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import java.util.Collection;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference = "https://www.broadcast-service.example")
@Root(name = "antennametaGetOk", strict = false)
public class AntennaMetaGetOK 
{
	@ElementList(entry="antennameta", inline=true, required=false)
	public Collection<Antennameta> antennameta;
}
