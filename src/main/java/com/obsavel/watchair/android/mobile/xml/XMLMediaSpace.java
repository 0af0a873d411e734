/*
 * Reads an MML reply into its Hdr and a Body holding the storage capacity, used, available and
 * free figures.
 */
package com.obsavel.watchair.android.mobile.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false,name="MML")
public class XMLMediaSpace {

	@Element(name="Hdr")
	public Hdr hdr;
	
	@Element(name="Body")
	public XMLSpaceInfoBody spaceInfoBody;
}
