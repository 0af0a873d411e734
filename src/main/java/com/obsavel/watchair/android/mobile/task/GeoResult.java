/*
 * Holds one schedule entry read from a JSON object: times, duration, station, qualifier and
 * channel strings, ratings and a nested program. parse copies the plain strings through
 * JSONUtils.getItem. It reads each array or object in its own try block, so a missing or malformed
 * part is skipped without stopping the rest. toString lists only the strings, qualifiers and
 * channels.
 */
package com.obsavel.watchair.android.mobile.task;

import com.obsavel.watchair.android.mobile.gracenote.GNProgram;
import com.obsavel.watchair.android.mobile.gracenote.GNRating;
import com.obsavel.watchair.android.mobile.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json parse item.
 *  public variable names follow the JSON keys.
 *
 */
public class GeoResult {

    public String startTime;
    public String endTime;
    public String duration;
    public ArrayList<String> qualifiers;
    public ArrayList<String> channels;
    public String stationId;
    public ArrayList<GNRating> ratings;
    public GNProgram program;

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\nstartTime :" + startTime);
        buffer.append("\nendTime :" + endTime);
        buffer.append("\nduration :" + duration);
        buffer.append("\nstationId :" + stationId);

        if (qualifiers != null) {
            for (String item : qualifiers) {
                buffer.append("\nqualifiers :" + item);
            }
        }

        if (channels != null) {
            for (String item : channels) {
                buffer.append("\nchannels :" + item);
            }
        }

        return buffer.toString();
    }

    public void parse(JSONObject job) throws JSONException {
        startTime = JSONUtils.getItem(job, "startTime");
        endTime = JSONUtils.getItem(job, "endTime");
        duration = JSONUtils.getItem(job, "duration");

        // getJSONArray throws when the key is absent, and this catch swallows it. The list stays
        // null both then and for an empty array, because it is created only on the first element.
        try {
            JSONArray jsonArray = job.getJSONArray("qualifiers");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (qualifiers == null) {
                        qualifiers = new ArrayList<>();
                    }
                    // A bad element ends the loop, but values added before it are kept. Calling
                    // parse twice appends to the lists already there.
                    qualifiers.add(jsonArray.getString(i));
                }
            }
        } catch (JSONException e) {
        }

        try {
            JSONArray jsonArray = job.getJSONArray("channels");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (channels == null) {
                        channels = new ArrayList<>();
                    }
                    channels.add(jsonArray.getString(i));
                }
            }
        } catch (JSONException e) {
        }

        stationId = JSONUtils.getItem(job, "stationId");

        try {
            JSONArray jsonArray = job.getJSONArray("ratings");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (ratings == null) {
                        ratings = new ArrayList<>();
                    }
                    // Each rating object goes through GNRating.parse, and a non-object element
                    // ends the loop at that point.
                    GNRating gnRating = new GNRating();
                    gnRating.parse(jsonArray.getJSONObject(i));
                    ratings.add(gnRating);
                }
            }
        } catch (JSONException e) {
        }

        // A missing program object throws and is caught, leaving program unchanged (null on a
        // fresh instance).
        try {
            JSONObject jobProgram = job.getJSONObject("program");

            if (jobProgram != null) {
                program = new GNProgram();
                program.parse(jobProgram);
            }
        } catch (JSONException e) {
        }
    }
}
