package com.obsavel.watchair.android.mobile.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * serviceInformationId is the required, indexed key. Channel numbers are strings, so ordering is
 * textual: "10" sorts before "9".
 */
@Table(name = "Channel")
public class Channel extends Model {
    @Column(name = "affiliateId", notNull = false)
    public String affiliateId;

    @Column(name = "stationId", notNull = false)
    public Long stationId;

    @Column(name = "callSign", notNull = false)
    public String callSign;

    @Column(name = "minor_channel", notNull = false)
    public String minor_channel;

    @Column(name = "major_channel", notNull = false)
    public String major_channel;

    @Column(name = "quality", notNull = false)
    public Integer quality;

    @Column(name = "affiliateCallSign", notNull = false)
    public String affiliateCallSign;

    @Column(name = "lineupId", notNull = false)
    public String lineupId;

    @Column(index = true, name = "serviceInformationId", notNull = true)
    public String serviceInformationId;
}
