/*
 * Holds one lineup entry; parse copies type, lineupId and name from a JSON object through
 * JSONUtils.getItem.
 */
package com.obsavel.watchair.android.mobile.gracenote;

import com.obsavel.watchair.android.mobile.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GNLineup {

    public String type;

    public String lineupId;

    public String name;

    public void parse(JSONObject obj) throws JSONException {

        type = JSONUtils.getItem(obj, "type");

        lineupId = JSONUtils.getItem(obj, "lineupId");

        name = JSONUtils.getItem(obj, "name");

    }
}
