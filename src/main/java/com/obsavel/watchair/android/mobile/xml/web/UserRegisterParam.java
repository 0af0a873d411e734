/*
 * Registration request with name, gender, birth year and email.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userRegisterParam", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class UserRegisterParam extends ApiParamType {
	
	/**
	 * Every attribute is required, so all four fields must be non-null before writing or
	 * serialization throws.
	 */
	@Attribute(name = "name", required = true)
	public String name;
	
	@Attribute(name = "gender", required = true)
	public String gender;
	
	@Attribute(name = "birthYear", required = true)
	public Integer birthYear;
	
	@Attribute(name = "email", required = true)
	public String email;

}
