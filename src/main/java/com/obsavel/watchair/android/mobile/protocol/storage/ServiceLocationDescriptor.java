/*
 * Holds a PCR PID and an ordered list of Stream objects for one service, and ServiceInformation
 * forwards its stream calls here. Only the stream list is parcelled, so a copy read back from a
 * parcel has a PCR PID of 0.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ServiceLocationDescriptor implements Parcelable
{
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		@Override
		public ServiceLocationDescriptor createFromParcel(Parcel source)
		{
			return new ServiceLocationDescriptor(source);
		}

		@Override
		public ServiceLocationDescriptor[] newArray(int size)
		{
			return new ServiceLocationDescriptor[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeTypedList(_streams);
	}
	
	/**
	 * The field initializer has already created _streams when the Parcel constructor calls this,
	 * so readTypedList has a list to fill.
	 */
	private void readFromParcel(Parcel in)
	{
		in.readTypedList(_streams, Stream.CREATOR);
	}

	private	int _pcr_pid	        = 0;
	private	ArrayList<Stream>	_streams = new ArrayList<Stream>();
	
	public ServiceLocationDescriptor()
	{
		_streams.clear();
	}

	public ServiceLocationDescriptor(Parcel in)
	{
		readFromParcel(in);
	}

	public void clear()
	{
		_streams.clear();
	}
	
	public void add_stream(Stream stream)
	{
		_streams.add(stream);
	}
	
	public int get_number_of_streams()
	{
		return (_streams != null) ? _streams.size() : 0;
	}
	
	public Stream get_stream(int index)
	{
		Stream stream = null;
		if( _streams != null && index < _streams.size())
			stream = _streams.get(index);
		return stream;
	}
	
	public List<Stream> get_streams(){
		return  _streams;
	}
	
	public int get_pcr_pid()
	{
		return _pcr_pid;
	}
	
	/**
	 * A null or unparsable string leaves the previous PID in place. "0x1FF" stores 511.
	 */
	public void	set_pcr_pid(String pcr_pid)
	{
		try {
			if( pcr_pid != null) _pcr_pid = Integer.decode(pcr_pid);
		} catch (NumberFormatException e) {
			
		}
	}
}
