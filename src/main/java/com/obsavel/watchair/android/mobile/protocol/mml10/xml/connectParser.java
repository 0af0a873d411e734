/*
 * Reads the SessionID from the Body of a connect reply and keeps it for get_session_id. It returns
 * E_PB_XML_PARSE when Body or SessionID is missing, otherwise 0; the header result code is not
 * checked, so any code is accepted.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.utils.Utils;

import org.w3c.dom.Element;

public class connectParser extends BaseParserMML10 {
    static final String	TAG = "connectParser";
    
    static final String	TAG_SessionID		= "SessionID";
    
    private String		_session_id 		= null;
		
	/**
	 * Constructor
	 */
	public connectParser(String xml){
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
		
		String sessionId = get_element_value(ele_body, TAG_SessionID);
		if( sessionId == null ){
			Utils.LOGE(TAG, "EEEEE     Seesion not Found!     EEEEE");
			return Protocol.E_PB_XML_PARSE;
		}
			
		// Stored only on success; after a failure the field keeps its previous value, which is
		// null for a new instance.
		set_session_id(sessionId);
		
		return 0;

	}
	
	// Get Methods 
	public String get_session_id(){
		return _session_id;
	}

	// Set Methods
	public void set_session_id(String session_id){
		this._session_id = session_id;
	}

}
