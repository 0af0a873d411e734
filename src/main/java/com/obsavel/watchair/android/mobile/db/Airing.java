package com.obsavel.watchair.android.mobile.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.obsavel.watchair.android.mobile.utils.DateUtils;

/**
 * tab, channelId and serviceInformationId are indexed and must be set before saving. All other
 * columns may be null.
 */
@Table(name = "Airing")
public class Airing extends Model {

    @Column(name = "stationId", notNull = false)
    public Long stationId;

    @Column(name = "title", notNull = false)
    public String title;

    @Column(name = "duration", notNull = false)
    public String duration;


    @Column(name = "startTime", notNull = false)
    public Long startTime;

    @Column(name = "endTime", notNull = false)
    public Long endTime;

    @Column(name = "rating_code", notNull = false)
    public String rating_code;

    @Column(name = "rating_body", notNull = false)
    public String rating_body;

    @Column(name = "qualifiers", notNull = false)
    public String qualifiers;

    @Column(name = "channels", notNull = false)
    public String channels;

    @Column(name = "entityType", notNull = false)
    public String entityType;

    /**
     * New rows start as not recording and not favourite unless set.
     */
    @Column(name = "isRecording", notNull = false)
    public Boolean isRecording = false;

    @Column(name = "fav", notNull = false)
    public Boolean fav = false;

    @Column(index = true, name = "tab", notNull = true)
    public Integer tab;

    @Column(index = true, name = "channelId", notNull = true)
    public Long channelId;

    @Column(index = true, name = "serviceInformationId", notNull = true)
    public String serviceInformationId;

    /**
     * True when the current UTC time is within both ends, inclusive. For example, start 100 and
     * end 200 give true at 200. A null startTime or endTime throws on unboxing.
     */
    public boolean isCurrent(){
        long utc = DateUtils.utc();
        return utc >= startTime && utc <= endTime;
    }

}
