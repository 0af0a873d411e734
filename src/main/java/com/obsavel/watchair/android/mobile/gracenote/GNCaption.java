/*
 * Holds a caption's text and language. GNPreferredImage.parse fills it from its caption key, and
 * toString prints both fields for debugging.
 */
package com.obsavel.watchair.android.mobile.gracenote;

import com.obsavel.watchair.android.mobile.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GNCaption {

    public String content;

    public String lang;

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\ncontent :" + content);
        sb.append("\nlang :" + lang);
        return sb.toString();
    }

    public void parse(JSONObject obj) throws JSONException {
        content = JSONUtils.getItem(obj, "content");
        lang = JSONUtils.getItem(obj, "lang");
    }
}
