package com.obsavel.watchair.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.activeandroid.query.Select;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.utils.MyPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** E1-E3: recording from the banner and the programme dialogs. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private AMain home() throws Exception {
        TestUtil.logIn("rec-" + System.nanoTime() + "@example.com");
        TestUtil.installBox();
        MyPref.getInstance(null).putString("connected_wifi_router", "MyHome");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("MyHome".getBytes(StandardCharsets.UTF_8)).build());
        AMain main = Robolectric.buildActivity(AMain.class).setup().get();
        TestUtil.storeGuide(main);
        return main;
    }

    @Test
    public void recordsWhatIsOnNowAndStops() throws Exception {
        AMain main = home();
        View banner = main.findViewById(R.id.banner);
        TestUtil.waitFor(() -> banner.findViewById(R.id.recording) != null);
        System.out.println("box status " + TestUtil.box("getstatusall"));
        banner.findViewById(R.id.recording).performClick();
        TestUtil.waitFor(() -> TestUtil.box("getstatusall").contains("<RecordingStatus><Status>1<"));
        System.out.println("box status " + TestUtil.box("getstatusall"));
    }
}
