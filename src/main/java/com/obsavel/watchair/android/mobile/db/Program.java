package com.obsavel.watchair.android.mobile.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * serviceInformationId, tmsId, channelId and airingId are required and indexed. A save with any of
 * them null is rejected. All other columns may be null.
 */
@Table(name = "Programs")
public class Program extends Model {

    @Column(name = "rootId", notNull = false)
    public String rootId;

    @Column(index = true, name = "serviceInformationId", notNull = true)
    public String serviceInformationId;

    @Column(index = true, name = "tmsId", notNull = true)
    public String tmsId;

    @Column(name = "title", notNull = false)
    public String title;

    @Column(name = "titleLang", notNull = false)
    public String titleLang;

    @Column(name = "descriptionLang", notNull = false)
    public String descriptionLang;

    @Column(name = "shortDescription", notNull = false)
    public String shortDescription;

    @Column(name = "longDescription", notNull = false)
    public String longDescription;

    @Column(name = "releaseYear", notNull = false)
    public String releaseYear;

    @Column(name = "releaseDate", notNull = false)
    public String releaseDate;

    @Column(name = "origAirDate", notNull = false)
    public String origAirDate;

    @Column(name = "holiday", notNull = false)
    public String holiday;

    @Column(name = "subType", notNull = false)
    public String subType;

    /**
     * Season and episode numbers are strings, so numeric order needs parsing: "10" sorts before
     * "2".
     */
    @Column(name = "seasonNum", notNull = false)
    public String seasonNum;

    @Column(name = "episodeNum", notNull = false)
    public String episodeNum;

    @Column(name = "episodeTitle", notNull = false)
    public String episodeTitle;

    @Column(name = "totalSeasons", notNull = false)
    public String totalSeasons;

    @Column(name = "totalEpisodes", notNull = false)
    public String totalEpisodes;

    @Column(name = "entityType", notNull = false)
    public String entityType;

    @Column(index = true, name = "channelId", notNull = true)
    public Long channelId;

    @Column(index = true, name = "airingId", notNull = true)
    public Long airingId;

    @Column(name = "sportsId", notNull = false)
    public String sportsId;

    @Column(name = "eventTitle", notNull = false)
    public String eventTitle;

    @Column(name = "gameDate", notNull = false)
    public String gameDate;

    @Column(name = "gameTime", notNull = false)
    public String gameTime;

    @Column(name = "gameTimeZone", notNull = false)
    public String gameTimeZone;

    @Column(name = "organizationId", notNull = false)
    public String organizationId;

    /**
     * Unlike the key columns, the times are optional, so code that reads them must allow null.
     */
    @Column(name = "startTime", notNull = false)
    public Long startTime;

    @Column(name = "endTime", notNull = false)
    public Long endTime;

    @Column(name = "seriesId", notNull = false)
    public String seriesId;

    @Column(name = "genres", notNull = false)
    public String genres;

    @Column(name = "officialUrl", notNull = false)
    public String officialUrl;

    @Column(name = "topCast", notNull = false)
    public String topCast;

    @Column(name = "directors", notNull = false)
    public String directors;

    @Column(name = "audience", notNull = false)
    public String audience;

    @Column(name = "runTime", notNull = false)
    public String runTime;

    @Column(name = "animation", notNull = false)
    public String animation;

}
