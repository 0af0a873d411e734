/*
 * Lost-password request carrying one required identifier attribute, which must be non-null before
 * serialization.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "userLostPasswordParam", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class UserLostPasswordParam extends ApiParamType {

	@Attribute(name = "nameOrEmail", required = true)
	public String nameOrEmail;

}
