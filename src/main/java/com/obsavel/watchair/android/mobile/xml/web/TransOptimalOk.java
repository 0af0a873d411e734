/*
 * Reply giving the client position, an optional optimal bearing and a list of BearingGroup
 * entries.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "transOptimalOk", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class TransOptimalOk {

	@Attribute(name = "clientLatitude", required = true)
	public Double clientLatitude;	// -90 ~ 90

	@Attribute(name = "clientLongitude", required = true)
	public Double clientLongitude;	// -180 ~ 180

	/**
	 * Optional: when the reply has no optimalBearing attribute this stays null, so callers must
	 * check before unboxing.
	 */
	@Attribute(name = "optimalBearing", required = false)
	public Double optimalBearing;

	/**
	 * Inline list of bearingGroup children; left null when the reply contains none.
	 */
	@ElementList(required=false,inline=true,name="bearingGroup")
	public ArrayList<BearingGroup> bearingGroups;

}
