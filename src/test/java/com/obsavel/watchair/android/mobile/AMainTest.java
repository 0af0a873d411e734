/*
 * Robolectric tests of AMain, built and resumed after a fresh login in each test under the
 * TestUtil.cleanUp rule. Helpers idle the main looper before reading the fragment in R.id.frame
 * and read the tab bar's values from each child's tag. The tests check the home screen and its
 * pair check, the fragment and tabs each navigation control brings up including the expiry path
 * into Settings, and that a player result closes the loading dialog opened through
 * MyUtils.showLoading.
 */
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

import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen as the app opens it after start-up or setup (no extras). */
@RunWith(RobolectricTestRunner.class)
public class AMainTest {
    /**
     * The tag list every screen but Settings is expected to show on its tab bar: "" first, then
     * "0" to "5".
     */
    private static final List<String> CATEGORY_TABS = Arrays.asList("", "0", "1", "2", "3", "4", "5");

    @Rule
    public final TestRule mCleanUp = TestUtil.cleanUp();

    /**
     * Built anew by setUp for each test.
     */
    private AMain mMain;

    @Before
    public void setUp() throws Exception {
        TestUtil.logIn("viewer-" + System.nanoTime() + "@example.com"); // AMain is only reached logged in
        mMain = Robolectric.buildActivity(AMain.class).setup().get();
    }

    private Fragment shown() {
        // Fragment transactions from clicks are committed asynchronously, so the looper is idled
        // before the frame is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return mMain.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private List<String> tabValues() {
        ViewGroup tabs = (ViewGroup) mMain.findViewById(R.id.tabs);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // The tag is cast to String, so a child tagged with anything else throws
            // ClassCastException.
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
        // Polls for up to 100 × 50 ms, about 5 s of real time, idling the main looper each round
        // so that the answer delivered on the main thread gets stored.
        for (int i = 0; i < 100 && pref.getString(MyUtils.USER_PAIR_PAIRED_TIME, "").isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(pref.getString(MyUtils.USER_PAIR_PAIRED_TIME, "").isEmpty());
        // With a paired time stored, isExpired can only return true through an empty activated
        // time and a trial end that is not after now.
        assertTrue(MyUtils.isExpired(mMain));
    }

    @Test
    public void eachNavigationControlShowsItsFragmentWithItsTabs() {
        // The two arrays are parallel, so control i must bring up fragment i; Home comes after
        // Settings, so the category tabs must come back when leaving Settings.
        int[] controls = { R.id.nav_tv_schedule, R.id.nav_recording, R.id.nav_settings, R.id.nav_home };
        Class<?>[] fragments = { FTVSchedule.class, FRecording.class, FSettings.class, FHome.class };
        for (int i = 0; i < controls.length; i++) {
            mMain.findViewById(controls[i]).performClick();
            // shown() idles first, so the click's transaction has been applied.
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
        // Called on the main thread, so runOnMain shows the dialog at once and the next line can
        // see it.
        MyUtils.showLoading(mMain);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Live playback (request 1) ending with result 1: FHome hides the loading dialog.
        mMain.onActivityResult(1, 1, null);
        // Gives work posted while handling the result up to 50 ms of virtual time to run before
        // the dialog is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
