/*
 * Robolectric tests that store a listings download through MyData and read it back. download()
 * saves service 101, then its bare channel, then the same channel carrying airings that airing()
 * builds as JSON. The tests check four things: how recreateAiring sorts airings into now, soon,
 * tonight and more and filters them by tab; what deleteOldData prunes; how schedules are saved,
 * looked up and deleted; and that repeated imports add no duplicate rows. Each test starts from
 * reset preferences, started hosts and emptied tables, with mBase as the current time floored to a
 * whole minute.
 */
package com.obsavel.watchair.android.mobile.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.gracenote.GNChannel;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.MyPref;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import standin.Hosts;

/** The guide as a download stores it through MyData, read back as the home screen and the schedule dialogs read it. */
@RunWith(RobolectricTestRunner.class)
public class MyDataTest {
    /**
     * One minute in milliseconds. Every time in these tests is a multiple of it, because airing()
     * floors its start to a whole minute.
     */
    private static final long MIN = 60000L;
    /** A station the listings stand-in does not know, so the tonight grid that saveChannels asks for stays empty. */
    private static final String STATION = "20001";

    /**
     * The shared MyData instance. setUp empties its tables, so no test sees rows left by another.
     */
    private final MyData mData = MyData.getInstance();
    /**
     * The current time floored to a minute. All airing offsets are counted from it.
     */
    private long mBase;

    @Before
    public void setUp() {
        // Preferences are reset first, so window settings such as ava_soon from an earlier test do
        // not carry over.
        MyPref.getInstance(null).reset();
        Hosts.start((ApplicationHelper) RuntimeEnvironment.getApplication());
        // Clears every table, so the row counts asserted later begin from zero.
        mData.deleteAllTable();
        // Integer division floors the time to the minute: 1,000,090,500 ms / 60,000 = 16,668, and
        // 16,668 × 60,000 = 1,000,080,000 ms.
        mBase = System.currentTimeMillis() / MIN * MIN;
    }

    @Test
    public void downloadedGuideFillsNowSoonTonightAndMore() throws Exception {
        // Sets a 60-minute soon window and an 18:00 start for tonight; the five airings below are
        // placed around these two values.
        MyPref.getInstance(null).putLong("ava_soon", 60 * MIN);
        MyPref.getInstance(null).putInt("ava_tonight", 18);
        // This is today at 18:00 local time. The seconds keep their current value, but airing()
        // drops them.
        Calendar evening = Calendar.getInstance();
        evening.set(Calendar.HOUR_OF_DAY, 18);
        evening.set(Calendar.MINUTE, 0);
        // A clone, so moving it to 03:00 on the next day leaves evening unchanged.
        Calendar nextMorning = (Calendar) evening.clone();
        nextMorning.add(Calendar.DAY_OF_MONTH, 1);
        nextMorning.set(Calendar.HOUR_OF_DAY, 3);
        // Old News runs from -40 to -10, so it has ended and lands in no list. Corner Shop runs
        // from -10 to +20, so it is on now. Late Talk starts within the 60-minute window. The
        // movie starts at 18:00 or at +90, whichever is later, so it stays past the soon window.
        // The 03:00 game comes after tonight.
        download(airing(mBase - 40 * MIN, 30, "Episode", "News", "adult", "Old News"),
                airing(mBase - 10 * MIN, 30, "Episode", "Sitcom", "adult", "Corner Shop"),
                airing(mBase + 30 * MIN, 30, "Show", "Talk", "adult", "Late Talk"),
                airing(Math.max(mBase + 90 * MIN, evening.getTimeInMillis()), 30, "Movie", "Drama", "adult", "The Long Road"),
                airing(nextMorning.getTimeInMillis(), 30, "Sports", "Basketball", "", "College Basketball"));
        List<Airing> now = new ArrayList<>(), soon = new ArrayList<>(), tonight = new ArrayList<>(), more = new ArrayList<>();
        // With a null tab, airings of every type (Episode, Show, Movie, Sports) are expected in
        // the lists.
        mData.recreateAiring(RuntimeEnvironment.getApplication(), now, soon, tonight, more, null);
        assertEquals(Arrays.asList("Corner Shop"), titles(now));
        assertEquals(Arrays.asList("Late Talk"), titles(soon));
        assertEquals(Arrays.asList("The Long Road"), titles(tonight));
        assertEquals(Arrays.asList("College Basketball"), titles(more));
    }

