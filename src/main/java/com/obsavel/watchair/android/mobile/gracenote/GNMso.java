/*
 * Holds an id and name pair that parse reads from a JSON object through JSONUtils.getItem.
 */
package com.obsavel.watchair.android.mobile.gracenote;

import com.obsavel.watchair.android.mobile.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GNMso {

    public String id;

    public String name;

    public void parse(JSONObject obj) throws JSONException {
        id = JSONUtils.getItem(obj, "id");
        name = JSONUtils.getItem(obj, "name");
    }
}
