package com.obsavel.watchair.android.mobile.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * major_channel_number, frequency and unique_id are required and indexed. Every field starts as
 * null, so these three must be set before saving.
 */
@Table(name = "TServiceInformation")
public class TServiceInformation extends Model {

    @Column(name = "short_name")
    public String short_name = null;

    @Column(name = "extended_name")
    public String extended_name = null;

    @Column(index = true, name = "major_channel_number", notNull = true)
    public String major_channel_number = null;

    @Column(name = "minor_channel_number")
    public String minor_channel_number = null;

    @Column(index = true, name = "frequency", notNull = true)
    public Integer frequency = null;

    @Column(index = true, name = "unique_id", notNull = true)
    public String unique_id = null;
}
