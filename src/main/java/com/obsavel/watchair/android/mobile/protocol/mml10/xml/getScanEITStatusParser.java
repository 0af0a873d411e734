/*
 * Reads a single ScanStatus value straight from the element returned by parseHdr and stores it as
 * an int. parse returns 0 only when that value is present, otherwise leaving the earlier status,
 * which starts at 0.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

import org.w3c.dom.Element;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;

public class getScanEITStatusParser extends BaseParserMML10 {
	static final String TAG = "getScanEITStatusParser";
	
	/* Constant Appeared in XML */
	static final String TAG_ScanStatus = "ScanStatus";
	private int _status = 0;

	public getScanEITStatusParser(String xml) {
		super(xml);
	}
	
    public int parse() {
    	int ret = Protocol.E_PB_XML_PARSE;
    	
    	super.parse();
    	
    	Element ele_hdr = this.parseHdr();
    	if (ele_hdr != null) {
    		String ScanStatus = this.get_element_value(ele_hdr, TAG_ScanStatus);
    		if (ScanStatus != null) {
    			// Integer.decode accepts decimal, hex prefixed by 0x or #, and octal with a
    			// leading 0, so "0x10" stores 16. Any other text throws NumberFormatException out
    			// of parse.
    			set_scan_status(Integer.decode(ScanStatus));
    			ret = 0;
    		}
    	}
    	
    	return ret;
    }
    
    public int get_scan_status() {
    	return _status;
    }
    
    public void set_scan_status(int status) {
    	this._status  = status;
    }
}
