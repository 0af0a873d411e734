/*
 * Opens the guide grid from AMain and reads its EPGData through the EPG view's private mData
 * field. Taps are made at coordinates computed from the grid's fixed dimensions, and their effect
 * is read from the banner title, with the category tab deciding which cells react. One test sizes
 * the screen as a phone to check that the banner picture leaves room for the lists below it.
 * Another stops the guide extension, starts AMain again, and watches local broadcasts and the
 * stored update time until the guide reaches a week ahead.
 */
package com.obsavel.watchair.android.mobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.epg.EPG;
import com.obsavel.watchair.android.mobile.epg.EPGData;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.MyPref;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The TV guide grid on the stored guide, under the banner, and the guide's extension that AMain starts. */
@RunWith(RobolectricTestRunner.class)
public class FTVScheduleTest {
    private static final long DAY = 86400000L;

    @Rule
    public final TestRule mCleanUp = TestUtil.cleanUp();

    private AMain mMain;

    @Before
    public void setUp() throws Exception {
        mMain = TestUtil.mainWithGuide("grid");
    }

    private EPGData openGrid(AMain main) throws Exception {
        main.findViewById(R.id.nav_tv_schedule).performClick();
        // Idling lets the switch to the grid finish before the EPG view is looked up.
        shadowOf(getMainLooper()).idle();
        EPG epg = (EPG) main.findViewById(R.id.epg);
        // mData stays null until the grid has its data, so the field is polled until it is set.
        TestUtil.waitFor(() -> ReflectionHelpers.getField(epg, "mData") != null);
        return ReflectionHelpers.getField(epg, "mData");
    }

    /** Taps the grid at the time now in the first channel's row (72 dp channel column, 16 dp time bar, 3 dp a minute). */
    private void tapNowInFirstRow() {
        EPG epg = (EPG) mMain.findViewById(R.id.epg);
        float dp = mMain.getResources().getDisplayMetrics().density;
        long now = DateUtils.utc();
        // x is the channel column plus the minutes past the last half-hour mark at 3 dp each, plus
        // 1 dp into the cell: at 10:17 that is 72 + 17 × 3 + 1 = 124 dp, scaled by density.
        float x = (72 + now % (30 * 60000L) / 60000L * 3 + 1) * dp;
        // y is the time bar plus half of a 36 dp row, which is 34 dp and lands in the middle of
        // the first channel.
        float y = (16 + 36 / 2) * dp;
        long t = SystemClock.uptimeMillis();
        epg.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point, 50 ms apart, make a single tap.
        epg.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    private void selectTab(String tab) {
        ViewGroup tabs = (ViewGroup) mMain.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Tabs are matched by tag; a tag with no matching tab clicks nothing.
            if (tab.equals(tabs.getChildAt(i).getTag())) tabs.getChildAt(i).performClick();
        }
    }

    private static long lastEnd(List<Airing> airings) {
        // This needs a non-empty list; the grid tests give every channel airings.
        return airings.get(airings.size() - 1).endTime;
    }

    private String bannerTitle() {
        return ((TextView) mMain.findViewById(R.id.banner_title)).getText().toString();
    }

    @Test
    public void theGridHoldsTheChannelsAndTheirAiringsAndATapPutsOneInTheBanner() throws Exception {
        EPGData grid = openGrid(mMain);
        // The stored guide has four channels, in the major order below.
        assertEquals(4, grid.getChannelCount());
        String[] majors = {"2", "4", "7", "11"};
        long now = DateUtils.utc();
        for (int i = 0; i < 4; i++) {
            assertEquals(majors[i], grid.getChannel(i).major_channel);
            List<Airing> airings = grid.getEvents(i);
            // Each channel's first event is the one on now.
            assertTrue(airings.get(0).startTime <= now && now < airings.get(0).endTime);
        }

        Airing onNow = grid.getEvents(0).get(0);
        // (tab + 1) % 6 gives a different tag: tab 2 gives 3, and tab 5 wraps to 0.
        selectTab(String.valueOf((onNow.tab + 1) % 6)); // another category: its cell is not shown, nor tapped
        String before = bannerTitle();
        tapNowInFirstRow();
        // An unchanged banner shows that the cell of the hidden category did not react.
        assertEquals(before, bannerTitle());

        selectTab(String.valueOf(onNow.tab));
        tapNowInFirstRow();
        // The title is the channel, major.minor, followed by the programme title.
        assertEquals("2.1 " + onNow.title, bannerTitle());
    }

    /** Waits until the shown banner has its programme's picture and the screen is laid out with it. */
    private void waitForBannerPicture() throws Exception {
        TestUtil.waitFor(Duration.ofMillis(100), () -> {
            ImageView picture = (ImageView) mMain.findViewById(R.id.banner_image);
            // A root that requests no layout means the picture's arrival has already been laid
            // out.
            return picture != null && picture.getDrawable() != null && !picture.getRootView().isLayoutRequested();
        });
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void onAPhoneTheBannerPictureLeavesRoomForHomesRowsAndTheGrid() throws Exception {
        waitForBannerPicture();
        // getGlobalVisibleRect returns false when the view has no part on screen.
        assertTrue("Home's first row is on screen", mMain.findViewById(R.id.available_now_list).getGlobalVisibleRect(new Rect()));

        openGrid(mMain);
        waitForBannerPicture();
        assertTrue("the grid has a height", mMain.findViewById(R.id.epg).getHeight() > 0);
    }

    @Test
    public void theExtensionAddsTheWeekAheadAndTheGridTakesIt() throws Exception {
        Set<Long> updated = ConcurrentHashMap.newKeySet();
        LocalBroadcastManager.getInstance(mMain).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each UPDATED_AIRING broadcast carries the station it refreshed; -1 stands for a
                // broadcast without one.
                updated.add(intent.getLongExtra("station_id", -1));
            }
        }, new IntentFilter("UPDATED_AIRING"));

        // The thread started by the first AMain found no guide; the app's next start finds the stored one.
        TestUtil.stopGuideExtension();
        // A second AMain, started after the first one's extension was stopped, begins a new
        // extension over the stored guide.
        AMain next = Robolectric.buildActivity(AMain.class).setup().get();
        EPGData grid = openGrid(next);
        // Before the extension has run, the first channel's guide ends within one day.
        assertTrue(lastEnd(grid.getEvents(0)) < DateUtils.utc() + DAY);
        // Polls up to 100 times, 500 ms apart (about 50 s at most), until the stored
        // latest_gn_updated_time reaches seven days ahead; idling in each round delivers what was
        // posted to the main thread.
        for (int i = 0; i < 100 && MyPref.getInstance(null).getLong("latest_gn_updated_time", 0L) < DateUtils.utc() + 7 * DAY; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(500);
        }
        // One more idle delivers anything posted after the last check.
        shadowOf(getMainLooper()).idle();

        // All four stations, 10101 to 10104, must have broadcast an update.
        assertEquals(Set.of(10101L, 10102L, 10103L, 10104L), updated);
        for (int i = 0; i < grid.getChannelCount(); i++) {
            // Every channel now runs past six days ahead in the grid that was already open.
            assertTrue(lastEnd(grid.getEvents(i)) > DateUtils.utc() + 6 * DAY);
        }
    }
}
