/*
 * Parses the configured-network list from a reply Body into a NetworkList. Each Network element
 * under NetworkList yields a Network built from its NetworkId, SignalLevel, Priority and Connected
 * values. BSSID and key management are not read from the reply and are passed as null. A missing
 * Body or NetworkList returns E_PB_XML_PARSE, and the header result code is not checked. The list
 * is cleared on each parse, so it holds only the latest reply's networks.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.Network;
import com.obsavel.watchair.android.mobile.protocol.storage.NetworkList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class getConfiguredNetworksParser extends BaseParserMML10 {
    
    static final String	TAG_Network			= "Network";
    static final String	TAG_NetworkList		= "NetworkList";
    static final String	TAG_NetworkId		= "NetworkId";
    static final String	TAG_SignalLevel		= "SignalLevel";
    static final String	TAG_Connected		= "Connected";
    static final String	TAG_Priority		= "Priority";
    
    private NetworkList _network_list 		= null;
		
	/**
	 * Constructor
	 */
	public getConfiguredNetworksParser(String xml){
		super(xml);
		_network_list = new NetworkList();
	}
	
	@Override
    public int parse(){
		// Parses the XML given at construction.
		return parse(get_xml());
	}
	
	public int parse(String xml) {

		super.parse();
		// Clearing before the header parse means a failed reply leaves an empty list, not the
		// previous networks.
		_network_list.clear();
			
        Element ele_body = parseHdr();
	
		if(ele_body == null ){
			return Protocol.E_PB_XML_PARSE;
		}

		Element ele_container = get_element(ele_body,TAG_NetworkList);
		
		if( ele_container  == null ){
			return Protocol.E_PB_XML_PARSE;
		}
		
		// getElementsByTagName matches Network descendants at any depth, in document order.
		NodeList nl = ele_container.getElementsByTagName(TAG_Network);
		
		if( nl == null ){
			return Protocol.E_PB_XML_PARSE;
		}
		
		for(int index=0; index < nl.getLength(); index++){

			// Guards the cast to Element below.
			if (nl.item(index).getNodeType() == Node.ELEMENT_NODE){
				Network network;
				Node node = nl.item(index);
			
				String NetworkId		= get_element_value((Element) node, TAG_NetworkId);
				String SignalLevel		= get_element_value((Element) node, TAG_SignalLevel);
				String Priority			= get_element_value((Element) node, TAG_Priority);
				String Connected		= get_element_value((Element) node, TAG_Connected);
				String BSSID			= null;
				String KeyMgmt			= null;

				// The arguments are positional and must follow the Network constructor's order.
				network = new Network( NetworkId, SignalLevel, Priority, Connected, BSSID, KeyMgmt);
				
				add_network(network);
			}
		} 
  			
		// A NetworkList with no Network elements still returns 0, leaving the list empty.
		return 0;

	}
	
	public NetworkList get_network_list() {
		return _network_list;
	}
		
	// Get Methods 
	public int get_number_of_networks(){
		// Reports 0 when there is no list.
		if(_network_list == null)
			return 0;
		
		return _network_list.get_number_of_networks();
	}
	
	// Set Methods
	public void add_network(Network network){
		if(_network_list != null){
			_network_list.add_network(network);
		}
	}

	public Network get_network(int index) {
		
		// Returns null when the index is at or past the network count; for example, with 1
		// network, index 1 gives null.
		if(_network_list != null && index < _network_list.get_number_of_networks()) {
			return(_network_list.get_network(index));
		}
		
		return null;
	}
}
