/*
 * Reply to profile creation that returns the stored profile with its assigned profileId.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "profileNewOk", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class ProfileNewOk {

	/**
	 * All four attributes are required here, unlike in Profile, so a reply missing gender or
	 * birthYear fails to deserialize.
	 */
	@Attribute(name = "nickname", required = true)
	public String nickname;
	
	@Attribute(name = "gender", required = true)
	public String gender;
	
	@Attribute(name = "profileId", required = true)
	public Long profileId;
	
	@Attribute(name = "birthYear", required = true)
	public Integer birthYear;

}
