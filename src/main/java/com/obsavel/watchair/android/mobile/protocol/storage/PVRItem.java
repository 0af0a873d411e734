/*
 * Carries one recording entry as 26 string fields: service and tuning identifiers, audio and video
 * stream ids, UTC and local timing, output path and prefix, encoding settings and status. Values
 * enter only through the positional constructor and leave only through toString, since there are
 * no getters or setters. ScheduleItem has the same layout plus a type field.
 */
package com.obsavel.watchair.android.mobile.protocol.storage;

public class PVRItem {

	/**
	 * Every field defaults to null. No conversion or validation is applied, so numbers and times
	 * stay in whatever text form the caller passes.
	 */
	private String _uniqueId = null;
	private String _serviceUid = null;
	private String _frequency = null;
	private String _channelTsId = null;
	private String _videoPid = null;
	private String _audioPid = null;
	private String _audioPid2 = null;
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
	 * Leaves all 26 fields null, and nothing can set them afterwards, so such an instance prints
	 * every value as "null".
	 */
	public PVRItem() {
	}

	/**
	 * All arguments are Strings matched only by position. Swapping two, such as StartTime and
	 * StopTime, still compiles and silently stores each in the other's field; the assignments
	 * below follow the parameter order one to one.
	 */
	public PVRItem(String UniqueID, String ServiceUID, String Frequency, String ChannelTSID, String VideoPID, String AudioPID, String AudioPID2, String Priority, String UTCTimeOffset,
				   String StartUTCTime, String StopUTCTime, String StartTime, String StopTime, String MediaPath, String FilePrefix, String UserParams, String VideoContainer,
				   String VideoResolutionWidth, String VideoResolutionHeight, String VideoCodec, String VideoBitrate, String VideoFrameRate, String AudioCodec,
				   String AudioBitrate, String Status, String StatusDescription) {

		this._uniqueId = UniqueID;
		this._serviceUid = ServiceUID;
		this._frequency = Frequency;
		this._channelTsId = ChannelTSID;
		this._videoPid = VideoPID;
		this._audioPid = AudioPID;
		this._audioPid2 = AudioPID2;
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
	 * Emits every field in constructor order as Name=value pairs; a null field appears as the text
	 * "null".
	 */
	@Override
	public String toString() {
		return "PVRItem{" +
				"UniqueID=" +_uniqueId+
				", ServiceUID=" +_serviceUid+
				", Frequency=" +_frequency+
				", ChannelTSID=" +_channelTsId+
				", VideoPID=" +_videoPid+
				", AudioPID=" +_audioPid+
				", AudioPID2=" +_audioPid2+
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
