/*
 * Declares the abstract base for ActiveAndroid models that fill themselves from a JSONObject
 * through parse and expose image, title, ID, name, description and date as strings.
 */
package com.obsavel.watchair.android.mobile.model;

import com.activeandroid.Model;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseModel extends Model {
    public abstract void parse(JSONObject jo) throws JSONException;

    public abstract String getImage();
    public abstract String getTitle();
    public abstract String getID();
    public abstract String getName();
    public abstract String getDesc();
    public abstract String getDate();
}
