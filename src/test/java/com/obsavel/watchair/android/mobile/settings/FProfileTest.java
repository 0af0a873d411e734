/*
 * Tests the profile step that ASetup shows after login. setUp logs in with a new account through
 * TestUtil and removes profileId. open() builds ASetup and waits until R.id.profile_container
 * holds at least one CheckBox. A test makes a profile through the dialog behind
 * R.id.create_new_profile, or picks one by checking its box and pressing OK. It then checks the
 * next fragment or activity, MyPref and the ActiveAndroid tables. One test wipes the preferences
 * and logs in again on screen, so that the box already saved for the account is restored.
 */
package com.obsavel.watchair.android.mobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.obsavel.watchair.android.mobile.AMain;
import com.obsavel.watchair.android.mobile.ASetup;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.TestUtil;
import com.obsavel.watchair.android.mobile.adapter.AdapterAiring;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.Channel;
import com.obsavel.watchair.android.mobile.utils.MyPref;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import standin.Hosts;

/** Choosing or making a profile after login, and restoring the box the account has on record. */
@RunWith(RobolectricTestRunner.class)
public class FProfileTest {
    @Rule
    public final TestRule mCleanUp = TestUtil.cleanUp();

    private ASetup mSetup;

    @Before
    public void setUp() throws Exception {
        // The remainder modulo 1000000000 keeps at most nine digits, so the part before @ is at
        // most "profile" plus 9 characters, which is 16.
        TestUtil.logIn("profile" + System.nanoTime() % 1000000000L + "@example.com"); // the name it gives the default profile stays within 20 bytes
        MyPref.getInstance(null).removePref(null, "profileId"); // as FLogin leaves it: no profile chosen
    }

    private void open() throws Exception {
        mSetup = Robolectric.buildActivity(ASetup.class).setup().get();
        TestUtil.waitFor(() -> checks().size() > 0);
    }

    /**
     * Collects the checkboxes depth-first in layout order, so index 0 is the first profile row. A
     * CheckBox is not a ViewGroup, so the walk stops at each one.
     */
    private List<CheckBox> checks() {
        List<CheckBox> out = new ArrayList<>();
        collect(mSetup.findViewById(R.id.profile_container), out);
        return out;
    }

    private static void collect(View v, List<CheckBox> out) {
        if (v instanceof CheckBox) out.add((CheckBox) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * ShadowDialog.getLatestDialog returns the most recently shown dialog, so the click that opens
     * the form must come before it. Only the name and the year vary; the female box is always
     * checked.
     */
    private void makeProfile(String name, String year) {
        mSetup.findViewById(R.id.create_new_profile).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.user_name)).setText(name);
        ((CheckBox) d.findViewById(R.id.is_female)).setChecked(true);
        ((TextView) d.findViewById(R.id.birth_year)).setText(year);
        d.findViewById(R.id.ok).performClick();
    }

    /**
     * The index follows the order from collect. OK on the screen confirms whichever row is
     * checked.
     */
    private void choose(int index) {
        checks().get(index).setChecked(true);
        mSetup.findViewById(R.id.ok).performClick();
    }

    @Test
    public void makesAProfileAndWithoutABoxGoesOnToInstall() throws Exception {
        open();
        makeProfile("Kid", "2010");
        // Making a profile adds a second row. choose(1) picks it, and the nickname check below
        // expects that row to be Kid.
        TestUtil.waitFor(() -> checks().size() == 2);
        choose(1);
        TestUtil.waitFor(() -> mSetup.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof FInstall);
        assertEquals("Kid", MyPref.getInstance(mSetup).getString("nickname", ""));
    }

    @Test
    public void restoresTheBoxOnRecordAndOpensMainWithTheGuide() throws Exception {
        // Attaches box details with postal code 92618 through a throwaway Activity, so the account
        // has a box on record before the local preferences are wiped.
        TestUtil.setExtras(Robolectric.buildActivity(Activity.class).setup().get(), TestUtil.boxExtras("92618"));
        // The email is read before reset() clears it, because the login on screen below needs it.
        String email = MyPref.getInstance(null).getString("email", "");
        MyPref.getInstance(null).reset(); // another phone: the user logs in on the wizard's first screen
        TestUtil.joinHomeWifi();
        mSetup = Robolectric.buildActivity(ASetup.class).setup().get();
        TestUtil.logInOnScreen(mSetup, email, "secret");
        TestUtil.waitFor(() -> checks().size() > 0);
        choose(0);
        // With a box on record, confirming a profile finishes ASetup and starts AMain instead of
        // moving to FInstall.
        TestUtil.waitFor(mSetup::isFinishing);
        Intent next = shadowOf(mSetup).getNextStartedActivity();
        assertEquals(AMain.class.getName(), next.getComponent().getClassName());
        assertEquals(Hosts.box.ip(), ApplicationHelper.getInstance().getNeoIp());
        assertEquals("92618", MyPref.getInstance(mSetup).getString("current_postal_code", ""));
        assertEquals("MyHome", MyPref.getInstance(mSetup).getString("connected_wifi_router", ""));
        // The restore must leave exactly two Channel rows in the database, the same two channels
        // the home list shows below.
        assertEquals(2, new Select().from(Channel.class).count());

        // Home shows what is on now on the two channels, from the listings service.
        AMain main = Robolectric.buildActivity(AMain.class, next).setup().get();
        TestUtil.waitFor(() -> TestUtil.homeWatch(main) != null);
        List<Airing> now = ((AdapterAiring) ((RecyclerView) main.findViewById(R.id.available_now_list)).getAdapter()).getItems();
        assertEquals(2, now.size());
        List<String> listed = Arrays.asList("Evening News", "Corner Shop", "Late Talk", "Little Rockets", "College Basketball",
                "The Long Road"); // listings.tsv
        // Each title must be one of the listed titles. The title is also passed as the assertion
        // message, so a failure names it.
        for (Airing a : now) assertTrue(a.title, listed.contains(a.title));
    }

    @Test
    public void aBadBirthYearOrATakenNameShowsItsWarning() throws Exception {
        open();
        // 1800 is refused. The warning is formatted with the current year, so the expected text is
        // built the same way at run time.
        makeProfile("Kid", "1800");
        assertEquals(String.format(mSetup.getString(R.string.please_check_your_birth_year),
                String.valueOf(Calendar.getInstance().get(Calendar.YEAR))), TestUtil.dialogDesc());
        // R.id.name shows the name of the profile that already exists, so reusing it makes the
        // second attempt clash.
        String taken = ((TextView) mSetup.findViewById(R.id.name)).getText().toString();
        makeProfile(taken, "2010");
        TestUtil.waitFor(() -> mSetup.getString(R.string.nickname_in_use_desc).equals(TestUtil.dialogDesc()));
        // Neither refused attempt may add a row, so the single original profile remains.
        assertEquals(1, checks().size());
    }
}
