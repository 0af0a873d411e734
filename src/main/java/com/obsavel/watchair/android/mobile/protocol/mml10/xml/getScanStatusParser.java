/*
 * Reads scan progress from a reply. Under the ScanStatus container it takes Progress and
 * CurrentFrequency as integers and NumberOfServicesFound as text, storing all three in one
 * ScanStatus object that the getters and setters share. parse returns 0 once the container exists,
 * whichever of the fields were present.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.ScanStatus;

import org.w3c.dom.Element;

public class getScanStatusParser extends BaseParserMML10 {
	/* Constant Appeared in XML */
	static final String TAG_ScanStatus = "ScanStatus";
	static final String TAG_Progress = "Progress";
	static final String TAG_CurrentFrequency = "CurrentFrequency";
	static final String TAG_NumberOfServicesFound = "NumberOfServicesFound";
	
	/**
	 * Created once and never reset between parses, so a field missing from a later reply keeps its
	 * earlier value.
	 */
	private ScanStatus _status = null;
	
	public getScanStatusParser(String xml) {
		super(xml);
		_status = new ScanStatus();
	}
	
    public int parse() {
    	return this.parse(get_xml());
    }
    
    public int parse(String xml) {
    	int ret = Protocol.E_PB_XML_PARSE;
    	
    	super.parse();
    	
    	Element ele_body = this.parseHdr();
    	if (ele_body != null) {
    		Element ele_container = get_element(ele_body, TAG_ScanStatus);
    		if (ele_container != null) {
		        String Progress = get_element_value(ele_container, TAG_Progress);
    			if (Progress != null) { 
    				// Integer.decode accepts decimal, 0x or # hex, and leading-zero octal, so
    				// "012" becomes 10. Other text throws NumberFormatException out of parse
    				// before ret is set.
    				this.set_progress(Integer.decode(Progress));
    			}
    			
		        String CurrentFrequency = get_element_value(ele_container, TAG_CurrentFrequency);
    			if (CurrentFrequency != null) { 
    				this.set_current_frequency(Integer.decode(CurrentFrequency));
    			}
    			
		        String NumberOfServicesFound = get_element_value(ele_container, TAG_NumberOfServicesFound);
    			if (NumberOfServicesFound != null) { 
    				// Passed as the raw string, unlike the two decoded fields above, even though
    				// get_number_of_services_found returns an int.
    				this.set_number_of_services_found(NumberOfServicesFound);
    			}
    			
    			// Success does not depend on how many of the three fields were present.
    			ret = 0;
    		}
    	}
    	
    	return ret;
    }
    
    public ScanStatus get_scan_status() {
    	return _status;
    }
    
    public int get_progress() {
    	return _status.get_progress();
    }
    
    public void set_progress(int progress) {
    	_status.set_progress(progress);
    }
    
    public int get_current_frequency() {
    	return _status.get_current_frequency();
    }
    
    public void set_current_frequency(int current_frequency) {
    	_status.set_current_frequency(current_frequency);
    }
    
    public int get_number_of_services_found() {
		return _status.get_number_of_services_found();
    }
    
	public void set_number_of_services_found(String number_of_services_found) {
    	_status.set_number_of_services_found(number_of_services_found);
	}
}
