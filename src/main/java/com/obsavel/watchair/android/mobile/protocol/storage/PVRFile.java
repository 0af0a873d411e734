/*
 * Describes one recorded media file: name, paths, size, modification date, and streaming and
 * thumbnail URIs as strings, plus an optional MetaInfo with program details. toString nests the
 * MetaInfo's own text.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

public class PVRFile {
	/**
	 * The string fields default to "", while the MetaInfo stays null until one is supplied.
	 */
	private String _name = "";
	private String _media_path = "";
	private String _absoulte_path = "";
	private String _file_size = "";
	private String _last_mod_date = "";
	private String _streaming_uri = "";
	private String _thumbnail_uri = "";

	private MetaInfo _meta_info = null;

	public PVRFile() {
		
	}

	/**
	 * Stores every argument without null checks, so null arguments replace the empty-string
	 * defaults. The MetaInfo reference is assigned directly, so later changes to that object show
	 * through get_meta_info.
	 */
	public PVRFile(String name, String media_path, String absoulte_path,
			String file_size, String last_mod_date, String streaming_uri,
			String thumbnail_uri, MetaInfo meta_info) {
		
		this._name = name;
		this._media_path = media_path;
		this._absoulte_path = absoulte_path;
		this._file_size = file_size;
		this._last_mod_date = last_mod_date;
		this._streaming_uri = streaming_uri;
		this._thumbnail_uri= thumbnail_uri;
		
		this._meta_info = meta_info;
	}
	
	public String get_name() {
		return _name;
	}


	public void set_name(String name) {
		this._name = name;
	}


	public String get_media_path() {
		return _media_path;
	}


	public void set_media_path(String media_path) {
		this._media_path = media_path;
	}


	public String get_absoulte_path() {
		return _absoulte_path;
	}


	public void set_absoulte_path(String absoulte_path) {
		this._absoulte_path = absoulte_path;
	}


	public String get_file_size() {
		return _file_size;
	}


	public void set_file_size(String file_size) {
		this._file_size = file_size;
	}


	public String get_last_mod_date() {
		return _last_mod_date;
	}


	public void set_last_mod_date(String last_mod_date) {
		this._last_mod_date = last_mod_date;
	}


	public String get_streaming_uri() {
		return _streaming_uri;
	}
	
	public void set_streaming_uri(String streaming_uri) {
		this._streaming_uri = streaming_uri;
	}

	public String get_thumbnail_uri() {
		return _thumbnail_uri;
	}
	
	public void set_thumbnail_uri(String thumbnail_uri) {
		this._thumbnail_uri = thumbnail_uri;
	}

	public MetaInfo get_meta_info() {
		return _meta_info;
	}
	
	public void set_meta_infoi(MetaInfo meta_info) {
		this._meta_info = meta_info;
	}

	@Override
	public String toString() {
		// The MetaInfo check is needed because its toString() is called explicitly and would throw
		// NullPointerException on null. The other fields print "null" through string
		// concatenation.
		return "PVRFile{" +
				"name=" + get_name() +
				", media_path=" + get_media_path() +
				", absoulte_path=" + get_absoulte_path() +
				", file_size=" + get_file_size() +
				", last_mod_date=" + get_last_mod_date() +
				", streaming_uri=" + get_streaming_uri() +
				", thumbnail_uri=" + get_thumbnail_uri() +
				", meta_info=" + ((get_meta_info() != null) ? get_meta_info().toString() : "null" ) +
				"}";
	}
}
