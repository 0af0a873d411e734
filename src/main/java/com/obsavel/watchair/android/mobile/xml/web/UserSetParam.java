/*
 * Request to change user settings; each field is optional, so the written element carries only the
 * attributes that were set.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userSetParam", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class UserSetParam extends ApiParamType {

	/**
	 * Fields left null are omitted on write, which lets a request send just the settings being
	 * changed.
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
	 * A boxed Boolean, so null leaves the attribute out, while false writes it explicitly.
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
	 * Long, matching the profileId type used by the profile classes.
	 */
	@Attribute(name = "defaultProfileId", required = false)
	public Long defaultProfileId;

}
