/*
 * Builds a PVRFiles collection from a recording-list reply. Each PVRFile element under the
 * PVRFiles container becomes a PVRFile with its name, paths, size, modification date and two URIs,
 * plus a MetaInfo when the element has a MetaInfo child. The collection is cleared on every parse
 * and filled through add_pvrFile, and it is then read by index. A reply without the container
 * counts as success only when the header result code is 102, which leaves the collection empty.
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.MetaInfo;
import com.obsavel.watchair.android.mobile.protocol.storage.PVRFile;
import com.obsavel.watchair.android.mobile.protocol.storage.PVRFiles;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class getPvrListParser extends BaseParserMML10 {
	/* Constant Appeared in XML */
	static final String TAG_PVRFiles = "PVRFiles";
	static final String TAG_PVRFile = "PVRFile";
	static final String TAG_Name = "Name";
	static final String TAG_MediaPath = "MediaPath";
	static final String TAG_AbsolutePath = "AbsolutePath";
	static final String TAG_FileSize = "FileSize";
	static final String TAG_LastModDate = "LastModDate";
	static final String TAG_StreamingURI = "StreamingURI";
	static final String TAG_ThumbnailURI = "ThumbnailURI";
	static final String TAG_MetaInfo = "MetaInfo";
	static final String TAG_RecId = "RecId";
	static final String TAG_ChannelName = "ChannelName";
	static final String TAG_MajorChannelNo = "MajorChannelNo";
	static final String TAG_MinorChannelNo = "MinorChannelNo";
	static final String TAG_Title = "Title";
	static final String TAG_StartTime = "StartTime";
	static final String TAG_DurationInSec = "DurationInSec";
	static final String TAG_Description = "Description";
	static final String TAG_UserParams = "UserParams";
	
	/**
	 * Created once in the constructor and reused, because parse clears it rather than replacing
	 * it, so a reference taken from get_pvrFiles sees each new parse.
	 */
	private PVRFiles _pvrFiles = null;

	public getPvrListParser(String xml) {
		super(xml);
		_pvrFiles = new PVRFiles();
	}

	@Override
	public int parse() {
		return this.parse(get_xml());
	}

	public int parse(String xml) {
		int ret = Protocol.E_PB_XML_PARSE;

		// Clearing before the header is checked means a failed parse also leaves no recordings
		// from the previous call.
		_pvrFiles.clear();

		super.parse();

		Element ele_body = this.parseHdr();
		if (ele_body != null) {
			Element ele_container = get_element(ele_body, TAG_PVRFiles);
			if (ele_container == null) {
				if (this.get_hdr_result_code() == 102) {
					ret = 0;
				}
			} else if (ele_container != null) {
				NodeList nl = ele_container.getElementsByTagName(TAG_PVRFile);

				for (int i = 0; i < nl.getLength(); i++) {
					// Only element nodes are read, because each one is cast to Element for the
					// lookups below.
					if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
						Node node = nl.item(i);

						// Each value is text from get_element_value and may be null when its tag
						// is missing.
						String Name = get_element_value((Element) node, TAG_Name);
						String MediaPath = get_element_value((Element) node, TAG_MediaPath);
						String AbsolutePath = get_element_value((Element) node, TAG_AbsolutePath);
						String FileSize = get_element_value((Element) node, TAG_FileSize);
						String LastModDate = get_element_value((Element) node, TAG_LastModDate);
						String StreamingURI = get_element_value((Element) node, TAG_StreamingURI);
						String ThumbnailURI = get_element_value((Element) node, TAG_ThumbnailURI);

						// metaInfo stays null when there is no MetaInfo child, so the PVRFile then
						// receives null and readers of its metadata must allow for that.
						MetaInfo metaInfo = null;
						Element ele_metanifo = get_element((Element) node, TAG_MetaInfo);
						if (ele_metanifo != null) {
							String RecId = get_element_value((Element) node, TAG_RecId);
							String ChannelName = get_element_value((Element) node, TAG_ChannelName);
							String MajorNumber = get_element_value((Element) node, TAG_MajorChannelNo);
							String MinorNumber = get_element_value((Element) node, TAG_MinorChannelNo);
							String Title = get_element_value((Element) node, TAG_Title);
							String StartTime = get_element_value((Element) node, TAG_StartTime);
							String DurationInSec = get_element_value((Element) node, TAG_DurationInSec);
							String Description = get_element_value((Element) node, TAG_Description);
							String UserParams = get_element_value((Element) node, TAG_UserParams);
							
							// The nine values are passed in this fixed order: id, channel name,
							// major and minor channel numbers, title, start time, duration,
							// description, user params.
							metaInfo = new MetaInfo(RecId, ChannelName, MajorNumber, MinorNumber, 
									Title, StartTime, DurationInSec, Description, UserParams);
						}

						// The eight arguments follow the PVRFile constructor's order, with
						// metaInfo last.
						PVRFile pvrFile = new PVRFile(Name, MediaPath, AbsolutePath, FileSize, LastModDate,
								StreamingURI, ThumbnailURI, metaInfo);
						add_pvrFile(pvrFile);
					}
				}

				// Success is reported once the container is found, even when it lists no
				// recordings.
				ret = 0;
			}

		}

		return ret;
	}

	public PVRFiles get_pvrFiles() {
		return _pvrFiles;
	}

	public int get_number_of_pvrfiles() {
		return _pvrFiles != null ? _pvrFiles.get_number_of_pvrfiles() : 0;
	}

	public void add_pvrFile(PVRFile pvrFile) {
		if (_pvrFiles != null) {
			_pvrFiles.addPvrFile(pvrFile);
		}
	}

	/**
	 * Returns null instead of throwing when the index is not below the current count.
	 */
	public PVRFile get_pvrFile(int index) {
		PVRFile pvrfile = null;
		if (_pvrFiles != null) {
			if (index < _pvrFiles.get_number_of_pvrfiles()) {
				pvrfile = _pvrFiles.getPvrFile(index);
			}
		}
		
		return pvrfile;
	}
}
