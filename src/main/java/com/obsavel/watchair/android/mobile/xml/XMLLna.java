/*
 * Reads an MML reply into its Hdr and a Body carrying the LNAMode setting; both elements are
 * required.
 */
package com.obsavel.watchair.android.mobile.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false,name="MML")
public class XMLLna {

	@Element(name="Hdr")
	public Hdr hdr;
	
	@Element(name="Body")
	public XMLLnaBody lnaBody;
}
