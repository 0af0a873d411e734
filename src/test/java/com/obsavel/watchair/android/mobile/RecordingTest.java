/*
 * Exercises recording from the main screen's banner and from the player: what is on now, future
 * airings, cancellation, clashing schedules, a channel used elsewhere, a full storage device and a
 * channel the box lost. Each test begins with home(), which builds AMain on a stored guide and
 * waits until the banner's recording button is visible. Results are checked in three places: the
 * box's status, file and schedule lists through TestUtil.box, the app's Schedule table through
 * ActiveAndroid queries, and the account's reservations through reserves().
 */
package com.obsavel.watchair.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.obsavel.watchair.android.mobile.adapter.AdapterAiring;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.PreferredImage;
import com.obsavel.watchair.android.mobile.db.Schedule;
import com.obsavel.watchair.android.mobile.dialog.NeoNewConflict;
import com.obsavel.watchair.android.mobile.dialog.NeoNewResolve;
import com.obsavel.watchair.android.mobile.gracenote.GNUtils;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.xml.web.ReserveGetParam;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** Record, schedule and cancel from the main screen's banner. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Looked for in getstatusall after a recording starts; the Status 0 form is checked after it
     * stops.
     */
    private static final String RECORDING = "<RecordingStatus><Status>1<";

    @Rule
    public final TestRule mCleanUp = TestUtil.cleanUp();

    private AMain mMain;

    /** Home on a set-up box whose guide the app has stored; the banner shows the first airing on now. */
    private void home() throws Exception {
        mMain = TestUtil.mainWithGuide("rec");
        // The button may not exist yet, hence the null check before its visibility.
        TestUtil.waitFor(() -> banner(R.id.recording) != null && banner(R.id.recording).getVisibility() == View.VISIBLE);
    }

    private View banner(int id) {
        // The lookup is scoped to the banner because the player also has a view with
        // R.id.recording.
        return mMain.findViewById(R.id.banner).findViewById(id);
    }

    @Test
    public void recordsWhatIsOnNowAndStopsIt() throws Exception {
        home();
        banner(R.id.recording).performClick();
        // A null background is ruled out first, since the shadow needs a drawable to report its
        // resource id.
        TestUtil.waitFor(() -> banner(R.id.recording).getBackground() != null
                && shadowOf(banner(R.id.recording).getBackground()).getCreatedFromResId() == R.drawable.recording);
        assertTrue(TestUtil.box("getstatusall").contains(RECORDING));

        banner(R.id.recording).performClick();
        TestUtil.waitFor(() -> TestUtil.box("getstatusall").contains("<RecordingStatus><Status>0<")); // a file while recording too
        // Stopping leaves a file on the data media.
        assertTrue(TestUtil.box("getpvrfilelist").contains("<MediaPath>data<"));
    }

    /** A programme the guide has no picture for: the airing the box keeps with the recording still reads back. */
    @Test
    public void recordsAProgrammeWithoutAPictureWithUserParamsTheAppReadsBack() throws Exception {
        home();
        // Deleting every PreferredImage row leaves the airing with no picture before it is
        // recorded.
        new Delete().from(PreferredImage.class).execute();
        banner(R.id.recording).performClick();
        TestUtil.waitFor(() -> TestUtil.box("getstatusall").contains(RECORDING));
        // The greedy patterns capture from the last opening UserParams tag to the last closing
        // one, then undo the XML escapes; &amp; goes last so that "&amp;lt;" becomes "&lt;" and
        // not "<".
        String params = TestUtil.box("getstatusall").replaceAll("(?s).*<UserParams>(.*)</UserParams>.*", "$1")
                .replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        // The params text is the failure message if userParamToAiring returns null.
        assertNotNull(params, GNUtils.userParamToAiring(params));
    }

    @Test
    public void recordsFromThePlayerAndStops() throws Exception {
        home();
        APlayer player = TestUtil.playLive(mMain);
        // Recording from the player needs both playback and a shown recording button.
        TestUtil.waitFor(() -> TestUtil.playing(player) && player.findViewById(R.id.recording).isShown()); // record what it plays
        ImageView record = (ImageView) player.findViewById(R.id.recording);
        // The player's button shows its state through its image drawable, while the banner uses
        // its background.
        record.performClick();
        TestUtil.waitFor(() -> shadowOf(record.getDrawable()).getCreatedFromResId() == R.drawable.recording);
        assertTrue(TestUtil.box("getstatusall").contains(RECORDING));

        record.performClick();
        // Both must hold: the file exists on data and the status has gone back to 0.
        TestUtil.waitFor(() -> TestUtil.box("getpvrfilelist").contains("<MediaPath>data<")
                && TestUtil.box("getstatusall").contains("<RecordingStatus><Status>0<"));
    }

    @Test
    public void aChannelInUseElsewhereAsksBeforeForcing() throws Exception {
        home();
        recordWhileAnotherPhoneWatches();

        // OK on the question forces the tune, so recording starts even though another phone
        // watches.
        TestUtil.clickDialogButton(R.string.ok);
        TestUtil.waitFor(() -> TestUtil.box("getstatusall").contains(RECORDING));
    }

    /** Another phone watches 11.1 and the user records from Home's banner; waits until the app asks before forcing. */
    private String recordWhileAnotherPhoneWatches() throws Exception {
        TestUtil.box("startstreamingdata&uniqueid=104"); // another phone watches 11.1
        banner(R.id.recording).performClick();
        String asked = mMain.getString(R.string.there_is_already_another_channel_desc);
        // The question's text is returned so the caller can wait for the same dialog again.
        TestUtil.waitFor(() -> asked.equals(TestUtil.dialogDesc()));
        return asked;
    }

    @Test
    public void aForcedRecordingDoesNotForceTheNextOne() throws Exception {
        home();
        String asked = recordWhileAnotherPhoneWatches();
        TestUtil.clickDialogButton(R.string.ok);
        TestUtil.waitFor(() -> banner(R.id.recording).getBackground() != null
                && shadowOf(banner(R.id.recording).getBackground()).getCreatedFromResId() == R.drawable.recording);
        banner(R.id.recording).performClick();
        // The first recording is stopped before the second round, so only the new request is
        // tested.
        TestUtil.waitFor(() -> TestUtil.box("getstatusall").contains("<RecordingStatus><Status>0<"));

        TestUtil.box("startstreamingdata&uniqueid=104&force=1"); // the other phone watches 11.1 again
        banner(R.id.recording).performClick();
        TestUtil.waitFor(() -> asked.equals(TestUtil.dialogDesc()));
        // After the question comes up again nothing is recording, so the earlier OK did not carry
        // over.
        assertFalse(TestUtil.box("getstatusall").contains(RECORDING));
    }

    @Test
    public void aFullDefaultDeviceStopsARecordingUnlessStorageIsAutomatic() throws Exception {
        home();
        TestUtil.settingsTab(mMain, 4); // Storage: automatic off, the small SD card as the default device
        AppCompatSpinner devices = (AppCompatSpinner) mMain.findViewById(R.id.devices);
        // Before enabling, the spinner lists only "Auto".
        TestUtil.waitFor(() -> devices.getCount() == 1); // "Auto"
        mMain.findViewById(R.id.enable).performClick();
        // Enabling adds the device, and index 1 selects it instead of Auto.
        TestUtil.waitFor(() -> devices.getCount() == 2);
        devices.setSelection(1);
        mMain.findViewById(R.id.nav_home).performClick();
        TestUtil.waitFor(() -> banner(R.id.recording) != null && banner(R.id.recording).getVisibility() == View.VISIBLE);
        banner(R.id.recording).performClick();
        String full = mMain.getString(R.string.there_is_not_enough_storage_space);
        // The full device refuses the recording with a dialog.
        TestUtil.waitFor(() -> full.equals(TestUtil.dialogDesc()));

        TestUtil.settingsTab(mMain, 4);
        AppCompatSpinner devicesAgain = (AppCompatSpinner) mMain.findViewById(R.id.devices);
        TestUtil.waitFor(() -> devicesAgain.getCount() == 2);
        // The second click on enable changes the storage setting again, after which the same
        // recording goes ahead.
        mMain.findViewById(R.id.enable).performClick();
        mMain.findViewById(R.id.nav_home).performClick();
        TestUtil.waitFor(() -> banner(R.id.recording) != null && banner(R.id.recording).getVisibility() == View.VISIBLE);
        banner(R.id.recording).performClick();
        TestUtil.waitFor(() -> TestUtil.box("getstatusall").contains(RECORDING));
    }

    /** Home's "soon" row, once filled. */
    private List<Airing> soon() throws Exception {
        List<Airing> soon = ((AdapterAiring) ((RecyclerView) mMain.findViewById(R.id.available_soon_list)).getAdapter()).getItems();
        // The waited list is the same object the adapter returned, so this works only while the
        // adapter fills that list in place.
        TestUtil.waitFor(() -> !soon.isEmpty());
        return soon;
    }

    /** Taps the airing at index of the "soon" row, which puts it on the banner. */
    private Airing tapSoon(int index) throws Exception {
        Airing airing = soon().get(index);
        RecyclerView list = (RecyclerView) mMain.findViewById(R.id.available_soon_list);
        list.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Scrolling and then idling makes sure a holder exists for the index;
        // findViewHolderForAdapterPosition returns null for a position that is not laid out.
        list.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.layout).performClick();
        return airing;
    }

    /** The account's reservations of a kind ("Recording" or "Watching"). */
    private String reserves(String kind) throws Exception {
        ReserveGetParam p = new ReserveGetParam();
        p.reserveKind = kind;
        // Sends the request to reserve/get on the account host and returns the reply text.
        return TestUtil.call(mMain, "reserve/get", p);
    }

    @Test
    public void schedulesAFutureAiringWithItsReminderThenSwapsItForAWatchReminder() throws Exception {
        home();
        Airing airing = tapSoon(0);
        // For an airing in the future, the recording button schedules instead of recording.
        banner(R.id.recording).performClick();
        TestUtil.waitFor(() -> reserves("Recording").contains("<reserve "));
        assertTrue(TestUtil.box("getschedulelist").contains("<ServiceUID>" + airing.serviceInformationId + "<"));
        assertTrue(TestUtil.box("getschedulelist").contains("<Type>1<"));
        // The Schedule table holds exactly one row, with the same type as the box's schedule.
        assertEquals("1", new Select().from(Schedule.class).<Schedule>executeSingle().type);
        // The reminder is five minutes before the start: an airing at 20:00:00 gives 19:55:00, in
        // the format of the reply's notifTime.
        String notif = DateUtils.msToDate(airing.startTime - 5 * 60 * 1000, "yyyy-MM-dd'T'HH:mm:ss");
        assertTrue(reserves("Recording").contains("notifTime=\"" + notif + "\""));

        // The play button on the same airing swaps the recording schedule for a watching one on
        // the box, in the table and on the account.
        banner(R.id.play).performClick();
        TestUtil.waitFor(() -> reserves("Watching").contains("<reserve "));
        assertTrue(TestUtil.box("getschedulelist").contains("<Type>2<"));
        assertEquals("2", new Select().from(Schedule.class).<Schedule>executeSingle().type);
        assertFalse(reserves("Recording").contains("<reserve "));
    }

    @Test
    public void cancelsAScheduledRecordingOnTheBoxInTheDatabaseAndOnTheAccount() throws Exception {
        home();
        tapSoon(0);
        banner(R.id.recording).performClick();
        TestUtil.waitFor(() -> reserves("Recording").contains("<reserve "));

        banner(R.id.recording).performClick();
        TestUtil.waitFor(() -> !reserves("Recording").contains("<reserve "));
        // Cancelling clears all three places: the box count is 0, the table has no Schedule rows
        // and the account has no recording reservation.
        assertTrue(TestUtil.box("getschedulelist").contains("<Count>0<"));
        assertEquals(0, new Select().from(Schedule.class).count());
    }

    @Test
    public void aConflictIsShownAndResolvedForTheNewRequest() throws Exception {
        home();
        List<Airing> soon = soon();
        Airing first = tapSoon(0);
        banner(R.id.recording).performClick();
        TestUtil.waitFor(() -> TestUtil.box("getschedulelist").contains("<Count>1<"));
        int other = 1; // an airing on another channel at the same time
        // Starts at index 1 and skips airings that are on the same channel or do not overlap the
        // first; overlapping means starting before the first ends and ending after it starts. If
        // none qualifies, get throws at the end of the list and the test fails.
        while (soon.get(other).serviceInformationId.equals(first.serviceInformationId) || soon.get(other).startTime >= first.endTime
                || soon.get(other).endTime <= first.startTime) other++;
        Airing second = tapSoon(other);
        banner(R.id.recording).performClick();
        // The second request clashes with the first and brings up the conflict dialog.
        TestUtil.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NeoNewConflict);

        // Choosing my_request keeps the new request: the box ends up with one schedule, for the
        // second airing, and the account drops the first.
        ShadowDialog.getLatestDialog().findViewById(R.id.my_request).performClick();
        TestUtil.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NeoNewResolve);
        String schedules = TestUtil.box("getschedulelist");
        assertTrue(schedules.contains("<Count>1<") && schedules.contains("<ServiceUID>" + second.serviceInformationId + "<"));
        TestUtil.waitFor(() -> reserves("Recording").contains("serviceInfoId=\"" + second.serviceInformationId + "\""));
        assertFalse(reserves("Recording").contains("serviceInfoId=\"" + first.serviceInformationId + "\""));
    }

    @Test
    public void programmeDetailsWaitForActivation() throws Exception {
        home(); // the licence stand-in refuses, so the box is not activated
        banner(R.id.more).performClick();
        // No wait is needed: the dialog is up right after the click.
        assertEquals(mMain.getString(R.string.available_after_activation), TestUtil.dialogDesc());
        TestUtil.clickDialogButton(R.string.ok);
        shadowOf(Looper.getMainLooper()).idle();
        // OK leads to FSettings in the main frame.
        assertTrue(mMain.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof FSettings);
    }

    @Test
    public void aChannelTheBoxNoLongerHasAsksForANewScan() throws Exception {
        home();
        // With the box's services erased, the banner's channel can no longer be found for
        // recording.
        TestUtil.box("stopscan&eraseservicelist=1");
        banner(R.id.recording).performClick();
        String gone = mMain.getString(R.string.can_not_find_channel_information_desc);
        TestUtil.waitFor(() -> gone.equals(TestUtil.dialogDesc()));
        TestUtil.clickDialogButton(R.string.ok);
        // OK then starts AContainer, as the player does in the same case.
        assertEquals(AContainer.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
    }
}
