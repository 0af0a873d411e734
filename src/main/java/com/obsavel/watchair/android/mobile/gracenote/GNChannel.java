/*
 * Holds one station entry of a grid response together with its airings. parse reads the station
 * strings, an optional preferredImage object and the airings array, passing each nested object to
 * GNPreferredImage or GNAiring. The downloaders set lineupId themselves before calling parse and
 * then pass the object to MyData.
 */
package com.obsavel.watchair.android.mobile.gracenote;

import com.obsavel.watchair.android.mobile.utils.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GNChannel {

    public String stationId;

    public String affiliateId;

    public String callSign;

    public ArrayList<GNAiring> airings;

    public String channel;

    public String affiliateCallSign;

    public GNPreferredImage preferredImage;

    //add custom
    public String temp_image;
    public String type;
    /**
     * parse never sets this; GNAiringDownload and GNProcedure copy it from the local Channel
     * before parsing.
     */
    public String lineupId;

    /**
     * Debug text; airings and the fields added after the custom marker are not printed.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\nstationId :" + stationId);
        sb.append("\ncallSign :" + callSign);
        sb.append("\naffiliateCallSign :" + affiliateCallSign);
        sb.append("\naffiliateId :" + affiliateId);
        sb.append("\nchannel :" + channel);

        if (preferredImage != null) {
            sb.append("\npreferredImage :" + preferredImage.toString());
        }

        return sb.toString();
    }

    public void parse(JSONObject obj) throws JSONException {
        stationId = JSONUtils.getItem(obj, "stationId");

        callSign = JSONUtils.getItem(obj, "callSign");

        affiliateCallSign = JSONUtils.getItem(obj, "affiliateCallSign");

        affiliateId = JSONUtils.getItem(obj, "affiliateId");

        channel = JSONUtils.getItem(obj, "channel");

        // A missing preferredImage key throws and is caught, leaving the field null on a fresh
        // object.
        try {
            JSONObject preferredImage = obj.getJSONObject("preferredImage");
            if (preferredImage != null) {
                this.preferredImage = new GNPreferredImage();
                this.preferredImage.parse(preferredImage);
            }
        } catch (JSONException ignored) {
        }

        // The list is created only for a non-empty array. If an element is not an object, the loop
        // stops there and the airings parsed before it remain.
        try {
            JSONArray airings = obj.getJSONArray("airings");
            if (airings != null && airings.length() > 0) {
                if (this.airings == null)
                    this.airings = new ArrayList<>();

                for (int i = 0; i < airings.length(); i++) {
                    GNAiring airing = new GNAiring();
                    airing.parse(airings.getJSONObject(i));
                    this.airings.add(airing);
                }
            }
        } catch (JSONException ignored) {
        }

    }
}
