/*
 * Reads string values and string arrays out of org.json objects, turning absent values into an
 * empty string or null.
 */
package com.obsavel.watchair.android.mobile.utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    public static String getItem(JSONObject jsonObject, String name) throws JSONException {

        // isNull is true both for a missing key and for a JSON null, and both give "".
        if (jsonObject.isNull(name)) {
            return "";
        }

        return jsonObject.getString(name);
    }

    public static ArrayList<String> getArray(JSONObject jsonObject, String name) throws JSONException {
        JSONArray array = null;
        ArrayList<String> items = null;
        try {
            // A missing key or a non-array value throws inside the try and is swallowed, so the
            // result is null, the same as for an empty array.
            array = jsonObject.getJSONArray(name);
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    if (items == null) {
                        items = new ArrayList<>();
                    }
                    items.add(array.getString(i));
                }

            }
        } catch (JSONException e) {
        }

        return items;
    }
}
