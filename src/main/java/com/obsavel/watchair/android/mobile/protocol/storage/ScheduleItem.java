/*
 * Carries one schedule entry as 27 string fields: service and tuning identifiers, stream ids, an
 * entry type, priority, UTC and local start and stop times, output location, encoding settings and
 * status. It matches PVRItem field for field except for the extra type, which sits between
 * AudioPID2 and Priority in both the constructor and toString. There are no getters or setters, so
 * the constructor is the only way in and toString the only way out.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

public class ScheduleItem {

	/**
	 * All fields default to null and hold the caller's text unchanged.
	 */
	private String _uniqueId = null;
	private String _serviceUid = null;
	private String _frequency = null;
	private String _channelTsId = null;
	private String _videoPid = null;
	private String _audioPid = null;
	private String _audioPid2 = null;
	private String _type = null;
	private String _Priority = null;
	private String _utcTimeOffset = null;
	private String _startUtcTime = null;
	private String _stopUtcTime = null;
	private String _startTime = null;
	private String _stopTime = null;
	private String _mediaPath = null;
	private String _filePrefix = null;
	private String _userParams = null;
	private String _videoContainer = null;
	private String _videoResolutionWidth = null;
	private String _videoResolutionHeight = null;
	private String _videoCodec = null;
	private String _videoBitrate = null;
	private String _videoFrameRate = null;
	private String _audioCodec = null;
	private String _audioBitrate = null;
	private String _status = null;
	private String _statusDescription = null;

	/**
	 * Leaves every field null, and nothing can set one later.
	 */
	public ScheduleItem() {
	}

	/**
	 * Takes 27 String arguments matched only by position. Type is the eighth, so code that builds
	 * both this and a PVRItem from the same data must insert it there, or every later value lands
	 * one field off.
	 */
	public ScheduleItem(String UniqueID, String ServiceUID, String Frequency, String ChannelTSID, String VideoPID, String AudioPID, String AudioPID2, String Type, String Priority,
				   String UTCTimeOffset, String StartUTCTime, String StopUTCTime, String StartTime, String StopTime, String MediaPath, String FilePrefix, String UserParams,
				   String VideoContainer, String VideoResolutionWidth, String VideoResolutionHeight, String VideoCodec, String VideoBitrate, String VideoFrameRate,
				   String AudioCodec, String AudioBitrate, String Status, String StatusDescription) {

		this._uniqueId = UniqueID;
		this._serviceUid = ServiceUID;
		this._frequency = Frequency;
		this._channelTsId = ChannelTSID;
		this._videoPid = VideoPID;
		this._audioPid = AudioPID;
		this._audioPid2 = AudioPID2;
		this._type = Type;
		this._Priority = Priority;
		this._utcTimeOffset = UTCTimeOffset;
		this._startUtcTime = StartUTCTime;
        this._stopUtcTime = StopUTCTime;
		this._startTime = StartTime;
		this._stopTime = StopTime;
		this._mediaPath = MediaPath;
		this._filePrefix = FilePrefix;
		this._userParams = UserParams;
		this._videoContainer = VideoContainer;
		this._videoResolutionWidth = VideoResolutionWidth;
        this._videoResolutionHeight = VideoResolutionHeight;
		this._videoCodec = VideoCodec;
		this._videoBitrate = VideoBitrate;
		this._videoFrameRate= VideoFrameRate;
        this._audioCodec = AudioCodec;
        this._audioBitrate = AudioBitrate;
        this._status = Status;
        this._statusDescription = StatusDescription;
	}

	/**
	 * Prints all fields in constructor order, with nulls shown as "null".
	 */
	@Override
	public String toString() {
		return "SchduleItem{" +
				"UniqueID=" +_uniqueId+
				", ServiceUID=" +_serviceUid+
				", Frequency=" +_frequency+
				", ChannelTSID=" +_channelTsId+
				", VideoPID=" +_videoPid+
				", AudioPID=" +_audioPid+
				", AudioPID2=" +_audioPid2+
				", Type=" +_type+
				", Priority=" +_Priority+
				", UTCTimeOffset=" +_utcTimeOffset+
				", StartUTCTime=" +_startUtcTime+
				", StopUTCTime=" +_stopUtcTime+
				", StartTime=" +_startTime+
				", StopTime=" +_stopTime+
				", MediaPath=" +_mediaPath+
				", FilePrefix=" +_filePrefix+
				", UserParams=" +_userParams+
				", VideoContainer=" +_videoContainer+
				", VideoResolutionWidth=" +_videoResolutionWidth+
				", VideoResolutionHeight=" +_videoResolutionHeight+
				", VideoCodec=" +_videoCodec+
				", VideoBitrate=" +_videoBitrate+
				", VideoFrameRate=" +_videoFrameRate+
				", AudioCodec=" +_audioCodec+
				", AudioBitrate=" +_audioBitrate+
				", Status=" +_status+
				", StatusDescription=" +_statusDescription+
				"}";
	}
}
