package com.obsavel.watchair.android.mobile.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Nothing here is indexed or required, so a lookup by lineupId scans the table.
 */
@Table(name = "Lineup")
public class Lineup extends Model {
    @Column(name = "lineupId", notNull = false)
    public String lineupId;

    @Column(name = "type", notNull = false)
    public String type;

    @Column(name = "name", notNull = false)
    public String name;
}
