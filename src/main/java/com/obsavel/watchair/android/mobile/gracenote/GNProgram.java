/*
 * Holds one program record read from a JSON object and turns part of it back into readable text.
 * parse fills scalar fields through JSONUtils.getItem and plain string lists through
 * JSONUtils.getArray. Nested objects and object lists are built by handing each sub-object to that
 * type's own parse. Each nested block sits in its own try, so a missing or malformed block is
 * skipped and the keys after it are still read. toString prints only a subset of the fields, so it
 * does not show everything parse stored.
 */
package com.obsavel.watchair.android.mobile.gracenote;

import com.obsavel.watchair.android.mobile.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 节目信息
 */

public class GNProgram {
    public String tmsId;
    public String rootId;
    public String seriesId;
    public String subType;
    public String title;
    public String episodeTitle;
    public String releaseYear;
    public String releaseDate;
    public String origAirDate;
    public String titleLang;
    public String descriptionLang;
    public String entityType;
    /**
     * This list, topCast and directors come straight from JSONUtils.getArray, unlike the object
     * lists, which are built element by element in parse.
     */
    public ArrayList<String> genres;
    public String longDescription;
    public String shortDescription;
    public String episodeNum;
    public String seasonNum;
    public GNPreferredImage preferredImage;
    /**
     * Object lists stay null unless parse meets a non-empty array under their key; an empty or
     * missing array leaves them as they were.
     */
    public ArrayList<GNRating> ratings;
    public String audience;
    public ArrayList<GNRecommendation> recommendations;
    public ArrayList<String> topCast;
    public ArrayList<GNCredit> cast;
    public ArrayList<GNCredit> crew;
    public ArrayList<GNAward> awards;
    public ArrayList<GNKeyword> keywords;

    public String holiday;
    public String animation;
    /**
     * Uses the same image type and parsing as preferredImage, but is read from the episodeImage
     * key.
     */
    public GNPreferredImage episodeImage;
    public String totalSeasons;
    public String totalEpisodes;
    public String runTime;
    public ArrayList<String> directors;
    public GNQualityRating qualityRating;
    public String officialUrl;
    public String eventTitle;
    public String organizationId;
    public String sportsId;
    public String gameDate;
    public String gameTime;
    public String gameTimeZone;
    public GNVenue venue;
    public GNSeason season;
    public ArrayList<GNTeam> teams;

