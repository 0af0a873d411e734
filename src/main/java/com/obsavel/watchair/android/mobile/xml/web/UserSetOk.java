/*
 * Reply to a user settings change, holding the same optional attributes as UserSetParam.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userSetOk", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class UserSetOk {

	/**
	 * All attributes are optional, so each field is null whenever its attribute is absent from the
	 * reply.
	 */
	@Attribute(name = "nickname", required = false)
	public String nickname;
	
	@Attribute(name = "gender", required = false)
	public String gender;
	
	@Attribute(name = "birthYear", required = false)
	public Integer birthYear;
	
	@Attribute(name = "langCode", required = false)
	public String langCode;
	
	/**
	 * A boxed Boolean, letting null mean absent, separate from false.
	 */
	@Attribute(name = "allowPushNotif", required = false)
	public Boolean allowPushNotif;
	
	@Attribute(name = "iosDeviceToken", required = false)
	public String iosDeviceToken;
	
	@Attribute(name = "iosClientVersion", required = false)
	public String iosClientVersion;
	
	@Attribute(name = "androidDeviceId", required = false)
	public String androidDeviceId;
	
	@Attribute(name = "androidClientVersion", required = false)
	public String androidClientVersion;
	
	/**
	 * Long, like the profileId fields of the profile classes.
	 */
	@Attribute(name = "defaultProfileId", required = false)
	public Long defaultProfileId;

}
