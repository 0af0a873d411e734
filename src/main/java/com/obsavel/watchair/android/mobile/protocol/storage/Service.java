/*
 * Holds one scanned channel record: a unique id, channel numbers, short and extended names, and
 * two integers from the last scan. The seven-argument constructor takes every value as a string,
 * replaces nulls with defaults, converts the two signal values to int with Integer.decode, and
 * stores everything through the setters. The getters and setters do no checks of their own.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

public class Service
{
	private	String	_unique_id				                = null;
	private	String	_major_channel_number			        = null;
	private	String	_minor_channel_number			        = null;
	private	String	_short_name				                = null;
	private	String	_extended_name				            = null;
	private	int		_signal_strength_last_scan	            = 0;
	private	int		_signal_quality_last_scan	            = 0;
	
	/**
	 * Leaves every string field null and both signal values at 0. The other constructor never
	 * stores null.
	 */
	public Service()
	{
	}
	
	/**
	 * Signal values are parsed with Integer.decode, so "45" gives 45, "0x2D" also gives 45, and
	 * "055" is read as octal and gives 45. A string that is not a number throws
	 * NumberFormatException, and no object is made.
	 */
	public Service(String unique_id, 
				   String major_channel_number, 
				   String minor_channel_number, 
				   String short_name, 
				   String extended_name,
				   String signal_strength, 
				   String signal_quality
				   )
	{
		    if( major_channel_number      == null ) major_channel_number    =   "";
			if( minor_channel_number      == null ) minor_channel_number    =   "";
			if( short_name                == null ) short_name              =   "";
			if( extended_name             == null ) extended_name           =   "";
		    // A null signal input becomes "0", so the decode below yields 0 instead of failing on
		    // a null argument.
		    if( signal_strength           == null ) signal_strength         =   "0";
		    if( signal_quality            == null ) signal_quality          =   "0";
															 
		    if( unique_id                 == null ) unique_id               =   "";
		    
			set_unique_id(unique_id);
			set_major_channel_number(major_channel_number);
			set_minor_channel_number(minor_channel_number);
			set_short_name(short_name);
			set_extended_name(extended_name);
			set_signal_strength_last_scan(Integer.decode(signal_strength));
			set_signal_quality_last_scan(Integer.decode(signal_quality));
	}

	public String get_unique_id() 
	{
		return _unique_id;
	}

	public void set_unique_id(String unique_id)
	{
		this._unique_id = unique_id;
	}

	public String get_major_channel_number() 
	{
		return _major_channel_number;
	}

	public void set_major_channel_number(String major_channel_number) 
	{
		this._major_channel_number = major_channel_number;
	}

	public String get_minor_channel_number()
	{
		return _minor_channel_number;
	}

	public void set_minor_channel_number(String minor_channel_number) 
	{
		this._minor_channel_number = minor_channel_number;
	}

	public String get_short_name()
	{
		return _short_name;
	}

	public void set_short_name(String short_name) 
	{
		this._short_name = short_name;
	}

	public String get_extended_name() 
	{
		return _extended_name;
	}

	public void set_extended_name(String extended_name) 
	{
		this._extended_name = extended_name;
	}

	public int get_signal_strength_last_scan() 
	{
		return _signal_strength_last_scan;
	}

	public void set_signal_strength_last_scan(int signal_strength_last_scan) 
	{
		this._signal_strength_last_scan = signal_strength_last_scan;
	}

	public int get_signal_quality_last_scan()
	{
		return _signal_quality_last_scan;
	}

	public void set_signal_quality_last_scan(int signal_quality_last_scan) 
	{
		this._signal_quality_last_scan = signal_quality_last_scan;
	}
}
