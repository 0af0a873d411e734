/*
 * A BaseModel that reads only the "image" key from JSON; each of the other getters returns null.
 */
package com.obsavel.watchair.android.mobile.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A demo grid item (temp/Temp) that carries only an image URL.
 */
public class Program extends BaseModel {
    public String image;

    public Program() {
        super();
    }

    @Override
    public void parse(JSONObject jo) throws JSONException {
        // The null fallback leaves image null when the key is absent, so callers get null rather
        // than an empty string.
        image = jo.optString("image", null);
    }

    @Override
    public String getImage() {
        return image;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getID() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getDesc() {
        return null;
    }

    @Override
    public String getDate() {
        return null;
    }
}
