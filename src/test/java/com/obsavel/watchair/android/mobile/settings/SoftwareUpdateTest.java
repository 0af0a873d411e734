/*
 * Tests the box firmware update along two paths. The bundled firmware is sent from an AContainer
 * opened with type 2 at the box's default address. The server's firmware is downloaded in ASetup
 * at step_setup 2 and then sent. Success is judged on Hosts.box: its reboot count against
 * mReboots, and the SwVersion in its getdeviceinfo answer. Other tests leave during the update or
 * make the box unreachable, and expect no reboot or a failure message. boxRuns drives the box
 * directly over HTTP to set an older version first.
 */
package com.obsavel.watchair.android.mobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.obsavel.watchair.android.mobile.AContainer;
import com.obsavel.watchair.android.mobile.ASetup;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.TestUtil;
import com.obsavel.watchair.android.mobile.utils.MyPref;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.Hosts;

/** The box's firmware from the file in the app, and from the internet in the set-up wizard. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateTest {
    @Rule
    public final TestRule mCleanUp = TestUtil.cleanUp();

    /**
     * This is the reboot count before the test acts. A completed update raises it by exactly one,
     * and an abandoned or failed one leaves it equal.
     */
    private int mReboots;

    @Before
    public void setUp() throws Exception {
        TestUtil.logIn("update" + System.nanoTime() + "@example.com");
        // Stores the box's name so the screens work with the same box as Hosts.box.
        MyPref.getInstance(null).putString("current_watch_air_name", Hosts.box.name());
        mReboots = Hosts.box.reboots();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The bundled update on the box's own Wi-Fi, as FHomeNetwork opens it outside the wizard. */
    private AContainer openBundledUpdate() throws Exception {
        // Points the app at the default box address, as when the phone is on the box's own Wi-Fi.
        ApplicationHelper.getInstance().setNeoIp(ApplicationHelper.DEFALUT_NEO_IP);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AContainer.class).putExtra("type", 2);
        AContainer container = Robolectric.buildActivity(AContainer.class, intent).setup().get();
        // The current version 1.2.3 appears only after the box has answered, so no test presses
        // update before that.
        TestUtil.waitFor(() -> text(container, R.id.software_desc).endsWith("1.2.3"));
        return container;
    }

    @Test
    public void theBundledFirmwareReachesTheBoxWhichReboots() throws Exception {
        AContainer container = openBundledUpdate();
        container.findViewById(R.id.update).performClick();

        TestUtil.waitFor(() -> Hosts.box.reboots() == mReboots + 1);
        assertEquals(container.getString(R.string.software_update_step_2_2_done), text(container, R.id.software_update_step_2));
        // Two minutes on, the app asks to connect to the box again and closes.
        TestUtil.waitFor(Duration.ofSeconds(5), () -> TestUtil.dialogDesc() != null);
        assertEquals(container.getString(R.string.connect_to_the_watchair_again_desc), TestUtil.dialogDesc());
        // The dialog's button must finish the container.
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        assertTrue(container.isFinishing());
    }

    @Test
    public void theBundledUpdateFailsWhenTheBoxIsOutOfReach() throws Exception {
        AContainer container = openBundledUpdate();
        ApplicationHelper.getInstance().setNeoIp("127.0.0.254"); // the phone left the box's Wi-Fi
        container.findViewById(R.id.update).performClick();

        TestUtil.waitFor(() -> container.getString(R.string.upgrade_fail_desc).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, container.findViewById(R.id.layout_1).getVisibility());
        // A failed send must bring the first layout back and leave the reboot count unchanged.
        assertEquals(mReboots, Hosts.box.reboots());
    }

    @Test
    public void leavingWhileTheBoxTakesTheFileEndsTheUpdate() throws Exception {
        AContainer container = openBundledUpdate();
        // The click and leave() run inside one synchronized block on Hosts.box, so both complete
        // before that monitor is released.
        synchronized (Hosts.box) { // the box is still taking the file when the user goes back
            container.findViewById(R.id.update).performClick();
            leave(container);
        }

        TestUtil.waitFor(() -> TestUtil.box("upgradefirmwareprepare").contains("<Code>0<")); // it has the file
        // A one-element array lets the lambda count its polls. The first poll makes it 1, so
        // waitFor returns on the 21st poll, and the reboot count is checked only then.
        int[] rounds = {0};
        TestUtil.waitFor(() -> ++rounds[0] > 20); // and its answer reaches the app
        assertEquals(mReboots, Hosts.box.reboots());
    }

    /** The wizard's update step, started once the box's and the server's versions are known. */
    private ASetup startUpdate() throws Exception {
        // step_setup 2 starts the wizard at its update step, where both versions are shown.
        MyPref.getInstance(null).putInt("step_setup", 2);
        ASetup setup = Robolectric.buildActivity(ASetup.class).setup().get();
        TestUtil.waitFor(() -> text(setup, R.id.software_desc).endsWith("1.2.3") && text(setup, R.id.last_software_desc).endsWith("1.2.4"));
        setup.findViewById(R.id.update).performClick();
        // Returns only after one reboot, so the callers start from a transfer that has completed.
        TestUtil.waitFor(Duration.ofMillis(500), () -> Hosts.box.reboots() == mReboots + 1);
        return setup;
    }

    @Test
    public void leavingWhileTheFirmwareDownloadsEndsTheUpdate() throws Exception {
        // Starts as startUpdate does, but leave() follows the click at once instead of waiting for
        // a reboot.
        MyPref.getInstance(null).putInt("step_setup", 2);
        ASetup setup = Robolectric.buildActivity(ASetup.class).setup().get();
        TestUtil.waitFor(() -> text(setup, R.id.software_desc).endsWith("1.2.3") && text(setup, R.id.last_software_desc).endsWith("1.2.4"));
        setup.findViewById(R.id.update).performClick();
        leave(setup);

        int[] rounds = {0};
        // 41 polls pass before the check, so the unchanged reboot count is seen after the download
        // could have finished.
        TestUtil.waitFor(() -> ++rounds[0] > 40); // the download ends meanwhile
        assertEquals(mReboots, Hosts.box.reboots());
    }

    @Test
    public void theServersFirmwareIsDownloadedSentAndRecorded() throws Exception {
        ASetup setup = startUpdate();

        // The box comes back on the home network (DNS-SD); the version goes to the account.
        TestUtil.waitFor(Duration.ofMillis(500), () -> setup.findViewById(R.id.next2).getVisibility() == View.VISIBLE);
        // next2 becomes visible only after the box is found again, and pressing it moves the
        // wizard on to FZipCode.
        setup.findViewById(R.id.next2).performClick();
        TestUtil.waitFor(() -> shown(setup) instanceof FZipCode);
        // The account's record must now carry swVer 1.2.4, the server's version.
        assertTrue(TestUtil.extra(setup, "swVer").contains("value=\"1.2.4\""));
        assertTrue(TestUtil.box("getdeviceinfo").contains("<SwVersion>1.2.4<")); // the box runs what it was sent
    }

    @Test
    public void aBoxThatDoesNotComeBackIsReported() throws Exception {
        ASetup setup = startUpdate();
        Hosts.box.advertise(false); // it does not come back on the phone's network

        // The longer wait covers the app's search for the box before the warning appears.
        TestUtil.waitFor(Duration.ofSeconds(10), () -> TestUtil.dialogDesc() != null);
        assertEquals(setup.getString(R.string.can_not_connect_watch_air_desc), TestUtil.dialogDesc());
    }

    /**
     * Compared part by part, 1.1.10 loses on its second part, 1 against 2, before 10 and 4 meet.
     * Joining the digits would instead give 1110 against 124 and rank the box higher.
     */
    @Test
    public void aServerFirmwareWithNarrowerPartsIsNewer() throws Exception {
        boxRuns("1.1.10"); // older than the server's 1.2.4
        // boxRuns reboots the box itself, so the count is taken again after it.
        mReboots = Hosts.box.reboots();
        MyPref.getInstance(null).putInt("step_setup", 2);
        ASetup setup = Robolectric.buildActivity(ASetup.class).setup().get();
        TestUtil.waitFor(() -> text(setup, R.id.software_desc).endsWith("1.1.10") && text(setup, R.id.last_software_desc).endsWith("1.2.4"));
        setup.findViewById(R.id.update).performClick();

        TestUtil.waitFor(Duration.ofMillis(500), () -> Hosts.box.reboots() == mReboots + 1);
        assertTrue(TestUtil.box("getdeviceinfo").contains("<SwVersion>1.2.4<"));
    }

    /** The box is sent, prepares and installs a firmware of that version, as by an earlier update. */
    private static void boxRuns(String version) throws Exception {
        // Builds a zip with a single firmware.bin entry holding the version line. The final check
        // of this method confirms that the box reports that version after the reboot.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("firmware.bin"));
            z.write(("version=" + version + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // The session id is read from getdeviceinfo and must be present, because the pushfile
        // request carries it.
        Matcher sid = Pattern.compile("<SessionID>([^<]*)<").matcher(TestUtil.box("getdeviceinfo"));
        assertTrue(sid.find());
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + Hosts.box.ip() + "/mml.do?cmd=pushfile&force=1&sessionid=" + sid.group(1)).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(zip.toByteArray());
        // getResponseCode sends the posted zip and waits for the box's answer before the prepare
        // step.
        c.getResponseCode();
        // Prepare comes before reboot. The last assertion shows the box then reports the version
        // it was sent.
        TestUtil.box("upgradefirmwareprepare");
        TestUtil.box("reboot");
        assertTrue(TestUtil.box("getdeviceinfo").contains("<SwVersion>" + version + "<"));
    }

    /** The user goes back: the activity finishes and is destroyed. */
    private static void leave(Activity activity) {
        // finish() alone only marks the activity as finishing. Pause, stop and destroy are then
        // run through Instrumentation in lifecycle order.
        activity.finish();
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(activity);
        in.callActivityOnStop(activity);
        in.callActivityOnDestroy(activity);
    }

    private static Object shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }
}
