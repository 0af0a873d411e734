/*
 * Fetches the TV lineups for a country and postal code and stores only those whose type contains
 * "OTA". The constructor fills in defaults and getUrl builds the request. start waits for the
 * response text and reports whether any came back.
 */
package com.obsavel.watchair.android.mobile.task;

import android.text.TextUtils;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.db.MyData;
import com.obsavel.watchair.android.mobile.gracenote.GNLineup;
import com.obsavel.watchair.android.mobile.net.MyClient;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;

import org.json.JSONArray;
import org.json.JSONException;

public class LineupTask {

    private String country;
    private String postalCode;

    /**
     * Rules apply in order. An empty country becomes "USA". A postal code of length 3 or 6 then
     * forces "CAN", whatever country was passed. An empty postal code becomes "90001" with the
     * country left as is. For example, ("USA", "A1B2C3") gives CAN/A1B2C3, and (null, null) gives
     * USA/90001.
     */
    public LineupTask(String country, String postalCode) {
        String rc = country;
        String rp = postalCode;
        if (TextUtils.isEmpty(rc)) {
            rc = "USA";
        }

        // 3 or 6 character postal codes are Canadian
        if (!TextUtils.isEmpty(postalCode) && (postalCode.length() == 3 || postalCode.length() == 6)) {
            rc = "CAN";
        }

        if (TextUtils.isEmpty(rp)) {
            rp = "90001";
        }
        this.country = rc;
        this.postalCode = rp;
    }

    private String getUrl() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(ApplicationHelper.getInstance().getPgApiHostAddress() + "/");
        buffer.append("v1.1/lineups");
        buffer.append("?country=" + country);
        buffer.append("&postalCode=" + postalCode);
        buffer.append("&api_key=YOUR_API_KEY");
        return buffer.toString();
    }

    public boolean start() {
        boolean retval = false;

        if (!TextUtils.isEmpty(getUrl())) {
            String result = MyClient.getInstance().requestSync(getUrl(), 1, 30 * 1000, RequestTag.REQUEST_TAG_NONE);

            if (!TextUtils.isEmpty(result)) {

                try {
                    JSONArray jsonArray = new JSONArray(result);

                    if (jsonArray != null && jsonArray.length() > 0) {

                        for (int i = 0; i < jsonArray.length(); i++) {
                            GNLineup gnLineup = new GNLineup();
                            gnLineup.parse(jsonArray.getJSONObject(i));


                            if (!TextUtils.isEmpty(gnLineup.type) && gnLineup.type.contains("OTA")) {
                                MyData.getInstance().saveLineup(gnLineup);
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // true means a non-empty response arrived, even if it failed to parse or held no
                // OTA lineup. Only an empty response gives false.
                retval = true;
            }
        }

        return retval;
    }
}
