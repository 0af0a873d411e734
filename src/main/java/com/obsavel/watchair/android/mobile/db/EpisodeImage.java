package com.obsavel.watchair.android.mobile.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * programId is indexed but may be null. The fields text and primary map to the columns img_text
 * and img_primary, so raw queries must use the column names.
 */
@Table(name = "EpisodeImages")
public class EpisodeImage extends Model {
    @Column(index = true, name = "programId")
    public Long programId;

    @Column(name = "category", notNull = false)
    public String category;

    @Column(name = "personIds", notNull = false)
    public String personIds;

    @Column(name = "tier", notNull = false)
    public String tier;

    @Column(name = "aspect", notNull = false)
    public String aspect;

    @Column(name = "width", notNull = false)
    public String width;

    @Column(name = "height", notNull = false)
    public String height;

    @Column(name = "size", notNull = false)
    public String size;

    @Column(name = "uri", notNull = false)
    public String uri;

    @Column(name = "caption_lang", notNull = false)
    public String caption_lang;

    @Column(name = "caption_content", notNull = false)
    public String caption_content;

    @Column(name = "img_text", notNull = false)
    public String text;

    @Column(name = "img_primary", notNull = false)
    public String primary;
}
