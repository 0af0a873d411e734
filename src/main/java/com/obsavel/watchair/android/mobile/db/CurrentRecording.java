package com.obsavel.watchair.android.mobile.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * The table name is plural. airingId is the only required column and is indexed for lookups.
 */
@Table(name = "CurrentRecordings")
public class CurrentRecording extends Model {

    @Column(name = "startTime", notNull = false)
    public Long startTime;

    @Column(name = "endTime", notNull = false)
    public Long endTime;

    @Column(index = true, name = "airingId", notNull = true)
    public Long airingId;
}
