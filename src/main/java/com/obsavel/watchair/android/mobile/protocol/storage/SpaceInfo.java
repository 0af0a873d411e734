/*
 * Groups four public string fields, all null until a caller assigns them.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

public class SpaceInfo   {

	public String capacity;
	public String used;
	public String free;
	public String available;
}
