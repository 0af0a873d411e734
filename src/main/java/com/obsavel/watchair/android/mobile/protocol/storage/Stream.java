/*
 * Describes one stream by type, PID, language and AC-3 priority, and can be passed between Android
 * components as a Parcelable. It is built either from optional strings that are decoded to
 * integers, or from a Parcel through CREATOR.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

import android.os.Parcel;
import android.os.Parcelable;

public class Stream implements Parcelable
{
	private int 	_type = 0;
	private int 	_pid = 0;
	private String 	_language = null;
	private int _ac3_priority = 0;	
	
	/**
	 * Android calls this to rebuild Stream objects from a Parcel, and the Parcel constructor fills
	 * them through readFromParcel.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() 
	{
		
		@Override
		public Stream createFromParcel(Parcel in) 
		{
			return new Stream(in);
		}
		
		@Override
		public Stream[] newArray(int size) 
		{
			return new Stream[size];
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
		// The write order int, int, string, int must match readFromParcel exactly; reordering
		// either side scrambles the fields read back.
		dest.writeInt(_type);
		dest.writeInt(_pid);
		dest.writeString(_language);
		dest.writeInt(_ac3_priority);
	}
	
	private void readFromParcel(Parcel in)
	{
		_type = in.readInt();
		_pid = in.readInt();
		_language = in.readString();
		_ac3_priority = in.readInt();
	}
	
	public Stream (Parcel in)
	{
		readFromParcel(in);
	}
	
	/**
	 * A null argument falls back to "0", or to "" for language. Integer.decode accepts decimal,
	 * "0x" hex and leading-zero octal, so "0x1B" gives 27 and "010" gives 8. Any other text throws
	 * NumberFormatException.
	 */
	public Stream(String type, String pid, String language, String ac3_priority) 
	{
		if(type == null)
		{
			type = "0".toString();
		}
		
		if(pid == null)
		{
			pid = "0".toString();
		}

		if(language == null)
		{
			language = "".toString();
		}

		if(ac3_priority == null)
		{
			ac3_priority = "0".toString();
		}

		set_type(Integer.decode(type));
		set_pid(Integer.decode(pid));
		set_language(language);
		set_ac3_priority(Integer.decode(ac3_priority));
	}

	public int get_type() 
	{
		return _type;
	}

	public void set_type(int type) 
	{
		this._type = type;
	}

	public int get_pid() 
	{
		return _pid;
	}

	public void set_pid(int pid) 
	{
		this._pid = pid;
	}

	public String get_language() 
	{
		return _language;
	}

	public void set_language(String language) 
	{
		this._language = language;
	}

	public int get_ac3_priority() 
	{
		return _ac3_priority;
	}

	public void set_ac3_priority(int ac3_priority) 
	{
		this._ac3_priority = ac3_priority;
	}
}
