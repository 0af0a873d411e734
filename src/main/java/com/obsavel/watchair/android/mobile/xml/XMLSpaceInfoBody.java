/*
 * Maps a Body whose required SpaceInfo element holds the storage figures.
 */
package com.obsavel.watchair.android.mobile.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false,name="Body")
public class XMLSpaceInfoBody {

	@Element(name="SpaceInfo")
	public XMLSpaceInfo SpaceInfo;
}
