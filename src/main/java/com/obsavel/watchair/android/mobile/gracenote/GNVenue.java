/*
 * Holds the venue object nested in a program record as content and venueBrandId strings, each read
 * by JSONUtils.getItem under the key of the same name.
 */
package com.obsavel.watchair.android.mobile.gracenote;

import com.obsavel.watchair.android.mobile.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

// 场地
public class GNVenue {
    public String content;
    public String venueBrandId;

    public void parse(JSONObject json) throws JSONException {
        content = JSONUtils.getItem(json, "content");
        venueBrandId = JSONUtils.getItem(json, "venueBrandId");
    }
}
