package com.obsavel.watchair.android.mobile.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Neither id is indexed or required, so a row may carry only one of them and lookups scan the
 * table.
 */
@Table(name = "Ratings")
public class Rating extends Model {
    @Column(name = "programId")
    public Long programId;

    @Column(name = "airingId")
    public Long airingId;

    @Column(name = "body", notNull = false)
    public String body;

    @Column(name = "code", notNull = false)
    public String code;
}
