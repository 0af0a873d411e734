/*
 * Holds a ratings body and a value, both read by JSONUtils.getItem from keys of the same names
 * when GNProgram reads its qualityRating object.
 */
package com.obsavel.watchair.android.mobile.gracenote;

import com.obsavel.watchair.android.mobile.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GNQualityRating {
    public String ratingsBody;
    public String value;

    public void parse(JSONObject json) throws JSONException {
        ratingsBody = JSONUtils.getItem(json, "ratingsBody");
        value = JSONUtils.getItem(json, "value");
    }
}
