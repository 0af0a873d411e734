package com.obsavel.watchair.android.mobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsavel.watchair.android.mobile.ASetup;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Hosts;

/** From the box's own Wi-Fi, the box joins the home Wi-Fi and is recorded in the account. */
@RunWith(RobolectricTestRunner.class)
public class FHomeNetworkTest {
    @Rule
    public final TestRule mCleanUp = TestUtil.cleanUp();

    private ASetup mSetup;
    private WifiManager mWifi;
    private String mEmail;

    @Before
    public void setUp() throws Exception {
        mEmail = "network" + System.nanoTime() + "@example.com";
        TestUtil.logIn(mEmail);
        TestUtil.box("removeallnetworks");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        mWifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        TestUtil.joinBoxWifi();
        MyPref.getInstance(null).putInt("step_setup", 1);
    }

    /** The rows of the list of the home networks the box sees. */
    private List<View> rows() {
        List<View> rows = new ArrayList<>();
        RecyclerView list = mSetup.findViewById(R.id.list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }

    /** The phone's saved Wi-Fi settings for MyHome, if any. */
    private WifiConfiguration savedMyHome() {
        for (WifiConfiguration c : mWifi.getConfiguredNetworks()) if ("\"MyHome\"".equals(c.SSID)) return c;
        return null;
    }

    /**
     * Opens the wizard's network step, picks MyHome from the box's list and gives the password in
     * the app's dialog, and waits until the app has set the phone up for MyHome (the condition).
     */
    private void chooseMyHome(String password, Callable<Boolean> phoneSetUp) throws Exception {
        mSetup = Robolectric.buildActivity(ASetup.class).setup().get();
        TestUtil.waitFor(Duration.ofMillis(100), () -> rows().size() == 2);
        assertEquals("MyHome", name(rows().get(0)));
        assertEquals("Neighbor", name(rows().get(1)));
        rows().get(0).findViewById(R.id.layout).performClick();
        Dialog pass = ShadowDialog.getLatestDialog();
        ((TextView) pass.findViewById(R.id.password)).setText(password);
        ((ViewGroup) pass.findViewById(R.id.buttons)).getChildAt(1).findViewById(R.id.button).performClick();
        TestUtil.waitFor(Duration.ofMillis(100), phoneSetUp);
    }

    @Test
    public void theBoxJoinsTheHomeWifiAndIsRecordedInTheAccount() throws Exception {
        chooseMyHome("letmein", () -> savedMyHome() != null);
        TestUtil.joinWifi("MyHome", "02:00:00:00:00:01"); // Robolectric's Wi-Fi reports it joined
        assertEquals("\"letmein\"", savedMyHome().preSharedKey);

        // Found again by DNS-SD on the home network, the box gets the login.
        TestUtil.waitFor(Duration.ofMillis(200), () -> Hosts.box.ip().equals(ApplicationHelper.getInstance().getNeoIp()));
        TestUtil.waitFor(Duration.ofSeconds(1), () -> mSetup.findViewById(R.id.layout_4).getVisibility() == View.VISIBLE);
        TestUtil.waitFor(() -> mEmail.equals(Hosts.box.preference("login")));
        assertTrue(TestUtil.box("gethomenetworks").contains("<NetworkId>MyHome</NetworkId><SignalLevel>70</SignalLevel>"
                + "<Priority>0</Priority><Connected>1</Connected>"));

        mSetup.findViewById(R.id.next_4).performClick();
        // The box's firmware (1.2.3) is older than the server's (1.2.4): the wizard goes to the update.
        TestUtil.waitFor(() -> mSetup.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof FSoftwareUpdate);
        assertTrue(TestUtil.extra(mSetup, "installed_wa").contains(Hosts.box.name()));
        String record = TestUtil.extra(mSetup, Hosts.box.name());
        assertTrue(record, record.contains(Hosts.box.ip()) && record.contains("MyHome"));
    }

    @Test
    public void aBoxThatDoesNotComeBackOnTheHomeWifiMeansAWrongPassword() throws Exception {
        // The phone knows the home Wi-Fi already: the app joins it there, whatever was typed.
        WifiConfiguration known = new WifiConfiguration();
        known.SSID = "\"MyHome\"";
        mWifi.addNetwork(known);
        Hosts.box.advertise(false); // the box will not be on the home network: it cannot join it
        chooseMyHome("letmeout", () -> shadowOf(mWifi).getLastEnabledNetwork() != null);
        TestUtil.joinWifi("MyHome", "02:00:00:00:00:01");

        TestUtil.waitFor(Duration.ofSeconds(1), () -> TestUtil.dialogDesc() != null);
        assertEquals(mSetup.getString(R.string.network_ap_password_error), TestUtil.dialogDesc());
        assertTrue(TestUtil.box("gethomenetworks").contains("<Connected>0</Connected><Encryption>4"));
    }

    @Test
    public void aWrongPasswordThatKeepsThePhoneOffTheHomeWifiTimesOutOnTheNetworkScreen() throws Exception {
        Hosts.box.advertise(false); // the box cannot join the home network
        chooseMyHome("letmeout", () -> savedMyHome() != null); // and the phone stays on the box's Wi-Fi

        // A minute on, the screen goes idle; the watch for the home Wi-Fi stops with it.
        TestUtil.waitFor(Duration.ofSeconds(5), () -> mSetup.findViewById(R.id.layout_1).getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, mSetup.findViewById(R.id.layout_1).getVisibility());
        assertFalse(mSetup.isFinishing());
    }
}
