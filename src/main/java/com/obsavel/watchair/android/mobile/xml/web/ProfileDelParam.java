/*
 * Request for deleting a profile, written as a profileDelParam element whose only attribute is the
 * profile id.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "profileDelParam", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class ProfileDelParam extends ApiParamType {

	/**
	 * Set this before writing, because a null required attribute makes serialization throw.
	 */
	@Attribute(name = "profileId", required = true)
	public Long profileId;

}
