/*
 * Holds a list of ETMStream objects and parcels it as one typed list. Each element is written by
 * ETMStream.writeToParcel and rebuilt by ETMStream.CREATOR.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ETT implements Parcelable {
	
	/**
	 * The list is created at declaration, so it already exists when the Parcel constructor calls
	 * readFromParcel. Java runs field initializers before the constructor body.
	 */
	private ArrayList<ETMStream> _etm_streams = new ArrayList<ETMStream>();
	
	public ETT() {
		super();
	}
	
	public ETT(Parcel in) {
		this.readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(_etm_streams);
	}

	private void readFromParcel(Parcel in) {     
		in.readTypedList(_etm_streams, ETMStream.CREATOR);
	}
	
	public static final Parcelable.Creator CREATOR =
			new Parcelable.Creator() {
		public ETT createFromParcel(Parcel in) {
			return new ETT(in);
		}

		public ETT[] newArray(int size) {
			return new ETT[size];
		}
	};
	
	public void add_etm_stream(ETMStream etm_stream) {
		if (_etm_streams != null) {
			_etm_streams.add(etm_stream);
		}
	}
	
	public void clear() {
		if (_etm_streams != null) {
			_etm_streams.clear();
		}
	}
	
	public int get_number_of_etm_streams() {
		if (_etm_streams != null) {
			return _etm_streams.size();
		} else {
			return 0;
		}
	}
	
	/**
	 * An index at or past the end yields null rather than an exception.
	 */
	public ETMStream get_etm_stream(int index) {
		if (_etm_streams != null && index < _etm_streams.size()) {
			return _etm_streams.get(index);
		} else {
			return null;
		}
	}

}
