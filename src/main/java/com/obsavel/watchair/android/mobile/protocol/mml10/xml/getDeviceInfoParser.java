/*
 * Reads a device-information reply. After the inherited header handling yields a body element,
 * parse looks for a DeviceInfo container and copies each of its eight text fields that is present
 * into one DeviceInfo object held by the parser. The getters and setters below all delegate to
 * that same object, so values read by parse and values set by callers end up in one place. parse
 * returns 0 on success and Protocol.E_PB_XML_PARSE otherwise, and get_device_info hands back the
 * filled object afterwards.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.DeviceInfo;

import org.w3c.dom.Element;

public class getDeviceInfoParser extends BaseParserMML10 {
	/* Constant Appeared in XML */
	static final String TAG_DeviceInfo = "DeviceInfo";
    static final String TAG_UniqueId = "UniqueId";
    static final String TAG_Name = "Name";
    static final String TAG_Vendor = "Vendor";
    static final String TAG_SwVersion = "SwVersion";
    static final String TAG_HwVersion = "HwVersion";
    static final String TAG_FwVersion = "FwVersion";
    static final String TAG_MacAddress = "MacAddress";
    static final String TAG_model = "DeviceModel";
    /**
     * Created once in the constructor and never replaced or cleared, so repeated parse calls write
     * into the same DeviceInfo, and a field absent from a later reply keeps the value from an
     * earlier one.
     */
    private DeviceInfo _info = null;
    
	public getDeviceInfoParser(String xml) {
		super(xml);
		_info = new DeviceInfo();
	} 
	
	public int parse() {
    	return this.parse(get_xml());
    }
    
	public int parse(String xml) {
    	// Starts as the parse-error code and becomes 0 only on the two success paths below, so a
    	// missing body, or a missing container with any result code other than 102, reports
    	// failure.
    	int ret = Protocol.E_PB_XML_PARSE;
    	
    	super.parse();
    	
    	// A null body skips every field read and leaves the error code as the result.
    	Element ele_body = this.parseHdr();
    	if (ele_body != null) {
    		Element ele_container = get_element(ele_body, TAG_DeviceInfo);
    		if (ele_container == null) {
    			// A reply without a DeviceInfo container still counts as success when the header
    			// result code is 102, and the stored device info is left untouched.
    			if (this.get_hdr_result_code() == 102) {
    				ret = 0;
    			} 
    		} else {
    	        // Each field is copied only when get_element_value returns non-null, so a missing
    	        // tag leaves the previous value in place rather than clearing it.
    	        String UniqueId = get_element_value(ele_container, TAG_UniqueId);
    			if (UniqueId != null) { 
    				this.set_unique_id(UniqueId);
    			}
    			
    	        String Name = get_element_value(ele_container, TAG_Name);
    			if (Name != null) { 
    				this.set_name(Name);
    			}
    			
    	        String Vendor = get_element_value(ele_container, TAG_Vendor);
    			if (Vendor != null) { 
    				this.set_vendor(Vendor);
    			}
    			
    	        String SwVersion = get_element_value(ele_container, TAG_SwVersion);
    			if (SwVersion != null) { 
    				this.set_sw_version(SwVersion);
    			}
    			
    	        String HwVersion = get_element_value(ele_container, TAG_HwVersion);
    			if (HwVersion != null) { 
    				this.set_hw_version(HwVersion);
    			}
    			
    	        String FwVersion = get_element_value(ele_container, TAG_FwVersion);
    			if (FwVersion!= null) { 
    				this.set_fw_version(FwVersion);
    			}
    			
    	        String MacAddress = get_element_value(ele_container, TAG_MacAddress);
    			if (MacAddress != null) { 
    				this.set_mac_address(MacAddress);
    			}
    			
    			String model = get_element_value(ele_container, TAG_model);
    			if (model != null) {
    				this.set_model(model);
    			}
    			
    			// Once the container exists, success does not depend on how many fields were
    			// found, so an empty DeviceInfo element still returns 0.
    			ret = 0;
    		}
    	}
    	
    	return ret;
	}
	
	/**
	 * Returns the object held by the parser itself, so later parse or set_ calls change what the
	 * caller already holds.
	 */
	public DeviceInfo get_device_info() {
		return this._info;
	}
	
	public String get_unique_id() {
		return _info.get_unique_id();
	}
	
	public void set_unique_id(String unique_id) {
		_info.set_unique_id(unique_id);
	}
	
	public String get_name() {
		return _info.get_name();
	}
	
	public void set_name(String name) {
		_info.set_name(name);
	}

	public String get_vendor() {
		return _info.get_vendor();
	}
	
	public void set_vendor(String vendor) {
		_info.set_vendor(vendor);
	}
	
	public String get_sw_version() {
		return _info.get_sw_version();
	}
	
	public void set_sw_version(String sw_version) {
		_info.set_sw_version(sw_version);
	}

	public String get_hw_version() {
		return _info.get_hw_version();
	}
	
	public void set_hw_version(String hw_version) {
		_info.set_hw_version(hw_version);
	}

	public String get_fw_version() {
		return _info.get_fw_version();
	}
	
	public void set_fw_version(String fw_version) {
		_info.set_fw_version(fw_version);
	}
	
	public String get_mac_address() {
		return _info.get_mac_address();
	}
	
	public void set_mac_address(String mac_address) {
		_info.set_mac_address(mac_address);
	}

	public String get_model() {
		return _info.get_model();
	}
	
	public void set_model(String model) {
		_info.set_model(model);
	}
}
