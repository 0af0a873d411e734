/*
 * Sets up the box's recordings directly with box commands, then opens the recordings screen and
 * checks its lists, tabs, search, banner and delete flow. recordings() logs in, installs the box
 * and leaves one finished file, one recording in progress and one future schedule, each tagged
 * with userparams from params(). openRecordings() must run after it, so that the screen's first
 * load sees that state. Lists are read with count(), and later changes made on the box must show
 * up in the open screen without reopening it.
 */
package com.obsavel.watchair.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsavel.watchair.android.mobile.adapter.AdapterXMLAiring;
import com.obsavel.watchair.android.mobile.utils.DateUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The recordings screen over what the box holds, as any phone of the household left it. */
@RunWith(RobolectricTestRunner.class)
public class FRecordingTest {
    /**
     * Used both for an airing's length in params and for the offsets of the three recordings.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    @Rule
    public final TestRule mCleanUp = TestUtil.cleanUp();

    private AMain mMain;

    /** The userparams the app writes for an airing (ProtocolUtils.toJson): station, channel and programme. */
    private static String params(String station, String title, String entityType, long start) throws Exception {
        // entityType differs for each recording (Episode, Movie, Show), and the Movie tab test
        // tells them apart by it.
        JSONObject program = new JSONObject().put("title", title).put("entityType", entityType)
                .put("preferredImage", new JSONObject().put("uri", "assets/p1_h3_aa.png"));
        // The end time is the start plus one hour, matching the duration of 60.
        JSONObject airing = new JSONObject().put("startTime", DateUtils.msToDate(start)).put("endTime", DateUtils.msToDate(start + HOUR))
                .put("duration", 60).put("program", program);
        // The whole array is URL-encoded because it is sent as the userparams query value; the
        // channel is always 2.1, which the banner test expects as Ch2.1.
        return URLEncoder.encode(new JSONArray().put(new JSONObject().put("stationId", station).put("channel", "2.1")
                .put("airings", new JSONArray().put(airing))).toString(), "UTF-8");
    }

    /** Another phone recorded the news and records a film now; a quiz show is scheduled for later. */
    private void recordings() throws Exception {
        // An address built from nanoTime gives each test its own account.
        TestUtil.logIn("recs-" + System.nanoTime() + "@example.com");
        TestUtil.installBox();
        // now is in milliseconds, while the schedule times below are in seconds, hence now / 1000.
        long now = DateUtils.utc();
        TestUtil.box("startstreamingdata&uniqueid=102");
        // The prefix is the title cut to ten characters plus three dots: "Evening News" becomes
        // "Evening Ne...", which the delete test looks for in the file list.
        TestUtil.box("startrecording&mediapath=data&duration=600&fileprefix=" + URLEncoder.encode("Evening Ne...", "UTF-8") // as the app names it
                + "&userparams=" + params("10102", "Evening News", "Episode", now - HOUR));
        // Stopping 102 turns the news into a finished file, while 101 is left recording.
        TestUtil.box("stoprecording&uniqueid=102");
        TestUtil.box("startstreamingdata&uniqueid=101");
        TestUtil.box("startrecording&mediapath=data&duration=600&fileprefix=Road_&userparams=" + params("10101", "The Long Road", "Movie", now));
        // The schedule runs from now + 2 h to now + 3 h: with now / 1000 = 1,000,000 s, that is
        // 1,007,200 to 1,010,800.
        TestUtil.box("addschedule&uniqueid=103&type=1&startutctime=" + (now / 1000 + 7200) + "&stoputctime=" + (now / 1000 + 10800)
                + "&mediapath=data&userparams=" + params("10103", "Quiz Night", "Show", now + 2 * HOUR));
    }

    private int count(int list) {
        // The adapter cast assumes the id names a list backed by AdapterXMLAiring.
        return ((AdapterXMLAiring) ((RecyclerView) mMain.findViewById(list)).getAdapter()).getItemCount();
    }

