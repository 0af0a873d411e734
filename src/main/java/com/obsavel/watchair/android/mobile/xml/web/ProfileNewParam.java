/*
 * Request to create a profile; it has no profileId field, unlike the creation reply.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "profileNewParam", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class ProfileNewParam extends ApiParamType {

	/**
	 * Every field is required, so all three must be non-null before serialization or writing
	 * throws.
	 */
	@Attribute(name = "nickname", required = true)
	public String nickname;
	
	@Attribute(name = "gender", required = true)
	public String gender;
	
	@Attribute(name = "birthYear", required = true)
	public Integer birthYear;

}
