/*
 * Collects media devices from a device-list reply. Each MediaDevice element under the Devices
 * container becomes a MediaDevice whose path, description, capacity, available and used values are
 * set from its child text. The list is emptied at the start of each parse and filled through
 * addDevice, and it is then read by index or searched by path. A reply without the container
 * counts as success only when the header result code is 102, which leaves the list empty.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.MediaDevice;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class getMediaPathsParser extends BaseParserMML10 {
	/* Constant Appeared in XML */
	static final String TAG_Devices = "Devices";
	static final String TAG_MediaDevice = "MediaDevice";
	static final String TAG_Path = "Path";
	static final String TAG_Description = "Description";
	static final String TAG_Capacity = "Capacity";
	static final String TAG_Available = "Available";
	static final String TAG_Used = "Used";
	
	private List<MediaDevice> _devices = null;
	
	public getMediaPathsParser(String xml) {
		super(xml);
		_devices = new ArrayList<MediaDevice>();
	} 

	@Override
	public int parse() {
    	return this.parse(get_xml());
	}

	public int parse(String xml) {
		int ret = Protocol.E_PB_XML_PARSE;
		
		// Clearing before anything else means a failed or empty reply leaves no devices from the
		// previous call.
		_devices.clear();
		
		super.parse();
		
		Element ele_body = this.parseHdr();
		if (ele_body != null) {
			Element ele_container = get_element(ele_body, TAG_Devices);
			if (ele_container == null) {
				if (this.get_hdr_result_code() == 102) {
					ret = 0;
				} 
			} else if (ele_container != null) {
				NodeList nl = ele_container.getElementsByTagName(TAG_MediaDevice);
				for (int i = 0; i < nl.getLength(); i++) {
					// Only element nodes are read, because each one is cast to Element for the
					// field lookups.
					if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
						Node node = nl.item(i);
						
						String Path = get_element_value((Element)node, TAG_Path);
						String Description = get_element_value((Element)node, TAG_Description);
						String Capacity = get_element_value((Element)node, TAG_Capacity);
						String Available = get_element_value((Element)node, TAG_Available);
						String Used = get_element_value((Element)node, TAG_Used);
						
						// All five values are stored as text, with null for any missing tag.
						MediaDevice mediaDevice = new MediaDevice();
						mediaDevice.set_path(Path);
						mediaDevice.set_description(Description);
						mediaDevice.set_capacity(Capacity);
						mediaDevice.set_available(Available);
						mediaDevice.set_used(Used);
						
						addDevice(mediaDevice);
					}
				}
					
				// Success does not depend on finding any MediaDevice elements.
				ret = 0;
			}
			
		}
		
		return ret;
	}

	public List<MediaDevice> getDevices() {
		return _devices;
	}
	
	public int getNumOfDevices() {
		return _devices != null ? _devices.size(): 0;
	}
	
	public void addDevice(MediaDevice mediaDevice) {
		if (_devices != null) {
			_devices.add(mediaDevice);
		}
	}
	
	/**
	 * Returns null instead of throwing when the index is not below getNumOfDevices.
	 */
	public MediaDevice getDevice(int index) {
		MediaDevice device = null;
		
		if (_devices != null) {
			if (index < getNumOfDevices()) {
				device = _devices.get(index);
			}
		}
		
		return device;
	}
	
	/**
	 * Compares paths ignoring case and returns the first match in list order, or null if none
	 * matches. The argument must be non-null, since equalsIgnoreCase is called on it.
	 */
	public MediaDevice lookupPath(String path) {
		if (_devices != null) {
			for (MediaDevice device : _devices) {
				if (path.equalsIgnoreCase(device.get_path())) {
					return device;
				}
			}
		}
		
		return null;
	}
}
