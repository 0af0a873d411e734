/*
 * Turns a response that lists many services into a list of ServiceInformation objects. parse()
 * reads the header through the base class and finds the ServiceInformationList container. For each
 * ServiceInformation element with a non-empty UniqueId, it copies the scalar fields, then the
 * ServiceLocationDescriptor streams, the OtherServiceDescriptors entries and the ETT ETMStream
 * entries into a new object. It then runs encodeInnerId() on that object and appends it. The list
 * field is the only state. It is emptied on each parse, so get_service_info_list() reflects only
 * the latest call and is meant to be read after parse() returns.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.Descriptor;
import com.obsavel.watchair.android.mobile.protocol.storage.ETMStream;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.protocol.storage.Stream;
import com.obsavel.watchair.android.mobile.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class getServiceInformationListParser extends BaseParserMML10 {

	// Constants
	static final String TAG = "getServiceInformationParser";

	static final String TAG_ServiceInformationList = "ServiceInformationList";
	static final String TAG_ServiceInformation = "ServiceInformation";
	static final String TAG_UniqueId = "UniqueId";
	static final String TAG_SourceId = "SourceId";
	static final String TAG_ChannelTSID = "ChannelTSID";
	static final String TAG_Frequency = "Frequency";
	static final String TAG_ModulationMode = "ModulationMode";
	static final String TAG_ProgramNumber = "ProgramNumber";
	static final String TAG_MajorChannelNumber = "MajorChannelNumber";
	static final String TAG_MinorChannelNumber = "MinorChannelNumber";
	static final String TAG_ServiceType = "ServiceType";
	static final String TAG_AccessControlled = "AccessControlled";
	static final String TAG_Hidden = "Hidden";
	static final String TAG_HideGuide = "HideGuide";
	static final String TAG_ShortName = "ShortName";
	static final String TAG_ExtendedName = "ExtendedName";
	static final String ATTR_encoding = "encoding";
	static final String ATTR_language = "language";
	static final String TAG_ExtendedChannelNameDescriptor = "ExtendedChannelNameDescriptor";
	static final String TAG_OtherServiceDescriptors = "OtherServiceDescriptors";
	static final String TAG_Descriptor = "Descriptor";
	static final String TAG_Tag = "Tag";
	static final String TAG_Length = "Length";
	static final String TAG_Data = "Data";
	static final String TAG_ServiceLocationDescriptor = "ServiceLocationDescriptor";
	static final String TAG_PCRPid = "PCRPid";
	static final String TAG_Stream = "Stream";
	static final String TAG_Type = "Type";
	static final String TAG_Pid = "Pid";
	static final String TAG_Language = "Language";
	static final String TAG_AC3Priority = "AC3Priority";
	static final String TAG_ETT = "ETT";
	static final String TAG_ETMLocation = "ETMLocation";
	static final String TAG_ETMStream = "ETMStream";
	static final String TAG_SignalStrengthLastScan = "SignalStrengthLastScan";
	static final String TAG_SignalQualityLastScan = "SignalQualityLastScan";

	/**
	 * channel_name is looked for as a child of ExtendedName, and its text attribute, when the
	 * child exists, takes precedence over the ExtendedName text content.
	 */
	static final String TAG_channel_name = "channel_name";
	static final String ATTR_text = "text";

	// member variables
	private List<ServiceInformation> _service_infos;

	/**
	 * Only hands the XML to the base constructor; nothing is parsed until parse() is called, so
	 * the list starts empty.
	 */
	public getServiceInformationListParser(String xml) {
		super(xml);
		_service_infos = new ArrayList<ServiceInformation>();
		_service_infos.clear();
	}

	/**
	 * Convenience entry point that passes the XML held by the base class to parse(String).
	 */
	public int parse() {

		// parse xml string
		return parse(get_xml());
	}

	public int parse(String xml) {

		// Starts as the parse error code and is replaced only on the missing-container path and at
		// the final success.
		int return_code = Protocol.E_PB_XML_PARSE;

		// parse xml
		super.parse();
		// Emptied after the base parse so entries from an earlier call never mix with this
		// response; on every early return below the list stays empty.
		_service_infos.clear();

		// parse response header
		Element ele_body = parseHdr();
		// A null body means the header could not be read; nothing is added and the error code is
		// returned.
		if (ele_body == null)
			return Protocol.E_PB_XML_PARSE;

		// get container.
		Element ele_container = get_element(ele_body, TAG_ServiceInformationList);
		// A container that is present but holds no ServiceInformation elements skips this branch,
		// runs the loop zero times and returns 0 with an empty list.
		if (ele_container == null) {
			// if the container is missing and resultcode is NO_VALUE (102),
			// then return SUCCESS, otherwise return ERR_SYSTEM_ERROR
			return_code = (get_hdr_result_code() == 102) ? 0
					: Protocol.E_PB_XML_PARSE;
			return return_code;
		}

		// get the collection of all ServiceInformation elements
		NodeList nl = ele_container.getElementsByTagName(TAG_ServiceInformation);

		// Loop through all its child elements..
		for (int i = 0; i < nl.getLength(); i++) {

			// get ServiceInformation element
			if (nl.item(i).getNodeType() == Element.ELEMENT_NODE) {
				// getElementsByTagName matches descendants at any depth in document order, so
				// nested ServiceInformation elements are picked up too; the node-type check guards
				// this cast.
				Element ele_ServiceInformation = (Element) nl.item(i);

				// ServiceInformation parameters
				String UniqueId = get_element_value(ele_ServiceInformation, TAG_UniqueId);
				// Entries with a missing or empty UniqueId are dropped entirely, so their streams,
				// descriptors and ETT are never read and they do not count in the list size.
				if (UniqueId == null || UniqueId.length() <= 0)
					continue;

				ServiceInformation serviceinfo = new ServiceInformation(UniqueId);
				serviceinfo.set_unique_id(UniqueId);

				// Scalar values are passed to their setters as the raw strings found, with no null
				// or format check here; any conversion is left to ServiceInformation.
				String SignalStrengthLastScan = get_element_value(ele_ServiceInformation,
						TAG_SignalStrengthLastScan);
				serviceinfo.set_strength(SignalStrengthLastScan);

				String SignalQualityLastScan = get_element_value(ele_ServiceInformation,
						TAG_SignalQualityLastScan);
				serviceinfo.set_quality(SignalQualityLastScan);

				String ShortName = get_element_value(ele_ServiceInformation, TAG_ShortName);
				serviceinfo.set_short_name(ShortName);

				 // When ExtendedName is absent the extended name is left unset. Otherwise a
				 // channel_name child wins, and per DOM its getAttribute returns an empty string,
				 // not null, if the text attribute is missing. Without that child, the whole text
				 // content of ExtendedName is used.
				 Element el_extendedName = get_element(ele_ServiceInformation, TAG_ExtendedName);
				 if (el_extendedName != null) {
				 Element el_channelName = get_element(el_extendedName, TAG_channel_name);
				 if (el_channelName != null) {
				 String channel_name = el_channelName.getAttribute(ATTR_text);
				 serviceinfo.set_extended_name(channel_name);
				 } else {
				 String channel_name = el_extendedName.getTextContent();
				 serviceinfo.set_extended_name(channel_name);
				 }
				 }

				String MajorChannelNumber = get_element_value(ele_ServiceInformation,
						TAG_MajorChannelNumber);
				serviceinfo.set_major_channel_number(MajorChannelNumber);

				String MinorChannelNumber = get_element_value(ele_ServiceInformation,
						TAG_MinorChannelNumber);
				serviceinfo.set_minor_channel_number(MinorChannelNumber);

				String ModulationMode = get_element_value(ele_ServiceInformation,
						TAG_ModulationMode);
				serviceinfo.set_modulation_mode(ModulationMode);

				String Frequency = get_element_value(ele_ServiceInformation, TAG_Frequency);
				serviceinfo.set_frequency(Frequency);

				String ChannelTSID = get_element_value(ele_ServiceInformation, TAG_ChannelTSID);
				serviceinfo.set_channel_ts_id(ChannelTSID);

				String ProgramNumber = get_element_value(ele_ServiceInformation,
						TAG_ProgramNumber);
				serviceinfo.set_program_number(ProgramNumber);

				String ETM_location = get_element_value(ele_ServiceInformation, TAG_ETMLocation);
				serviceinfo.set_etm_location(ETM_location);

				String AccessControlled = get_element_value(ele_ServiceInformation,
						TAG_AccessControlled);
				serviceinfo.set_access_controlled(AccessControlled);

				String Hidden = get_element_value(ele_ServiceInformation, TAG_Hidden);
				serviceinfo.set_hidden(Hidden);

				String HideGuide = get_element_value(ele_ServiceInformation, TAG_HideGuide);
				serviceinfo.set_hide_guide(HideGuide);

				String ServiceType = get_element_value(ele_ServiceInformation, TAG_ServiceType);
				serviceinfo.set_service_type(ServiceType);

				String SourceId = get_element_value(ele_ServiceInformation, TAG_SourceId);
				serviceinfo.set_source_id(SourceId);

				String ExtendedChannelNameDescriptor = get_element_value(ele_ServiceInformation,
						TAG_ExtendedChannelNameDescriptor);
				serviceinfo.set_extended_channel_name_descriptor(ExtendedChannelNameDescriptor);

				if (true) {
					// STREAMS of ServiceInformation parameters
					Element el_sld = get_element(ele_ServiceInformation,
							TAG_ServiceLocationDescriptor);
					// Without a ServiceLocationDescriptor, the PCR, video and audio pids are not
					// set by this parser and the stream list gets no entries.
					if (el_sld != null) {
						// PcrPid
						String PCRPid = get_element_value(el_sld, TAG_PCRPid);
						serviceinfo.set_pcr_pid(PCRPid);

						// parse : containing any number of "Stream" elements
						NodeList nl_streams = el_sld.getElementsByTagName(TAG_Stream);

						// Loop through all its child elements..
						int audioCnt = 0;
						// Every Stream is added to the stream list whatever its type; the type
						// number then decides which shortcut pid, if any, it also fills.
						for (int j = 0; j < nl_streams.getLength(); j++) {
							Element ele_stream = (Element) nl_streams.item(j);
							String Type = get_element_value(ele_stream, TAG_Type);
							String Pid = get_element_value(ele_stream, TAG_Pid);
							String Language = get_element_value(ele_stream, TAG_Language);
							String AC3Priority = get_element_value(ele_stream, TAG_AC3Priority);
							Stream stream = new Stream(Type, Pid, Language, AC3Priority);
							serviceinfo.add_stream(stream);

							// 2: video, 11 / 129: audio
							if (stream.get_type() == 2) {
								// Each later type-2 stream overwrites the earlier one, so the last
								// video stream in document order supplies the video pid.
								serviceinfo.set_video_pid(stream.get_pid());
							} else if (stream.get_type() == 11
									|| stream.get_type() == 129) {
								// audioCnt counts only type 11 and 129 streams of this one
								// service. For example, types 2, 129, 11, 129 give the video pid
								// from the first, the main audio pid from the second and the sub
								// audio pid from the third. The fourth is only kept in the stream
								// list.
								audioCnt++;
								if (audioCnt == 1) {
									serviceinfo.set_audio_pid_main(stream.get_pid());
								} else if (audioCnt == 2) {
									serviceinfo.set_audio_pid_sub(stream.get_pid());
								}
							}
						}
					}
				}

				if (true) {
					// Others of ServiceInformation parameters
					Element el_osd = get_element(ele_ServiceInformation,
							TAG_OtherServiceDescriptors);
					if (el_osd != null) {
						// parse : containing any number of "Descriptor" elements
						NodeList nl_descriptors = el_osd.getElementsByTagName(TAG_Descriptor);

						// Loop through all its child elements..
						for (int j = 0; j < nl_descriptors.getLength(); j++) {
							// Tag, Length and Data are stored as the strings found; Length is not
							// checked against Data here.
							Element ele_descriptor = (Element) nl_descriptors.item(j);
							String Tag = get_element_value(ele_descriptor, TAG_Tag);
							String Length = get_element_value(ele_descriptor, TAG_Length);
							String Data = get_element_value(ele_descriptor, TAG_Data);

							Descriptor descriptor = new Descriptor(Tag, Length, Data);
							serviceinfo.add_descriptor(descriptor);
						}

					}
				}

				if (true) {
					// ETT of ServiceInformation parameters
					Element el_ett = get_element(ele_ServiceInformation, TAG_ETT);
					if (el_ett != null) {
						// parse : containing any number of "ETMStream" elements
						NodeList nl_etm_streams = el_ett.getElementsByTagName(TAG_ETMStream);

						// Loop through all its child elements..
						for (int j = 0; j < nl_etm_streams.getLength(); j++) {
							// Unlike the other values, the language comes from an attribute and
							// the text from the element body; per DOM a missing attribute yields
							// an empty string.
							Element etm_stream = (Element) nl_etm_streams.item(j);
							String language = etm_stream.getAttribute(ATTR_language);
							String data = etm_stream.getTextContent();
							ETMStream etm = new ETMStream(language, data);
							serviceinfo.add_etm_stream(etm);
						}
					}
				}

				// create idx
				serviceinfo.encodeInnerId();

				// add them
				_service_infos.add(serviceinfo);
			}
		}

		// Success is returned even when every entry was skipped or none existed, so callers learn
		// how many services arrived from the list size, not from this code.
		return_code = 0;
		return return_code;
	}

	/*
	 * get the collection of all ServiceInformation parameters
	 */

	public int get_num_of_service_info_list() {
		// Counts only the stored entries, that is, those that passed the UniqueId check in the
		// last parse.
		return _service_infos.size();
	}

	public List<ServiceInformation> get_service_info_list() {
		// Returns the internal list itself; the next parse() clears and refills this same object,
		// so a caller keeping the entries across parses needs its own copy.
		Utils.LOGD(TAG, "get_service_info_list, num of services=" + get_num_of_service_info_list());
		return _service_infos;
	}

}
