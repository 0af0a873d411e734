/*
 * Robolectric tests of AIntro, the start-up activity, run under the TestUtil.cleanUp rule with the
 * app's runtime permissions granted beforehand. One test starts with no stored account and checks
 * that the next activity started is ASetup. The other first logs in and records extras, a
 * reservation and antenna data through TestUtil calls made from a plain Activity, then starts
 * AIntro. It waits until AIntro finishes and checks that AMain comes next and that the
 * reservation, bitrate, box address, tvoverip flag and channel guide were restored.
 */
package com.obsavel.watchair.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.activeandroid.query.Select;
import com.obsavel.watchair.android.mobile.db.Channel;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaNewParam;
import com.obsavel.watchair.android.mobile.xml.web.ReserveNewParam;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.Hosts;

/** Start-up, with and without a stored login. */
@RunWith(RobolectricTestRunner.class)
// Dexter's classes carry no stack map frames; instrumenting them lets Robolectric compute the frames.
@Config(instrumentedPackages = "com.karumi.dexter")
public class AIntroTest {
    @Rule
    public final TestRule mCleanUp = TestUtil.cleanUp();

    @Before
    public void setUp() {
        // Granting these on the shadow application makes permission checks during start-up report
        // them as granted, so no permission prompt holds the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.WAKE_LOCK,
                Manifest.permission.CAMERA);
    }

    private static String next(Activity activity) {
        // Takes the next recorded start Intent off the shadow; if none was started it returns null
        // and the chained call throws, failing the test.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withoutLoginOpensTheWizard() {
        TestUtil.start();
        AIntro intro = Robolectric.buildActivity(AIntro.class).setup().get();
        // Advances the main looper by 3 s of virtual time so that work start-up posts with a delay
        // has run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ASetup.class.getName(), next(intro));
    }

    @Test
    public void withLoginRestoresTheAccountAndOpensMain() throws Exception {
        // nanoTime makes the address different on every run.
        TestUtil.logIn("intro" + System.nanoTime() + "@example.com");
        // A plain activity gives the TestUtil calls below a context before AIntro exists.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        TestUtil.setExtras(a, TestUtil.boxExtras("90001"));
        // Expected to reach ApplicationHelper as a video bitrate of "3000000".
        TestUtil.setExtras(a, "streamingQuality", "3");
        ReserveNewParam r = new ReserveNewParam();
        // The chained assignment gives notifTime and programStartTime the same value.
        r.notifTime = r.programStartTime = "2030-01-01T20:00:00";
        r.programTitle = "Evening News";
        r.reserveKind = "Recording";
        r.serviceInfoId = "101";
        TestUtil.call(a, "reserve/new", r);
        AntennaMetaNewParam m = new AntennaMetaNewParam();
        m.antennaSSID = "WatchAir_5A7E";
        m.tvoverip = "on";
        // The same address is read back from MyPref "privateip" after start-up.
        m.privateip = Hosts.box.ip();
        TestUtil.call(a, "antennameta/new", m);

        AIntro intro = Robolectric.buildActivity(AIntro.class).setup().get();
        // AIntro finishing itself marks the end of start-up, so what it restored can now be read.
        TestUtil.waitFor(intro::isFinishing);
        assertEquals(AMain.class.getName(), next(intro));
        assertEquals("Evening News", ApplicationHelper.getInstance().getReserveREC().reserve.get(0).programTitle);
        assertEquals("3000000", ApplicationHelper.getInstance().getSetupVideoBitrate());
        MyPref pref = MyPref.getInstance(intro);
        assertEquals(Hosts.box.ip(), pref.getString("privateip", ""));
        // The "on" sent in tvoverip is expected to come back as the boolean true.
        assertTrue(pref.getBoolean("tvoverip", false));
        assertEquals(2, new Select().from(Channel.class).count()); // the guide for the two channels on record
    }
}
