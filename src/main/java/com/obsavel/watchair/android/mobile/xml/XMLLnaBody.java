/*
 * Maps a Body whose optional LNAMode text is null when the element is absent.
 */
package com.obsavel.watchair.android.mobile.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false,name="Body")
public class XMLLnaBody {

	@Element(name="LNAMode",required=false)
	public String LNAMode;
}
