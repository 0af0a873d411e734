/*
 * Reads an MML status reply into its Hdr and a Body combining signal, streaming and recording
 * status.
 */
package com.obsavel.watchair.android.mobile.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false,name="MML")
public class XMLStatusAll {

	@Element(name="Hdr")
	public Hdr hdr;
	
	@Element(name="Body")
	public XMLStatusAllBody body;
	
}
