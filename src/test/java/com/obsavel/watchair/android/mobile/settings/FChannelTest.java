/*
 * Robolectric test of the setup wizard's channel step against a box reached through TestUtil.
 * setUp logs in a new account, clears the box's service list, puts the wizard at step 3 and starts
 * a scan. It then waits until the list is refilled after the scan ends. The first test unchecks
 * one of four channels, goes on, checks the saved list, the stored services and the airings, and
 * moves to AMain. The second test unchecks every quality group and expects a refusal toast.
 */
package com.obsavel.watchair.android.mobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.activeandroid.query.Select;
import com.obsavel.watchair.android.mobile.AMain;
import com.obsavel.watchair.android.mobile.ASetup;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.TestUtil;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.TServiceInformation;
import com.obsavel.watchair.android.mobile.utils.MyPref;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/** The wizard's channel scan, the channels chosen, the guide for them, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FChannelTest {
    @Rule
    public final TestRule mCleanUp = TestUtil.cleanUp();

    private ASetup mSetup;

    @Before
    public void setUp() throws Exception {
        // nanoTime makes the address new on every run, so no two runs share an account.
        TestUtil.logIn("channel" + System.nanoTime() + "@example.com");
        TestUtil.box("stopscan&eraseservicelist=1&discardservicesfound=1"); // a box that has never scanned
        MyPref pref = MyPref.getInstance(null);
        pref.putInt("step_setup", 3); // as the postal code step leaves it
        pref.putString("current_watch_air_name", "WatchAir_5A7E");
        pref.putString("current_postal_code", "92618");
        // setup() takes the activity through create, start and resume before the scan is
        // triggered.
        mSetup = Robolectric.buildActivity(ASetup.class).setup().get();
        // Once the scan is over ("next" shown) the app fetches the list once more; wait for that.
        AtomicBoolean listed = new AtomicBoolean();
        View next = mSetup.findViewById(R.id.next);
        ((RecyclerView) mSetup.findViewById(R.id.list)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // compareAndSet only changes the flag from false: it turns true at the first list
                // change seen while next is visible, then stays true.
                listed.compareAndSet(false, next.getVisibility() == View.VISIBLE);
            }
        });
        // The observer is registered before this click, so it cannot miss the refresh that follows
        // the scan.
        mSetup.findViewById(R.id.scan_again).performClick();
        // Waits up to one second for that refresh.
        TestUtil.waitFor(Duration.ofSeconds(1), listed::get);
    }

    @Test
    public void scansSavesTheChosenChannelsDownloadsTheGuideAndOpensMain() throws Exception {
        RecyclerView list = mSetup.findViewById(R.id.list);
        // The scan found four channels.
        assertEquals(4, list.getAdapter().getItemCount());
        // Measuring and laying out at 1080×1920 makes the RecyclerView create its rows; without it
        // getChildAt returns nothing.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(3).findViewById(R.id.check).performClick(); // leave out channel 11 (KTTV)
        mSetup.findViewById(R.id.next).performClick();
        // Waits until the dialog's go_next_sec button is shown.
        TestUtil.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.go_next_sec).getVisibility() == View.VISIBLE);
        // Then waits until the account extra serviceList names a chosen channel.
        TestUtil.waitFor(() -> TestUtil.extra(mSetup, "serviceList").contains("KABC"));
        // The extra is URL-encoded, so it is decoded before checking that the unchecked channel is
        // absent.
        String saved = URLDecoder.decode(TestUtil.extra(mSetup, "serviceList"), "UTF-8");
        assertFalse(saved, saved.contains("KTTV"));
        // Three of the four services are stored, along with at least one airing.
        assertEquals(3, new Select().from(TServiceInformation.class).count());
        assertTrue(new Select().from(Airing.class).count() > 0);

        ShadowDialog.getLatestDialog().findViewById(R.id.go_next_sec).performClick();
        // Continuing from the dialog starts AMain.
        assertEquals(AMain.class.getName(), shadowOf(mSetup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noChannelChosenIsRefused() {
        // With all four quality checkboxes unchecked, next is refused with the
        // please_select_more_than_one toast.
        for (int id : new int[] {R.id.check_excellent_channel, R.id.check_good_channel, R.id.check_bad_channel, R.id.check_poor_channel}) {
            ((CheckBox) mSetup.findViewById(id)).setChecked(false);
        }
        mSetup.findViewById(R.id.next).performClick();
        assertEquals(mSetup.getString(R.string.please_select_more_than_one), ShadowToast.getTextOfLatestToast());
    }
}
