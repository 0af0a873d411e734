package com.obsavel.watchair.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.AccountStandIn;
import standin.BoxStandIn;

/** The main screen as the app opens it after start-up or setup (no extras). */
@RunWith(RobolectricTestRunner.class)
public class AMainTest {
    private static final List<String> CATEGORY_TABS = Arrays.asList("", "0", "1", "2", "3", "4", "5");

    private BoxStandIn mBox;
    private AccountStandIn mAccount;
    private ActivityController<AMain> mController;
    private AMain mMain;

    @Before
    public void setUp() throws Exception {
        mBox = BoxStandIn.start();
        mAccount = AccountStandIn.start();
        Configs.API_URL_PREFIX = mAccount.urlPrefix();
        ApplicationHelper.getInstance().setNeoIp(mBox.ip());
        logIn();
        mController = Robolectric.buildActivity(AMain.class).setup();
        mMain = mController.get();
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        mAccount.stop();
        mBox.stop();
    }

    /** Logs in at the stand-in and keeps the token as FLogin does: AMain is only reached logged in. */
    private void logIn() throws Exception {
        mAccount.addUser("viewer@example.com", "secret");
        HttpURLConnection c = (HttpURLConnection) new URL(mAccount.urlPrefix() + "user/login").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("apiParam=" + URLEncoder.encode("<userLoginParam email=\"viewer@example.com\" password=\""
                + MyUtils.md5("secret") + "\"/>", "UTF-8")).getBytes(StandardCharsets.UTF_8));
        String ok = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        MyPref pref = MyPref.getInstance(RuntimeEnvironment.getApplication());
        pref.putString("token", attribute(ok, "token"));
        pref.putLong("myUserId", Long.valueOf(attribute(ok, "myUserId")));
    }

    private static String attribute(String xml, String name) {
        Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(xml);
        assertTrue(xml, m.find());
        return m.group(1);
    }

    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return mMain.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private List<String> tabValues() {
        ViewGroup tabs = (ViewGroup) mMain.findViewById(R.id.tabs);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            values.add((String) tabs.getChildAt(i).getTag());
        }
        return values;
    }

    @Test
    public void startsOnHomeAndAsksTheServerWhetherTheBoxIsActivated() throws Exception {
        assertTrue(shown() instanceof FHome);
        assertEquals(CATEGORY_TABS, tabValues());

        // The stand-in licence server pairs the box but never activates it.
        MyPref pref = MyPref.getInstance(mMain);
        for (int i = 0; i < 100 && pref.getString(MyUtils.USER_PAIR_PAIRED_TIME, "").isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(pref.getString(MyUtils.USER_PAIR_PAIRED_TIME, "").isEmpty());
        assertTrue(MyUtils.isExpired(mMain));
    }

    @Test
    public void eachNavigationControlShowsItsFragmentWithItsTabs() {
        int[] controls = { R.id.nav_tv_schedule, R.id.nav_recording, R.id.nav_settings, R.id.nav_home };
        Class<?>[] fragments = { FTVSchedule.class, FRecording.class, FSettings.class, FHome.class };
        for (int i = 0; i < controls.length; i++) {
            mMain.findViewById(controls[i]).performClick();
            assertEquals(fragments[i], shown().getClass());
            assertEquals(fragments[i] == FSettings.class
                    ? Arrays.asList("Account", "General", "Channel", "Connect", "Storage", "Support")
                    : CATEGORY_TABS, tabValues());
        }

        // The expiry flow opens Settings on Account; a tab control hands its value to the fragment.
        mMain.setToExpired();
        assertEquals(FSettings.class, shown().getClass());
        assertNotNull(mMain.findViewById(R.id.account_email));
        ((ViewGroup) mMain.findViewById(R.id.tabs)).getChildAt(1).performClick();
        assertNotNull(mMain.findViewById(R.id.ava_soon));
        assertNull(mMain.findViewById(R.id.account_email));
    }

    @Test
    public void aPlayerResultReachesHome() {
        shown();
        MyUtils.showLoading(mMain);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Live playback (request 1) ending with result 1: FHome hides the loading dialog.
        mMain.onActivityResult(1, 1, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
