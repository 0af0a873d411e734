/*
 * Header-parsing base for MML10 reply parsers; its own parse does nothing and returns 0.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

public class BaseParserMML10 extends HdrParser{
	static final String	TAG = "BaseParserMML10"; 
	
	public BaseParserMML10(String xml){
		super(xml);
	}
	public int parse(){
		return 0;
	}

}
