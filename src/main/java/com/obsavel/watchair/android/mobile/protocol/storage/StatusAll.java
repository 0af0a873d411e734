/*
 * Gathers one status snapshot: streaming, recording, signal statistics, service information, two
 * list sequence numbers and a TVoIP on or off flag, each with a getter and setter. The constructor
 * fills every object field with a fresh empty instance, so the getters return non-null values
 * unless a setter is handed null.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

public class StatusAll 
{
	private StreamingStatus _streamingStatus = null;
	private RecordingStatus _recordingStatus = null;
	private SignalStatistics _signalStatistics = null;

	private StreamingStatusServiceInformation _serviceInformation = null;
	
	/**
	 * Sequence numbers are kept as strings; the constructor starts both at "0".
	 */
	private String _scheduleListSeqNumber = null;
	private String _pvrListSeqNumber = null;
	private boolean _TVoIPOnOff = false;
	
	public StatusAll()
	{
		_streamingStatus = new StreamingStatus();
		_recordingStatus = new RecordingStatus();
		_signalStatistics = new SignalStatistics();
		_serviceInformation = new StreamingStatusServiceInformation();
		
		_scheduleListSeqNumber = "0";
		_pvrListSeqNumber = "0";
		_TVoIPOnOff = false;
	}
	
	public StreamingStatus getStreamingtatus() 
	{
		return _streamingStatus;
	}

	public void setStreamingtatus(StreamingStatus streamingStatus) 
	{
		this._streamingStatus = streamingStatus;
	}

	public RecordingStatus getRecordingtatus() 
	{
		return _recordingStatus;
	}

	public void setRecordingtatus(RecordingStatus recordingStatus) 
	{
		this._recordingStatus = recordingStatus;
	}

	public void setSignalStatistics(SignalStatistics _signalStatistics)
	{
		this._signalStatistics = _signalStatistics;
	}

	public SignalStatistics getSignalStatistics() 
	{
		return _signalStatistics;
	}

	public void setServiceInformation(
			StreamingStatusServiceInformation _serviceInformation) 
	{
		this._serviceInformation = _serviceInformation;
	}

	public StreamingStatusServiceInformation getServiceInformation() 
	{
		return _serviceInformation;
	}

	public String getPvrListSeqNumber() 
	{
		return _pvrListSeqNumber;
	}
	
	public String getScheduleListSeqNumber() 
	{
		return _scheduleListSeqNumber;
	}
	
	public void setPvrListSeqNumber(String pvrListSeqNumber) 
	{
		this._pvrListSeqNumber = pvrListSeqNumber;
	}
	
	public void setScheduleListSeqNumber(String scheduleSeqNumber)
	{
		this._scheduleListSeqNumber = scheduleSeqNumber;
	}

	public boolean getTVoIPOnOffEnable() 
	{
		return _TVoIPOnOff;
	}
	
	public void setTVoIPOnOffEnable(boolean TVoIPOnOff) 
	{
		this._TVoIPOnOff = TVoIPOnOff;
	}

	@Override
	public String toString()
	{
		// Only the streaming and recording parts are printed; signal statistics, service
		// information, sequence numbers and the flag are left out. Either part set to null makes
		// this throw a NullPointerException.
		StringBuffer sb = new StringBuffer();
		
		sb.append("StatusAll [");
		sb.append(_streamingStatus.toString());
		sb.append(_recordingStatus.toString());
		sb.append("]");
		
		return sb.toString();
	}
}