    @Test
    public void categoryTabListsOnlyItsOwnAirings() throws Exception {
        // Three airings, each with a different type, genre and audience.
        download(airing(mBase - 10 * MIN, 30, "Episode", "News", "adult", "Evening News"),
                airing(mBase + 20 * MIN, 120, "Movie", "Drama", "adult", "The Long Road"),
                airing(mBase + 140 * MIN, 30, "Episode", "Animated", "children", "Little Rockets"));
        // Each tab code, taken as it stands, is expected to list exactly one of the three airings
        // across all four sections.
        assertEquals(Arrays.asList("Evening News"), listed("5"));
        assertEquals(Arrays.asList("The Long Road"), listed("2"));
        assertEquals(Arrays.asList("Little Rockets"), listed("4"));
    }

    @Test
    public void airingsEndedADayAgoAreRemovedWithTheirProgramAndRatings() throws Exception {
        // Old News started 1,800 minutes ago and ran 60, so it ended 1,740 minutes (29 hours) ago,
        // past the 24-hour cutoff. Evening News is still on.
        download(airing(mBase - 30 * 60 * MIN, 60, "Episode", "News", "adult", "Old News"),
                airing(mBase - 10 * MIN, 30, "Episode", "News", "adult", "Evening News"));
        // as AIntro.removeDBOldData
        mData.deleteOldData(new Select().from(Airing.class).where("endTime <= " + (DateUtils.utc() - 24 * 60 * MIN)).execute());
        // Only the airing that ended recently survives the query-driven delete.
        assertEquals(Arrays.asList("Evening News"), titles(new Select().from(Airing.class).execute()));
        // Only airing rows are passed in, yet the old airing's program and rating are expected to
        // go with it, leaving one of each.
        List<Program> programs = new Select().from(Program.class).execute();
        assertEquals(1, programs.size());
        assertEquals("Evening News", programs.get(0).title);
        assertEquals(1, new Select().from(Rating.class).count());
    }

    @Test
    public void schedulesAreSavedPerTypeAndDeletedById() throws Exception {
        download(airing(mBase + 30 * MIN, 30, "Show", "Talk", "adult", "Late Talk"),
                airing(mBase + 60 * MIN, 30, "Episode", "Sitcom", "adult", "Corner Shop"));
        // Sorted by start time, so index 0 is Late Talk (+30) and index 1 is Corner Shop (+60).
        List<Airing> a = new Select().from(Airing.class).orderBy("startTime ASC").execute();
        Airing rec = a.get(0), watch = a.get(1);
        // as the program dialogs do once the box has taken the schedule
        mData.saveSchedule("rec-1", rec.serviceInformationId, "1", rec.startTime, rec.endTime);
        mData.saveSchedule("watch-1", watch.serviceInformationId, "2", watch.startTime, watch.endTime);
        assertTrue(mData.isRecording(rec.serviceInformationId, rec.startTime, rec.endTime));
        assertFalse(mData.isReservation(rec.serviceInformationId, rec.startTime, rec.endTime));
        assertEquals("watch-1", mData.getReservation(watch.serviceInformationId, watch.startTime, watch.endTime).uniqueID);

        // Only the id is given, with null service and zero times. The recording is still removed,
        // and the reservation with the other id stays.
        mData.deleteSchedule("rec-1", null, null, 0, 0);
        assertFalse(mData.isRecording(rec.serviceInformationId, rec.startTime, rec.endTime));
        assertTrue(mData.isReservation(watch.serviceInformationId, watch.startTime, watch.endTime));
    }

    @Test
    public void downloadingTheSameGuideAgainKeepsOneProgramAndRatingPerAiring() throws Exception {
        // Each title gets the same program id from airing() both times, so the second download
        // sends identical data.
        String[] guide = {airing(mBase + 30 * MIN, 30, "Show", "Talk", "adult", "Late Talk"),
                airing(mBase + 60 * MIN, 30, "Episode", "Sitcom", "adult", "Corner Shop")};
        download(guide);
        download(guide);
        // Every count stays at two, so the second import updates rows rather than adding them.
        // getAirings with a null first argument finds an airing by title alone.
        assertEquals(2, new Select().from(Airing.class).count());
        assertEquals(2, new Select().from(Program.class).count());
        assertEquals(2, new Select().from(Rating.class).count());
        assertEquals(Arrays.asList("Late Talk"), titles(mData.getAirings(null, "Late Talk")));
    }