    /**
     * Writes one line per field, each starting with a newline, so the result begins with a
     * newline. Unset scalar fields print as the text null through string concatenation.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\ntmsId :" + tmsId);
        sb.append("\nrootId :" + rootId);
        sb.append("\nseriesId :" + seriesId);
        sb.append("\nsubType :" + subType);
        sb.append("\ntitle :" + title);
        sb.append("\nepisodeTitle :" + episodeTitle);
        sb.append("\nreleaseYear :" + releaseYear);
        sb.append("\nreleaseDate :" + releaseDate);
        sb.append("\norigAirDate :" + origAirDate);
        sb.append("\ntitleLang :" + titleLang);
        sb.append("\ndescriptionLang :" + descriptionLang);
        sb.append("\nentityType :" + entityType);
        sb.append("\nlongDescription :" + longDescription);
        sb.append("\nshortDescription :" + shortDescription);
        sb.append("\nepisodeNum :" + episodeNum);
        sb.append("\nseasonNum :" + seasonNum);
        // Only the image, ratings and genres are appended after the scalars, and only when
        // present; cast, crew, awards, keywords, recommendations and the sports fields are never
        // printed.
        if (preferredImage != null) {
            sb.append("\npreferredImage :" + preferredImage.toString());
        }
        if (ratings != null) {
            // Each rating adds its own body and code lines, so its output follows on new lines
            // after this rating label.
            for (GNRating rating : ratings) {
                sb.append("\nrating :" + rating.toString());
            }
        }
        if (genres != null) {
            for (String genre : genres) {
                sb.append("\ngenre :" + genre.toString());
            }
        }

        return sb.toString();
    }

    /**
     * Reads every known key into this object. Fields are overwritten one by one and not cleared
     * first, so on a reused instance a nested object whose key is now absent keeps its old value,
     * and the object lists grow by appending.
     */
    public void parse(JSONObject json) throws JSONException {
        // The getItem and getArray calls sit outside any try, so if one of them throws a
        // JSONException, parse stops there, with earlier fields already set and later ones
        // untouched.
        tmsId = JSONUtils.getItem(json, "tmsId");
        rootId = JSONUtils.getItem(json, "rootId");
        seriesId = JSONUtils.getItem(json, "seriesId");
        subType = JSONUtils.getItem(json, "subType");
        title = JSONUtils.getItem(json, "title");
        episodeTitle = JSONUtils.getItem(json, "episodeTitle");
        releaseYear = JSONUtils.getItem(json, "releaseYear");
        releaseDate = JSONUtils.getItem(json, "releaseDate");
        origAirDate = JSONUtils.getItem(json, "origAirDate");
        titleLang = JSONUtils.getItem(json, "titleLang");
        descriptionLang = JSONUtils.getItem(json, "descriptionLang");
        entityType = JSONUtils.getItem(json, "entityType");
        genres = JSONUtils.getArray(json, "genres");
        longDescription = JSONUtils.getItem(json, "longDescription");
        shortDescription = JSONUtils.getItem(json, "shortDescription");
        episodeNum = JSONUtils.getItem(json, "episodeNum");
        seasonNum = JSONUtils.getItem(json, "seasonNum");

        // getJSONArray throws JSONException when ratings is missing or not an array, and the empty
        // catch then leaves ratings untouched. The same throw from getJSONObject(i) or from
        // GNRating.parse ends the loop early: with three entries where the second is not an
        // object, ratings keeps only the first.
        try {
            JSONArray array = json.getJSONArray("ratings");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    if (ratings == null) {
                        ratings = new ArrayList<>();
                    }
                    GNRating rating = new GNRating();
                    rating.parse(array.getJSONObject(i));
                    ratings.add(rating);
                }
            }
        } catch (JSONException e) {
        }

        // The field is assigned before parse runs, so if GNPreferredImage.parse throws,
        // preferredImage holds a partly filled object instead of staying null or keeping its old
        // value.
        try {
            JSONObject image = json.getJSONObject("preferredImage");
            if (image != null) {
                preferredImage = new GNPreferredImage();
                preferredImage.parse(image);
            }
        } catch (JSONException e) {
        }

        audience = JSONUtils.getItem(json, "audience");

        // Recommendations, cast, crew, awards, keywords and teams follow the same pattern as
        // ratings: the list is created on the first element, each element is parsed once, and the
        // loop stops at the first element that fails.
        try {
            JSONArray array = json.getJSONArray("recommendations");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    if (recommendations == null) {
                        recommendations = new ArrayList<>();
                    }
                    GNRecommendation recommendation = new GNRecommendation();
                    recommendation.parse(array.getJSONObject(i));
                    recommendations.add(recommendation);
                }
            }
        } catch (JSONException e) {
        }

        topCast = JSONUtils.getArray(json, "topCast");
        try {
            JSONArray array = json.getJSONArray("cast");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    if (cast == null) {
                        cast = new ArrayList<>();
                    }
                    GNCredit credit = new GNCredit();
                    credit.parse(array.getJSONObject(i));
                    cast.add(credit);
                }
            }
        } catch (JSONException e) {
        }

        // Crew entries use the same GNCredit type as cast but go into a separate list.
        try {
            JSONArray array = json.getJSONArray("crew");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    if (crew == null) {
                        crew = new ArrayList<>();
                    }
                    GNCredit credit = new GNCredit();
                    credit.parse(array.getJSONObject(i));
                    crew.add(credit);
                }
            }
        } catch (JSONException e) {
        }

        try {
            JSONArray array = json.getJSONArray("awards");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    if (awards == null) {
                        awards = new ArrayList<>();
                    }
                    GNAward award = new GNAward();
                    award.parse(array.getJSONObject(i));
                    awards.add(award);
                }
            }
        } catch (JSONException e) {
        }

        try {
            JSONArray array = json.getJSONArray("keywords");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    if (keywords == null) {
                        keywords = new ArrayList<>();
                    }
                    GNKeyword keyword = new GNKeyword();
                    keyword.parse(array.getJSONObject(i));
                    keywords.add(keyword);
                }
            }
        } catch (JSONException e) {
        }

        holiday = JSONUtils.getItem(json, "holiday");
        animation = JSONUtils.getItem(json, "animation");

        // A missing or non-object episodeImage is skipped the same way as preferredImage, with the
        // same partly filled result if its parse throws.
        try {
            JSONObject image = json.getJSONObject("episodeImage");
            if (image != null) {
                episodeImage = new GNPreferredImage();
                episodeImage.parse(image);
            }
        } catch (JSONException e) {
        }

        totalSeasons = JSONUtils.getItem(json, "totalSeasons");
        totalEpisodes = JSONUtils.getItem(json, "totalEpisodes");
        runTime = JSONUtils.getItem(json, "runTime");
        directors = JSONUtils.getArray(json, "directors");

        // The local named image here, and in the venue and season blocks, holds that block's
        // object, not an image.
        try {
            JSONObject image = json.getJSONObject("qualityRating");
            if (image != null) {
                qualityRating = new GNQualityRating();
                qualityRating.parse(image);
            }
        } catch (JSONException e) {
        }

        officialUrl = JSONUtils.getItem(json, "officialUrl");
        eventTitle = JSONUtils.getItem(json, "eventTitle");
        organizationId = JSONUtils.getItem(json, "organizationId");
        sportsId = JSONUtils.getItem(json, "sportsId");
        gameDate = JSONUtils.getItem(json, "gameDate");
        gameTime = JSONUtils.getItem(json, "gameTime");
        gameTimeZone = JSONUtils.getItem(json, "gameTimeZone");

        try {
            JSONObject image = json.getJSONObject("venue");
            if (image != null) {
                venue = new GNVenue();
                venue.parse(image);
            }
        } catch (JSONException e) {
        }

        try {
            JSONObject image = json.getJSONObject("season");
            if (image != null) {
                season = new GNSeason();
                season.parse(image);
            }
        } catch (JSONException e) {
        }

        // teams is the last key read, so a team entry that fails to parse affects only this list.
        try {
            JSONArray array = json.getJSONArray("teams");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    if (teams == null) {
                        teams = new ArrayList<>();
                    }
                    GNTeam team = new GNTeam();
                    team.parse(array.getJSONObject(i));
                    teams.add(team);
                }
            }
        } catch (JSONException e) {
        }
    }
}
