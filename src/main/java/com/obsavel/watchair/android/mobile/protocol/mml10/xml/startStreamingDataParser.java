/*
 * Parses the reply to a start-streaming request into a Media holding media type, MIME type and
 * URL. parse() reads the header, and only when the header result code is 0 does it require a Media
 * element and copy its three values. With any other result code it still returns 0 and leaves the
 * Media fields unset, so the outcome has to be read through get_hdr().
 */
package com.obsavel.watchair.android.mobile.protocol.mml10.xml;

import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.Media;
import com.obsavel.watchair.android.mobile.protocol.storage.mml10.Hdr;

import org.w3c.dom.Element;

public class startStreamingDataParser extends BaseParserMML10
{
	static final String TAG_Media = "Media";
	static final String TAG_MediaType = "MediaType";
	static final String TAG_MimeType = "MimeType";
	static final String TAG_Url = "Url";
	/**
	 * Created in the constructor; the getters and setters below forward to it.
	 */
	private Media _media = null;

	public startStreamingDataParser(String xml) {
		super(xml);
		_media = new Media();
	}
	
	public int parse(){
		return parse(get_xml());
	}
	
	public int parse(String xml){
		// ret starts as the error code and becomes 0 once a body is found; the only later failure
		// is a missing Media element under result code 0.
		int ret = Protocol.E_PB_XML_PARSE;
		
		super.parse();
		Element ele_body = parseHdr();

		if(ele_body == null){
		    ret = Protocol.E_PB_XML_PARSE;
		} else {
		    // A non-zero result code skips the Media section; for example, result code 5 gives a
		    // return of 0 with get_url() unset.
		    if(get_hdr_result_code() == 0) {

		    	// Get the _media element
		    	Element ele_container = get_element(ele_body, TAG_Media);
				if(ele_container == null) {
					return Protocol.E_PB_XML_PARSE;
				}

				String mediaType = get_element_value(ele_container, TAG_MediaType);
				if(mediaType != null){
					set_mediaType(mediaType);
				}
				
				String mimeType = get_element_value(ele_container, TAG_MimeType);
				if(mimeType != null){
					set_mimeType(mimeType);
				}

				String url = get_element_value(ele_container, TAG_Url);
				if(url != null){
					set_url(url);
				}
		    }

		    ret = 0;

		}
		
		return ret;
	}
	/**
	 * get related information
	 */
	public Media get_media() {
		return _media;
	}
	
	public String get_mediaType() {
		return _media.get_mediaType();
	}

	public void set_mediaType(String mediaType) {
		_media.set_mediaType(mediaType);
	}
	
	public String get_mimeType() {
		return _media.get_mimeType();
	}

	public void set_mimeType(String mimeType) {
		_media.set_mimeType(mimeType);
	}

	public String get_url() {
		return _media.get_url();
	}

	public void set_url(String url) {
		_media.set_url(url);
	}
	
	/**
	 * Exposes the header object held by the base parser, so a caller can check the result code
	 * after parse() returns 0.
	 */
	public Hdr get_hdr() {
		return this._hdr;
	}
}
