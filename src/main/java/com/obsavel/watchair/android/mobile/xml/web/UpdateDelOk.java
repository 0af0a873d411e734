/*
 * Reply to an update delete, returning the updateId as a required Integer.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "updateDelOk", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class UpdateDelOk {

	@Attribute(name = "updateId", required = true)
	public Integer updateId;

}
