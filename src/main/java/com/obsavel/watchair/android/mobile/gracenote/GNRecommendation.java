/*
 * Holds one recommended program as tmsId, root and title strings, read through JSONUtils.getItem.
 * Note the key here is root, while GNProgram reads rootId.
 */
package com.obsavel.watchair.android.mobile.gracenote;

import com.obsavel.watchair.android.mobile.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

// 推荐节目信息
public class GNRecommendation {
    public String tmsId;
    public String root;
    public String title;

    public void parse(JSONObject json) throws JSONException {
        tmsId = JSONUtils.getItem(json, "tmsId");
        root = JSONUtils.getItem(json, "root");
        title = JSONUtils.getItem(json, "title");
    }
}
