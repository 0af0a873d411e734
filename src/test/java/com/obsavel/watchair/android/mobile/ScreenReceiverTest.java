/*
 * Checks how the app's home-network marker file reacts to screen broadcasts: screen off writes
 * "1", screen on deletes the file, and a "2" already in the file survives both broadcasts.
 */
package com.obsavel.watchair.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obsavel.watchair.android.mobile.utils.LibFileIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen on/off marker that ApplicationHelper's ScreenReceiver keeps for the background work. */
@RunWith(RobolectricTestRunner.class)
public class ScreenReceiverTest {
    private final ApplicationHelper mApp = (ApplicationHelper) RuntimeEnvironment.getApplication();
    private final String mMarker = LibFileIO.getHomeNetworkRunningFilePath(mApp);

    private void screen(String action) {
        mApp.sendBroadcast(new Intent(action));
        // Robolectric delivers broadcasts through the main looper, so idling it runs any receiver
        // for the action before the test reads the file.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOffSetsTheMarkerAndScreenOnClearsIt() {
        screen(Intent.ACTION_SCREEN_OFF);
        assertEquals("1", LibFileIO.readLineFile(mMarker)[0]);
        screen(Intent.ACTION_SCREEN_ON);
        // Screen on deletes the file rather than writing another value into it.
        assertFalse(LibFileIO.isFileExist(mMarker));
    }

    @Test
    public void aFirmwareUploadMarkerIsLeftAlone() {
        LibFileIO.write(mMarker, "2", false); // as FAPSoftwareUpdate writes it while uploading
        screen(Intent.ACTION_SCREEN_OFF);
        // Neither broadcast may replace or delete the "2", so the full off-then-on cycle runs
        // before the check.
        screen(Intent.ACTION_SCREEN_ON);
        assertEquals("2", LibFileIO.readLineFile(mMarker)[0]);
    }
}
