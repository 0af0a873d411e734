/*
 * Tests the support tab (tab 5): the version texts, the FAQ and mail links, the software check
 * that opens the update screen, and factory reset on and off the home Wi-Fi. Before each test a
 * new account logs in, the box is installed and named, the activity is built, and its extras get
 * postal code 92618. started takes the next activity the main activity launched. The reset test
 * checks box, account and phone after the reset, then logs in again itself to read the account.
 */
package com.obsavel.watchair.android.mobile.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.obsavel.watchair.android.mobile.AContainer;
import com.obsavel.watchair.android.mobile.AMain;
import com.obsavel.watchair.android.mobile.ASetup;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.TestUtil;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.db.Lineup;
import com.obsavel.watchair.android.mobile.settings.FLogin;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.xml.web.UserLoginParam;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** Support and factory reset (ending in log out) from Settings > Support. */
@RunWith(RobolectricTestRunner.class)
public class SupportViewTest {
    @Rule
    public final TestRule mCleanUp = TestUtil.cleanUp();

    /**
     * A unique address for each test instance; the reset test logs in with it again.
     */
    private final String mEmail = "support-" + System.nanoTime() + "@example.com";
    private AMain mMain;

    @Before
    public void setUp() throws Exception {
        TestUtil.logIn(mEmail);
        TestUtil.installBox();
        MyPref.getInstance(null).putString("current_watch_air_name", "WatchAir_5A7E");
        mMain = Robolectric.buildActivity(AMain.class).setup().get();
        TestUtil.setExtras(mMain, TestUtil.boxExtras("92618"));
    }

    private Intent started() {
        // Returns and removes the next started intent, or null when none is queued.
        return shadowOf(mMain).getNextStartedActivity();
    }

    @Test
    public void showsVersionsOpensHelpAndFindsNewerBoxSoftware() throws Exception {
        TestUtil.joinHomeWifi();
        TestUtil.settingsTab(mMain, 5);
        TextView box = (TextView) mMain.findViewById(R.id.check_software_desc);
        // Both the shown box version and the account's swVer must read 1.2.3.
        TestUtil.waitFor(() -> box.getText().toString().equals(mMain.getString(R.string.watch_air_software_version, "1.2.3")));
        TestUtil.waitFor(() -> TestUtil.extra(mMain, "swVer").contains("value=\"1.2.3\""));
        assertEquals(mMain.getString(R.string.watchair_app_version, MyUtils.getAppVersion(mMain)),
                ((TextView) mMain.findViewById(R.id.app_version)).getText().toString());

        mMain.findViewById(R.id.go_to_faq).performClick();
        Intent faq = started();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(Configs.WATCH_AIR_WEB_PAGE_FAQ, faq.getDataString());
        mMain.findViewById(R.id.email_us).performClick();
        // The FAQ link opens as ACTION_VIEW of the configured page; mail goes to a mailto URI.
        assertEquals("mailto:support@support.example", started().getDataString());

        // the account service offers 1.2.4, the box has 1.2.3: the update screen opens
        mMain.findViewById(R.id.check_software).performClick();
        TestUtil.waitFor(() -> shadowOf(mMain).peekNextStartedActivity() != null);
        Intent update = started();
        assertEquals(AContainer.class.getName(), update.getComponent().getClassName());
        // AContainer must be started with type 1; getIntExtra's default of 0 would show that the
        // extra was missing.
        assertEquals(1, update.getIntExtra("type", 0));
    }

    @Test
    public void factoryResetClearsBoxAccountAndPhoneThenLogsOut() throws Exception {
        // A Lineup row saved beforehand, so a count of 0 after the reset shows that the reset
        // cleared the table.
        new Lineup().save();
        TestUtil.joinHomeWifi();
        TestUtil.settingsTab(mMain, 5);
        // The token and user id are saved before the reset so they can be put back afterwards to
        // try the old session.
        String token = MyPref.getInstance(mMain).getString("token", "");
        long user = MyPref.getInstance(mMain).getLong("myUserId", 0L);
        mMain.findViewById(R.id.factory_reset).performClick();
        TestUtil.waitFor(() -> mMain.getString(R.string.factory_data_reset_desc).equals(TestUtil.dialogDesc()));
        TestUtil.clickDialogButton(R.string.ok);
        // The main activity finishing marks the end of the reset; the intent it started must open
        // ASetup on the login fragment.
        TestUtil.waitFor(mMain::isFinishing);

        ASetup setup = Robolectric.buildActivity(ASetup.class, started()).setup().get();
        assertTrue(setup.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof FLogin);
        assertEquals(0, new Select().from(Lineup.class).count());
        assertFalse(TestUtil.box("getserviceinformationlist").contains("<ServiceInformation>"));

        // logged out: the old token is refused; logged in again, the account's box record is cleared
        MyPref.getInstance(mMain).putString("token", token);
        MyPref.getInstance(mMain).putLong("myUserId", user);
        assertTrue(TestUtil.extra(mMain, "installed_wa").contains("Invalid Token"));
        UserLoginParam login = new UserLoginParam();
        login.email = mEmail;
        // The password is sent as its MD5 hash, not as plain text.
        login.password = MyUtils.md5("secret");
        String ok = TestUtil.call(mMain, "user/login", login);
        // The new token and user id from the login reply replace the old ones before the account
        // is read.
        MyPref.getInstance(mMain).putString("token", TestUtil.attribute(ok, "token"));
        MyPref.getInstance(mMain).putLong("myUserId", Long.valueOf(TestUtil.attribute(ok, "myUserId")));
        // Both the box record and the service list must be empty on the account.
        assertTrue(TestUtil.extra(mMain, "installed_wa").contains("value=\"\""));
        assertTrue(TestUtil.extra(mMain, "serviceList").contains("value=\"\""));
    }

    @Test
    public void factoryResetAwayFromTheHomeWifiIsRefused() throws Exception {
        WifiManager wifi = (WifiManager) mMain.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The phone's Wi-Fi reports SSID Cafe, not MyHome, so the reset must be refused with a
        // dialog naming MyHome, the box keeps its channels and the activity stays open.
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("Cafe".getBytes(StandardCharsets.UTF_8)).build());
        TestUtil.settingsTab(mMain, 5);
        mMain.findViewById(R.id.factory_reset).performClick();
        TestUtil.waitFor(() -> mMain.getString(R.string.network_connect_wifi_error, "MyHome").equals(TestUtil.dialogDesc()));
        assertTrue(TestUtil.box("getserviceinformationlist").contains("<ServiceInformation>"));
        assertFalse(mMain.isFinishing());
    }
}
