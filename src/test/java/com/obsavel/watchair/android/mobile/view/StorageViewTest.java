/*
 * Tests the storage settings tab (tab 4): the device list and space texts, the default recording
 * device saved in MyPref and in the account's autoStorageManage extra, formatting the SD card, a
 * saved device the box lacks, and the device list when Wi-Fi is off. start logs in a new account,
 * installs the box and builds the activity, and each test calls it first. Results are awaited with
 * TestUtil.waitFor, since the page and the account update in the background.
 */
package com.obsavel.watchair.android.mobile.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.TextView;

import com.obsavel.watchair.android.mobile.AMain;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.TestUtil;
import com.obsavel.watchair.android.mobile.utils.MyPref;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URLDecoder;
import java.net.URLEncoder;

/** Settings > Storage. */
@RunWith(RobolectricTestRunner.class)
public class StorageViewTest {
    @Rule
    public final TestRule mCleanUp = TestUtil.cleanUp();

    private AMain mMain;

    private void start() throws Exception {
        TestUtil.logIn("storage-" + System.nanoTime() + "@example.com");
        TestUtil.installBox();
        mMain = Robolectric.buildActivity(AMain.class).setup().get();
    }

    @Test
    public void showsTheDevicesAndStoresTheDefaultDeviceOnTheAccount() throws Exception {
        start();
        TestUtil.settingsTab(mMain, 4);
        AppCompatSpinner devices = (AppCompatSpinner) mMain.findViewById(R.id.devices);
        TestUtil.waitFor(() -> devices.getCount() == 1); // automatic management: "Auto" only
        // Both texts repeat one fixed size twice: 29.8GB for internal storage and 15.0MB for the
        // card.
        assertEquals(mMain.getString(R.string.internal_available, "29.8GB", "29.8GB"),
                ((TextView) mMain.findViewById(R.id.internal_available_desc)).getText().toString());
        assertEquals(mMain.getString(R.string.sd_card_available, "15.0MB", "15.0MB"),
                ((TextView) mMain.findViewById(R.id.format_sd_desc)).getText().toString());

        // Turning automatic management off adds the SD card, which makes two entries.
        mMain.findViewById(R.id.enable).performClick();
        assertEquals(2, devices.getCount());
        devices.setSelection(1); // SD Card
        // Idling the looper runs the selection work that writes sd as the default device.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sd", MyPref.getInstance(null).getString("default_recording_device", ""));
        // The account extra is checked only after going to the home tab and waiting for a value to
        // appear.
        mMain.findViewById(R.id.nav_home).performClick();
        TestUtil.waitFor(() -> TestUtil.extra(mMain, "autoStorageManage").contains("value="));
        // Pulls out the quoted value (the (?s) flag lets the dot cross line breaks) and
        // URL-decodes it, giving JSON with type "0" and storage "sd".
        String stored = URLDecoder.decode(TestUtil.extra(mMain, "autoStorageManage").replaceAll("(?s).*value=\"([^\"]*)\".*", "$1"), "UTF-8");
        assertEquals("{\"type\":\"0\",\"storage\":\"sd\"}", stored);
    }

    @Test
    public void formatsTheSdCardAfterAsking() throws Exception {
        start();
        // Session 101 brackets a 10-second recording to sd, so the file list has an sd entry
        // before the format.
        TestUtil.box("startstreamingdata&uniqueid=101"); // another phone records a moment onto the card
        TestUtil.box("startrecording&mediapath=sd&duration=10&fileprefix=Clip_&userparams=");
        TestUtil.box("stoprecording&uniqueid=101");
        assertTrue(TestUtil.box("getpvrfilelist").contains("<MediaPath>sd<"));
        TestUtil.settingsTab(mMain, 4);
        // Format is clicked only once the SD text starts with "SD card:".
        TestUtil.waitFor(() -> ((TextView) mMain.findViewById(R.id.format_sd_desc)).getText().toString().startsWith("SD card:"));
        mMain.findViewById(R.id.format_sd).performClick();
        assertEquals(mMain.getString(R.string.storage_format_sdcard_desc), TestUtil.dialogDesc());
        TestUtil.clickDialogButton(R.string.ok);
        // The completion dialog marks the end of the format; after it, the box file list has no sd
        // entry.
        TestUtil.waitFor(() -> mMain.getString(R.string.storage_format_complete_desc).equals(TestUtil.dialogDesc()));
        assertFalse(TestUtil.box("getpvrfilelist").contains("<MediaPath>sd<"));
    }

    @Test
    public void aDefaultDeviceTheBoxLacksIsReported() throws Exception {
        start();
        // A saved default of usb/1, stored URL-encoded, for which the box has no device; opening
        // the tab must then show the not-valid-path dialog naming it.
        TestUtil.setExtras(mMain, "autoStorageManage", URLEncoder.encode("{\"type\":\"0\",\"storage\":\"usb/1\"}", "UTF-8"));
        TestUtil.settingsTab(mMain, 4);
        String lacking = mMain.getString(R.string.record_not_valid_path, "usb/1");
        TestUtil.waitFor(() -> lacking.equals(TestUtil.dialogDesc()));
    }

    @Test
    public void offTheWifiTheDeviceChoiceOpensEmpty() throws Exception {
        start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)); // on mobile data: the devices are not read
        TestUtil.settingsTab(mMain, 4);
        View enable = mMain.findViewById(R.id.enable);
        // Off the Wi-Fi the switch still becomes visible; turning automatic management off then
        // leaves zero devices, not the two seen on Wi-Fi.
        TestUtil.waitFor(() -> enable.getVisibility() == View.VISIBLE);
        enable.performClick(); // automatic management off
        assertEquals(0, ((AppCompatSpinner) mMain.findViewById(R.id.devices)).getCount());
    }
}
