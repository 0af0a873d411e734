/*
 * Parses a response describing one service into a single ServiceInformation held by the parser.
 * parse() reads the header through the base class. Only when the result code is 0 does it look up
 * the ServiceInformation element, copy its scalar fields, then its streams, other descriptors and
 * ETT entries, and finally run encodeInnerId(). The same object is cleared and refilled on each
 * parse and handed out by get_service_info(), so the caller reads it after parse() returns.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.Descriptor;
import com.obsavel.watchair.android.mobile.protocol.storage.ETMStream;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.protocol.storage.Stream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class getServiceInformationParser extends BaseParserMML10 {

	// Constants
	static final String TAG = "getServiceInformationParser";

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

	static final String TAG_channel_name = "channel_name";
	/**
	 * channel_name is looked for as a child of ExtendedName, and its text attribute, when the
	 * child exists, takes precedence over the ExtendedName text content.
	 */
	static final String ATTR_text = "text";

	// member variables
	private ServiceInformation _service_info;

	/**
	 * The unique_id given here seeds the object; when the header result is 0, parse() sets the id
	 * again from the UniqueId in the response.
	 */
	public getServiceInformationParser(String xml, String unique_id) {
		super(xml);
		_service_info = new ServiceInformation(unique_id);
		_service_info.clear();
	}

	/**
	 * Convenience entry point that passes the XML held by the base class to parse(String).
	 */
	public int parse() {

		// parse xml string
		return parse(get_xml());
	}

	public int parse(String xml) {

		int return_code = Protocol.E_PB_XML_PARSE;

		// parse xml
		super.parse();
		// Cleared before anything is checked, so on every error or non-zero result path the caller
		// sees a cleared object rather than values from an earlier call.
		_service_info.clear();

		// parse response header
		Element ele_body = parseHdr();
		// A null body means the header could not be read; the cleared object stays as it is and
		// the error code is returned.
		if (ele_body == null)
			return Protocol.E_PB_XML_PARSE;

		// set remaining value
		if (get_hdr_result_code() == 0) {

			// get container.
			Element ele_container = get_element(ele_body, TAG_ServiceInformation);
			// With a zero result code, a missing ServiceInformation element is an error. Any other
			// result code skips all filling, and the method still returns 0.
			if (ele_container == null)
				return Protocol.E_PB_XML_PARSE;

			// Unlike the list parser, a missing or empty UniqueId is not rejected but stored as
			// returned. Signal strength and quality are not read in this parser.
			_service_info.set_unique_id(get_element_value(ele_container, TAG_UniqueId));

			String ShortName = get_element_value(ele_container, TAG_ShortName);
			_service_info.set_short_name(ShortName);

			 // When ExtendedName is absent the extended name is left unset. Otherwise the text
			 // attribute of a channel_name child wins, giving an empty string per DOM if that
			 // attribute is missing. Without the child, the whole text content of ExtendedName is
			 // used.
			 Element el_extendedName = get_element(ele_container, TAG_ExtendedName);
			 if (el_extendedName != null) {
			 Element el_channelName = get_element(el_extendedName, TAG_channel_name);
			 if (el_channelName != null) {
			 String channel_name = el_channelName.getAttribute(ATTR_text);
			 _service_info.set_extended_name(channel_name);
			 } else {
			 String channel_name = el_extendedName.getTextContent();
			 _service_info.set_extended_name(channel_name);
			 }
			 }

			String MajorChannelNumber = get_element_value(ele_container, TAG_MajorChannelNumber);
			_service_info.set_major_channel_number(MajorChannelNumber);

			String MinorChannelNumber = get_element_value(ele_container, TAG_MinorChannelNumber);
			_service_info.set_minor_channel_number(MinorChannelNumber);

			String ModulationMode = get_element_value(ele_container, TAG_ModulationMode);
			_service_info.set_modulation_mode(ModulationMode);

			String Frequency = get_element_value(ele_container, TAG_Frequency);
			_service_info.set_frequency(Frequency);

			String ChannelTSID = get_element_value(ele_container, TAG_ChannelTSID);
			_service_info.set_channel_ts_id(ChannelTSID);

			String ProgramNumber = get_element_value(ele_container, TAG_ProgramNumber);
			_service_info.set_program_number(ProgramNumber);

			String ETM_location = get_element_value(ele_container, TAG_ETMLocation);
			_service_info.set_etm_location(ETM_location);

			String AccessControlled = get_element_value(ele_container, TAG_AccessControlled);
			_service_info.set_access_controlled(AccessControlled);

			String Hidden = get_element_value(ele_container, TAG_Hidden);
			_service_info.set_hidden(Hidden);

			String HideGuide = get_element_value(ele_container, TAG_HideGuide);
			_service_info.set_hide_guide(HideGuide);

			String ServiceType = get_element_value(ele_container, TAG_ServiceType);
			_service_info.set_service_type(ServiceType);

			String SourceId = get_element_value(ele_container, TAG_SourceId);
			_service_info.set_source_id(SourceId);

			String ExtendedChannelNameDescriptor = get_element_value(ele_container, TAG_ExtendedChannelNameDescriptor);
			_service_info.set_extended_channel_name_descriptor(ExtendedChannelNameDescriptor);

			if (true) {
				// STREAMS of ServiceInformation parameters
				Element el_sld = get_element(ele_container, TAG_ServiceLocationDescriptor);
				// Without a ServiceLocationDescriptor, the PCR, video and audio pids are not set
				// here and no streams are added.
				if (el_sld != null) {
					// PcrPid
					String PCRPid = get_element_value(el_sld, TAG_PCRPid);
					_service_info.set_pcr_pid(PCRPid);

					// parse : containing any number of "Stream" elements
					NodeList nl_streams = el_sld.getElementsByTagName(TAG_Stream);

					// Loop through all its child elements..
					int audioCnt = 0;
					for (int i = 0; i < nl_streams.getLength(); i++) {
						Element ele_stream = (Element) nl_streams.item(i);
						String Type = get_element_value(ele_stream, TAG_Type);
						String Pid = get_element_value(ele_stream, TAG_Pid);
						String Language = get_element_value(ele_stream, TAG_Language);
						String AC3Priority = get_element_value(ele_stream, TAG_AC3Priority);
						Stream stream = new Stream(Type, Pid, Language, AC3Priority);
						_service_info.add_stream(stream);

						// 2: video, 11 / 129: audio
						if (stream.get_type() == 2) {
							// Each later type-2 stream overwrites the earlier one, so the last
							// video stream in document order supplies the video pid.
							_service_info.set_video_pid(stream.get_pid());
						} else if (stream.get_type() == 11
								|| stream.get_type() == 129) {
							// Only type 11 and 129 streams are counted. For example, types 129, 2,
							// 11, 11 set the main audio pid from the first stream and the sub
							// audio pid from the third. The fourth is only kept in the stream
							// list.
							audioCnt++;
							if (audioCnt == 1) {
								_service_info.set_audio_pid_main(stream.get_pid());
							} else if (audioCnt == 2) {
								_service_info.set_audio_pid_sub(stream.get_pid());
							}
						}
					}
				}
			}

			if (true) {
				// Others of ServiceInformation parameters
				Element el_osd = get_element(ele_container, TAG_OtherServiceDescriptors);
				if (el_osd != null) {
					// parse : containing any number of "Descriptor" elements
					NodeList nl_descriptors = el_osd.getElementsByTagName(TAG_Descriptor);

					// Loop through all its child elements..
					for (int i = 0; i < nl_descriptors.getLength(); i++) {
						Element ele_descriptor = (Element) nl_descriptors.item(i);
						String Tag = get_element_value(ele_descriptor, TAG_Tag);
						String Length = get_element_value(ele_descriptor, TAG_Length);
						String Data = get_element_value(ele_descriptor, TAG_Data);

						// Tag, Length and Data are stored as the strings found; Length is not
						// checked against Data here.
						Descriptor descriptor = new Descriptor(Tag, Length, Data);
						_service_info.add_descriptor(descriptor);
					}

				}
			}

			if (true) {
				// ETT of ServiceInformation parameters
				Element el_ett = get_element(ele_container, TAG_ETT);
				if (el_ett != null) {
					// parse : containing any number of "ETMStream" elements
					NodeList nl_etm_streams = el_ett.getElementsByTagName(TAG_ETMStream);

					// Loop through all its child elements..
					for (int i = 0; i < nl_etm_streams.getLength(); i++) {
						Element etm_stream = (Element) nl_etm_streams.item(i);
						// The language comes from an attribute and the text from the element body;
						// per DOM a missing attribute yields an empty string.
						String language = etm_stream.getAttribute(ATTR_language);
						String data = etm_stream.getTextContent();
						ETMStream etm = new ETMStream(language, data);
						_service_info.add_etm_stream(etm);
					}
				}
			}

			// create idx
			_service_info.encodeInnerId();
		}

		// 0 is returned both for a filled object and for a non-zero header result that left it
		// cleared; get_hdr_result_code() from the base class tells these cases apart.
		return_code = 0;
		return return_code;
	}

	/*
	 * get the ServiceInformation parameters
	 */
	public ServiceInformation get_service_info() {
		// Returns the parser's own object, which the next parse() clears and refills in place.
		return _service_info;
	}

}
