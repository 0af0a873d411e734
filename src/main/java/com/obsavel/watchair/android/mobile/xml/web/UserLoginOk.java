/*
 * Reply to a login, giving the session token, its duration and expiry time, the user id and the
 * default profile id.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userLoginOk", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class UserLoginOk {

	/**
	 * Every attribute is required, so a reply missing any of them fails to deserialize.
	 */
	@Attribute(name = "token", required = true)
	public String token;
	
	@Attribute(name = "tokenDuration", required = true)
	public Integer tokenDuration;
	
	/**
	 * Kept as a raw string; nothing here parses it into a time.
	 */
	@Attribute(name = "tokenExpTime", required = true)
	public String tokenExpTime;
	
	@Attribute(name = "myUserId", required = true)
	public Long myUserId;
	
	@Attribute(name = "defaultProfileId", required = true)
	public Long defaultProfileId;

}
