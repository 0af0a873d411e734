/*
 * Login request sending email and password as attributes.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userLoginParam", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class UserLoginParam extends ApiParamType {
	
	/**
	 * Both attributes are required and must be non-null before writing.
	 */
	@Attribute(name = "email", required = true)
	public String email;
	
	@Attribute(name = "password", required = true)
	public String password;

}
