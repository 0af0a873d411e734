/*
 * Reply to pairing, returning the paired address with location codes, pairing and activation times
 * and the remaining trial seconds.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userPairOk", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class UserPairOk {

	/**
	 * Only antennaMacAddress and pairedTime are required; missing optional attributes leave their
	 * fields null.
	 */
	@Attribute(name = "antennaMacAddress", required = true)
	public String antennaMacAddress;
	
	@Attribute(name = "postalCode", required = false)
	public String postalCode;
	
	@Attribute(name = "countryCode", required = false)
	public String countryCode;
	
	@Attribute(name = "pairedTime", required = true)
	public String pairedTime;
	
	@Attribute(name = "activatedTime", required = false)
	public String activatedTime;
	
	/**
	 * A boxed Integer, so null means the attribute was absent, as distinct from zero seconds left.
	 */
	@Attribute(name = "trialTimeLeftInSec", required = false)
	public Integer trialTimeLeftInSec;

}
