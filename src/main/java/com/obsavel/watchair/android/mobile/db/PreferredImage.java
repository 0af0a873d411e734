package com.obsavel.watchair.android.mobile.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * channelId and programId are both indexed but optional, so an image may belong to a channel, a
 * program or neither. text and primary are stored as img_text and img_primary.
 */
@Table(name = "PreferredImages")
public class PreferredImage extends Model {

    @Column(index = true, name = "channelId")
    public Long channelId;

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
