/*
 * Constants shared by MML10 commands: the query prefix that each command name follows, a base
 * request code and a response header name.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.api;

public interface MML10 {
	public static final String QUERY_COMMAND_STRING	= "/mml.do?cmd=";

	// /////////////////// base command ///////////////////
	public static final int REQ_MML10 = 12000;

	// /////////////////// Reponser 파서 ///////////////////
	public static final String HTTP_HEADER_X_MML_RESULT = "X-mml-Result";

}
