/*
 * Reply listing update entries, each read into an Update object.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "updateDelOk", strict = false)
@Namespace( reference = "https://www.tvservice.example" )
public class UpdateGetOk {

	/**
	 * Inline list of update children with no wrapper; stays null when none are present.
	 */
	@ElementList(required=false,inline=true,name="update")
	public ArrayList<Update> update;

}
