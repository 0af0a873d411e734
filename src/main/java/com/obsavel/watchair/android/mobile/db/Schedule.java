package com.obsavel.watchair.android.mobile.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * uniqueID is the required, indexed key. Times and type are optional.
 */
@Table(name = "Schedules")
public class Schedule extends Model {

    @Column(index = true, name = "uniqueID", notNull = true)
    public String uniqueID;

    @Column(name = "startTime", notNull = false)
    public Long startTime;

    @Column(name = "endTime", notNull = false)
    public Long endTime;

    @Column(name = "serviceUID", notNull = false)
    public String serviceUID;

    @Column(name = "type", notNull = false)
    public String type;

}
