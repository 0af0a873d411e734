/*
 * Drives the player activity from an AMain that setUp builds on a stored guide, and checks both
 * what the player shows and what the box reports through TestUtil.box. The live tests start the
 * player with TestUtil.playLive and read its private mUrl by reflection. The recording tests first
 * make a file on the box with recordOnTheBox. watchRecording then reaches the player from the
 * recordings screen by building the activity AMain asked to start. Hand-back tests replay the
 * player's result into AMain and compare Home's watch object before and after.
 */
package com.obsavel.watchair.android.mobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.protocol.convert.ProtocolUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import androidx.test.platform.app.InstrumentationRegistry;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Hosts;

/** Live TV, a recording and the cast button, in the player the banners open. */
@RunWith(RobolectricTestRunner.class)
public class APlayerTest {
    /**
     * JUnit applies this rule around each test method in the class.
     */
    @Rule
    public final TestRule mCleanUp = TestUtil.cleanUp();

    /**
     * The activity the player is started from and returns its result to; setUp rebuilds it before
     * every test.
     */
    private AMain mMain;

    @Before
    public void setUp() throws Exception {
        mMain = TestUtil.mainWithGuide("player");
    }

    @Test
    public void liveChannelPlaysTheBoxStreamShowsTheSignalAndReturnsToHome() throws Exception {
        APlayer player = TestUtil.playLive(mMain);
        TestUtil.waitFor(() -> TestUtil.playing(player));
        // The tags are matched literally and back to back, so any whitespace or reordering in the
        // box's reply fails this check.
        assertTrue(TestUtil.box("getstatusall").contains("<Status>1</Status><NumberOfAccessed>1</NumberOfAccessed>"));
        // mUrl is private, hence reflection; live service 101 must map to /live/101.m3u8 on the
        // box's address.
        assertEquals("http://" + Hosts.box.ip() + "/live/101.m3u8", ReflectionHelpers.getField(player, "mUrl"));
        // The bitrate the app is set up with must equal the one the box streams at.
        assertEquals(ApplicationHelper.getInstance().getSetupVideoBitrate(), Hosts.box.streamingBitrate());

        // The status poll starts 4 s after the player is ready; the box reports quality 90.
        ImageView signal = (ImageView) player.findViewById(R.id.signal);
        // The icon is identified by the resource id its drawable was created from, read through
        // the Robolectric shadow of the drawable.
        TestUtil.waitFor(Duration.ofSeconds(1),
                () -> shadowOf(signal.getDrawable()).getCreatedFromResId() == R.drawable.signal_excellent);

        // The exit button finishes the activity with result code 1 and puts the service id into
        // the result intent.
        player.findViewById(R.id.exit).performClick();
        assertTrue(player.isFinishing());
        assertEquals(1, shadowOf(player).getResultCode());
        Intent result = shadowOf(player).getResultIntent();
        assertEquals("101", result.getStringExtra("PLAYER_RESULT_SERVICE_ID_INTENT"));
        // AMain hands it to Home (request 1, result 1), which restarts its watch on the airings on now.
        Object watch = TestUtil.homeWatch(mMain);
        // receiveResult delivers the result to AMain as if the player had returned it, with the
        // player's own start intent as the request.
        shadowOf(mMain).receiveResult(player.getIntent(), 1, result);
        // The watch is compared by identity: only a new object counts as a restarted watch, not a
        // change inside the old one.
        TestUtil.waitFor(Duration.ofMillis(50), () -> TestUtil.homeWatch(mMain) != watch);
    }

    @Test
    public void liveTvPlaysAgainWhenTheUserComesBackFromAnotherApp() throws Exception {
        APlayer player = TestUtil.playLive(mMain);
        TestUtil.waitFor(() -> TestUtil.playing(player));
        // The user switches to another app (pause, stop) and back (restart, start, resume).
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        // Idling the main looper between pause and stop lets work posted during onPause run before
        // onStop, in the order a device would run it.
        in.callActivityOnPause(player);
        shadowOf(getMainLooper()).idle();
        in.callActivityOnStop(player);
        in.callActivityOnRestart(player);
        in.callActivityOnStart(player);
        in.callActivityOnResume(player);
        TextView state = (TextView) player.findViewById(R.id.player_state_view);
        // Only the end of the state text is checked, so whatever prefix the view writes is
        // ignored.
        TestUtil.waitFor(() -> state.getText().toString().endsWith("playWhenReady=true, playbackState=ready"));
    }

