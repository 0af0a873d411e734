/*
 * Maps firmwareGetOk, collecting inline firmware entries into an ArrayList that may be null when
 * the reply lists none.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Namespace(reference="https://www.broadcast-service.example")
@Root(name="firmwareGetOk", strict=false)
public class FirmwareGetOk 
{
	@ElementList(inline=true, name="firmware", required=false)
	public ArrayList<Firmware> firmware;
}
