package com.obsavel.watchair.android.mobile.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class Team extends Model {

    @Column(name = "name", notNull = false)
    public String name;

    @Column(name = "teamBrandId", notNull = false)
    public String teamBrandId;

    @Column(name = "isHome", notNull = false)
    public String isHome;

    @Column(index = true, name = "programId", notNull = true)
    public Long programId;
}
