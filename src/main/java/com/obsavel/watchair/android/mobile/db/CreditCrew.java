package com.obsavel.watchair.android.mobile.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Same columns as CreditCast. Only programId is required and indexed. billingOrder and year are
 * strings, so sorting by them is textual: "10" before "2".
 */
@Table(name = "CreditCrew")
public class CreditCrew extends Model {

    @Column(name = "personId", notNull = false)
    public String personId;

    @Column(name = "nameId", notNull = false)
    public String nameId;

    @Column(name = "rootId", notNull = false)
    public String rootId;

    @Column(name = "name", notNull = false)
    public String name;

    @Column(name = "role", notNull = false)
    public String role;

    @Column(name = "characterName", notNull = false)
    public String characterName;

    @Column(name = "billingOrder", notNull = false)
    public String billingOrder;

    @Column(name = "title", notNull = false)
    public String title;

    @Column(name = "type", notNull = false)
    public String type;

    @Column(name = "year", notNull = false)
    public String year;

    @Column(index = true, name = "programId", notNull = true)
    public Long programId;
}
