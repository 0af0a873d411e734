/*
 * Runs a background thread that pulls grid data for every stored Channel, one time window per
 * round, and saves it through MyData. run calls downloadGN again and again. A false result means a
 * window finished, so the next window is fetched at once. A true result means there is nothing
 * more to fetch yet or a step failed, and the thread sleeps 24 hours. Progress lives in MyPref
 * under latest_gn_updated_time, which each round reads at the start and moves forward only after
 * all channels succeed. getInstance shares one instance, and deInit drops it.
 */
package com.obsavel.watchair.android.mobile.gracenote;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.db.Channel;
import com.obsavel.watchair.android.mobile.db.MyData;
import com.obsavel.watchair.android.mobile.net.MyClient;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.LibFileIO;
import com.obsavel.watchair.android.mobile.utils.MyPref;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class GNAiringDownload extends Thread {

    private static final String TAG = "GNAiringDownload";

    /**
     * Cleared by deInit so the next getInstance builds a new object; a Thread can be started only
     * once, so running again needs a new instance.
     */
    private static GNAiringDownload sInstance = null;

    private Context mContext;

    public static final int THREAD_FINISH_WAIT_TIME = 5000;

    private Vector<Object> gnLock = null;

    /**
     * Keeps the application context instead of the passed one, so the long-lived thread does not
     * hold a shorter-lived context.
     */
    public GNAiringDownload(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized lazy creation. The returned thread is not started here; the caller must call
     * start, and only once per instance.
     */
    public static synchronized GNAiringDownload getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GNAiringDownload(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Interrupts this download thread so that run ends.
     */
    public void threadStop() {
        // If the thread is in its 24-hour sleep, this wakes it at once through the
        // InterruptedException branch in run.
        interrupt();
    }

    public Vector<Object> getLock() {
        if (gnLock == null) {
            gnLock = new Vector<Object>();
        }
        return gnLock;
    }

    /**
     * Does not interrupt a running thread; it only clears the lock and makes the next getInstance
     * return a new, unstarted instance.
     */
    public void deInit() {
        if (gnLock != null) {
            gnLock.clear();
            gnLock = null;
        }
        sInstance = null;
    }

    @Override
    public void run() {
        LibDebug.e(TAG, "GNAiringDownload Thread is start!");

        // A false result from downloadGN skips the sleep, so consecutive windows are fetched back
        // to back until a call returns true.
        while (!isInterrupted()) {
            try {
                if (downloadGN())
                    Thread.sleep(86400000);
            } catch (InterruptedException e) {
                LibDebug.e(TAG, e.toString());
                // Catching the exception clears the interrupt flag. Setting it again makes the
                // while condition false, so the thread ends instead of looping.
                Thread.currentThread().interrupt();
            }
        }

        LibDebug.e(TAG, "GNAiringDownload Thread is dead!");

    }

    /**
     * Returns false after a full window has been fetched and saved for every channel. It also
     * returns false after interrupting itself when the home-network file exists. It returns true
     * when there are no channels, the start has reached the limit, or any request or parse fails.
     */
    private boolean downloadGN() {

        if (gnLock == null) {
            gnLock = new Vector<Object>();
        }

        String downFilePath = LibFileIO.getHomeNetworkRunningFilePath(mContext);
        // While this file exists, the thread interrupts itself and returns false, so run skips the
        // sleep and leaves the loop at the next check.
        if (LibFileIO.isFileExist(downFilePath)) {
            Thread.currentThread().interrupt();
            return false;
        }

        // Reads every Channel row through ActiveAndroid; with none, the thread sleeps a day before
        // it checks again.
        List<Channel> channels = new Select().from(Channel.class).execute();

        if (channels == null || channels.isEmpty()) {
            LibDebug.e(TAG, "channels == null || channels.isEmpty()");
            return true;
        }

        Calendar latest = Calendar.getInstance();
        latest.setTimeInMillis(MyPref.getInstance(mContext).getLong("latest_gn_updated_time", DateUtils.utc()));
        // Field 11 is HOUR_OF_DAY. The lenient Calendar carries the subtraction across midnight,
        // so 03:00 becomes 21:00 of the previous day.
        latest.set(11, latest.get(11) - 6);

        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(latest.getTimeInMillis());
        // The end is the start plus 23 hours, and end becomes the next stored base. Each round
        // therefore moves 17 hours with a 6-hour overlap: from stored T the window is T-6h to
        // T+17h, then T+11h to T+34h.
        end.set(11, end.get(11) + 23);

        Calendar limit = Calendar.getInstance();
        limit.setTimeInMillis(DateUtils.utc());
        // Field 5 is Calendar.DATE, and the limit is taken again from DateUtils.utc() on every
        // round.
        limit.set(5,limit.get(5)+7);//after 1week

        int limit_day = limit.get(Calendar.DATE);
        int latest_day = latest.get(Calendar.DATE);

        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(latest.getTimeInMillis());

        Calendar li = Calendar.getInstance();
        li.setTimeInMillis(limit.getTimeInMillis());

        Calendar en  = Calendar.getInstance();
        en.setTimeInMillis(end.getTimeInMillis());

        LibDebug.e(TAG, "latest DAY(DATE) " +d.get(Calendar.DATE)+ "/time " + d.get(Calendar.HOUR_OF_DAY)+ "/min " + d.get(Calendar.MINUTE));
        LibDebug.e(TAG, "limit DAY(DATE) " +li.get(Calendar.DATE)+ "/time " + li.get(Calendar.HOUR_OF_DAY)+ "/min " + li.get(Calendar.MINUTE));
        LibDebug.e(TAG, "end DAY(DATE) " +en.get(Calendar.DATE)+ "/time " + en.get(Calendar.HOUR_OF_DAY)+ "/min " + en.get(Calendar.MINUTE));

        // Stored only after every channel succeeds, so a failed window is fetched again on the
        // next round. Fetching stops once the start reaches one week ahead.
        if (latest.getTimeInMillis() >= limit.getTimeInMillis()) {
            return true;
        }

        // Every channel uses the same window. A failure at any channel returns before the stored
        // time moves, so channels already saved and broadcast in this round are fetched and saved
        // again next time.
        for (Channel channel : channels) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(ApplicationHelper.getInstance().getPgApiHostAddress() + "/");
            buffer.append(String.format("v1.1/lineups/%s/grid", channel.lineupId));
            buffer.append("?stationId=" + channel.stationId);
            buffer.append("&startDateTime=" + DateUtils.msToDate(latest.getTimeInMillis()));
            buffer.append("&endDateTime=" + DateUtils.msToDate(end.getTimeInMillis()));
            buffer.append("&imageSize=Sm");
            buffer.append("&imageAspectTV=16x9");
            buffer.append("&api_key=YOUR_API_KEY");

            // Blocking call on this thread. TextUtils.isEmpty is true for null as well as empty
            // text, and either ends the round as a failure.
            String response = MyClient.getInstance().requestSync(buffer.toString(),1,60000,RequestTag.REQUEST_TAG_NONE);
            if (TextUtils.isEmpty(response))
                return true;

            try {
                // The body must be a JSON array. Invalid text throws JSONException, and an empty
                // array also counts as a failure.
                JSONArray list = new JSONArray(response);
                if (list == null || list.length() <= 0) {
                    return true;

                }
                for (int i = 0; i < list.length(); i++) {
                    GNChannel gnChannel = new GNChannel();
                    // Set before parse because GNChannel.parse never reads lineupId from the JSON.
                    gnChannel.lineupId = channel.lineupId;
                    gnChannel.parse(list.getJSONObject(i));
                    MyData.getInstance().saveChannelNoTransaction(channel, gnChannel);
                }
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
                return true;
            }

            {
                // Sent for each channel once its entries are saved, carrying that station id, so
                // receivers can refresh it without waiting for the other channels.
                Intent intent = new Intent("UPDATED_AIRING");
                intent.putExtra("station_id", channel.stationId);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            }

        }

        // Reached only when every channel succeeded. Storing end moves the next window forward,
        // and last_gn_updated_time records DateUtils.now().
        MyPref.getInstance(mContext).putLong("latest_gn_updated_time", end.getTimeInMillis());
        MyPref.getInstance(mContext).putLong("last_gn_updated_time", DateUtils.now());

        return false;
    }

}
