package com.obsavel.watchair.android.mobile.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class Recommendation extends Model {

    @Column(name = "title", notNull = false)
    public String title;

    @Column(name = "root", notNull = false)
    public String root;

    @Column(name = "tmsId", notNull = false)
    public String tmsId;

    @Column(index = true, name = "programId", notNull = true)
    public Long programId;
}