    @Test
    public void aChannelTheBoxNoLongerHasOffersARescan() throws Exception {
        // Erasing the box's service list before playback leaves channel 101 unknown to the box.
        TestUtil.box("stopscan&eraseservicelist=1");
        APlayer player = TestUtil.playLive(mMain);
        TestUtil.waitFor(() -> mMain.getString(R.string.can_not_find_channel_information_desc).equals(TestUtil.dialogDesc()));
        TestUtil.clickDialogButton(R.string.ok);
        // The dialog's OK starts AContainer with type 0 and finishes the player with result code
        // 5.
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(AContainer.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("type", -1));
        assertEquals(5, shadowOf(player).getResultCode());
    }

    /** A recording the app made earlier: the box recorded channel 7.1 with the airing as its user params. */
    private void recordOnTheBox() throws Exception {
        // The airing of service 103 comes from the guide stored in setUp and travels with the
        // recording as its user params.
        Airing airing = new Select().from(Airing.class).where("serviceInformationId = '103'").executeSingle();
        // The commands go in this order: format the data media, tune 103 with force, record 30 s
        // onto data, then stop.
        TestUtil.box("mediaformat&mediapath=data");
        TestUtil.box("startstreamingdata&uniqueid=103&force=1");
        // The airing JSON is URL-encoded because it is sent as a query value of the box command.
        TestUtil.box("startrecording&mediapath=data&duration=30&fileprefix=News_&userparams="
                + URLEncoder.encode(ProtocolUtils.toJson(airing), "UTF-8"));
        TestUtil.box("stoprecording&uniqueid=103&force=1");
    }

    /** Recordings' "Watch now" banner (FRecording, RecordingBannerView) opens the first file in the player. */
    private APlayer watchRecording() throws Exception {
        recordOnTheBox();
        mMain.findViewById(R.id.nav_recording).performClick();
        // The recordings screen may not have created or shown its play button yet, so the
        // condition checks for both.
        TestUtil.waitFor(Duration.ofSeconds(1), () -> mMain.findViewById(R.id.play) != null && mMain.findViewById(R.id.play).isShown());
        mMain.findViewById(R.id.play).performClick();
        TestUtil.waitFor(() -> shadowOf(mMain).peekNextStartedActivity() != null);
        // Robolectric does not launch the intent AMain started, so it is taken off the shadow's
        // queue and used to build the APlayer here.
        APlayer player = Robolectric.buildActivity(APlayer.class, shadowOf(mMain).getNextStartedActivity()).setup().get();
        TestUtil.waitFor(() -> TestUtil.playing(player));
        return player;
    }

    @Test
    public void aRecordingPlaysItsFile() throws Exception {
        APlayer player = watchRecording();
        String url = ReflectionHelpers.getField(player, "mUrl");
        // A recording streams from /pvr/ plus a number, not from /live/ plus a channel.
        assertTrue(url, url.matches("http://" + Hosts.box.ip() + "/pvr/\\d+\\.m3u8"));
        assertEquals(View.VISIBLE, player.findViewById(R.id.play_pause).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.signal).getVisibility());
        // Its end time is the length of the file that the box lists.
        Matcher seconds = Pattern.compile("<DurationInSec>(\\d+)<").matcher(TestUtil.box("getpvrfilelist"));
        assertTrue(seconds.find());
        String end = String.format("00:00:%02d", Integer.parseInt(seconds.group(1)));
        TestUtil.waitFor(() -> end.equals(((TextView) player.findViewById(R.id.end_time)).getText().toString()));
    }

    @Test
    public void theCastButtonWithNoDeviceAroundKeepsPlayingHere() throws Exception {
        APlayer player = watchRecording();
        // With no cast device around, the cast panel stays invisible and the player keeps playing.
        player.findViewById(R.id.cast).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.INVISIBLE, player.findViewById(R.id.chromecast_linearlayout).getVisibility());
        assertTrue(TestUtil.playing(player));
    }
}
