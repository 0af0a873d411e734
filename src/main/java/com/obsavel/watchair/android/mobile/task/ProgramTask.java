/*
 * Requests the program grid for one station of a lineup over a time range and saves every returned
 * item as a GNChannel in a single saveChannels call. The constructor checks the inputs and fills
 * in defaults. getUrl turns them into query parameters. start waits for the response and parses
 * the JSON array.
 */
package com.obsavel.watchair.android.mobile.task;

import android.text.TextUtils;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.db.MyData;
import com.obsavel.watchair.android.mobile.gracenote.GNChannel;
import com.obsavel.watchair.android.mobile.net.MyClient;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.LogFunc;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ProgramTask {

    private final static String TAG = "ProgramTask";
    private String lineupId;
    private String stationId;
    private String startDateTime;
    private String endDateTime;
    private String imageAspectTV;

    /**
     * lineupId, stationId and startDateTime are checked in that order, and the first empty one is
     * logged with every field left null. Otherwise an empty endDateTime is stored as "" and an
     * empty imageAspectTV as "16x9".
     */
    public ProgramTask(String lineupId, String stationId, String startDateTime, String endDateTime, String imageAspectTV) {
        String _endDateTime = endDateTime;
        String _imageAspectTV = imageAspectTV;

        if (TextUtils.isEmpty(lineupId)) {
            LogFunc.e("lineupId is null");
        } else if (TextUtils.isEmpty(stationId)) {
            LogFunc.e("stationId is null");
        } else if (TextUtils.isEmpty(startDateTime)) {
            LogFunc.e("startDateTime is null");
        } else {
            if (TextUtils.isEmpty(endDateTime)) {
                _endDateTime = "";
            }

            if (TextUtils.isEmpty(imageAspectTV)) {
                _imageAspectTV = "16x9";
            }

            this.lineupId = lineupId;
            this.stationId = stationId;
            this.startDateTime = startDateTime;
            this.endDateTime = _endDateTime;
            this.imageAspectTV = _imageAspectTV;
        }
    }

    private String getUrl() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(ApplicationHelper.getInstance().getPgApiHostAddress() + "/");
        buffer.append(String.format("v1.1/lineups/%s/grid", lineupId));
        buffer.append("?stationId=" + stationId);
        buffer.append("&imageSize=Sm");
        buffer.append("&startDateTime=" + startDateTime);

        if (!TextUtils.isEmpty(imageAspectTV)) {
            buffer.append("&imageAspectTV=" + imageAspectTV);
        }

        // endDateTime is sent only when given, so without it the request carries a start time
        // alone.
        if (!TextUtils.isEmpty(endDateTime)) {
            buffer.append("&endDateTime=" + endDateTime);
        }

        buffer.append("&api_key=YOUR_API_KEY");
        return buffer.toString();
    }

    public void start() {
        if (!TextUtils.isEmpty(getUrl())) {
            // The api_key value is masked with *** before logging.
            LibDebug.e(TAG, "getUrl() :: " + getUrl().replaceAll("api_key=[^&]*", "api_key=***"));
            String result = MyClient.getInstance().requestSync(getUrl(), 1, 60 * 1000, RequestTag.REQUEST_TAG_NONE);

            if (!TextUtils.isEmpty(result)) {
                try {
                    ArrayList<GNChannel> tmp = new ArrayList<GNChannel>();

                    JSONArray jsonArray = new JSONArray(result);

                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            GNChannel gnChannel = new GNChannel();
                            gnChannel.lineupId = lineupId;
                            gnChannel.parse(jsonArray.getJSONObject(i));

                            tmp.add(gnChannel);
                        }
                    }

                    // Runs after the loop even for an empty array, so saveChannels may receive an
                    // empty list. If the text is not a JSON array or any item fails to parse, the
                    // catch skips this call, and items parsed before the failure are not saved.
                    MyData.getInstance().saveChannels(tmp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
