/*
 * Holds one credit entry. parse copies ten keys from a JSON object through JSONUtils.getItem into
 * string fields.
 */
package com.obsavel.watchair.android.mobile.gracenote;

import com.obsavel.watchair.android.mobile.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GNCredit {

    public String personId;

    public String nameId;

    public String name;

    public String rootId;

    public String title;

    public String year;

    public String role;

    /**
     * billingOrder and year are text, so sorting must parse them first; as strings, "10" sorts
     * before "2".
     */
    public String billingOrder;

    public String characterName;

    public String type;


    public void parse(JSONObject obj) throws JSONException {

        personId = JSONUtils.getItem(obj, "personId");

        nameId = JSONUtils.getItem(obj, "nameId");

        name = JSONUtils.getItem(obj, "name");

        rootId = JSONUtils.getItem(obj, "rootId");

        title = JSONUtils.getItem(obj, "title");

        year = JSONUtils.getItem(obj, "year");

        role = JSONUtils.getItem(obj, "role");

        billingOrder = JSONUtils.getItem(obj, "billingOrder");

        characterName = JSONUtils.getItem(obj, "characterName");

        type = JSONUtils.getItem(obj, "type");
    }
}
