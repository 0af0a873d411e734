/*
 * Reply to a reservation delete, returning the reservation id as a required Long attribute.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "reserveDelOk", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class ReserveDelOk {

	@Attribute(name = "reserveId", required = true)
	public Long reserveId;

}
