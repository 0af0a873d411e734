/*
 * Holds one rating entry of a program as body and code strings read through JSONUtils.getItem.
 * GNProgram builds one per element of its ratings array, and toString prints both fields as lines
 * that each start with a newline.
 */
package com.obsavel.watchair.android.mobile.gracenote;

import com.obsavel.watchair.android.mobile.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分级信息
 */

public class GNRating {
    public String body;
    public String code;

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\nbody :" + body);
        sb.append("\ncode :" + code);

        return sb.toString();
    }

    public void parse(JSONObject json) throws JSONException {
        body = JSONUtils.getItem(json, "body");
        code = JSONUtils.getItem(json, "code");
    }
}
