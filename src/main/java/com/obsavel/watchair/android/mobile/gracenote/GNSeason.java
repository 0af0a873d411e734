/*
 * Holds the season object nested in a program record as content and type strings, each read by
 * JSONUtils.getItem under the key of the same name.
 */
package com.obsavel.watchair.android.mobile.gracenote;

import com.obsavel.watchair.android.mobile.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GNSeason {
    public String content;
    public String type;

    public void parse(JSONObject json) throws JSONException {
        content = JSONUtils.getItem(json, "content");
        type = JSONUtils.getItem(json, "type");
    }
}
