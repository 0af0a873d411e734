/*
 * Builds an EventsInformation tree from an event-list reply. Each Service element under the
 * EventList container becomes an EITService, and each Event inside it becomes an Event. Every
 * event collects Descriptor objects from its Descriptors child and ETMStream objects from its ETT
 * child. The tree is cleared at the start of every parse, so it only ever holds the latest reply.
 * parse returns 0 once the container is found and Protocol.E_PB_XML_PARSE otherwise, and
 * get_events_information and get_eit_service read the result.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.Descriptor;
import com.obsavel.watchair.android.mobile.protocol.storage.EITService;
import com.obsavel.watchair.android.mobile.protocol.storage.ETMStream;
import com.obsavel.watchair.android.mobile.protocol.storage.Event;
import com.obsavel.watchair.android.mobile.protocol.storage.EventsInformation;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class getEventListParser extends BaseParserMML10 {
	static final String TAG = "getEventListParser";
	
	/* Constant Appeared in XML */
	static final String TAG_EventList = "EventList";
    static final String TAG_Service = "Service";
    static final String TAG_SourceId = "SourceId";
    static final String TAG_Frequency = "Frequency";
    static final String TAG_ChannelTSID = "ChannelTSID";
    static final String TAG_Version = "Version";
    static final String TAG_Event = "Event";
    static final String TAG_EventId = "EventId";
    static final String TAG_StartTimeUTC = "StartTimeUTC";
    static final String TAG_StartTimeGPS = "StartTimeGPS";
    static final String TAG_ETMLocation = "ETMLocation";
    static final String TAG_LengthInSeconds = "LengthInSeconds";
    static final String TAG_TitleText = "TitleText";
    static final String TAG_Descriptors = "Descriptors";
    static final String TAG_Descriptor = "Descriptor";
    static final String TAG_Tag = "Tag";
    static final String TAG_Length = "Length";
    static final String TAG_Data = "Data";
    static final String TAG_ETT = "ETT";
    static final String TAG_ETMStream = "ETMStream";
    static final String ATTR_language = "language";
    static final String ATTR_encoding = "encoding";
    
    /**
     * Holds the result of the last parse. It is cleared in the constructor and again at the start
     * of each parse, so services from an earlier reply never accumulate.
     */
    private EventsInformation _events_info = null;
	

	public getEventListParser(String xml) {
		super(xml);
		_events_info = new EventsInformation();
		_events_info.clear();
	}
	
	public int parse() {
    	return this.parse(get_xml());
    }
    
    public int parse(String xml) {
    	int ret = Protocol.E_PB_XML_PARSE;
    	
    	super.parse();
    	
    	// Clearing happens before the header is checked, so a failed parse also leaves the tree
    	// empty instead of holding the previous reply.
    	_events_info.clear();
    	
    	Element ele_body = this.parseHdr();
    	if (ele_body != null) {
			Element ele_container = get_element(ele_body, TAG_EventList);
			if (ele_container != null) {
				// getElementsByTagName searches all descendants, not only direct children, so
				// Service elements nested anywhere below the container are collected in document
				// order.
				NodeList nl_services = ele_container.getElementsByTagName(getEventListParser.TAG_Service);
				if (nl_services != null) {
					for (int i = 0; i < nl_services.getLength(); i++) {
						Element ele_service = (Element)nl_services.item(i);
						// Service fields are passed through as strings, with null for any missing
						// tag, and no conversion or validation happens here.
						String SourceId = get_element_value(ele_service, TAG_SourceId);
				        String Frequency = get_element_value(ele_service, TAG_Frequency);
				        String ChannelTSID = get_element_value(ele_service, TAG_ChannelTSID);
				        String Version = get_element_value(ele_service, TAG_Version);
						
				        EITService service = new EITService(SourceId, Frequency, ChannelTSID, Version);
				        // Events are likewise gathered from all descendants of the service
				        // element, and each one is built, filled and added to this service before
				        // the next one starts.
				        NodeList nl_events = ele_service.getElementsByTagName(getEventListParser.TAG_Event);
				        for (int j = 0; j < nl_events.getLength(); j++) {
							Element ele_event = (Element)nl_events.item(j);
							String EventId = get_element_value(ele_event, TAG_EventId);
					        String StartTimeUTC = get_element_value(ele_event, TAG_StartTimeUTC);
					        String StartTimeGPS = get_element_value(ele_event, TAG_StartTimeGPS);
					        String ETMLocation = get_element_value(ele_event, TAG_ETMLocation);
					        String LengthInSeconds = get_element_value(ele_event, TAG_LengthInSeconds);
					        String TitleText = get_element_value(ele_event, TAG_TitleText);
					        
					        // The event is built from its six text fields first, and then its
					        // descriptors and ETM streams are attached to it.
					        Event event = new Event(EventId, StartTimeUTC, StartTimeGPS, ETMLocation, LengthInSeconds, TitleText);

					        // Descriptors
					        Element ele_descriptors = get_element(ele_event, TAG_Descriptors);
					        // Descriptors and ETT are both optional, so an event lacking them is
					        // still added to the service, just without any descriptors or ETM
					        // streams from this reply.
					        if (ele_descriptors != null) {
						        NodeList nl_descriptor = ele_descriptors.getElementsByTagName(TAG_Descriptor);
						        for (int k = 0; k < nl_descriptor.getLength(); k++) {
									Element ele_descriptor = (Element)nl_descriptor.item(k);
									String Tag = get_element_value(ele_descriptor, TAG_Tag);
									String Length = get_element_value(ele_descriptor, TAG_Length);
									String Data = get_element_value(ele_descriptor, TAG_Data);
									
									// Tag, length and data stay as text exactly as found,
									// including null for missing child tags.
									Descriptor descriptor = new Descriptor(Tag, Length, Data);
									event.add_descriptor(descriptor);
						        }    
					        }
					        
					        // ETT
					        Element el_ett = get_element(ele_event, TAG_ETT);
					        if (el_ett != null) {
						        NodeList nl_etm_streams = el_ett.getElementsByTagName(TAG_ETMStream);
						        for (int l = 0; l < nl_etm_streams.getLength(); l++) {
									Element etm_stream = (Element)nl_etm_streams.item(l);
									// The language comes from an attribute, while the payload is
									// the element's whole text content, which includes the text of
									// any nested elements.
									String language = etm_stream.getAttribute(ATTR_language);
									String data = etm_stream.getTextContent();
									
									ETMStream etm = new ETMStream(language, data);
									event.add_etm_streams(etm);
						        }               	
					        }
					        
				        	service.add_event(event);
				        }
				        
						_events_info.add_service(service);
					}
					
					// Success is reported once the container is found, even when it holds no
					// Service elements.
					ret = 0;
				}
			}
    	}
    	
    	return ret;
    }
    
    public EventsInformation get_events_information() {
    	return _events_info;
    }

    /**
     * Index handling is left to EventsInformation, and no range check is done here.
     */
    public EITService get_eit_service(int index) {
    	return _events_info.get_service(index);
    }
}
