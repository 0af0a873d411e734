/*
 * Fetches the one-hour program grid starting at 20:00 for a stored channel and saves each returned
 * item against that channel. All the work, including the request and the database writes, runs
 * inside the constructor, so creating the object performs the fetch.
 */
package com.obsavel.watchair.android.mobile.task;

import android.text.TextUtils;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.db.Channel;
import com.obsavel.watchair.android.mobile.db.MyData;
import com.obsavel.watchair.android.mobile.gracenote.GNChannel;
import com.obsavel.watchair.android.mobile.net.MyClient;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.utils.DateUtils;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class ProgramTaskForTonight {

    public ProgramTaskForTonight(Channel channel) {

        // next 20:00 (tomorrow if already past), one hour long
        Calendar cal = Calendar.getInstance();
        // At 21:30 on the 31st, for example, day 32 is set, and Calendar's default lenient mode
        // rolls it to 20:00 on the 1st of the next month.
        if (cal.get(Calendar.HOUR_OF_DAY) >= 20) {
            cal.set(Calendar.HOUR_OF_DAY, 20);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 1);
        } else {
            cal.set(Calendar.HOUR_OF_DAY, 20);
            cal.set(Calendar.MINUTE, 0);
        }

        Calendar cal2 = Calendar.getInstance();
        // 3600000 ms is one hour, so the window ends at 21:00 of the same day as the start.
        cal2.setTimeInMillis(cal.getTimeInMillis() + 3600000L);

        StringBuffer buffer = new StringBuffer();
        buffer.append(ApplicationHelper.getInstance().getPgApiHostAddress() + "/");
        buffer.append(String.format("v1.1/lineups/%s/grid", channel.lineupId));
        buffer.append("?stationId=" + channel.stationId);
        buffer.append("&startDateTime=" + DateUtils.msToDate(DateUtils.toUTC(cal.getTimeInMillis())));
        buffer.append("&endDateTime=" + DateUtils.msToDate(DateUtils.toUTC(cal2.getTimeInMillis())));
        buffer.append("&imageSize=Sm");
        buffer.append("&imageAspectTV=16x9");
        buffer.append("&api_key=YOUR_API_KEY");

        String result = MyClient.getInstance().requestSync(buffer.toString(), 1, 30 * 1000, RequestTag.REQUEST_TAG_NONE);

        if (!TextUtils.isEmpty(result)) {
            try {
                JSONArray jsonArray = new JSONArray(result);

                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        GNChannel gnChannel = new GNChannel();
                        gnChannel.lineupId = channel.lineupId;
                        gnChannel.parse(jsonArray.getJSONObject(i));
                        // Items are saved one at a time without a shared transaction, so an item
                        // that fails to parse stops the loop after earlier items are already
                        // stored.
                        MyData.getInstance().saveChannelNoTransaction(channel, gnChannel);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
