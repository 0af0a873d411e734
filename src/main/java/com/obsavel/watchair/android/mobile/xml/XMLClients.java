/*
 * Holds the Client entries of a Clients element.
 */
package com.obsavel.watchair.android.mobile.xml;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false,name="Clients")
public class XMLClients {

	/**
	 * Inline, so Client elements sit directly under Clients; with none present the list stays
	 * null, not empty.
	 */
	@ElementList(inline=true,name="Client", required=false)
	public ArrayList<XMLClient> Client;
	
}
