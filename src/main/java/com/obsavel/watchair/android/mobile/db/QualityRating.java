package com.obsavel.watchair.android.mobile.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Only programId is required and indexed. The rating value is text, not a number.
 */
@Table(name = "QualityRating")
public class QualityRating extends Model {

    @Column(index = true, name = "programId", notNull = true)
    public Long programId;

    @Column(name = "ratingsBody", notNull = false)
    public String ratingsBody;

    @Column(name = "value", notNull = false)
    public String value;
}
