package com.obsavel.watchair.android.mobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.location.Address;
import android.location.Geocoder;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsavel.watchair.android.mobile.AMain;
import com.obsavel.watchair.android.mobile.ASetup;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.TestUtil;
import com.obsavel.watchair.android.mobile.utils.MyPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;

/** B5: the postal code, from the position or typed, in the wizard and in Settings > Channel. */
@RunWith(RobolectricTestRunner.class)
public class FZipCodeTest {
    private MyPref mPref;

    @Before
    public void setUp() throws Exception {
        TestUtil.logIn("zip" + System.nanoTime() + "@example.com");
        mPref = MyPref.getInstance(null);
        mPref.putInt("step_setup", 4); // as B2-B4 leave it
        mPref.putString("current_watch_air_name", "WatchAir_5A7E");
        mPref.putDouble("lat", 33.68);
        mPref.putDouble("lng", -117.79);
    }

    /** What the geocoder finds at the position: one address with this postal code, or nothing. */
    private static void geocoderFinds(String postalCode) {
        Address a = new Address(Locale.US);
        a.setPostalCode(postalCode);
        shadowOf(new Geocoder(RuntimeEnvironment.getApplication())).setFromLocation(
                postalCode == null ? Collections.emptyList() : Collections.singletonList(a));
    }

    private static TextView item(ViewGroup layout, int i) {
        return (TextView) layout.getChildAt(i);
    }

    @Test
    public void theCodeFoundAtThePositionIsStoredSentAndTheScanFollows() throws Exception {
        geocoderFinds("92618");
        ASetup setup = Robolectric.buildActivity(ASetup.class).setup().get();
        TextView found = item(setup.findViewById(R.id.layout), 0);
        assertEquals("92618", found.getText().toString());
        found.performClick();
        TestUtil.waitFor(() -> setup.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof FChannel);
        assertEquals("92618", mPref.getString("current_postal_code", ""));
        assertTrue(TestUtil.extra(setup, "WatchAir_5A7E").contains("zip%22%3A%2292618"));
        assertTrue(TestUtil.extra(setup, "zip").contains("value=\"92618\""));
    }

    @Test
    public void aTypedCodeIsStoredAndAnEmptyOneIsRefused() throws Exception {
        geocoderFinds(null);
        ASetup setup = Robolectric.buildActivity(ASetup.class).setup().get();
        item(setup.findViewById(R.id.layout), 0).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup buttons = d.findViewById(R.id.buttons);
        buttons.getChildAt(1).performClick();
        assertEquals(setup.getString(R.string.please_check_your_zip_code), ShadowToast.getTextOfLatestToast());
        ((TextView) d.findViewById(R.id.input)).setText("90001");
        buttons.getChildAt(1).performClick();
        TestUtil.waitFor(() -> setup.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof FChannel);
        assertEquals("90001", mPref.getString("current_postal_code", ""));
    }

    @Test
    public void settingsChannelTakesTheCodeFoundAndSendsIt() throws Exception {
        geocoderFinds("92618");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        AMain main = Robolectric.buildActivity(AMain.class).setup().get();
        main.findViewById(R.id.nav_settings).performClick();
        TestUtil.waitFor(() -> ((ViewGroup) main.findViewById(R.id.tabs)).getChildCount() == 6);
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(2).performClick();
        TestUtil.waitFor(() -> main.findViewById(R.id.update_postal_code) != null);
        main.findViewById(R.id.update_postal_code).performClick();
        item(ShadowDialog.getLatestDialog().findViewById(R.id.layout), 0).performClick();
        TestUtil.waitFor(() -> TestUtil.extra(main, "WatchAir_5A7E").contains("zip%22%3A%2292618"));
        assertEquals("92618", mPref.getString("current_postal_code", ""));
    }
}
