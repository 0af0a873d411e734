/*
 * A started Service that fills the program guide on a worker thread and then stops itself.
 * onCreate starts a thread that calls downloadGN until it returns true, then calls stopSelf. Each
 * false result is one finished window, saved for every stored Channel through MyData, with
 * progress kept in MyPref under latest_gn_updated_time. The window logic follows GNAiringDownload,
 * but each window starts one hour before the stored time, the limit is two weeks ahead, and a true
 * result ends the service instead of sleeping. onBind returns null, so the service cannot be
 * bound.
 */
package com.obsavel.watchair.android.mobile.gracenote;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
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
import com.obsavel.watchair.android.mobile.utils.LogFunc;
import com.obsavel.watchair.android.mobile.utils.MyPref;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GNProcedure extends Service
{
    private static final String TAG = "GNProcedure";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LibDebug.e(TAG, "onService() => onCreate ()");
        // A new thread for each onCreate. The loop has no pause, so windows are fetched back to
        // back. Any true result ends the run, including a network or parse failure, and the next
        // service start resumes from the stored time.
        Thread st = new Thread(new Runnable() {
            @Override
            public void run()
            {
                do
                {
                    LibDebug.d(TAG, "GraceNote Download~");
                } while ( false == downloadGN() );
                LibDebug.e(TAG, "onService() => run BREAK!");
                LibDebug.e(TAG, "onService() => Service Stop");
                // Called from the worker thread; it ends this started service, after which
                // onDestroy runs.
                stopSelf();
            }
        });
        st.start();
    }

    /**
     * Returns false only when the window was fetched and saved for every channel. It returns true
     * for no channels, a start at or past the limit, or any failed request or parse.
     */
    private boolean downloadGN()
    {
        List<Channel> channels = new Select().from(Channel.class).execute();

        if (channels == null || channels.isEmpty())
        {
            LogFunc.e("channels == null || channels.isEmpty()");
            return true;
        }

        Calendar latest = Calendar.getInstance();
        latest.setTimeInMillis(MyPref.getInstance(getApplicationContext()).getLong("latest_gn_updated_time", DateUtils.utc()));
        // Field 11 is HOUR_OF_DAY. The one-hour step back plus the 23-hour end below moves each
        // round 22 hours: from stored T the window is T-1h to T+22h, then T+21h to T+44h.
        latest.set(11, latest.get(11) - 1);

        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(latest.getTimeInMillis());
        end.set(11, end.get(11) + 23);

        Calendar limit = Calendar.getInstance();
        limit.setTimeInMillis(DateUtils.utc());

        // Field 5 is Calendar.DATE; the limit is taken again from DateUtils.utc() on every call.
        limit.set(5,limit.get(5)+14);//after 2 weeks

        int limit_day = limit.get(Calendar.DATE);
        int latest_day = latest.get(Calendar.DATE);

        LibDebug.e(TAG, "latest " + latest.getTimeInMillis() + "   limit " + limit.getTimeInMillis());


        Calendar d = Calendar.getInstance();
        d.setTimeInMillis(latest.getTimeInMillis());

        Calendar li = Calendar.getInstance();
        li.setTimeInMillis(limit.getTimeInMillis());

        Calendar en  = Calendar.getInstance();
        en.setTimeInMillis(end.getTimeInMillis());

        LibDebug.e(TAG, "latest DAY(DATE) " +d.get(Calendar.DATE)+ "/time " + d.get(Calendar.HOUR_OF_DAY)+ "/min " + d.get(Calendar.MINUTE));
        LibDebug.e(TAG, "limit DAY(DATE) " +li.get(Calendar.DATE)+ "/time " + li.get(Calendar.HOUR_OF_DAY)+ "/min " + li.get(Calendar.MINUTE));
        LibDebug.e(TAG, "end DAY(DATE) " +en.get(Calendar.DATE)+ "/time " + en.get(Calendar.HOUR_OF_DAY)+ "/min " + en.get(Calendar.MINUTE));


        // Stored only after every channel succeeds, so a failed window is fetched again on the next
        // start. With the two-week limit, a first run from the default start covers 16 windows.
        if (latest.getTimeInMillis() >= limit.getTimeInMillis())
        {
            return true;
        }

        // All channels share one window. A failure at any channel returns before the stored time
        // moves, so channels already saved in this round are fetched again on the next start.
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

            // Blocking call on the worker thread; a null or empty response ends the loop and stops
            // the service.
            String response = MyClient.getInstance().requestSync(buffer.toString(), 1,60000,RequestTag.REQUEST_TAG_NONE);
            if (TextUtils.isEmpty(response))
                return true;

            try {
                JSONArray list = new JSONArray(response);
                if (list == null || list.length() <= 0) {
                    return true;


                }
                for (int i = 0; i < list.length(); i++)
                {
                    GNChannel gnChannel = new GNChannel();
                    // Set before parse because GNChannel.parse does not read lineupId from the
                    // JSON.
                    gnChannel.lineupId = channel.lineupId;
                    gnChannel.parse(list.getJSONObject(i));
                    MyData.getInstance().saveChannelNoTransaction(channel, gnChannel);
                }
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
                return true;
            }

            {
                // Sent for each channel right after its entries are saved, so receivers can
                // refresh that station while the other channels are still loading.
                Intent intent = new Intent("UPDATED_AIRING");
                intent.putExtra("station_id", channel.stationId);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            }

        }

        // Reached only when every channel succeeded. Storing end moves the next window forward,
        // and last_gn_updated_time records DateUtils.now().
        MyPref.getInstance(getApplicationContext()).putLong("latest_gn_updated_time", end.getTimeInMillis());
        MyPref.getInstance(getApplicationContext()).putLong("last_gn_updated_time", DateUtils.now());

        return false;
    }

    @Override
    public void onLowMemory() {
        // Asks the runtime for a garbage collection before passing the callback to the superclass.
        System.gc();
        super.onLowMemory();

    }

    @Override
    public void onDestroy() {
        // Asks for a garbage collection before the superclass teardown.
        System.gc();
        super.onDestroy();
    }
}
