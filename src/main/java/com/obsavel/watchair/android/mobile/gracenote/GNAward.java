/*
 * Holds one award entry. parse copies nine distinct keys from a JSON object through
 * JSONUtils.getItem into string fields.
 */
package com.obsavel.watchair.android.mobile.gracenote;

import com.obsavel.watchair.android.mobile.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GNAward {

    public String awardId;

    public String name;

    public String rootId;

    public String personId;

    public String awardCatId;

    public String category;

    /**
     * year and won are stored as text exactly as read, so numeric or yes/no checks need a
     * conversion first.
     */
    public String year;

    public String recipient;

    public String won;

    public void parse(JSONObject obj) throws JSONException {
        awardId = JSONUtils.getItem(obj, "awardId");

        name = JSONUtils.getItem(obj, "name");

        rootId = JSONUtils.getItem(obj, "rootId");

        category = JSONUtils.getItem(obj, "category");

        awardCatId = JSONUtils.getItem(obj, "awardCatId");

        category = JSONUtils.getItem(obj, "category");

        year = JSONUtils.getItem(obj, "year");

        personId = JSONUtils.getItem(obj, "personId");

        recipient = JSONUtils.getItem(obj, "recipient");

        won = JSONUtils.getItem(obj, "won");
    }
}
