package com.obsavel.watchair.android.mobile.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * airingId and channelId are required and indexed. fileSize and lastModDate are strings, so they
 * compare textually.
 */
@Table(name = "RecordingFile")
public class RecordingFile extends Model {

    @Column(name = "fileSize", notNull = false)
    public String fileSize;

    @Column(name = "lastModDate", notNull = false)
    public String lastModDate;

    @Column(name = "mediaPath", notNull = false)
    public String mediaPath;

    @Column(name = "name", notNull = false)
    public String name;

    @Column(name = "streamingUri", notNull = false)
    public String streamingUri;

    @Column(name = "thumbnailUri", notNull = false)
    public String thumbnailUri;

    @Column(name = "absolutePath", notNull = false)
    public String absolutePath;

    @Column(index = true, name = "airingId", notNull = true)
    public Long airingId;

    @Column(index = true, name = "channelId", notNull = true)
    public Long channelId;

}