    private void openRecordings() {
        // A new AMain is built each time, so the screen reads the box state that is already set
        // up.
        mMain = Robolectric.buildActivity(AMain.class).setup().get();
        mMain.findViewById(R.id.nav_recording).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsFilesRecordingsAndSchedulesByTabAndSearchAndFollowsTheBox() throws Exception {
        recordings();
        openRecordings();
        // One entry per list: the stopped news file, the film being recorded and the quiz
        // schedule.
        TestUtil.waitFor(() -> count(R.id.watch_now_list) == 1 && count(R.id.recording_now_list) == 1
                && count(R.id.recording_later_list) == 1);
        RecyclerView watchNow = (RecyclerView) mMain.findViewById(R.id.watch_now_list);
        // Advancing the looper by 100 ms lets the list lay out its children before the first one
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ImageView artwork = (ImageView) watchNow.getChildAt(0).findViewById(R.id.image);
        assertEquals(R.drawable.intro_logo, shadowOf(artwork.getDrawable()).getCreatedFromResId()); // not activated

        TestUtil.box("stoprecording&force=1&uniqueid=101"); // the other phone stops the film
        // Once stopped, the film moves from recording now to watch now in the open screen; the
        // condition must hold within 1 s.
        TestUtil.waitFor(Duration.ofSeconds(1), () -> count(R.id.watch_now_list) == 2 && count(R.id.recording_now_list) == 0);

        ((ViewGroup) mMain.findViewById(R.id.tabs)).getChildAt(3).performClick(); // Movie
        // Under the fourth tab only the film remains, and the quiz schedule is filtered out.
        assertEquals(1, count(R.id.watch_now_list));
        assertEquals(0, count(R.id.recording_later_list));

        ((ViewGroup) mMain.findViewById(R.id.tabs)).getChildAt(0).performClick();
        TextView keyword = (TextView) mMain.findViewById(R.id.keyword);
        keyword.setText("Quiz");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Only the quiz schedule matches "Quiz", and the search container becomes visible.
        assertEquals(1, count(R.id.search_list));
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.search_container).getVisibility());
    }

    @Test
    public void aSearchResultShowsItsScheduleInTheBanner() throws Exception {
        recordings();
        openRecordings();
        TestUtil.waitFor(() -> count(R.id.recording_later_list) == 1);
        TextView keyword = (TextView) mMain.findViewById(R.id.keyword);
        keyword.setText("Quiz");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView search = (RecyclerView) mMain.findViewById(R.id.search_list);
        // Lets the search list lay out so that getChildAt(0) returns a view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        search.getChildAt(0).performClick();
        TextView status = (TextView) mMain.findViewById(R.id.banner).findViewById(R.id.banner_status_message);
        // The banner status starts with Ch and the channel from userparams, 2.1.
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Ch2.1 "));
    }

    @Test
    public void theLastScheduleRemovedOnTheBoxLeavesRecordingLater() throws Exception {
        recordings();
        openRecordings();
        TestUtil.waitFor(() -> count(R.id.recording_later_list) == 1);
        // The greedy leading .* makes the capture take the last UniqueID in the reply; there is a
        // single schedule here, so it is that one.
        String id = TestUtil.box("getschedulelist").replaceAll("(?s).*<UniqueID>([^<]*)<.*", "$1");
        TestUtil.box("removeschedule&uniqueid=" + id); // another phone cancels it
        // The screen must notice the removal made on the box within 1 s, with nothing reopened.
        TestUtil.waitFor(Duration.ofSeconds(1), () -> count(R.id.recording_later_list) == 0);
    }

    @Test
    public void awayFromTheHomeNetworkItAsksToJoinIt() throws Exception {
        recordings();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi shadow reports a network named Cafe, while the expected dialog names MyHome as
        // the network to join.
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("Cafe".getBytes(StandardCharsets.UTF_8)).build());
        openRecordings();
        String join = mMain.getString(R.string.network_connect_wifi_error, "MyHome");
        TestUtil.waitFor(() -> join.equals(TestUtil.dialogDesc()));
        // The list stays empty off the home network even though the box holds a file.
        assertEquals(0, count(R.id.watch_now_list));
    }

    @Test
    public void deletesAFinishedRecordingAfterAsking() throws Exception {
        recordings();
        openRecordings();
        TestUtil.waitFor(() -> count(R.id.watch_now_list) == 1);
        // On a finished file, the banner's recording button asks before deleting it.
        mMain.findViewById(R.id.banner).findViewById(R.id.recording).performClick(); // the banner shows the first file
        // The dialog names the programme title from userparams, not the shortened file name.
        TestUtil.waitFor(() -> mMain.getString(R.string.are_you_sure_you_want_to_delete, "Evening News").equals(TestUtil.dialogDesc()));
        TestUtil.clickDialogButton(R.string.title_cancel);
        // Cancel keeps the file on the box.
        assertTrue(TestUtil.box("getpvrfilelist").contains("<Name>Evening Ne..."));

        mMain.findViewById(R.id.banner).findViewById(R.id.recording).performClick();
        // Any dialog will do here, since the confirmation text was already checked above.
        TestUtil.waitFor(() -> TestUtil.dialogDesc() != null);
        TestUtil.clickDialogButton(R.string.title_ok);
        TestUtil.waitFor(() -> count(R.id.watch_now_list) == 0);
        assertFalse(TestUtil.box("getpvrfilelist").contains("<Name>Evening Ne..."));
    }
}
