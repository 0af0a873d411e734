/*
 * Pairs a language with its text data and passes them between Android components as a Parcelable.
 * writeToParcel writes the language and then the data, and readFromParcel reads them back in the
 * same order, so the two must stay matched. ETT rebuilds lists of these through CREATOR.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

import android.os.Parcel;
import android.os.Parcelable;

public class ETMStream implements Parcelable {
	private String _language = null;
	private String _data = null;
	
	public ETMStream() {
		super();
	}
	
	public ETMStream(Parcel in) {
		this.readFromParcel(in);
	}
	
	/**
	 * Null arguments become empty strings here, while the no-argument constructor leaves both
	 * fields null.
	 */
	public ETMStream(String language, String data) {
		if (data == null) {
			data = "";
		}
		if (language == null) {
			language = "";
		}
		this.set_language(language);
		this.set_data(data);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_language);
		dest.writeString(_data);
	}

	private void readFromParcel(Parcel in) {     
		_language = in.readString();     
		_data = in.readString();
	}
	
	public static final Parcelable.Creator CREATOR = 
			new Parcelable.Creator() {
		public ETMStream createFromParcel(Parcel in) {
			return new ETMStream(in);
		}

		public ETMStream[] newArray(int size) {
			return new ETMStream[size];
		}
	};

	public String get_language() {
		return _language;
	}

	public void set_language(String _language) {
		this._language = _language;
	}

	public String get_data() {
		return _data;
	}

	public void set_data(String _data) {
		this._data = _data;
	}

}
