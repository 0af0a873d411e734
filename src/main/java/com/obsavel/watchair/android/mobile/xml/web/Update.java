/*
 * One update entry read from each update child of UpdateGetOk.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "update", strict = false)
@Namespace( reference = "https://www.tvservice.example	" )
public class Update {

	/**
	 * updateId and creationTime are required, so a missing one fails the read; creationTime stays
	 * an unparsed string.
	 */
	@Attribute(name = "updateId", required = true)
	public Integer updateId;
	
	@Attribute(name = "creationTime", required = true)
	public String creationTime;
	
	/**
	 * Optional text attributes; absent ones leave their fields null.
	 */
	@Attribute(name = "title", required = false)
	public String title;
	
	@Attribute(name = "description", required = false)
	public String description;
	
	@Attribute(name = "apiVersion", required = false)
	public String apiVersion;

}
