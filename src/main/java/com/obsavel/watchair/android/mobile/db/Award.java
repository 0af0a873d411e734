package com.obsavel.watchair.android.mobile.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * One row per award. Only programId is required and indexed. year and won are kept as text, so
 * they sort and compare as strings.
 */
@Table(name = "Award")
public class Award extends Model {
    @Column(name = "awardId", notNull = false)
    public String awardId;

    @Column(name = "category", notNull = false)
    public String category;

    @Column(name = "year", notNull = false)
    public String year;

    @Column(name = "won", notNull = false)
    public String won;

    @Column(name = "name", notNull = false)
    public String name;

    @Column(name = "recipient", notNull = false)
    public String recipient;

    @Column(name = "awardCatId", notNull = false)
    public String awardCatId;

    @Column(name = "rootId", notNull = false)
    public String rootId;

    @Column(name = "personId", notNull = false)
    public String personId;

    @Column(index = true, name = "programId", notNull = true)
    public Long programId;

}
