/*
 * Request to delete one update entry, identified by updateId.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "updateDelParam", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class UpdateDelParam extends ApiParamType {
	
	/**
	 * Required, so it must be non-null before serialization or writing throws.
	 */
	@Attribute(name = "updateId", required = true)
	public Integer updateId;

}
