/*
 * Turns a status-all reply into one StatusAll object holding streaming status, recording status,
 * signal statistics, the list sequence numbers and the TVoIP on-air flag. parse() reads the header
 * and then walks the body in a fixed order: StreamingStatus, RecordingStatus, SignalStatistics,
 * then the optional sequence numbers and TVoIPStatus. Each section is stored into _statusAll as
 * soon as it is built. If a later required section is missing, parse() returns E_PB_XML_PARSE and
 * the sections stored before it stay set. The getters at the end read back whatever the last
 * parse() stored.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.Client;
import com.obsavel.watchair.android.mobile.protocol.storage.RecInfo;
import com.obsavel.watchair.android.mobile.protocol.storage.RecordingStatus;
import com.obsavel.watchair.android.mobile.protocol.storage.SignalStatistics;
import com.obsavel.watchair.android.mobile.protocol.storage.StatusAll;
import com.obsavel.watchair.android.mobile.protocol.storage.StreamingStatus;
import com.obsavel.watchair.android.mobile.protocol.storage.StreamingStatusServiceInformation;
import com.obsavel.watchair.android.mobile.utils.LibDebug;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class getStatusAllParser extends BaseParserMML10
{
	/**
	 * Several names (Status, UserID, UserProfile, StartTime, Frequency) appear in more than one
	 * section; each lookup is resolved relative to the section element passed to
	 * get_element_value, so one constant can serve several sections.
	 */
	static final String TAG_StreamingStatus = "StreamingStatus";
	static final String TAG_Status = "Status";
	static final String TAG_NumberOfAccessed = "NumberOfAccessed";
	static final String TAG_UserID = "UserID";
	static final String TAG_UserProfile = "UserProfile";
	static final String TAG_Clients = "Clients";
	static final String TAG_Client = "Client";
	static final String TAG_RemoteIP = "RemoteIP";
	static final String TAG_UserAgent = "UserAgent";
	static final String TAG_StartTime = "StartTime";
	static final String TAG_LastTime = "LastTime";
	static final String TAG_RecordingStatus = "RecordingStatus";
	static final String TAG_Info = "Info";
	static final String TAG_RecId = "RecID";
	static final String TAG_MajorChannelNo = "MajorChannelNo";
	static final String TAG_MinorChannelNo = "MinorChannelNo";
	static final String TAG_ChannelName = "ChannelName";
	static final String TAG_Title = "Title";
	static final String TAG_StartUTCTime = "StartTime";
	static final String TAG_UserParams = "UserParams";
	static final String TAG_SignalStatistics = "SignalStatistics";
	static final String TAG_SignalStatistics_LNA = "LNA";
	static final String TAG_SignalStatistics_Frequency = "Frequency";
	static final String TAG_SignalStatistics_Locked = "Locked";
	static final String TAG_SignalStatistics_Strength = "Strength";
	static final String TAG_SignalStatistics_Quality = "Quality";
	static final String TAG_SignalStatistics_PWR = "PWR";
	static final String TAG_SignalStatistics_SNR = "SNR";
	static final String TAG_SignalStatistics_BER = "BER";
	static final String TAG_SignalStatistics_PER = "PER";
	static final String TAG_SignalStatistics_MSE = "MSE";
	static final String TAG_SignalStatistics_ConstPWR = "ConstPWR";
	static final String TAG_SignalStatistics_FreqOffset = "FreqOffset";
	static final String TAG_SignalStatus = "SignalStatus";
	static final String TAG_Frequency = "Frequency";
	static final String TAG_Locked = "Locked";
	static final String TAG_Strength = "Strength";
	static final String TAG_Quality = "Quality";
	static final String TAG_ServiceInformation = "ServiceInformation";
	static final String TAG_ServiceInformation_Frequency = "Frequency";
	static final String TAG_MajorChannelNumber = "MajorChannelNumber";
	static final String TAG_MinorChannelNumber = "MinorChannelNumber";
	static final String TAG_ShortName = "ShortName";
	static final String TAG_UniqueId = "UniqueId";
	static final String TAG_TVoIPStatus = "TVoIPStatus";
	static final String TAG_TVoIPStatus_OnAir = "OnAir";
	static final String TAG_ScheduleListSeqNumber = "ScheduleListSeqNumber";
	static final String TAG_PVRListSeqNumber = "PVRListSeqNumber";
	
	/**
	 * Created once in the constructor and filled in place. The sequence numbers and the TVoIP flag
	 * are set only when present, so a second parse() on the same instance keeps the earlier values
	 * when the new reply omits them.
	 */
	private StatusAll _statusAll = null;
	
	public getStatusAllParser(String xml){
		super(xml);
		_statusAll = new StatusAll();
	}	

	/**
	 * Hands the XML held by the base parser to parse(String).
	 */
	public int parse()
	{
		return parse(get_xml());
	}

	/**
	 * Returns 0 on success. It returns Protocol.E_PB_XML_PARSE when the body, StreamingStatus,
	 * ServiceInformation (while streaming) or RecordingStatus is missing, and likewise for
	 * SignalStatistics.
	 */
	public int parse(String xml)
	{
		int ret;

		// super.parse() runs before parseHdr(), which yields the body element; a null body is
		// reported as a parse error.
		super.parse();
		Element ele_body = parseHdr();
		if(ele_body == null){
			return Protocol.E_PB_XML_PARSE;
		}
		
		// streaming
		// 1. add parsing streaming status
		StreamingStatus streaming;
		String status;
		String numberOfAccessed;
		String userId;
		String userProfile;
		
		streaming = new StreamingStatus();
		Element ele_streamingStatus = get_element(ele_body, TAG_StreamingStatus);
		// StreamingStatus is required; returning here stores nothing into _statusAll.
		if(ele_streamingStatus == null) {
			return Protocol.E_PB_XML_PARSE;
		}
		
		status = get_element_value(ele_streamingStatus, TAG_Status);
		if(status != null) {
			streaming.setStatus(status);
		}
		
		// A missing Status or a Status of "0" counts as not streaming. In that case
		// NumberOfAccessed, UserID, UserProfile and ServiceInformation are not read, and the
		// StatusAll service information is reset to null. Example: Status "2" reads all four;
		// Status "0" reads none of them.
		if(status != null && !status.equals("0")) {
			numberOfAccessed = get_element_value(ele_streamingStatus, TAG_NumberOfAccessed);
			if(numberOfAccessed != null) {
				streaming.setNumberOfAccessed(numberOfAccessed);
			}
			
			userId = get_element_value(ele_streamingStatus, TAG_UserID);
			if(userId != null) {
				streaming.setUserId(userId);
			}
			
			userProfile = get_element_value(ele_streamingStatus, TAG_UserProfile);
			if(userProfile != null) {
				streaming.setUserProfile(userProfile);
			}
			
			StreamingStatusServiceInformation serviceInfo = new StreamingStatusServiceInformation();
			Element ele_service_info = get_element(ele_streamingStatus, TAG_ServiceInformation);
			// While streaming, ServiceInformation is required. This return happens before the new
			// streaming status is stored into _statusAll.
			if(ele_service_info == null) {
				return Protocol.E_PB_XML_PARSE;
			}
			
			String temp;
			temp = get_element_value(ele_service_info, TAG_UniqueId);
			if(temp != null) {
				serviceInfo.set_uniqueId(temp);
			}
			
			temp = get_element_value(ele_service_info, TAG_ShortName);
			if(temp != null) {
				serviceInfo.set_shortName(temp);
			}
			
			temp = get_element_value(ele_service_info, TAG_MajorChannelNumber);
			if(temp != null) {
				serviceInfo.set_majorChannelName(temp);
			}
			
			temp = get_element_value(ele_service_info, TAG_MinorChannelNumber);
			if(temp != null) {
				serviceInfo.set_minorChannelName(temp);
			}
			
			temp = get_element_value(ele_service_info, TAG_ServiceInformation_Frequency);
			if(temp != null) {
				serviceInfo.set_frequency(temp);
			}
			
			streaming.setServiceInformation(serviceInfo);
			// set serviceInfo to StatusAll
			_statusAll.setServiceInformation(serviceInfo);
		}else {
			_statusAll.setServiceInformation(null);
		}
		

		// 2. add client(s)into streaming status
		// 2.1 get clients and then all client
		NodeList nl_client = null;
		String remoteIP;
		String userAgent;
		String startTime;
		String lastTime;
		
		// Clients is optional and is read whatever the Status is. getElementsByTagName matches
		// Client elements at any depth under Clients, in document order.
		Element ele_clients = this.get_element(ele_streamingStatus, TAG_Clients);
		if(ele_clients != null){
			nl_client = ele_clients.getElementsByTagName(TAG_Client);
			
			for(int i=0; i<nl_client.getLength(); i++){
				if(nl_client.item(i).getNodeType() != Node.ELEMENT_NODE)
					continue;
				
				Element ele_client = (Element)nl_client.item(i);
				
				// Any of the four values is null when its child element is absent, and Client is
				// built with whatever was found.
				remoteIP   = get_element_value(ele_client, TAG_RemoteIP);
				userAgent  = get_element_value(ele_client, TAG_UserAgent);
				startTime = get_element_value(ele_client, TAG_StartTime);
				lastTime = get_element_value(ele_client, TAG_LastTime);
				
				Client client = new Client(remoteIP, userAgent, startTime, lastTime);
				streaming.addClient(client);
			}
		}
		
		_statusAll.setStreamingtatus(streaming);// insert streaming to status all
		
		
		// recording
		RecordingStatus recordingStatus = new RecordingStatus();
		Element ele_recording_status = get_element(ele_body, TAG_RecordingStatus);
		// RecordingStatus is required; returning here leaves the streaming status and service
		// information already stored.
		if(ele_recording_status == null) {
			return Protocol.E_PB_XML_PARSE;
		}

		String status_hdr = get_element_value(ele_recording_status, TAG_Status);
		if(status_hdr != null){
			recordingStatus.setStatus(status_hdr);
		}

		// rec.
		NodeList ele_rec_info = ele_recording_status.getElementsByTagName(TAG_Info);
		// Info elements are matched at any depth below RecordingStatus. Each one becomes one
		// RecInfo in document order, and an empty list is stored when there are none.
		if(ele_rec_info != null){
			String recId;
			String majorChannelNo;
			String minorChannelNo;
			String channelName;
			String title;
			String startTime_rec;
			String userId_rec;
			String userProfile_rec;
			String userParams;
			
			ArrayList<RecInfo> recInfoList = new ArrayList<RecInfo>();
			for(int i=0; i<ele_rec_info.getLength(); i++){
				if(ele_rec_info.item(i).getNodeType() != Node.ELEMENT_NODE)
					continue;
				
				RecInfo recInfo = new RecInfo();
				Element ele_recInfo = (Element)ele_rec_info.item(i);
				
				recId = get_element_value(ele_recInfo, TAG_RecId);
				if(recId != null) {
					// Integer.parseInt turns RecID into an int. A non-numeric value such as "12a"
					// throws NumberFormatException out of parse() rather than returning an error
					// code.
					recInfo.setSRecId(Integer.parseInt(recId));
				}
				
				majorChannelNo = get_element_value(ele_recInfo, TAG_MajorChannelNo);
				if(majorChannelNo != null) {
					recInfo.setMajorChannelNo(majorChannelNo);
				}
				
				minorChannelNo = get_element_value(ele_recInfo, TAG_MinorChannelNo);
				if(minorChannelNo != null) {
					recInfo.setMinorChannelNo(minorChannelNo);
				}
				
				channelName = get_element_value(ele_recInfo, TAG_ChannelName);
				if(channelName != null) {
					recInfo.setChannelName(channelName);
				}
				
				title = get_element_value(ele_recInfo, TAG_Title);
				if(title != null) {
					recInfo.setTitle(title);
				}
				
				// StartTime, UserID and UserProfile reuse the streaming tag names but are looked
				// up under each Info element.
				startTime_rec = get_element_value(ele_recInfo, TAG_StartTime);
				if(startTime_rec != null) {
					recInfo.setStartTime(startTime_rec);
				}
				
				userId_rec = get_element_value(ele_recInfo, TAG_UserID);
				if(userId_rec != null) {
					recInfo.setUserID(userId_rec);
				}
				
				userProfile_rec = get_element_value(ele_recInfo, TAG_UserProfile);
				if(userProfile_rec != null) {
					recInfo.setUserProfile(userProfile_rec);
				}
				
				userParams = get_element_value(ele_recInfo, TAG_UserParams);
				if(userParams != null) {
					recInfo.setUserParams(userParams);
				}
				
				recInfoList.add(recInfo);
			}
			
			// Writes the collected list to LibDebug under BaseParserMML10's simple name before it
			// is stored.
			LibDebug.e(BaseParserMML10.class.getSimpleName(), recInfoList.toString());
			recordingStatus.setRecInfoList(recInfoList);

		}
		// set recordingStatus to StatusAll
		_statusAll.setRecordingtatus(recordingStatus);
		
		
		
		// signal statistics
		Element ele_signal = get_element(ele_body, TAG_SignalStatistics);
		// SignalStatistics is required; by this point the streaming and recording status are
		// already stored.
		if(ele_signal == null) {
			return Protocol.E_PB_XML_PARSE;
		}
		
		SignalStatistics signalStatistics = new SignalStatistics();
		String lna;
		String frequency;
		String locked;
		String strength;
		String quality;
		String pwr;
		String snr;
		String ber;
		String per;
		String mse;
		String constPwr;
		String freqOffset;

		// All twelve signal values are kept as strings. An absent element leaves the matching
		// field of the new SignalStatistics at its default.
		lna = get_element_value(ele_signal, TAG_SignalStatistics_LNA);
		if(lna != null) {
			signalStatistics.set_lna(lna);
		}
		
		frequency = get_element_value(ele_signal, TAG_SignalStatistics_Frequency);
		if(frequency != null) {
			signalStatistics.set_frequency(frequency);
		}
		
		locked = get_element_value(ele_signal, TAG_SignalStatistics_Locked);
		if(locked != null) {
			signalStatistics.set_locked(locked);
		}
		
		strength = get_element_value(ele_signal, TAG_SignalStatistics_Strength);
		if(strength != null) {
			signalStatistics.set_strength(strength);
		}
		
		quality = get_element_value(ele_signal, TAG_SignalStatistics_Quality);
		if(quality != null) {
			signalStatistics.set_quality(quality);
		}
		
		pwr = get_element_value(ele_signal, TAG_SignalStatistics_PWR);
		if(pwr != null) {
			signalStatistics.set_pwr(pwr);
		}
		
		snr = get_element_value(ele_signal, TAG_SignalStatistics_SNR);
		if(snr != null) {
			signalStatistics.set_snr(snr);
		}
		
		ber = get_element_value(ele_signal, TAG_SignalStatistics_BER);
		if(ber != null) {
			signalStatistics.set_ber(ber);
		}
		
		per = get_element_value(ele_signal, TAG_SignalStatistics_PER);
		if(per != null) {
			signalStatistics.set_per(per);
		}
		
		mse = get_element_value(ele_signal, TAG_SignalStatistics_MSE);
		if(mse != null) {
			signalStatistics.set_mse(mse);
		}
		
		constPwr = get_element_value(ele_signal, TAG_SignalStatistics_ConstPWR);
		if(constPwr != null) {
			signalStatistics.set_constpwr(constPwr);
		}
		
		freqOffset = get_element_value(ele_signal, TAG_SignalStatistics_FreqOffset);
		if(freqOffset != null) {
			signalStatistics.set_freqoffset(freqOffset);
		}
		
		_statusAll.setSignalStatistics(signalStatistics);
		
		
		
		// schedule list sequence number		
		String scheduleListseqNumber = get_element_value(ele_body, TAG_ScheduleListSeqNumber);
		// Both sequence numbers are optional and stored as strings; conversion to int happens only
		// in the getters below.
		if(scheduleListseqNumber != null) {
			_statusAll.setScheduleListSeqNumber(scheduleListseqNumber);
		}


		// pvr list sequence number
		String pvrSeqNumber = get_element_value(ele_body, TAG_PVRListSeqNumber);
		if(pvrSeqNumber != null) {
			_statusAll.setPvrListSeqNumber(pvrSeqNumber);
		}
		
		
		// TVoIPStatus
		Element ele_tvoipstatus = get_element(ele_body, TAG_TVoIPStatus);
		// TVoIPStatus is optional. OnAir "1" sets the flag true, and any other text such as "0"
		// sets it false. A missing TVoIPStatus or OnAir leaves the flag as it was.
		if(ele_tvoipstatus != null) {
			String onoff = get_element_value(ele_tvoipstatus, TAG_TVoIPStatus_OnAir);
			if(onoff != null) {
				if(onoff.equals("1")) {
					_statusAll.setTVoIPOnOffEnable(true);
				}
				else
					_statusAll.setTVoIPOnOffEnable(false);
			}

		}
		
		
		
		// Reaching here means every required section was found.
		ret = 0;
		return ret;
	}
	
	public StatusAll getStatusAll() {
		return _statusAll;
	}
	
	
	/**
	 * These section getters return what parse() last stored into _statusAll, which may come from
	 * an earlier reply if the latest parse failed before reaching that section.
	 */
	public StreamingStatus getStreamingStatus() {
		return _statusAll.getStreamingtatus();
	}
	
	public RecordingStatus getRecordingStatus() {
		return _statusAll.getRecordingtatus();
	}
		
	public SignalStatistics getSignalStatistics() {
		return _statusAll.getSignalStatistics();
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException when the stored string is null or not a
	 * decimal integer; for example "12" gives 12 and "12a" throws.
	 */
	public int getScheduleListSeqNumber() {
		return Integer.parseInt(_statusAll.getScheduleListSeqNumber());
	}
	
	public int getPVRListSeqNumber() {
		return Integer.parseInt(_statusAll.getPvrListSeqNumber());
	}


}
