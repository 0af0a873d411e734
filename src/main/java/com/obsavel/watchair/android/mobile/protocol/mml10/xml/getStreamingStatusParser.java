/*
 * Parses a streaming-status reply into a StreamingStatus object. parse() reads the header,
 * requires a StreamingStatus element, copies its Status and NumberOfAccessed text, and adds one
 * Client per Client element found. The public get, set and add methods forward to
 * _streamingStatus, and parse() fills it through those same methods, so all results live in the
 * object made by the constructor.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.Client;
import com.obsavel.watchair.android.mobile.protocol.storage.StreamingStatus;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class getStreamingStatusParser extends BaseParserMML10 {
	
	static final String TAG_StreamingStatus = "StreamingStatus";
	static final String TAG_Status = "Status"; // streaming status status
	static final String TAG_NumberOfAccessed = "NumberOfAccessed"; // streaming status number of accessed
	static final String TAG_Clients = "Clients";
	static final String TAG_Client = "Client";
	static final String TAG_RemoteIP = "RemoteIP";
	static final String TAG_UserAgent = "UserAgent";
	static final String TAG_StartTime = "StartTime";
	static final String TAG_LastTime = "LastTime";
	/**
	 * Created in the constructor and filled in place by parse().
	 */
	private StreamingStatus _streamingStatus = null;

	public getStreamingStatusParser(String xml) {
		super(xml);
		_streamingStatus = new StreamingStatus();
	}
	
	public int parse(){
		return parse(get_xml());
	}
	
	/**
	 * Returns 0 once the body and StreamingStatus are present. A missing Status or
	 * NumberOfAccessed is simply left unset rather than treated as an error.
	 */
	public int parse(String xml){
		int ret;
		
		super.parse();
		Element ele_body = parseHdr();
		if(ele_body == null){
			return Protocol.E_PB_XML_PARSE;
		}
		
		// streamingStatus
		Element ele_container = get_element(ele_body, TAG_StreamingStatus);
		if(ele_container == null) {
			return Protocol.E_PB_XML_PARSE;
		}
		
		String tempStr;
		tempStr = get_element_value(ele_container, TAG_Status);
		if(tempStr != null){
			setStatus(tempStr);
		}
		
		tempStr = get_element_value(ele_container, TAG_NumberOfAccessed);
		if(tempStr != null){
			setNumberOfAccessed(tempStr);
		}
		
		
		// clients
		NodeList nl_client = null;
		String remoteIP;
		String userAgent;
		String startTime;
		String lastTime;

		// No client is read unless a Clients element exists directly under the body. The Client
		// elements themselves are then collected at any depth under StreamingStatus.
		Element ele_clients = get_element(ele_body, TAG_Clients);
		if(ele_clients != null){
			nl_client = ele_container.getElementsByTagName(TAG_Client);
			
			for(int i=0; i<nl_client.getLength(); i++){
				if(nl_client.item(i).getNodeType() != Node.ELEMENT_NODE)
					continue;
				
				Element ele_client = (Element)nl_client.item(i);
				
				remoteIP   = get_element_value(ele_client, TAG_RemoteIP);
				userAgent  = get_element_value(ele_client, TAG_UserAgent);
				startTime = get_element_value(ele_client, TAG_StartTime);
				lastTime = get_element_value(ele_client, TAG_LastTime);
				
				// Each Client takes the four values as found, with null for any missing child.
				Client client = new Client(remoteIP, userAgent, startTime, lastTime);
				addClient(client);
			}
			
		}
		
		ret = 0;
		return ret;
	}
	
	public StreamingStatus getStreamingStatus() {
		return _streamingStatus;
	}
	
	public int getStatus() {
		return _streamingStatus.getStatus();
	}
	
	public void setStatus(String status) {
		_streamingStatus.setStatus(status);
	}
	
	public int getNumberOfClients() {
		return _streamingStatus.getNumberOfClients();
	}
	
	public void addClient(Client client) {
		_streamingStatus.addClient(client);
	}
	
	public Client getClient(int index) {
		return _streamingStatus.getClient(index);
	}
	
	public int getNumberOfAccessed() {
		return _streamingStatus.getNumberOfAccessed();
	}
	
	public void setNumberOfAccessed(String seq_no) {
		_streamingStatus.setNumberOfAccessed(seq_no);
	}

}
