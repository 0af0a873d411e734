/*
 * Request to delete one reservation, identified by its reserveId.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "reserveDelParam", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class ReserveDelParam extends ApiParamType {

	/**
	 * Must be non-null before writing, since a required attribute with a null value makes
	 * serialization throw.
	 */
	@Attribute(name = "reserveId", required = true)
	public Long reserveId;

}
