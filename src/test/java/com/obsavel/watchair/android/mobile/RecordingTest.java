package com.obsavel.watchair.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** E1-E3: record, schedule and cancel from the main screen's banner. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private static final String RECORDING = "<RecordingStatus><Status>1<";

    private AMain mMain;

    /** Home on a set-up box whose guide the app has stored; the banner shows the first airing on now. */
    private void home() throws Exception {
        TestUtil.logIn("rec-" + System.nanoTime() + "@example.com");
        TestUtil.box("factoryreset");
        TestUtil.installBox();
        TestUtil.joinHomeWifi();
        mMain = Robolectric.buildActivity(AMain.class).setup().get();
        TestUtil.storeGuide(mMain);
        TestUtil.waitFor(() -> banner(R.id.recording).getVisibility() == View.VISIBLE);
    }

    private View banner(int id) {
        return mMain.findViewById(R.id.banner).findViewById(id);
    }

    private void settingsTab(int index) {
        mMain.findViewById(R.id.nav_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) mMain.findViewById(R.id.tabs)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordsWhatIsOnNowAndStopsIt() throws Exception {
        home();
        banner(R.id.recording).performClick();
        TestUtil.waitFor(() -> TestUtil.box("getstatusall").contains(RECORDING));

        banner(R.id.recording).performClick();
        TestUtil.waitFor(() -> TestUtil.box("getpvrfilelist").contains("<MediaPath>data<"));
        assertTrue(TestUtil.box("getstatusall").contains("<RecordingStatus><Status>0<"));
    }

    @Test
    public void aChannelInUseElsewhereAsksBeforeForcing() throws Exception {
        home();
        TestUtil.box("startstreamingdata&uniqueid=104"); // another phone watches 11.1
        banner(R.id.recording).performClick();
        String asked = mMain.getString(R.string.there_is_already_another_channel_desc);
        TestUtil.waitFor(() -> asked.equals(TestUtil.dialogDesc()));

        TestUtil.clickDialogButton(R.string.ok);
        TestUtil.waitFor(() -> TestUtil.box("getstatusall").contains(RECORDING));
    }

    @Test
    public void aFullDefaultDeviceStopsARecordingUnlessStorageIsAutomatic() throws Exception {
        home();
        settingsTab(4); // Storage: the small SD card becomes the default device
        AppCompatSpinner devices = (AppCompatSpinner) mMain.findViewById(R.id.devices);
        TestUtil.waitFor(() -> devices.getCount() == 2);
        devices.setSelection(1);
        mMain.findViewById(R.id.nav_home).performClick();
        TestUtil.waitFor(() -> banner(R.id.recording).getVisibility() == View.VISIBLE);
        banner(R.id.recording).performClick();
        String full = mMain.getString(R.string.there_is_not_enough_storage_space);
        TestUtil.waitFor(() -> full.equals(TestUtil.dialogDesc()));

        settingsTab(4);
        TestUtil.waitFor(() -> mMain.findViewById(R.id.enable).getVisibility() == View.VISIBLE);
        mMain.findViewById(R.id.enable).performClick();
        mMain.findViewById(R.id.nav_home).performClick();
        TestUtil.waitFor(() -> banner(R.id.recording).getVisibility() == View.VISIBLE);
        banner(R.id.recording).performClick();
        TestUtil.waitFor(() -> TestUtil.box("getstatusall").contains(RECORDING));
    }
}
