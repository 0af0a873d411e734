/*
 * Logout request carrying the token to end.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userLogoutParam", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class UserLogoutParam extends ApiParamType {

	/**
	 * Required, so it must be set before serialization.
	 */
	@Attribute(name = "token", required = true)
	public String token;

}
