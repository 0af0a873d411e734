/*
 * Reply listing reservations, each reserve child read into a Reserve object.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "reserveGetOk", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class ReserveGetOk {

	/**
	 * Inline list with no wrapper element; if no reserve children arrive the field stays null
	 * rather than becoming empty.
	 */
	@ElementList(required=false,inline=true,name="reserve")
	public ArrayList<Reserve> reserve;

}
