/*
 * Copies the DateTime text of a reply body into _datatime. parse() returns E_PB_XML_PARSE when the
 * body or DateTime is missing and 0 otherwise, and get_date_time() returns null until a successful
 * parse.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

import org.w3c.dom.Element;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;

public class getUTCDateTimeParser extends BaseParserMML10 {
	static final String TAG_DateTime = "DateTime";

	private String _datatime = null;

	public getUTCDateTimeParser(String xml) {
		super(xml);
	}
	
	public int parse(){
		int ret;

		super.parse();
		Element ele_body = parseHdr();

		if(ele_body == null){
			return Protocol.E_PB_XML_PARSE;
		}
		
		String datetime = get_element_value(ele_body, TAG_DateTime);
		if(datetime != null){
			set_date_time(datetime);
		} else{
			return Protocol.E_PB_XML_PARSE;
		}

		ret = 0;
		return ret;
	}
	
	/* Get date time */
	public String get_date_time() {
		return _datatime;
	}
	
	/* Set date time */
	public void set_date_time(String datatime) {
		_datatime = datatime;
	}

}
