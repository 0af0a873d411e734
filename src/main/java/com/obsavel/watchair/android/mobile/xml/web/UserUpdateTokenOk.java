/*
 * Reply to a token update, giving the token with its duration and expiry time.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userUpdateTokenOk", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class UserUpdateTokenOk {

	/**
	 * All three attributes are required, so a reply missing any of them fails to deserialize.
	 */
	@Attribute(name = "token", required = true)
	public String token;
	
	@Attribute(name = "tokenDuration", required = true)
	public Integer tokenDuration;
	
	/**
	 * Kept as a raw string and not parsed here.
	 */
	@Attribute(name = "tokenExpTime", required = true)
	public String tokenExpTime;

}
