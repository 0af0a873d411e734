/*
 * Reply listing a user's profiles, each read into a Profile entry.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "profileGetOk", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class ProfileGetOk {

	/**
	 * Inline list: profile children sit directly under the root with no wrapper, and when none are
	 * present the field stays null, so callers must check for null.
	 */
	@ElementList(required=false,inline=true,name="profile")
	public ArrayList<Profile> profile;

}
