/*
 * Maps a trans element holding a required Double bearing and a required Integer score; a missing
 * or non-numeric value makes the read fail.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

 @Namespace(reference="https://www.broadcast-service.example\t")
 @Root(name = "trans", strict = false)
public class BearingGroup
{

	
	@Attribute(name="bearing",required=true)
	public Double bearing;
	
	@Attribute(name="score",required=true)
	public Integer score;
}
