package com.obsavel.watchair.android.mobile.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class Season extends Model {

    @Column(name = "type", notNull = false)
    public String type;

    @Column(name = "content", notNull = false)
    public String content;

    @Column(index = true, name = "programId", notNull = true)
    public Long programId;
}
