package com.obsavel.watchair.android.mobile.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class Venue extends Model {

    @Column(name = "content", notNull = false)
    public String content;

    @Column(name = "venueBrandId", notNull = false)
    public String venueBrandId;

    @Column(index = true, name = "programId", notNull = true)
    public Long programId;
}
