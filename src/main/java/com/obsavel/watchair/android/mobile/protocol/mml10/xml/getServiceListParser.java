/*
 * Builds a ServiceList of compact Service entries from a service-list response. parse() empties
 * the list, parses through the base class, finds the ServiceList container and builds one Service
 * from seven child values of each Service element. The count and index accessors then read that
 * same list.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.Service;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class getServiceListParser extends BaseParserMML10 {

    // Constants
    static final String TAG_ServiceList = "ServiceList";
    static final String TAG_Service = "Service";
    static final String TAG_UniqueId = "UniqueId";
    static final String TAG_MajorChannelNumber = "MajorChannelNumber";
    static final String TAG_MinorChannelNumber = "MinorChannelNumber";
    static final String TAG_ShortName = "ShortName";
    static final String TAG_ExtendedName = "ExtendedName";
    static final String TAG_SignalStrengthLastScan = "SignalStrengthLastScan";
    static final String TAG_SignalQualityLastScan = "SignalQualityLastScan";

    // member variables
    private ServiceList _service_list;

    public getServiceListParser(String xml) {
        super(xml);
        _service_list = new ServiceList();
    }

    public int parse() {

        // parse xml string
        return parse(get_xml());
    }

    public int parse(String xml) {

        int return_code = Protocol.E_PB_XML_PARSE;

        // Cleared before the base parse and the header checks, so every error return below leaves
        // an empty list.
        _service_list.clear();

        // parse xml
        super.parse();

        // parse response header
        Element ele_body = parseHdr();
        if (ele_body == null)
            return Protocol.E_PB_XML_PARSE;

        // get container.
        Element ele_container = get_element(ele_body, TAG_ServiceList);
        // Unlike the information-list parser, a missing container is an error whatever the header
        // result code is.
        if (ele_container == null)
            return Protocol.E_PB_XML_PARSE;

        // get the collection of all Service elements
        NodeList nl = ele_container.getElementsByTagName(TAG_Service);

        // Loop through all its child elements..
        for (int i = 0; i < nl.getLength(); i++) {

            // get Service node
            if (nl.item(i).getNodeType() == Element.ELEMENT_NODE) {
                // No field is required, so a Service without a UniqueId is still added.
                // ExtendedName is read as a plain element value, not through a channel_name
                // attribute.
                Element ele_Service = (Element) nl.item(i);

                // Service parameters
                String UniqueId = get_element_value(ele_Service, TAG_UniqueId);
                String MajorChannelNumber = get_element_value(ele_Service, TAG_MajorChannelNumber);
                String MinorChannelNumber = get_element_value(ele_Service, TAG_MinorChannelNumber);
                String ShortName = get_element_value(ele_Service, TAG_ShortName);
                String ExtendedName = get_element_value(ele_Service, TAG_ExtendedName);
                String SignalStrengthLastScan = get_element_value(ele_Service,
                        TAG_SignalStrengthLastScan);
                String SignalQualityLastScan = get_element_value(ele_Service,
                        TAG_SignalQualityLastScan);

                // create a service
                Service service = new Service(UniqueId, MajorChannelNumber, MinorChannelNumber,
                        ShortName, ExtendedName, SignalStrengthLastScan, SignalQualityLastScan);

                // add it to the list
                add_service(service);
            }
        }

        // Returns 0 also when the container held no Service elements.
        return_code = 0;
        return return_code;
    }

    /*
     * get the collection of all ServiceList
     */
    public ServiceList get_service_list() {
        // Returns the parser's own list, which the next parse() clears and refills.
        return _service_list;
    }

    public int get_number_of_services() {
        // Reports 0 rather than failing when no list is held.
        return (_service_list != null) ? _service_list.get_number_of_services() : 0;
    }

    public void add_service(Service service) {
        if (_service_list != null)
            _service_list.add_service(service);
    }

    public Service get_service(int idx) {

        Service ret = null;

        if (_service_list != null) {
            // Only indexes below the count are passed on. For example, with 3 services, idx 3
            // returns null instead of reaching ServiceList.
            if (idx < _service_list.get_number_of_services()) {
                ret = _service_list.get_service(idx);
            }
        }

        return ret;
    }

}
