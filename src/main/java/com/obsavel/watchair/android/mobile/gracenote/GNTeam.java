/*
 * Holds one entry of a program's teams array. isHome is kept as the string JSONUtils.getItem
 * returns, not as a boolean.
 */
package com.obsavel.watchair.android.mobile.gracenote;

import com.obsavel.watchair.android.mobile.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

// 球队
public class GNTeam {
    public String name;
    public String teamBrandId;
    public String isHome;

    public void parse(JSONObject json) throws JSONException {
        name = JSONUtils.getItem(json, "name");
        teamBrandId = JSONUtils.getItem(json, "teamBrandId");
        isHome = JSONUtils.getItem(json, "isHome");
    }
}
