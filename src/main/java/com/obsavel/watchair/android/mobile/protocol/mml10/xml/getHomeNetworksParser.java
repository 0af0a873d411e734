/*
 * Turns a home-networks reply into a NetworkList. Each Network element under the HomeNetworks
 * container yields one Network holding its id, signal level, priority, connected flag, the raw
 * encryption value and a readable encryption label. The list is cleared on every parse and filled
 * through add_network, and get_network and get_number_of_networks read it afterwards.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.Network;
import com.obsavel.watchair.android.mobile.protocol.storage.NetworkList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class getHomeNetworksParser extends BaseParserMML10 {
	/* Constant Appeared in XML */
	static final String TAG_HomeNetworks = "HomeNetworks";
	static final String TAG_Network = "Network";
	static final String TAG_NetworkId = "NetworkId";
	static final String TAG_SignalLevel = "SignalLevel";
	static final String TAG_Priority = "Priority";
	static final String TAG_Connected = "Connected";
	static final String TAG_Encryption = "Encryption";

	private NetworkList _network_list = null;

	public getHomeNetworksParser(String xml) {
		super(xml);
		_network_list = new NetworkList();
	}

	@Override
	public int parse() {
		return parse(get_xml());
	}

	public int parse(String xml) {
		int ret = Protocol.E_PB_XML_PARSE;

		super.parse();

		// Clear network list for every new parsing
		_network_list.clear();

		Element ele_body = parseHdr();
		if (ele_body != null) {
			Element ele_container = get_element(ele_body, TAG_HomeNetworks);
			if (ele_container != null) {
				NodeList nl = ele_container.getElementsByTagName(TAG_Network);
				if (nl != null) {
					for (int i = 0; i < nl.getLength(); i++) {
						// Only element nodes are read, because each one is cast to Element for the
						// field lookups.
						if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
							Node node = nl.item(i);

							String NetworkId = get_element_value((Element) node, TAG_NetworkId);
							String SignalLevel = get_element_value((Element) node, TAG_SignalLevel);
							String Priority = get_element_value((Element) node, TAG_Priority);
							String Connected = get_element_value((Element) node, TAG_Connected);
							String Encryption = get_element_value((Element) node, TAG_Encryption);
							// The raw string is kept in encrypt and passed to Network unchanged,
							// while Encryption is overwritten below with a label.
							String encrypt = Encryption;
							
							if (encrypt != null) {
								try {
									// Bits are tested from bit 1 upward and the first set bit
									// picks the label. For example, 6 (binary 110) has bits 1 and
									// 2 set and yields "WEP", while 0 or 1 sets none of bits 1 to
									// 5 and yields "Open".
									int enc = Integer.valueOf(Encryption);
									if (((enc >> 1) & 0x1) == 1) {
										Encryption = "WEP";
									} else if (((enc >> 2) & 0x1) == 1) {
										Encryption = "WPA/WPA2 PSK";
									} else if (((enc >> 3) & 0x1) == 1) {
										Encryption = "WPA/WPA2 PSK";
									} else if (((enc >> 4) & 0x1) == 1) {
										Encryption = "WPS";
									} else if (((enc >> 5) & 0x1) == 1) {
										Encryption = "EAP";
									} else {
										Encryption = "Open";
									}
								} catch (NumberFormatException e) {
									
								}
							} 

							// When the Encryption tag is missing, both encryption values are null
							// and the label falls back to "WPA/WPA2 PSK".
							Network network = new Network(NetworkId, SignalLevel, Priority, Connected, encrypt, Encryption != null ? Encryption : "WPA/WPA2 PSK");
							add_network(network);
						}
					}

					// Success is reported once the container is found, even if it lists no
					// networks.
					ret = 0;
				}
			}
		}

		return ret;
	}

	public NetworkList get_network_list() {
		return _network_list;
	}
	
	public int get_number_of_networks() {
		return _network_list != null ? _network_list.get_number_of_networks() : 0;
	}
	
	public void add_network(Network network) {
		if (_network_list != null) {
			_network_list.add_network(network);
		}
	}

	/**
	 * Returns null instead of throwing when the index is not below the current count.
	 */
	public Network get_network(int index) {
		Network network = null;
		if (_network_list != null) {
			if (index < _network_list.get_number_of_networks()) {
				network = _network_list.get_network(index);
			}
		}
		return network;
	}

}
