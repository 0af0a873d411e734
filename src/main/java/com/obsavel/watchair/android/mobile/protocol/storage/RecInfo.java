package com.obsavel.watchair.android.mobile.protocol.storage;

/**
 * Recording info. The rec id is an int while channel numbers and start time stay strings. String
 * fields default to null.
 */
public class RecInfo {

	private int _recId = 0;
	private String _majorChannelNo = null;
	private String _minorChannelNo = null;
	private String _channelName = null;
	private String _title = null;
	private String _startTime = null;
	
	/**
	 * Channel name, user id and user profile are not included in toString.
	 */
	private String _userId = null;
	private String _userProfile = null;
	private String _userParams = null;

	
	/**
	 * The rec id defaults to 0 until set.
	 */
	public int getSRecId() {
		return _recId;
	}
	
	public void setSRecId(int recId) {
		this._recId = recId;
	}

	/**
	 * @return the _majorChannelNo
	 */
	public String getMajorChannelNo() {
		return _majorChannelNo;
	}

	/**
	 * @param majorChannelNo the _majorChannelNo to set
	 */
	public void setMajorChannelNo(String majorChannelNo) {
		this._majorChannelNo = majorChannelNo;
	}

	/**
	 * @return the _minorChannelNo
	 */
	public String getMinorChannelNo() {
		return _minorChannelNo;
	}

	/**
	 * @param minorChannelNo the _minorChannelNo to set
	 */
	public void setMinorChannelNo(String minorChannelNo) {
		this._minorChannelNo = minorChannelNo;
	}
	
	/**
	 * @return the _channelName
	 */
	public String getChannelName() {
		return _channelName;
	}

	/**
	 * @param channelName the _channelName to set
	 */
	public void setChannelName(String channelName) {
		this._channelName = channelName;
	}
	
	/**
	 * @return the _title
	 */
	public String getTitle() {
		return _title;
	}
	
	/**
	 * @param title the _title to set
	 */
	public void setTitle(String title) {
		this._title = title;
	}
	
	/**
	 * @return the _startTime
	 */
	public String getStartTime() {
		return _startTime;
	}

	/**
	 * @param startTime the _startTime to set
	 */
	public void setStartTime(String startTime) {
		this._startTime = startTime;
	}

	/**
	 * @param userID the _userId to set
	 */
	public void setUserID(String userID) {
		this._userId = userID;
	}

	/**
	 * @return the _userId
	 */
	public String getUserID() {
		return _userId;
	}

	/**
	 * @param userProfile the _userProfile to set
	 */
	public void setUserProfile(String userProfile) {
		this._userProfile = userProfile;
	}

	/**
	 * @return the _userProfile
	 */
	public String getUserProfile() {
		return _userProfile;
	}

    public String getUserParams() {
        return _userParams;
    }

    public void setUserParams(String _userParams) {
        this._userParams = _userParams;
    }

    @Override
	public String toString() {
		// Channel name, user id and user profile are left out of this text.
		return "RecInfo [recId=" + getSRecId() + 
				", majorChannelNo="  + getMajorChannelNo() +
				", minorChannelNo="  + getMinorChannelNo() +
				", title=" + getTitle() +
				", startTime=" + getStartTime() +
                ", userParams=" + getUserParams() + 
				"]";
	}
}
