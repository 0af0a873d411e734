/*
 * Parses the reply to an add-schedule request, following the same rules as the recording reply but
 * with ScheduleItem and ScheduleList elements. A header code of 0 stores the Body's UniqueID as
 * the record id and returns 0. A code of E_REC_TIME_CONFLICT with a ScheduleList builds one
 * ScheduleItem per ScheduleItem element, including its Type, as the conflicting schedules. Any
 * non-zero code returns E_PB_XML_PARSE, even when conflicts were collected. The list is cleared at
 * the start of each parse, so an instance keeps only the latest reply's conflicts.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.ScheduleItem;
import com.obsavel.watchair.android.mobile.protocol.storage.ScheduleList;
import com.obsavel.watchair.android.mobile.utils.Utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class addScheduleParser extends BaseParserMML10 {
    private static final String		TAG					= "addScheduleParser";
    /**
     * While true, each conflicting schedule item is written to the debug log.
     */
    private static final boolean 	DEBUG				= true;

    static final String	TAG_ScheduleItem	= "ScheduleItem";
    static final String	TAG_ScheduleList	= "ScheduleList";
    static final String	TAG_UniqueID		= "UniqueID";
    static final String	TAG_StatusDescription= "StatusDescription";
    static final String	TAG_Status			= "Status";
    static final String	TAG_AudioBitrate	= "AudioBitrate";
    static final String	TAG_AudioCodec		= "AudioCodec";
    static final String	TAG_VideoFrameRate	= "VideoFrameRate";
    static final String	TAG_VideoBitrate	= "VideoBitrate";
    static final String	TAG_VideoCodec		= "VideoCodec";
    static final String	TAG_VideoResolutionHeight	= "VideoResolutionHeight";
    static final String	TAG_VideoResolutionWidth	= "VideoResolutionWidth";
    static final String	TAG_VideoContainer	= "VideoContainer";
    static final String	TAG_UserParams		= "UserParams";
    static final String	TAG_FilePrefix		= "FilePrefix";
    static final String	TAG_MediaPath		= "MediaPath";
    static final String	TAG_StopTime		= "StopTime";
    static final String	TAG_StartTime		= "StartTime";
    static final String	TAG_StopUTCTime		= "StopUTCTime";
    static final String	TAG_StartUTCTime	= "StartUTCTime";
    static final String	TAG_UTCTimeOffset	= "UTCTimeOffset";
    static final String	TAG_Priority		= "Priority";
    /**
     * Type is the one field a schedule item carries that a recording item does not.
     */
    static final String	TAG_Type            = "Type";
    static final String	TAG_AudioPID2		= "AudioPID2";
    static final String	TAG_AudioPID		= "AudioPID";
    static final String	TAG_VideoPID		= "VideoPID";
    static final String	TAG_ChannelTSID		= "ChannelTSID";
    static final String	TAG_Frequency		= "Frequency";
    static final String	TAG_ServiceUID		= "ServiceUID";
    
	private ScheduleList	_list			= null; 
	private String		    _recordId		= null;
	
	/**
	 * Constructor
	 */
	public addScheduleParser(String xml){
		super(xml);
		_list = new ScheduleList();
	}
	

	@Override
	public int parse(){
		// Parses the XML given at construction.
		return parse(get_xml());
	}

	
	public int parse(String xml){
		// Cleared before parsing, so a failed or accepted reply leaves no stale conflicts.
		_list.clear();// clear previous data
			
		super.parse();
		
        Element ele_body = parseHdr();
	
		if(ele_body == null ){
			return Protocol.E_PB_XML_PARSE;
		}

		// 0 means the schedule was accepted; the code is decoded from the stored header on each
		// call.
		if(get_hdr_result_code() == 0){
			
			get_element(ele_body,TAG_ScheduleItem);
			
			// The record id is the UniqueID read from the Body element and is returned by
			// getRecordId.
			setRecordId(get_element_value(ele_body, TAG_UniqueID));

			return 0;
			
		} 
		else {
			
			// The container is fetched for any non-zero code, but its items are read only for a
			// time conflict.
			Element ele_container = get_element(ele_body,TAG_ScheduleList);
			
			// 123: schedule refused because of a time conflict
			if( get_hdr_result_code() == Protocol.E_REC_TIME_CONFLICT && 
				ele_container != null ){
				
				// getElementsByTagName finds ScheduleItem descendants at any depth, in document
				// order, so nested ones are included.
				NodeList nl = ele_container.getElementsByTagName(TAG_ScheduleItem);
				ScheduleItem item;
				
				// Conflicting items (Tag : ScheduleItem)
				for(int i=0; i<nl.getLength(); i++){

					// Guards the cast to Element below.
					if (nl.item(i).getNodeType() == Node.ELEMENT_NODE){
						Node node = nl.item(i);
					
						String UniqueID					= get_element_value((Element) node, TAG_UniqueID);
						String ServiceUID				= get_element_value((Element) node, TAG_ServiceUID);
						String Frequency				= get_element_value((Element) node, TAG_Frequency);
						String ChannelTSID				= get_element_value((Element) node, TAG_ChannelTSID);
						String VideoPID					= get_element_value((Element) node, TAG_VideoPID);
						String AudioPID					= get_element_value((Element) node, TAG_AudioPID);
						String AudioPID2				= get_element_value((Element) node, TAG_AudioPID2);
						String Type             		= get_element_value((Element) node, TAG_Type);
						String Priority					= get_element_value((Element) node, TAG_Priority);
						String UTCTimeOffset			= get_element_value((Element) node, TAG_UTCTimeOffset);
						String StartUTCTime				= get_element_value((Element) node, TAG_StartUTCTime);
						String StopUTCTime				= get_element_value((Element) node, TAG_StopUTCTime);
						String StartTime				= get_element_value((Element) node, TAG_StartTime);
						String StopTime					= get_element_value((Element) node, TAG_StopTime);
						String MediaPath				= get_element_value((Element) node, TAG_MediaPath);
						String FilePrefix				= get_element_value((Element) node, TAG_FilePrefix);
						String UserParams				= get_element_value((Element) node, TAG_UserParams);
						String VideoContainer			= get_element_value((Element) node, TAG_VideoContainer);
						String VideoResolutionWidth		= get_element_value((Element) node, TAG_VideoResolutionWidth);
						String VideoResolutionHeight	= get_element_value((Element) node, TAG_VideoResolutionHeight);
						String VideoCodec				= get_element_value((Element) node, TAG_VideoCodec);
						String VideoBitrate				= get_element_value((Element) node, TAG_VideoBitrate);
						String VideoFrameRate			= get_element_value((Element) node, TAG_VideoFrameRate);
						String AudioCodec				= get_element_value((Element) node, TAG_AudioCodec);
						String AudioBitrate				= get_element_value((Element) node, TAG_AudioBitrate);
						String Status					= get_element_value((Element) node, TAG_Status);
						String StatusDescription		= get_element_value((Element) node, TAG_StatusDescription);
						
						// The 27 values are positional: Type sits between AudioPID2 and Priority,
						// so the order must match the ScheduleItem constructor or fields are
						// silently mislabelled.
						item = new ScheduleItem(
								UniqueID, ServiceUID, Frequency, ChannelTSID, VideoPID,	AudioPID, AudioPID2, Type, Priority,
								UTCTimeOffset, StartUTCTime, StopUTCTime, StartTime, StopTime, MediaPath,
								FilePrefix, UserParams, VideoContainer, VideoResolutionWidth, VideoResolutionHeight,
								VideoCodec, VideoBitrate, VideoFrameRate, AudioCodec, AudioBitrate, Status, StatusDescription
							);
						
						if(DEBUG) {
							Utils.LOGD(TAG, "Time Conflict["+i+"]"+item.toString()+"]");
						}
						
						addItem(item);
					}
				} // for i
			}
  			// A conflict still returns the error code; read the conflicts through get_scheduleList
  			// or get_item.
  			return Protocol.E_PB_XML_PARSE;
		}
	}
	
	public ScheduleList get_scheduleList(){
		return _list;
	}
	
	// Get Methods
	public int get_number_of_pvrfiles(){
		// Counts schedule items; with no list it reports 0.
		if(_list == null)
			return 0;
		return _list.get_number_of_items();
	}
	
	// Set Methods
	public void addItem(ScheduleItem pvrFile){
		if(_list != null){
			_list.addItem(pvrFile);
		}
	}
	
	public String getRecordId() {
		return _recordId;
	}

	public void setRecordId(String recordId) {
		this._recordId = recordId;
	}


	public ScheduleItem get_item(int index) {

		// Returns null when the index is at or past the item count; for example, with 3 items,
		// index 3 gives null.
		if(_list != null && index < _list.get_number_of_items()) {
			return _list.getItem(index);
		}
		
		return null;
	}
	
}
