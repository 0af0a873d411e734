/*
 * Holds the identifying text of the service being streamed: unique id, short name, major and minor
 * channel names and frequency. Every field stays null until its setter is called, and values are
 * stored as given without parsing or checks.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

public class StreamingStatusServiceInformation 
{
	private String _uniqueId = null;
	private String _shortName = null;
	private String _majorChannelName = null;
	private String _minorChannelName = null;
	/**
	 * Frequency is kept as text, so any parsing into a number is left to the caller.
	 */
	private String _frequency = null;
	
	public void set_frequency(String frequency) {
		this._frequency = frequency;
	}

	public String get_frequency() {
		return _frequency;
	}

	public String get_majorChannelName() 
	{
		return _majorChannelName;
	}

	public String get_minorChannelName() 
	{
		return _minorChannelName;
	}

	public String get_shortName() 
	{
		return _shortName;
	}

	public String get_uniqueId() 
	{
		return _uniqueId;
	}

	public void set_majorChannelName(String majorChannelName) 
	{
		this._majorChannelName = majorChannelName;
	}
	
	public void set_minorChannelName(String _minorChannelName) 
	{
		this._minorChannelName = _minorChannelName;
	}

	public void set_shortName(String shortName) 
	{
		this._shortName = shortName;
	}

	public void set_uniqueId(String uniqueId) 
	{
		this._uniqueId = uniqueId;
	}
}
