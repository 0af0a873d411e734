/*
 * Reads one named preference from a reply. The key given to the constructor names which child of
 * the PREF element is read, and that child's text becomes the value returned by get_prefvalue().
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

import org.w3c.dom.Element;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;

public class readPreferenceParser extends BaseParserMML10
{
	static final String TAG = "readPreferenceParser";

	static final String TAG_PREF = "PREF";

	private String _prefkey = "";
	/**
	 * Starts empty and stays empty when PREF is absent with result code 102, or when PREF has no
	 * child named by the key.
	 */
	private String _prefvalue = "";
	
	public readPreferenceParser(String xml, String prefkey){
		super(xml);
		
		_prefkey = prefkey;
	}
	
	public int parse(){
		int ret;

		super.parse();
		Element ele_body = parseHdr();
		if(ele_body == null){
			return Protocol.E_PB_XML_PARSE;
		}
		
		// PREF
		Element ele_container = get_element(ele_body, TAG_PREF);
		if(ele_container == null) {

			// result code 102: no stored preference, treated as success
			int result_code = get_hdr_result_code();
			if (result_code == 102)
			{
				return 0;
			}
			else
			{
				return Protocol.E_PB_XML_PARSE;
			}
		}
		
		String key = _prefkey;
		// The element name is the caller's key; for example, key "Volume" reads the text of a
		// Volume element under PREF.
		String value = get_element_value(ele_container, key);
		if(value != null){
			set_prefvalue(value);
		}

		ret = 0;
		return ret;
	}
	
	public String get_prefvalue() {
		return _prefvalue;
	}

	public void set_prefvalue(String prefvalue) {
		_prefvalue = prefvalue;
	}
}