    @Test
    public void aStationOnTwoServicesKeepsOneChannelPerServiceAcrossImports() throws Exception {
        // Two services whose channels both come from channel(), so they share STATION.
        ServiceInformation hd = new ServiceInformation(), sd = new ServiceInformation();
        hd.set_unique_id("101");
        sd.set_unique_id("102");
        for (int i = 0; i < 2; i++) { // as ChannelTask stores the lineup on each refresh
            mData.saveChannel(hd, channel(""));
            mData.saveChannel(sd, channel(""));
        }
        // Sorted by service id, so service 101 comes first.
        List<Channel> channels = new Select().from(Channel.class).orderBy("serviceInformationId ASC").execute();
        // Four saves leave two rows: one per service, not one per station or one per save.
        assertEquals(2, channels.size());
        assertEquals("101", channels.get(0).serviceInformationId);
        assertEquals("102", channels.get(1).serviceInformationId);
    }

    /** Stores the station as ChannelTask (service + channel) and then ProgramTask (grid) store it. */
    private static void download(String... airings) throws Exception {
        // The service is saved before its channel, and the bare channel (no airings) before
        // saveChannels stores the grid.
        ServiceInformation si = new ServiceInformation();
        si.set_unique_id("101");
        si.set_short_name("KCBS");
        si.set_major_channel_number("2");
        si.set_minor_channel_number("1");
        si.set_frequency("177000000");
        MyData.getInstance().saveServiceInformation(si);
        MyData.getInstance().saveChannel(si, channel(""));
        // The airing objects are joined with commas into a JSON array. saveChannels gets a mutable
        // list holding one channel.
        MyData.getInstance().saveChannels(new ArrayList<>(Collections.singletonList(
                channel(",\"airings\":[" + TextUtils.join(",", airings) + "]"))));
    }

    /** A station entry as the listings stand-in gives it. */
    private static GNChannel channel(String airings) throws Exception {
        GNChannel ch = new GNChannel();
        ch.lineupId = "USA-OTA92618";
        // The airings text goes just before the closing brace, so it must be empty or begin with a
        // comma.
        ch.parse(new JSONObject("{\"stationId\":\"" + STATION + "\",\"callSign\":\"KCBS\",\"channel\":\"2.1\"" + airings + "}"));
        return ch;
    }

    /** An airing as the listings stand-in gives it (UTC, whole minutes). */
    private static String airing(long start, int minutes, String type, String genre, String audience, String title) {
        // Minute precision with a literal Z, formatted in UTC so the Z is true whatever the
        // default zone is.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The start is floored to the minute, and the end is the start plus the given minutes. The
        // program id is SH plus the absolute hash of the title, so equal titles share a program.
        return "{\"startTime\":\"" + f.format(start / MIN * MIN) + "\",\"endTime\":\"" + f.format(start / MIN * MIN + minutes * MIN)
                + "\",\"duration\":" + minutes + ",\"channels\":[\"2.1\"],\"stationId\":\"" + STATION + "\""
                + ",\"ratings\":[{\"body\":\"USA Parental Rating\",\"code\":\"TVPG\"}],\"program\":{\"tmsId\":\"SH"
                + Math.abs(title.hashCode()) + "\",\"entityType\":\"" + type + "\",\"title\":\"" + title + "\",\"genres\":[\""
                + genre + "\"],\"audience\":\"" + audience + "\",\"preferredImage\":{\"uri\":\"assets/p1_h3_aa.png\","
                + "\"category\":\"Banner-L3\",\"primary\":\"true\"}}}";
    }

    /** Titles of every section FHome shows for the tab. */
    private List<String> listed(String tab) {
        List<Airing> now = new ArrayList<>(), soon = new ArrayList<>(), tonight = new ArrayList<>(), more = new ArrayList<>();
        mData.recreateAiring(RuntimeEnvironment.getApplication(), now, soon, tonight, more, tab);
        // The sections are joined in the order now, soon, tonight, more, so one list shows
        // everything the tab keeps.
        now.addAll(soon);
        now.addAll(tonight);
        now.addAll(more);
        return titles(now);
    }

    /**
     * Keeps list order, so the assertions check order as well as membership.
     */
    private static List<String> titles(List<Airing> airings) {
        List<String> titles = new ArrayList<>();
        for (Airing a : airings) titles.add(a.title);
        return titles;
    }
}
