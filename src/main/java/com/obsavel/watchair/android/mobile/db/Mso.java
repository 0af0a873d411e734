package com.obsavel.watchair.android.mobile.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Neither column is required, so rows with both values null can be saved.
 */
@Table(name = "Mso")
public class Mso extends Model {
    @Column(name = "mso_id", notNull = false)
    public String mso_id;

    @Column(name = "name", notNull = false)
    public String name;
}
