/*
 * Holds one scheduled airing from a grid response: start, end and duration text, qualifier and
 * channel strings, station id, ratings and the program. GNChannel.parse calls parse for each
 * element of its airings array. Plain values go through JSONUtils.getItem. Each array or nested
 * object is read in its own try block, so a missing or malformed section ends only that section
 * and the rest is still read.
 */
package com.obsavel.watchair.android.mobile.gracenote;

import com.obsavel.watchair.android.mobile.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GNAiring{

    public String startTime;

    public String endTime;

    public String duration;

    public ArrayList<String> qualifiers;

    public ArrayList<String> channels;

    public String stationId;

    public ArrayList<GNRating> ratings;

    public GNProgram program;

    /**
     * Debug text of the plain fields plus one line per qualifier and per channel; ratings and
     * program are not printed.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\nstartTime :" + startTime);
        sb.append("\nendTime :" + endTime);
        sb.append("\nduration :" + duration);

        sb.append("\nstationId :" + stationId);

        if (qualifiers != null) {
            for (String qual : qualifiers) {
                sb.append("\nqualifiers :" + qual);
            }
        }

        if (channels != null) {
            for (String cha : channels) {
                sb.append("\nchannels :" + cha);
            }
        }

        return sb.toString();
    }

    public void parse(JSONObject obj) throws JSONException {
        startTime = JSONUtils.getItem(obj, "startTime");
        endTime = JSONUtils.getItem(obj, "endTime");
        duration = JSONUtils.getItem(obj, "duration");

        // A list is created only when its first element arrives, so a missing or empty array
        // leaves the field null, not empty, and callers must check for null. Because an existing
        // list is reused, calling parse twice on one object appends the second set after the
        // first. Channels and ratings below follow the same pattern.
        try {
            JSONArray qualifiers = obj.getJSONArray("qualifiers");
            if (qualifiers != null && qualifiers.length() > 0) {
                for (int i = 0; i < qualifiers.length(); i++) {
                    if (this.qualifiers == null) {
                        this.qualifiers = new ArrayList<>();
                    }

                    this.qualifiers.add(qualifiers.getString(i));
                }
            }
        } catch (JSONException ignored) {
        }

        try {
            JSONArray channels = obj.getJSONArray("channels");
            if (channels != null && channels.length() > 0) {
                for (int i = 0; i < channels.length(); i++) {
                    if (this.channels == null) {
                        this.channels = new ArrayList<>();
                    }

                    this.channels.add(channels.getString(i));
                }
            }
        } catch (JSONException ignored) {
        }

        stationId = JSONUtils.getItem(obj, "stationId");

        // Each element goes to GNRating.parse. If an element is not an object, getJSONObject
        // throws, the catch ends the loop, and the ratings already added stay in the list.
        try {
            JSONArray ratings = obj.getJSONArray("ratings");
            if (ratings != null && ratings.length() > 0) {
                for (int i = 0; i < ratings.length(); i++) {
                    if (this.ratings == null) {
                        this.ratings = new ArrayList<>();
                    }
                    GNRating item = new GNRating();
                    item.parse(ratings.getJSONObject(i));
                    this.ratings.add(item);
                }
            }
        } catch (JSONException ignored) {
        }

        // With no program key, getJSONObject throws and program stays null. A JSONException from
        // GNProgram.parse is caught here too, after this.program was assigned, so the field can
        // hold a partly filled object.
        try {
            JSONObject program = obj.getJSONObject("program");
            if (program != null) {
                this.program = new GNProgram();
                this.program.parse(program);
            }
        } catch (JSONException ignored) {
        }


    }
}
