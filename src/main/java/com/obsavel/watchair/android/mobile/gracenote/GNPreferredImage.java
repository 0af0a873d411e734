/*
 * Holds the preferred image of a station: size and uri text, category and tier, an optional
 * caption and person ids. GNChannel.parse calls parse for its preferredImage key, and toString
 * gives a debug dump.
 */
package com.obsavel.watchair.android.mobile.gracenote;

import com.obsavel.watchair.android.mobile.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GNPreferredImage {

    /**
     * width and height stay strings as read, so arithmetic on them needs a conversion first.
     */
    public String width;

    public String height;

    public String uri;

    public String category;

    public String primary;

    public String text;

    public String tier;

    public String size;

    public String aspect;

    public GNCaption caption;

    public ArrayList<String> personIds;

    /**
     * size, aspect, caption and personIds are not printed.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\ncategory :" + category);
        sb.append("\nheight :" + height);
        sb.append("\nwidth :" + width);
        sb.append("\nprimary :" + primary);
        sb.append("\nuri :" + uri);
        sb.append("\ntext :" + text);
        sb.append("\ntier :" + tier);
        return sb.toString();
    }

    public void parse(JSONObject obj) throws JSONException {
        width = JSONUtils.getItem(obj, "width");
        height = JSONUtils.getItem(obj, "height");
        uri = JSONUtils.getItem(obj, "uri");
        category = JSONUtils.getItem(obj, "category");
        primary = JSONUtils.getItem(obj, "primary");
        text = JSONUtils.getItem(obj, "text");
        tier = JSONUtils.getItem(obj, "tier");
        size = JSONUtils.getItem(obj, "size");
        aspect = JSONUtils.getItem(obj, "aspect");

        try {
            // An absent or non-object caption throws and is caught, so caption keeps its previous
            // value, which is null on a fresh object.
            JSONObject caption = obj.getJSONObject("caption");
            if (caption != null) {
                this.caption = new GNCaption();
                this.caption.parse(caption);
            }
        } catch (JSONException e) {
        }

        personIds = JSONUtils.getArray(obj, "personIds");

    }
}
