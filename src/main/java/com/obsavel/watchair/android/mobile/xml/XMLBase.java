/*
 * Reads only the Hdr of an MML document and ignores any Body.
 */
package com.obsavel.watchair.android.mobile.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false,name="MML")
public class XMLBase {

	@Element(name="Hdr")
	public Hdr hdr;

}
