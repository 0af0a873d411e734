/*
 * Reply giving the client position sent in the request together with a list of trans coordinate
 * entries.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "transGetOk", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class TransGetOk {

	/**
	 * Required attribute; reading fails if either client coordinate is missing.
	 */
	@Attribute(name = "clientLatitude", required = true)
	public Double clientLatitude;	// -90 ~ 90

	@Attribute(name = "clientLongitude", required = true)
	public Double clientLongitude;	// -180 ~ 180
	
	/**
	 * Inline list of trans children with no wrapper; with none present the field stays null, not
	 * empty.
	 */
	@ElementList(required=false,inline=true,name="trans")
	public ArrayList<Trans> trans;

}
