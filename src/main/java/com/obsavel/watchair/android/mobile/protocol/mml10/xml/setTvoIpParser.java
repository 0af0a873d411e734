/*
 * Reads the Code and Desc texts directly from a reply body. parse() fails only when the header
 * yields no body, and either value stays null when its element is absent.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

import org.w3c.dom.Element;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;

public class setTvoIpParser extends BaseParserMML10
{
	static final String TAG = "setTvoIpParser";

	static final String TAG_TVOIP = "Tvoip";
	static final String TAG_CODE = "Code";
	static final String TAG_DESC = "Desc";

	private String _code = null;
	private String _desc = null;
	
	public setTvoIpParser(String xml){
		super(xml);
	}
	
	public int parse(){
		int ret;

		super.parse();
		Element ele_body = parseHdr();
		if(ele_body == null){
			return Protocol.E_PB_XML_PARSE;
		}
		
		String temp;
		
		// code
		temp = get_element_value(ele_body, TAG_CODE);
		if(temp != null){
			set_code(temp);
		}
		
		// desc
		temp = get_element_value(ele_body, TAG_DESC);
		if(temp != null){
			set_description(temp);
		}
		
		// Returns 0 even when neither Code nor Desc was present, so null from get_code() or
		// get_description() means the element was missing.
		ret = 0;
		return ret;
	}
	
	/* Get code */
	public String get_code() {
		return _code;
	}
	
	/* Set code */
	public void set_code(String code) {
		_code = code;
	}
	
	/* Get description */
	public String get_description() {
		return _desc;
	}
	
	/* Set description */
	public void set_description(String desc) {
		_desc = desc;
	}
}
