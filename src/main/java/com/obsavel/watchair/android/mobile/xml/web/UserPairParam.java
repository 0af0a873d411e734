/*
 * Pairing request sending an antennaMacAddress with optional postal and country codes.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userPairParam", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class UserPairParam extends ApiParamType {

	/**
	 * Required; the two optional codes may stay null and are then left out of the written element.
	 */
	@Attribute(name = "antennaMacAddress", required = true)
	public String antennaMacAddress;
	
	@Attribute(name = "postalCode", required = false)
	public String postalCode;
	
	@Attribute(name = "countryCode", required = false)
	public String countryCode;

}
