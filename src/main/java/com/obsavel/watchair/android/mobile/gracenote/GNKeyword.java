/*
 * Holds the keyword lists of a program by group. parse reads six arrays through
 * JSONUtils.getArray, one per field.
 */
package com.obsavel.watchair.android.mobile.gracenote;

import com.obsavel.watchair.android.mobile.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GNKeyword {

    public ArrayList<String> moods = null;

    public ArrayList<String> timePeriods = null;

    public ArrayList<String> themes = null;

    public ArrayList<String> characters = null;

    public ArrayList<String> settings = null;

    public ArrayList<String> subjects = null;


    public void parse(JSONObject obj) throws JSONException {

        // These keys start with a capital letter, unlike the camelCase keys the other parsers here
        // read, so a lowercase key would not match.
        moods = JSONUtils.getArray(obj, "Moods");

        timePeriods = JSONUtils.getArray(obj, "TimePeriods");

        themes = JSONUtils.getArray(obj, "Themes");

        characters = JSONUtils.getArray(obj, "Characters");

        settings = JSONUtils.getArray(obj, "Settings");

        subjects = JSONUtils.getArray(obj, "Subjects");
    }

}
