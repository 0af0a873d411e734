/*
 * Downloads the channel list of one lineup and stores, for each channel, the known services whose
 * channel number matches it. start makes the request, waits for its result and parses each JSON
 * item into a GNChannel. It then calls isOkay, which fills the shared serviceInformationList field
 * with matching entries from the constructor's list. start saves each match with the channel, then
 * clears and nulls the field so the next channel begins empty. Channels with no match are not
 * saved.
 */
package com.obsavel.watchair.android.mobile.task;

import android.text.TextUtils;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.db.MyData;
import com.obsavel.watchair.android.mobile.gracenote.GNChannel;
import com.obsavel.watchair.android.mobile.net.MyClient;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.utils.LibDebug;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ChannelTask {

    private final static String TAG = "ChannelTask";
    private String lineupId;
    private List<ServiceInformation> mList = null;
    private List<ServiceInformation> serviceInformationList = null;

    /**
     * Both fields stay null when lineupId is empty. A null list makes isOkay find nothing, so
     * start then saves nothing.
     */
    public ChannelTask(String lineupId, List<ServiceInformation> list) {
        if (!TextUtils.isEmpty(lineupId)) {
            mList = list;
            this.lineupId = lineupId;
        }
    }

    private String getUrl() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(ApplicationHelper.getInstance().getPgApiHostAddress() + "/");
        buffer.append(String.format("v1.1/lineups/%s/channels", lineupId));
        buffer.append("?api_key=YOUR_API_KEY");
        buffer.append("&imageSize=Sm");
        return buffer.toString();
    }

    public void start() {
        if (!TextUtils.isEmpty(getUrl())) {
            // The api_key value, up to the next '&', is replaced by *** so the key is not written
            // to the log.
            LibDebug.e(TAG, "getUrl() :: " + getUrl().replaceAll("api_key=[^&]*", "api_key=***"));
            String result = MyClient.getInstance().requestSync(getUrl(), 1, 60 * 1000, RequestTag.REQUEST_TAG_NONE);

            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONArray jsonArray = new JSONArray(result);

                    if (jsonArray != null && jsonArray.length() > 0) {
                        ArrayList<GNChannel> tmp = new ArrayList<GNChannel>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            GNChannel gnChannel = new GNChannel();
                            gnChannel.lineupId = lineupId;
                            gnChannel.parse(jsonArray.getJSONObject(i));
                            // isOkay hands its matches over through the serviceInformationList
                            // field, which the check below reads, so this call must come first.
                            isOkay(gnChannel);

                            if (serviceInformationList != null && !serviceInformationList.isEmpty()) {
                                tmp.add(gnChannel);
                                for (int j = 0; j < serviceInformationList.size(); j++) {
                                    LibDebug.e(TAG, "=================================== TAG ======================================");
                                    LibDebug.e(TAG, "\t\t=> frequency " + serviceInformationList.get(j).get_frequency());
                                    LibDebug.e(TAG, "\t\t=> major channel " + serviceInformationList.get(j).get_major_channel_number());
                                    LibDebug.e(TAG, "\t\t=> minor channel " + serviceInformationList.get(j).get_minor_channel_number());
                                    LibDebug.e(TAG, "\t\t=> minor channel " + serviceInformationList.get(j).get_short_name());
                                    // Each match is saved first as service information and then
                                    // paired with the channel. A service listed twice in the
                                    // constructor's list is matched, and saved, twice.
                                    MyData.getInstance().saveServiceInformation(serviceInformationList.get(j));
                                    MyData.getInstance().saveChannel(serviceInformationList.get(j), gnChannel);
                                }
                            }

                            if (serviceInformationList != null) {
                                serviceInformationList.clear();
                            }
                            // Clearing and nulling resets the shared field, so isOkay creates a
                            // fresh list for the next channel and matches never carry over between
                            // channels.
                            serviceInformationList = null;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Matches by channel number. Entries whose need_save is explicitly false are skipped, while
     * null counts as needing a save. The channel text is split on dots. "7.1" gives major "7" and
     * minor "1" and matches only an entry with both numbers equal. "7" or "7." gives major "7"
     * alone and matches an entry with major "7" and an empty minor. In "7.1.2" the third part is
     * ignored. An empty channel, or one starting with a dot such as ".1", matches nothing.
     */
    private List<ServiceInformation> isOkay(GNChannel gnChannel) {
        if (serviceInformationList == null) {
            serviceInformationList = new ArrayList<ServiceInformation>();
        }

        // The field is created before this check, so with a null list start still sees an empty,
        // non-null list and saves nothing.
        if (mList == null) {
            return null;
        } else {
            for (ServiceInformation si : mList) {
                if (si.get_need_save() != null && !si.get_need_save()) {
                    continue;
                }

                String major_channel = null;
                String minor_channel = null;

                if (!TextUtils.isEmpty(gnChannel.channel)) {

                    String[] ch_num = gnChannel.channel.split("\\.");

                    if (ch_num.length > 1) {
                        major_channel = ch_num[0];
                        minor_channel = ch_num[1];
                    } else if (ch_num.length > 0) {
                        major_channel = ch_num[0];
                    }

                }

                // major and minor numbers both match
                if (!TextUtils.isEmpty(major_channel) && !TextUtils.isEmpty(minor_channel)) {
                    if (si.get_major_channel_number().equals(major_channel) && si.get_minor_channel_number().equals(minor_channel)) {
                        serviceInformationList.add(si);
                    }
                }

                // major number matches and neither side has a minor number
                if (!TextUtils.isEmpty(major_channel) && TextUtils.isEmpty(minor_channel)) {
                    if (si.get_major_channel_number().equals(major_channel) && TextUtils.isEmpty(si.get_minor_channel_number())) {
                        serviceInformationList.add(si);
                    }
                }
            }

            return serviceInformationList;
        }


    }
}
