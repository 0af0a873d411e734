/*
 * Describes a media source by its media type, MIME type and URL. The field defaults and the
 * constructor's null handling use the same values, "HLS", "application/mpegUrl" and an empty URL.
 * As a result, the no-argument constructor and a call with all nulls build equal objects, while
 * the setters store null as given.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

public class	Media {
	
	private String _mediaType = "HLS";
	private String _mimeType = "application/mpegUrl";
	private String _url = "";
	public Media() {
		super();
	}
	public Media(String mediaType, String mimeType, String url) {
		super();
		if (mimeType == null) {
			mimeType = "application/mpegUrl";
		}
		if (url == null) {
			url = "";
		}
		if (mediaType == null) {
			mediaType = "HLS";
		}
		this.set_mediaType(mediaType);
		this.set_mimeType(mimeType);
		this.set_url(url);
	}
	public String get_mediaType() {
		return _mediaType;
	}
	public void set_mediaType(String _mediaType) {
		this._mediaType = _mediaType;
	}
	public String get_mimeType() {
		return _mimeType;
	}
	public void set_mimeType(String _mimeType) {
		this._mimeType = _mimeType;
	}
	public String get_url() {
		return _url;
	}
	public void set_url(String _url) {
		this._url = _url;
	}
}
