/*
 * Holds a channel identity made of frequency, channelTsId and sourceId, plus an optional unique
 * id, and converts it to and from a dot-joined string. The static encode methods join the three
 * parts as "f.c.s", and decode turns such a string back into a new instance only when it splits
 * into exactly three parts. The instance encode puts the unique id first, giving four parts, which
 * decode answers with null.
 */
package com.obsavel.watchair.android.mobile.utils;

import android.text.TextUtils;

public class InnerUid
{
    static final String delimeter = ".";
    static final String TAG = "InnerUid";

    private String _uniqueId = null;
    private String _frequency = null;
    private String _channelTsId = null;
    private String _sourceId = null;

    public InnerUid() {
        _uniqueId = null;
        _frequency = null;
        _channelTsId = null;
        _sourceId = null;
    }

    /**
     * Leaves the unique id null.
     */
    public InnerUid(String frequency, String channelTsId, String sourceId) {
        _frequency = frequency;
        _channelTsId = channelTsId;
        _sourceId = sourceId;
    }

    static public String encode(String frequency, String channelTsId, String sourceId) {
        return frequency + delimeter + channelTsId + delimeter + sourceId;
    }

    static public String encode(long frequency, long channelTsId, long sourceId) {
        return frequency + delimeter + channelTsId + delimeter + sourceId;
    }

    static public InnerUid decode(String unencodedStr) {
        InnerUid uid = null;
        String frequency;
        String channelTsId;
        String sourceId;

        if( ! TextUtils.isEmpty(unencodedStr) ) {
            // The dot is escaped because split takes a regex; trailing empty parts are dropped, so
            // "1.2." gives 2 elements and a null result, while "1..3" gives 3 elements with an
            // empty channelTsId.
            String[] elements = unencodedStr.split("\\" + delimeter);
            Utils.LOGI(TAG, " decode:: [" + unencodedStr + "]");
            Utils.LOGI(TAG, " elements:: length[" + elements.length + "]");
            if( elements.length == 3) {
                frequency = elements[0];
                channelTsId = elements[1];
                sourceId = elements[2];

                uid = new InnerUid(frequency, channelTsId, sourceId);
            }
        }
        
        return uid;
    }

    public String encode() {
        String uniqueId = this.getUniqueId();
        String frequency = this.getFrequency();
        String channelTsId = this.getChannelTsId();
        String sourceId = this.getSourceId();

        // A null field prints as "null", so a fresh instance encodes to "null.null.null.null".
        return uniqueId + delimeter + frequency + delimeter + channelTsId + delimeter + sourceId;
    }

    public String getUniqueId() { return _uniqueId; }
    public void setUniqueId(String uniqueId) { _uniqueId = uniqueId; }
    public String getFrequency() { return _frequency; }
    public void setFrequency(String frequency) { _frequency = frequency; }
    public String getChannelTsId() { return _channelTsId; }
    public void setChannelTsId(String channelTsId) { _channelTsId = channelTsId; }
    public String getSourceId() { return _sourceId; }
    public void setSourceId(String sourceId) { _sourceId = sourceId; }

    /**
     * Clears the three channel parts but keeps the unique id.
     */
    public void reset() {
        _frequency = null;
        _channelTsId = null;
        _sourceId = null;
    }
    
    @Override
    public String toString() {
        return "frequency[" + _frequency + "], channelTsId[" + _channelTsId + "], sourceId["
                + _sourceId + "], " + "InnerUid[" + _frequency + "/" + _channelTsId + "/" + _sourceId + "]";
    }
}
