/*
 * Holds a descriptor's tag, length and data, and lets Android pass it between components as a
 * Parcelable. The parcel holds the tag, then the length, then the data, and readFromParcel reads
 * them back in that same order, so the two methods must change together.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

import android.os.Parcel;
import android.os.Parcelable;

public class Descriptor implements Parcelable {
	private int _tag = 0;
	private int _length = 0;
	private String _data = null;
	
	public Descriptor(Parcel in) {
		this.readFromParcel(in);
	}
	
	/**
	 * Integer.decode reads decimal, hex with 0x or #, and octal with a leading zero, so "0x10"
	 * gives 16 and "010" gives 8. A null tag or length becomes 0 and null data becomes empty,
	 * while other non-numeric text throws NumberFormatException.
	 */
	public Descriptor(String tag, String length, String data) {
		if (length == null) {
			length = "0";
		}
		if (data == null) {
			data = "";
		}
		if (tag == null) {
			tag = "0";
		}
		set_tag(Integer.decode(tag));
		set_length(Integer.decode(length));
		set_data(data);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_tag);
		dest.writeInt(_length);
		dest.writeString(_data);
	}

	private void readFromParcel(Parcel in) {     
		_tag = in.readInt();     
		_length = in.readInt();
		_data = in.readString();
	}
	
	public static final Parcelable.Creator CREATOR = 
			new Parcelable.Creator() {
		public Descriptor createFromParcel(Parcel in) {
			return new Descriptor(in);
		}

		public Descriptor[] newArray(int size) {
			return new Descriptor[size];
		}
	};
	

	public int get_tag() {
		return _tag;
	}

	public void set_tag(int _tag) {
		this._tag = _tag;
	}

	public int get_length() {
		return _length;
	}

	public void set_length(int _length) {
		this._length = _length;
	}

	public String get_data() {
		return _data;
	}

	public void set_data(String _data) {
		this._data = _data;
	}
	
}
