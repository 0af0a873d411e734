/*
 * Reads AntennaPower from the Body of a reply as an int. It returns E_PB_XML_PARSE when the Body
 * or the value is missing or not a decimal integer, and otherwise 0. On failure _antennaPower
 * keeps its previous value, which starts at -1; the header result code is not checked.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.utils.Utils;

import org.w3c.dom.Element;

public class getAntennaPowerParser extends BaseParserMML10 {
    static final String	TAG = "getAntennaPowerParser";
    
    static final String	TAG_AntennaPower		= "AntennaPower";
    
    private int			_antennaPower 			= -1;
		
	/**
	 * Constructor
	 */
	public getAntennaPowerParser(String xml){
		super(xml);
	}
	
	@Override
    public int parse(){
		
		super.parse();
		
        Element ele_body = parseHdr();
	
		if(ele_body == null ){
			Utils.LOGE(TAG, "ELEMENT BODY ERROR");
			return Protocol.E_PB_XML_PARSE;
		}
		
		String antennaPowerString = get_element_value(ele_body, TAG_AntennaPower);
		if( antennaPowerString == null ){
			Utils.LOGE(TAG, "EEEEE     Seesion not Found!     EEEEE");
			return Protocol.E_PB_XML_PARSE;
		}
		
		try {
			// Integer.valueOf reads base 10 only, so "12" gives 12, while "0x0C" throws and is
			// reported as a parse error.
			int antennaPower = Integer.valueOf(antennaPowerString);
			set_antenna_power(antennaPower);
		}
		catch(NumberFormatException e) {
			return Protocol.E_PB_XML_PARSE;
		}
				
		return 0;
	}
	
	// Get Methods 
	public int get_antenna_power(){
		return _antennaPower;
	}

	// Set Methods
	public void set_antenna_power(int antennaPower){
		this._antennaPower = antennaPower;
	}

}
