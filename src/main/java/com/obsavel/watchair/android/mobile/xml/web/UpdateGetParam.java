/*
 * Request for the update list with an optional apiVersion attribute.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "updateGetParam", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class UpdateGetParam extends ApiParamType {
	
	/**
	 * When left null the attribute is omitted from the written element.
	 */
	@Attribute(name = "apiVersion", required = false)
	public String apiVersion;

}
