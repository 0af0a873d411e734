/*
 * Robolectric tests of the wizard's installation step (FInstall) and the antenna-aiming screen
 * ASmartInstall. setUp logs in, grants camera and fine location, and opens ASetup until FInstall
 * is in the frame. Each test then clicks through and either waits for FHomeNetwork or checks
 * whether ASmartInstall finishes. aim() registers fake accelerometer and magnetometer sensors,
 * builds ASmartInstall, and sends one reading of each for a phone lying flat and turned to a
 * chosen heading. It then simulates a GPS fix.
 */
package com.obsavel.watchair.android.mobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.obsavel.watchair.android.mobile.ASetup;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.TestUtil;
import com.obsavel.watchair.android.mobile.utils.MyPref;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

import standin.Hosts;

/** The installation type, and aiming the antenna with the camera and compass. */
@RunWith(RobolectricTestRunner.class)
public class FInstallTest {
    @Rule
    public final TestRule mCleanUp = TestUtil.cleanUp();

    // Bearing from downtown Los Angeles to the Mount Wilson transmitters, about 35.6°.
    private static final double LAT = 34.0522, LNG = -118.2437, MOUNT_WILSON = 35.6;

    private ASetup mSetup;

    @Before
    public void setUp() throws Exception {
        TestUtil.logIn("install" + System.nanoTime() + "@example.com");
        // Granted up front so neither screen stops to ask for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION);
        mSetup = Robolectric.buildActivity(ASetup.class).setup().get();
        // For a fresh account the wizard is expected to open on FInstall.
        TestUtil.waitFor(() -> shown() instanceof FInstall);
    }

    /**
     * Returns the fragment currently in the wizard's frame.
     */
    private Object shown() {
        return mSetup.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    @Test
    public void desktopModeStoresTheChoiceInTheAccountAndGoesOn() throws Exception {
        // Names the box, so the choice can be written to the account under that name.
        MyPref.getInstance(mSetup).putString("current_watch_air_name", Hosts.box.name());
        mSetup.findViewById(R.id.desktop_mode).performClick();
        mSetup.findViewById(R.id.installed).performClick();

        // Within 100 ms the wizard moves to FHomeNetwork. smart_installed is then "1", and the
        // account extra under the box name contains the box's ip.
        TestUtil.waitFor(Duration.ofMillis(100), () -> shown() instanceof FHomeNetwork);
        assertEquals("1", MyPref.getInstance(mSetup).getString("smart_installed", ""));
        String extra = TestUtil.extra(mSetup, Hosts.box.name());
        assertTrue(extra, extra.contains(Hosts.box.ip()));
    }

    @Test
    public void skipWithoutAKnownBoxGoesStraightOn() throws Exception {
        // No box name is set here, yet skip still stores smart_installed as "1" and moves on.
        mSetup.findViewById(R.id.skip).performClick();

        TestUtil.waitFor(() -> shown() instanceof FHomeNetwork);
        assertEquals("1", MyPref.getInstance(mSetup).getString("smart_installed", ""));
    }

    @Test
    public void smartInstallAimsAtTheBestTransmitterAndGoesOn() throws Exception {
        mSetup.findViewById(R.id.smart_installation).performClick();
        mSetup.findViewById(R.id.ready).performClick();
        // ready starts ASmartInstall for a result. Its intent is reused both to build that screen
        // and to return the result.
        ShadowActivity.IntentForResult started = shadowOf(mSetup).getNextStartedActivityForResult();
        assertEquals(ASmartInstall.class.getName(), started.intent.getComponent().getClassName());

        // Aimed within tolerance, the button text becomes i_got_it, and clicking it finishes the
        // screen.
        ASmartInstall aim = aim(started.intent, MOUNT_WILSON);
        TextView next = aim.findViewById(R.id.next);
        TestUtil.waitFor(() -> next.getText().toString().equals(aim.getString(R.string.i_got_it)));
        next.performClick();
        assertTrue(aim.isFinishing());

        // The result code the aiming screen set is handed back to ASetup, which then shows
        // FHomeNetwork.
        shadowOf(mSetup).receiveResult(started.intent, shadowOf(aim).getResultCode(), null);
        TestUtil.waitFor(() -> shown() instanceof FHomeNetwork);
    }

    @Test
    public void nextIsRefusedWhileTheAntennaPointsElsewhere() throws Exception {
        // Ninety degrees off the bearing, the text stays scanning_ and next does not finish the
        // screen.
        ASmartInstall aim = aim(new Intent(mSetup, ASmartInstall.class), MOUNT_WILSON + 90);
        TextView next = aim.findViewById(R.id.next);
        TestUtil.waitFor(() -> next.getText().toString().equals(aim.getString(R.string.scanning_)));
        next.performClick();
        assertFalse(aim.isFinishing());
    }

    @Test
    public void aTransmitterToTheNorthWestIsFoundJustShortOfItsBearing() throws Exception {
        // From Rancho Cucamonga, Mount Wilson lies at about 287.2°; the phone points 5° short of it.
        ASmartInstall aim = aim(new Intent(mSetup, ASmartInstall.class), 34.1064, -117.5931, 287.2 - 5);
        // This test calls the four-argument aim directly, so nothing is added: 282.2° is pointed,
        // and it is still accepted.
        TextView next = aim.findViewById(R.id.next);
        TestUtil.waitFor(() -> next.getText().toString().equals(aim.getString(R.string.i_got_it)));
        next.performClick();
        assertTrue(aim.isFinishing());
    }

    /** Opens the aiming screen at the test position, the phone lying flat with its top towards the bearing given. */
    private ASmartInstall aim(Intent intent, double bearing) {
        // Adding 5 makes the phone point 5° past the bearing; for example 35.6 becomes 40.6.
        return aim(intent, LAT, LNG, bearing + 5);
    }

    /** Opens the aiming screen at that position, the phone lying flat with its top towards the bearing pointed at. */
    private ASmartInstall aim(Intent intent, double lat, double lng, double pointed) {
        // Both sensors are added before the screen is built. The readings are sent afterwards
        // because the shadow manager only delivers to listeners already registered.
        ShadowSensorManager sensors = shadowOf((SensorManager) mSetup.getSystemService(Context.SENSOR_SERVICE));
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor field = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(gravity);
        sensors.addSensor(field);
        ASmartInstall aim = Robolectric.buildActivity(ASmartInstall.class, intent).setup().get();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        // The screen adds 90° to the compass azimuth before comparing it with the bearing.
        double heading = Math.toRadians(pointed - 90);
        // Gravity along +z alone means the phone lies flat, face up.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {0f, 0f, 9.81f}).build());
        // With the phone flat, a horizontal field of 30 split as (-30 sin h, 30 cos h) gives a
        // compass azimuth of h. For h = -49.4° that is about (22.8, 19.5). The z value of -40
        // points down.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(field,
                new float[] {(float) (-30 * Math.sin(heading)), (float) (30 * Math.cos(heading)), -40f}).build());
        // The fix is simulated last, on the aiming screen's location manager.
        shadowOf((LocationManager) aim.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        return aim;
    }
}
