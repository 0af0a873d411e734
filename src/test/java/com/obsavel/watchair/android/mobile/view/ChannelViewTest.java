/*
 * Checks the channel settings page of the main activity: the stored guide, the update button, the
 * overview texts and the antenna power selector. Before every test, setUp builds the activity with
 * TestUtil.mainWithGuide("guide"), and TestUtil.cleanUp runs as a rule around each test. Results
 * are read from the ActiveAndroid tables, from MyPref and from replies to box commands such as
 * getlnamode. Background work is awaited with TestUtil.waitFor, or by idling the main looper after
 * a fixed sleep.
 */
package com.obsavel.watchair.android.mobile.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.obsavel.watchair.android.mobile.AMain;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.TestUtil;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.Channel;
import com.obsavel.watchair.android.mobile.db.Lineup;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.MyPref;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Settings > Channel > update channel guide, for the stored postal code and the box's channels. */
@RunWith(RobolectricTestRunner.class)
public class ChannelViewTest {
    @Rule
    public final TestRule mCleanUp = TestUtil.cleanUp();

    /**
     * Built fresh by setUp for each test; the tests open tab 2 of it.
     */
    private AMain mMain;

    @Before
    public void setUp() throws Exception {
        mMain = TestUtil.mainWithGuide("guide");
    }

    @Test
    public void theGuideOfThePostalCodeIsStoredOnTheBoxChannels() {
        List<Lineup> lineups = new Select().from(Lineup.class).execute();
        assertEquals(1, lineups.size()); // the OTA lineup of 92618; its cable lineup is left out
        assertEquals("USA-OTA92618", lineups.get(0).lineupId);

        List<Channel> channels = new Select().from(Channel.class).orderBy("stationId").execute();
        assertEquals(4, channels.size());
        // Channels are ordered by stationId, so index i pairs station 10101+i with service id
        // 101+i and the i-th major number; for example, i = 3 expects station 10104, service id
        // 104 and major 11.
        String[] majors = {"2", "4", "7", "11"};
        long now = DateUtils.utc();
        for (int i = 0; i < 4; i++) {
            Channel c = channels.get(i);
            assertEquals(majors[i], c.major_channel);
            assertEquals(String.valueOf(101 + i), c.serviceInformationId);
            assertEquals(Long.valueOf(10101 + i), c.stationId);
            // The airing on now is the row whose half-open span, startTime up to but not including
            // endTime, holds the current UTC time. executeSingle takes one such row, and its
            // service id must match the channel's.
            Airing onNow = new Select().from(Airing.class).where("channelId = ? AND startTime <= ? AND endTime > ?",
                    c.getId(), now, now).executeSingle();
            assertEquals(c.serviceInformationId, onNow.serviceInformationId);
        }
        // A positive stored time shows that the guide update recorded when it ran.
        assertTrue(MyPref.getInstance(null).getLong("last_gn_updated_time", 0L) > 0);
    }

    @Test
    public void withNoStoredListAndNoChannelsOnTheBoxTheGuideIsKept() throws Exception {
        // With the stored service list removed and the box's list erased, the update has no
        // channels to go on.
        MyPref.getInstance(null).removePref(mMain, "serviceList");
        TestUtil.box("stopscan&eraseservicelist=1");
        // Read before the click so that the test can show the update time did not move.
        long updated = MyPref.getInstance(null).getLong("last_gn_updated_time", 0L);

        TestUtil.settingsTab(mMain, 2);
        mMain.findViewById(R.id.update_channel_guide).performClick();
        // Idling runs the posted click work, so the loading dialog is already showing when it is
        // fetched.
        shadowOf(getMainLooper()).idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The dialog closing marks the end of the update; only then are the four channels and the
        // unchanged time checked.
        TestUtil.waitFor(() -> !loading.isShowing());
        assertEquals(4, new Select().from(Channel.class).count());
        assertEquals(updated, (long) MyPref.getInstance(null).getLong("last_gn_updated_time", 0L));
    }
    /** The overview (channels the box scanned, channels in the guide, postal code) and antenna power (LNA mode) to the box. */
    @Test
    public void overviewShowsTheBoxAndGuideAndAntennaPowerGoesToTheBox() throws Exception {
        TestUtil.settingsTab(mMain, 2);
        // Counts the box's channels by splitting on the opening tag, which gives one more piece
        // than there are tags; three tags give four pieces, so 3.
        int scanned = TestUtil.box("getserviceinformationlist").split("<ServiceInformation>").length - 1;
        TextView channels = mMain.findViewById(R.id.scan_again_desc);
        TestUtil.waitFor(() -> channels.getText().toString().equals(mMain.getString(R.string.totally_scanned_channels_s, scanned)));
        assertEquals(mMain.getString(R.string.current_location) + "92618",
                ((TextView) mMain.findViewById(R.id.update_postal_code_desc)).getText().toString());
        assertEquals(mMain.getString(R.string.currently_active_channel_lineup_s, 4),
                ((TextView) mMain.findViewById(R.id.update_lineup_desc)).getText().toString());

        Spinner power = mMain.findViewById(R.id.antenna_power);
        TestUtil.waitFor(() -> power.getVisibility() == View.VISIBLE);
        // Keeps only the single digit inside the LNAMode tag; the pattern matches one digit, 0 to
        // 9.
        int lna = Integer.parseInt(TestUtil.box("getlnamode").replaceAll(".*<LNAMode>(\\d)<.*", "$1"));
        assertEquals(lna, power.getSelectedItemPosition());
        // Steps to the next of three modes with wrap-around: 0 gives 1, 1 gives 2 and 2 gives 0,
        // so the new selection differs from the current one.
        int other = (lna + 1) % 3;
        power.setSelection(other);
        // The box's reply changing to the new mode shows that the spinner's choice reached the
        // box.
        TestUtil.waitFor(() -> TestUtil.box("getlnamode").contains("<LNAMode>" + other + "<"));
    }

    /** The overview and antenna power with the box away (its requests fail at once): no channel count and no antenna power to offer. */
    @Test
    public void withTheBoxAwayNothingIsOffered() throws Exception {
        ApplicationHelper.getInstance().setNeoIp("127.0.0.250"); // nothing answers there
        TestUtil.settingsTab(mMain, 2);
        // The fixed second lets the failing requests finish before the looper is idled and the
        // texts are read.
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idle();
        // The count text is formatted with an empty string because no channel list came back.
        assertEquals(mMain.getString(R.string.totally_scanned_channels, ""),
                ((TextView) mMain.findViewById(R.id.scan_again_desc)).getText().toString());
        assertEquals(View.INVISIBLE, mMain.findViewById(R.id.antenna_power).getVisibility());
    }
}
