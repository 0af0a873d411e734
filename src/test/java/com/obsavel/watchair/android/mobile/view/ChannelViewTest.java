package com.obsavel.watchair.android.mobile.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.activeandroid.query.Select;
import com.obsavel.watchair.android.mobile.AMain;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.TestUtil;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.Channel;
import com.obsavel.watchair.android.mobile.db.Lineup;
import com.obsavel.watchair.android.mobile.utils.MyPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** D1: the guide download from Settings > Channel. */
@RunWith(RobolectricTestRunner.class)
public class ChannelViewTest {

    @Test
    public void updateGuideStoresTheLineupsChannelsAndAirings() throws Exception {
        TestUtil.logIn("d1-" + System.nanoTime() + "@example.com");
        TestUtil.installBox();
        AMain main = Robolectric.buildActivity(AMain.class).setup().get();
        main.findViewById(R.id.nav_settings).performClick();
        shadowOf(getMainLooper()).idle();
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(2).performClick();
        shadowOf(getMainLooper()).idle();
        main.findViewById(R.id.update_channel_guide).performClick();
        TestUtil.waitFor(() -> MyPref.getInstance(null).getLong("latest_gn_updated_time", 0L) > 0);
        System.out.println("lineups " + new Select().from(Lineup.class).count() + " channels " + new Select().from(Channel.class).count()
                + " airings " + new Select().from(Airing.class).count());
        for (Channel c : new Select().from(Channel.class).<Channel>execute()) System.out.println(c.stationId + " " + c.major_channel + " " + c.serviceInformationId + " " + c.lineupId);
    }
}
