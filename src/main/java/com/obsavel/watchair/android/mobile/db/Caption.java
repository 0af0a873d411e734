package com.obsavel.watchair.android.mobile.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Caption")
public class Caption extends Model {

    @Column(name = "lang", notNull = false)
    public String lang;

    @Column(name = "content", notNull = false)
    public String content;

    /**
     * Indexed but not required, so a caption can be saved with no image.
     */
    @Column(index = true, name = "preferredImageId")
    public Long preferredImageId;
}
