/*
 * Drives the connect settings tab (tab 3) of the main activity and the AConnect activity, and
 * checks results on three sides: MyPref on the phone, the account through TestUtil.extra and
 * TestUtil.call, and the box through TestUtil.box commands. Most tests first call start, which
 * logs in a new account, installs the box, gives TV over IP one value on phone, box and account
 * record, and builds mMain. The quality test instead builds its own activity with
 * TestUtil.mainWithGuide. accountTVoIP and boxTVoIP read the setting back, so a test can compare
 * both sides after a tap.
 */
package com.obsavel.watchair.android.mobile.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsavel.watchair.android.mobile.AConnect;
import com.obsavel.watchair.android.mobile.AMain;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.TestUtil;
import com.obsavel.watchair.android.mobile.settings.FHomeNetwork;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaGetParam;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaNewParam;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.Hosts;

/**
 * Settings > Connect: streaming quality; TV over IP (and the TVoIP bar that turns it off);
 * reconnect / change the box's home network (AConnect).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectViewTest {
    /**
     * The box name stored as the current box; it is also the antennaSSID key of the box's account
     * record.
     */
    private static final String BOX = "WatchAir_5A7E";

    @Rule
    public final TestRule mCleanUp = TestUtil.cleanUp();

    /**
     * Set only by start; it stays null in the quality test, which uses its own local activity.
     */
    private AMain mMain;

    @Test
    public void theQualityChosenIsStoredSentToTheAccountAndAskedOfTheBox() throws Exception {
        AMain main = TestUtil.mainWithGuide("quality");
        TestUtil.settingsTab(main, 3);

        // The first tap explains the setting; OK opens the list, where the user picks the lowest quality.
        AppCompatSpinner quality = (AppCompatSpinner) main.findViewById(R.id.streaming_quality);
        // A down and an up at (1, 1), 50 ms apart, make one tap on the spinner; the assertion
        // after it expects the explanation dialog, not the list.
        long t = SystemClock.uptimeMillis();
        quality.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        quality.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(main.getString(R.string.streaming_quality_desc), TestUtil.dialogDesc());
        TestUtil.clickDialogButton(R.string.title_ok);
        // Position 0 is the lowest quality; the account's streamingQuality then holds value 1, and
        // the setup bitrate reads 1000000.
        quality.setSelection(0);
        TestUtil.waitFor(() -> TestUtil.extra(main, "streamingQuality").contains("value=\"1\""));
        assertEquals("1000000", ApplicationHelper.getInstance().getSetupVideoBitrate());

        main.findViewById(R.id.nav_home).performClick();
        TestUtil.playLive(main);
        // Playing live after the change shows that the box is asked for the same 1000000 bitrate.
        TestUtil.waitFor(() -> "1000000".equals(Hosts.box.streamingBitrate()));
    }

    /** A set-up phone on the home Wi-Fi, its box's record on the account, and TV over IP as given on box and account. */
    private void start(boolean tvoip) throws Exception {
        // The nanoTime suffix gives each test a new account, so account records from other tests
        // do not mix in.
        TestUtil.logIn("connect-" + System.nanoTime() + "@example.com");
        TestUtil.installBox();
        MyPref.getInstance(null).putString("current_watch_air_name", BOX);
        MyPref.getInstance(null).putBoolean("tvoverip", tvoip);
        // The box gets the same TV over IP value as the phone preference: 1 for on, 0 for off.
        TestUtil.box("settvoip&onoff=" + (tvoip ? 1 : 0));
        mMain = Robolectric.buildActivity(AMain.class).setup().get();
        TestUtil.setExtras(mMain, TestUtil.boxExtras("92618"));
        // the box reached from outside on its public address: here the loopback stand-in
        AntennaMetaNewParam meta = new AntennaMetaNewParam();
        meta.antennaSSID = BOX;
        meta.tvoverip = tvoip ? "on" : "off";
        meta.portstatus = "Direct";
        // Both addresses are the box's IP, with control port 80 and a direct port status.
        meta.privateip = meta.publicip = Hosts.box.ip();
        meta.ctrlport = "80";
        // start fails here unless the account answers antennametaNewOk.
        assertTrue(TestUtil.call(mMain, "antennameta/new", meta).contains("antennametaNewOk"));
    }

    /**
     * Returns the account's raw reply for the box record; callers look for tvoverip="on" or "off"
     * in it.
     */
    private String accountTVoIP() throws Exception {
        AntennaMetaGetParam p = new AntennaMetaGetParam();
        p.antennaSSID = BOX;
        return TestUtil.call(mMain, "antennameta/get", p);
    }

    private static boolean boxTVoIP() throws Exception {
        // The full status counts as on only when it holds OnAir 1; any other value reads as off.
        return TestUtil.box("getstatusall").contains("<OnAir>1<");
    }

    @Test
    public void tvOverIpSwitchSendsNothingWhileTheBoxIsNotActivated() throws Exception {
        start(false);
        TestUtil.settingsTab(mMain, 3);
        View enable = mMain.findViewById(R.id.enable);
        long t = SystemClock.uptimeMillis();
        // Taps the enable switch at (5, 5) as a down and up touch pair rather than a click.
        enable.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        enable.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Nothing visible can be awaited here, so a fixed second plus an idle looper gives any
        // request time to happen before the checks.
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idle();
        assertNull(TestUtil.dialogDesc()); // no explanation dialog, no request
        // Box, account and phone each still hold the off value that start gave them.
        assertFalse(boxTVoIP());
        assertTrue(accountTVoIP().contains("tvoverip=\"off\""));
        assertFalse(MyPref.getInstance(mMain).getBoolean("tvoverip", false));
    }

    @Test
    public void theTVoIPBarTurnsItOffOnTheBoxAndTheAccount() throws Exception {
        start(true);
        // The bar is awaited only after the guide is stored; start(true) turned TV over IP on on
        // all three sides.
        TestUtil.storeGuide(mMain);
        View bar = mMain.findViewById(R.id.tvoip);
        TestUtil.waitFor(() -> bar.getVisibility() == View.VISIBLE);
        bar.performClick();
        assertEquals(mMain.getString(R.string.tvoip_diable), TestUtil.dialogDesc());
        // Answering yes must hide the bar (GONE, not INVISIBLE) and turn TV over IP off on both
        // box and account.
        TestUtil.clickDialogButton(R.string.yes);
        TestUtil.waitFor(() -> bar.getVisibility() == View.GONE);
        assertFalse(boxTVoIP());
        assertTrue(accountTVoIP().contains("tvoverip=\"off\""));
    }

    @Test
    public void reconnectForgetsTheBoxAndOpensConnect() throws Exception {
        start(false);
        // A saved home network with priority 1, so the test can see reconnect drop its priority to
        // 0 and leave it unconnected.
        TestUtil.box("addnetwork&networkid=MyHome&priority=1");
        TestUtil.settingsTab(mMain, 3);
        mMain.findViewById(R.id.reconnect).performClick();
        // Waits up to 500 ms for a started activity; peeking leaves the intent queued for
        // getNextStartedActivity on the next line.
        TestUtil.waitFor(Duration.ofMillis(500), () -> shadowOf(mMain).peekNextStartedActivity() != null);
        Intent connect = shadowOf(mMain).getNextStartedActivity();
        assertEquals(AConnect.class.getName(), connect.getComponent().getClassName());
        assertTrue(TestUtil.box("gethomenetworks").contains("<NetworkId>MyHome</NetworkId><SignalLevel>70</SignalLevel><Priority>0</Priority><Connected>0<"));
        // Forgetting shows on the phone as an empty current box name and on the account as an
        // empty installed_wa value.
        assertEquals("", MyPref.getInstance(mMain).getString("current_watch_air_name", ""));
        assertTrue(TestUtil.extra(mMain, "installed_wa").contains("value=\"\""));

        // Launching AConnect with the captured intent must put the home network fragment in
        // R.id.frame.
        AConnect a = Robolectric.buildActivity(AConnect.class, connect).setup().get();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof FHomeNetwork);
    }

    @Test
    public void boxAddressOpensConnectButNotWhileTVoIPIsOn() throws Exception {
        start(false);
        TestUtil.settingsTab(mMain, 3);
        mMain.findViewById(R.id.ip_address).performClick();
        // With TV over IP off, tapping the address starts AConnect at once.
        assertEquals(AConnect.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());

        // With the preference on, tapping the address and then disconnect must start no activity
        // at all.
        MyPref.getInstance(mMain).putBoolean("tvoverip", true);
        mMain.findViewById(R.id.ip_address).performClick();
        mMain.findViewById(R.id.disconnect).performClick();
        assertNull(shadowOf(mMain).getNextStartedActivity());
    }

    /** Changing the box's home network in AConnect (opened by reconnect, the box address or the connect dialog): the box joins the home Wi-Fi again. */
    @Test
    public void connectJoinsTheBoxToTheHomeWifiAndCloses() throws Exception {
        start(false);
        // The box starts with no saved networks, so any MyHome entry found at the end comes from
        // this run.
        TestUtil.box("removeallnetworks");
        WifiManager wifi = (WifiManager) mMain.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        TestUtil.joinBoxWifi();

        AConnect a = Robolectric.buildActivity(AConnect.class).setup().get();
        RecyclerView list = a.findViewById(R.id.list);
        // Waits up to 100 ms for the list to hold two rows; row 0 is the one tapped as MyHome.
        TestUtil.waitFor(Duration.ofMillis(100), () -> list.getChildCount() == 2);
        list.getChildAt(0).findViewById(R.id.layout).performClick(); // MyHome
        // The password dialog is the latest dialog; its second button, at index 1, submits the
        // password.
        Dialog pass = ShadowDialog.getLatestDialog();
        ((TextView) pass.findViewById(R.id.password)).setText("letmein");
        ((ViewGroup) pass.findViewById(R.id.buttons)).getChildAt(1).findViewById(R.id.button).performClick();
        // A configured network on the phone's WifiManager shows the join step ran; the test then
        // puts the phone on MyHome itself.
        TestUtil.waitFor(Duration.ofMillis(100), () -> !wifi.getConfiguredNetworks().isEmpty());
        TestUtil.joinWifi("MyHome", "02:00:00:00:00:01");
        // Step 4's layout must appear within a second of the phone rejoining; its next button then
        // closes AConnect.
        TestUtil.waitFor(Duration.ofSeconds(1), () -> a.findViewById(R.id.layout_4).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.next_4).performClick();
        TestUtil.waitFor(a::isFinishing);
        // The box must list MyHome as connected with priority 0, and the account's installed_wa
        // must name the box again.
        assertTrue(TestUtil.box("gethomenetworks").contains("<NetworkId>MyHome</NetworkId><SignalLevel>70</SignalLevel>"
                + "<Priority>0</Priority><Connected>1</Connected>"));
        assertTrue(TestUtil.extra(mMain, "installed_wa").contains(Hosts.box.name()));
    }
}
