/*
 * Builds sized image URLs on the configured image host, and parses a JSON array text whose first
 * entry is read as a GNChannel. Both parsers print the stack trace and return null on a null
 * pointer or JSON failure.
 */
package com.obsavel.watchair.android.mobile.gracenote;

import android.text.TextUtils;

import com.obsavel.watchair.android.mobile.ApplicationHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GNUtils {
    public static String getImage(String url) {
        // The host is read from ApplicationHelper on every call. Example:
        // epic.tmsimg.com/assets/p1.jpg becomes host/assets/p1.jpg?w=240&h=135.
        final String GRACENOTE_IMAGE_BASE_URL = ApplicationHelper.getInstance().getPgImageHostAddress() + "/";
        final String IMAGE_SIZE_SUFFIX = "?w=240&h=135";
        final String ERROR_SUBSTRING = "epic.tmsimg.com/";

        // replace removes every occurrence, though the check only fires when the text starts with
        // it.
        if (!TextUtils.isEmpty(url) && url.startsWith(ERROR_SUBSTRING)) {
            url = url.replace(ERROR_SUBSTRING, "");
        }

        return GRACENOTE_IMAGE_BASE_URL + url + IMAGE_SIZE_SUFFIX;
    }

    /**
     * 解析channelUserParam
     */
    public static final GNChannel userParamToChannel(String channelUserParam) {
        GNChannel channel = new GNChannel();
        try {
            JSONArray array = new JSONArray(channelUserParam);
            JSONObject object = array.getJSONObject(0);
            channel.parse(object);
        } catch (NullPointerException e) {
            e.printStackTrace();
            channel = null;
        } catch (JSONException e) {
            e.printStackTrace();
            channel = null;
        }

        return channel;
    }

    public static final GNAiring userParamToAiring(String channelUserParam) {
        GNChannel channel = new GNChannel();
        try {
            JSONArray array = new JSONArray(channelUserParam);
            JSONObject object = array.getJSONObject(0);
            channel.parse(object);
        } catch (NullPointerException e) {
            e.printStackTrace();
            channel = null;
        } catch (JSONException e) {
            e.printStackTrace();
            channel = null;
        }

        // Returns null when parsing failed or the channel has no airings; otherwise it returns
        // only the first airing.
        return (channel == null) || (channel.airings == null) || channel.airings.isEmpty()
                ? null : channel.airings.get(0);
    }
}
