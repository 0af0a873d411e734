/*
 * Tests the postal-code step of ASetup and the postal-code update in AMain's Settings.
 * GeocoderStandIn is registered through @Config shadows and replaces Geocoder.getFromLocation. Any
 * position within 0.1 degree of IRVINE_LAT and IRVINE_LNG resolves to 92618, and every other
 * position gets no address. setUp logs in and writes step_setup and a box name to MyPref. Each
 * test then supplies a position, either stored lat/lng or a simulated GPS fix, or types a code. It
 * checks current_postal_code and the extras that TestUtil.extra reports for the box.
 */
package com.obsavel.watchair.android.mobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsavel.watchair.android.mobile.AMain;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The postal code, from the position or typed, in the wizard and in Settings > Channel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FZipCodeTest.GeocoderStandIn.class)
public class FZipCodeTest {
    @Rule
    public final TestRule mCleanUp = TestUtil.cleanUp();

    /**
     * The shadow accepts a position only when both latitude and longitude lie within 0.1 degree of
     * this point.
     */
    private static final double IRVINE_LAT = 33.68, IRVINE_LNG = -117.79;
    private MyPref mPref;

    @Before
    public void setUp() throws Exception {
        TestUtil.logIn("zip" + System.nanoTime() + "@example.com");
        mPref = MyPref.getInstance(null);
        mPref.putInt("step_setup", 4); // as the home network and update steps leave it
        mPref.putString("current_watch_air_name", "WatchAir_5A7E");
    }

    /** The geocoding service as the app's own Geocoder reaches it; it knows one place, Irvine (92618). */
    @Implements(Geocoder.class)
    public static class GeocoderStandIn {
        /**
         * maxResults is ignored, and at most one Address comes back. Example: (33.70, -117.75)
         * differs by 0.02 and 0.04, so it gives 92618. (34.05, -118.24) differs by 0.37 in
         * latitude, so it gives an empty list.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            if (Math.abs(latitude - IRVINE_LAT) > 0.1 || Math.abs(longitude - IRVINE_LNG) > 0.1) return Collections.emptyList();
            Address a = new Address(Locale.US);
            a.setPostalCode("92618");
            return Collections.singletonList(a);
        }
    }

    private static TextView item(ViewGroup layout, int i) {
        return (TextView) layout.getChildAt(i);
    }

    /**
     * Class.isInstance returns false for null, so this is false while the frame holds no fragment.
     */
    private static boolean shows(ASetup setup, Class<?> fragment) {
        return fragment.isInstance(setup.getSupportFragmentManager().findFragmentById(R.id.frame));
    }

    @Test
    public void theCodeFoundAtThePositionIsStoredSentAndTheScanFollows() throws Exception {
        mPref.putDouble("lat", IRVINE_LAT); // the position as FInstall stores it
        mPref.putDouble("lng", IRVINE_LNG);
        ASetup setup = Robolectric.buildActivity(ASetup.class).setup().get();
        // Row 0 holds the code geocoded from the stored lat/lng.
        TextView found = item(setup.findViewById(R.id.layout), 0);
        assertEquals("92618", found.getText().toString());
        found.performClick();
        TestUtil.waitFor(() -> shows(setup, FChannel.class));
        assertEquals("92618", mPref.getString("current_postal_code", ""));
        // In the first extra the code sits inside URL-encoded JSON, where %22 is a quote and %3A a
        // colon, so the fragment reads "zip":"92618. The zip extra carries the same code as a
        // value attribute.
        assertTrue(TestUtil.extra(setup, "WatchAir_5A7E").contains("zip%22%3A%2292618"));
        assertTrue(TestUtil.extra(setup, "zip").contains("value=\"92618\""));
    }

    @Test
    public void aTypedCodeIsStoredAndAnEmptyOneIsRefused() throws Exception {
        ASetup setup = Robolectric.buildActivity(ASetup.class).setup().get(); // no position known: typing only
        item(setup.findViewById(R.id.layout), 0).performClick();
        // With the input left empty, OK must only show the toast and keep the dialog open, so the
        // same dialog is filled in next.
        TestUtil.clickDialogButton(R.string.ok);
        assertEquals(setup.getString(R.string.please_check_your_zip_code), ShadowToast.getTextOfLatestToast());
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText("90001");
        TestUtil.clickDialogButton(R.string.ok);
        TestUtil.waitFor(() -> shows(setup, FChannel.class));
        assertEquals("90001", mPref.getString("current_postal_code", ""));
    }

    @Test
    public void settingsChannelOffersTheCodeAtThePhonesPositionAndSendsIt() throws Exception {
        // Both location permissions are granted before AMain is built, so the Settings screen can
        // receive the simulated position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        AMain main = Robolectric.buildActivity(AMain.class).setup().get();
        main.findViewById(R.id.nav_settings).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(IRVINE_LAT);
        here.setLongitude(IRVINE_LNG);
        // The fix is sent again on every poll because the listener may register after the first
        // simulateLocation call. The loop ends once the app has stored the latitude under lat.
        TestUtil.waitFor(() -> {
            shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
            return mPref.getDouble("lat", 0d) == IRVINE_LAT;
        });
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(2).performClick(); // Channel
        // Row 0 of the update dialog offers the code for the stored position, and clicking it is
        // enough for the code to reach the box.
        main.findViewById(R.id.update_postal_code).performClick();
        item(ShadowDialog.getLatestDialog().findViewById(R.id.layout), 0).performClick();
        TestUtil.waitFor(() -> TestUtil.extra(main, "WatchAir_5A7E").contains("zip%22%3A%2292618"));
        assertEquals("92618", mPref.getString("current_postal_code", ""));
    }
}
