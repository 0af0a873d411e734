/*
 * Maps one profile element to an object through Simple XML annotations; because strict is false,
 * attributes or children it does not declare are skipped on read, and ProfileGetOk reads a list of
 * these.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "profile", strict = false)
@Namespace( reference = "https://www.tvservice.example	" )
public class Profile {

	/**
	 * Required: reading fails if nickname or profileId is missing, while absent optional
	 * attributes leave their boxed fields null.
	 */
	@Attribute(name = "nickname", required = true)
	public String nickname;
	
	@Attribute(name = "gender", required = false)
	public String gender;
	
	@Attribute(name = "profileId", required = true)
	public Long profileId;
	
	@Attribute(name = "birthYear", required = false)
	public Integer birthYear;

}
