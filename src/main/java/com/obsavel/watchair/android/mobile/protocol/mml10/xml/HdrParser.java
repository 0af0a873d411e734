/*
 * Parses an MML10 XML reply with DOM and stores the Hdr element's Version, SessionID and Result
 * fields (RequestCmdId, Code, Description) in a Hdr object. It then returns the Body element for
 * subclasses to read. The getters read that stored Hdr, so parseHdr must run first; before that,
 * the result code is -1, the command id is 0 and the session id is null. A configuration, SAX or
 * IO failure returns null, and _hdr keeps whatever it held before.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

import com.obsavel.watchair.android.mobile.protocol.base.BaseParser;
import com.obsavel.watchair.android.mobile.protocol.storage.mml10.Hdr;
import com.obsavel.watchair.android.mobile.utils.Utils;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HdrParser extends BaseParser {
    static final String	TAG = "HdrParser";
    
    static final String	TAG_Hdr				= "Hdr";
    static final String	TAG_Version			= "Version";
    static final String	TAG_SessionID		= "SessionID";
    static final String	TAG_Result			= "Result";
    static final String	TAG_RequestCmdId	= "RequestCmdId";
    static final String	TAG_Code			= "Code";
    static final String	TAG_Description		= "Description";

    static final String	TAG_Body			= "Body";
    
    protected Hdr		_hdr				= null;
    
	/**
	 * Constructor
	 */
	public HdrParser(String xml){
		super(xml);

	}
	
	public Element parseHdr(){
	    try {
	    	String RequestCmdId = null;
			String Code = null;
			String Description = null;   
	        
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations where the parser supports it, to keep external entities out
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException ignored) {
			}
			// Leaves entity references unexpanded in the DOM instead of replacing them with their
			// text.
			dbf.setExpandEntityReferences(false);
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        db.reset();
	        InputSource is = new InputSource();
	        is.setCharacterStream(new StringReader(get_xml()));
	        Document doc = db.parse(is);  // parse xml
	        Element root = doc.getDocumentElement();

	        ////////////////////////////////////////////////////////////////
	        // Step 1. Hdr parse
	        ////////////////////////////////////////////////////////////////
	        
	        // Hdr
	        Element element_hdr = get_element(root,TAG_Hdr);
	        
			String Version  = get_element_value(element_hdr, TAG_Version);
			String SessionID= get_element_value(element_hdr, TAG_SessionID);
			
			// Result
			Element ele_result = get_element(element_hdr,TAG_Result);
			// Without a Result element, Code stays null, so get_hdr_result_code later returns -1.
			if(ele_result != null){
				RequestCmdId 	= get_element_value(ele_result, TAG_RequestCmdId);
				Code 			= get_element_value(ele_result, TAG_Code);
				Description 	= get_element_value(ele_result, TAG_Description);
			}
			
			// Each successful header parse replaces the previous Hdr.
			_hdr = new Hdr(Version, SessionID, RequestCmdId, Code, Description);

			////////////////////////////////////////////////////////////////
	        // Step 2. Body parse
	        ////////////////////////////////////////////////////////////////
			
			// Body
	        Element value = get_element(root,TAG_Body);
	        
	        // A missing Body is only logged here and null is returned; the subclasses in this
	        // document treat that null as E_PB_XML_PARSE.
	        if( value == null){
	        	Utils.LOGD(TAG, TAG+"::Element Body is null");
	        }
	        
	        return value;
		}
	    catch (ParserConfigurationException e) {
			return null;
	    }
	    catch (SAXException e) {
	        // The full reply text is logged so that the malformed XML can be seen.
	        Utils.LOGE(TAG, "XXXXX              SAXException:: XML             XXXXX");
	        Utils.printString(TAG, get_xml());
	        Utils.LOGE(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
	        
			e.printStackTrace();
			return null;
	    }
	    catch (IOException e) {
			return null;
	    }
	}
	

	// Get Methods - Hdr
	public String get_hdr_session_id(){
		if(_hdr == null)
			return null;
		
		return _hdr.get_session_id();
	}
	
	// Get Methods - Hdr
	public int get_hdr_result_code(){
		// -1 means no header has been parsed; it also stands for a missing or non-numeric Code.
		if(_hdr == null) {
			Utils.LOGD(TAG, TAG+"::Invalid Hdr");
			return -1;
		}
		
		int result_code = -1;
		
		// Integer.decode accepts decimal, "0x" hex and leading-zero octal, so "0x7B" gives 123 and
		// "010" gives 8; text it cannot decode leaves -1.
		try{
			if(_hdr.get_code() != null)
				result_code = Integer.decode(_hdr.get_code());	
		}
		catch(NumberFormatException e){
		}

		return result_code;
	}
	
	// Get Methods - Hdr
	public int get_hdr_cmd_id(){
		// The command id falls back to 0, not -1, when the header or its RequestCmdId is missing
		// or cannot be decoded.
		int cmd_id = 0;
		
		try{
			if(_hdr != null && _hdr.get_request_cmd_Id() != null)
				cmd_id = Integer.decode(_hdr.get_request_cmd_Id());	
		}
		catch(NumberFormatException e){
		}

		return cmd_id;
	}
	

	// Get Methods - Hdr
	public String get_hdr_description(){
		return _hdr.get_description();
	}

}
