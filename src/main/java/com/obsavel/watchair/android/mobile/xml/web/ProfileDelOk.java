/*
 * Reply to a profile delete, carrying the profile id as a required Long attribute, so reading
 * fails when it is absent.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "profileNewOk", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class ProfileDelOk {

	@Attribute(name = "profileId", required = true)
	public Long profileId;

}
