/*
 * Tests the account section of AMain's Settings. setUp logs in with a new account, builds AMain,
 * opens Settings and idles the main looper. Profiles are added straight on the account through
 * TestUtil.call on profile/new. They are then managed in the dialog behind
 * R.id.account_manage_profile, where each row is found by the Profile tagged on its CheckBox.
 * Results are checked in three places: the profile/get answer, MyPref, and the name shown in
 * R.id.account_profile.
 */
package com.obsavel.watchair.android.mobile.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obsavel.watchair.android.mobile.AMain;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.TestUtil;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.xml.web.Profile;
import com.obsavel.watchair.android.mobile.xml.web.ProfileGetParam;
import com.obsavel.watchair.android.mobile.xml.web.ProfileNewParam;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The profiles of the account from Settings > Account (switch, delete, edit). */
@RunWith(RobolectricTestRunner.class)
public class AccountViewTest {
    @Rule
    public final TestRule mCleanUp = TestUtil.cleanUp();

    private AMain mMain;

    @Before
    public void setUp() throws Exception {
        TestUtil.logIn("account-" + System.nanoTime() + "@example.com");
        mMain = Robolectric.buildActivity(AMain.class).setup().get();
        mMain.findViewById(R.id.nav_settings).performClick();
        // Idling runs the work that the click posted to the main looper, so the settings views
        // exist before the tests look them up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void newProfile(String nickname) throws Exception {
        ProfileNewParam p = new ProfileNewParam();
        p.nickname = nickname;
        p.gender = "Female";
        p.birthYear = 2010;
        // The test stops at once unless the answer contains profileNewOk, the sign that the
        // account accepted the profile.
        assertTrue(TestUtil.call(mMain, "profile/new", p).contains("profileNewOk"));
    }

    private String profilesOnAccount() throws Exception {
        return TestUtil.call(mMain, "profile/get", new ProfileGetParam());
    }

    /** The check box of the profile row with that nickname (each box carries its profile as a tag). */
    private static CheckBox row(Dialog d, String nickname) {
        return find(d.findViewById(R.id.profile_container), nickname);
    }

    /**
     * Depth-first search that returns the first CheckBox whose tagged Profile has that nickname,
     * or null. Every CheckBox in the container must carry a Profile under R.id.id_object for the
     * lookup to work.
     */
    private static CheckBox find(View v, String nickname) {
        if (v instanceof CheckBox && nickname.equals(((Profile) v.getTag(R.id.id_object)).nickname)) return (CheckBox) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            CheckBox c = find(((ViewGroup) v).getChildAt(i), nickname);
            if (c != null) return c;
        }
        return null;
    }

    @Test
    public void switchesToAnotherProfileAndDeletesOneButNotTheDefault() throws Exception {
        // Attaches box details for 92618 first, so the last checks can show that switching profile
        // keeps the stored box name.
        TestUtil.setExtras(mMain, TestUtil.boxExtras("92618"));
        newProfile("Kid");
        newProfile("Guest");
        mMain.findViewById(R.id.account_manage_profile).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        TestUtil.waitFor(() -> row(d, "Guest") != null);
        String defaultName = MyPref.getInstance(mMain).getString("email", "").split("@")[0];
        assertTrue(row(d, defaultName).isChecked()); // the profile in use

        // Delete acts on the checked row. The quotes in the later check match the nickname as a
        // complete attribute value.
        row(d, "Guest").setChecked(true);
        d.findViewById(R.id.delete).performClick();
        TestUtil.waitFor(() -> row(d, "Guest") == null);
        assertFalse(profilesOnAccount().contains("\"Guest\""));

        // The default profile cannot be deleted. Its warning is dismissed before the test goes
        // back to the profile dialog d.
        row(d, defaultName).setChecked(true);
        d.findViewById(R.id.delete).performClick();
        TestUtil.waitFor(() -> mMain.getString(R.string.delete_fail_default_profile_desc).equals(TestUtil.dialogDesc()));
        ShadowDialog.getLatestDialog().dismiss();

        row(d, "Kid").setChecked(true);
        // Done with Kid checked makes Kid the profile in use, as the stored nickname, the shown
        // name and the unchanged box name all confirm.
        d.findViewById(R.id.done).performClick();
        TestUtil.waitFor(() -> !d.isShowing());
        assertEquals("Kid", MyPref.getInstance(mMain).getString("nickname", ""));
        assertEquals("WatchAir_5A7E", MyPref.getInstance(mMain).getString("current_watch_air_name", ""));
        assertEquals("Kid", ((TextView) mMain.findViewById(R.id.account_profile)).getText().toString());
    }

    @Test
    public void editStoresTheProfileOnTheAccountAndChecksTheBirthYear() throws Exception {
        mMain.findViewById(R.id.account_edit_profile).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.user_name)).setText("Dad");
        ((CheckBox) d.findViewById(R.id.is_male)).setChecked(true);
        ((TextView) d.findViewById(R.id.birth_year)).setText("1850");
        // 1850 is refused with a warning formatted with the current year. The edit dialog stays
        // open, so the same fields are corrected afterwards.
        d.findViewById(R.id.done).performClick();
        assertEquals(mMain.getString(R.string.please_check_your_birth_year, "" + Calendar.getInstance().get(Calendar.YEAR)),
                TestUtil.dialogDesc());
        ShadowDialog.getLatestDialog().dismiss();

        ((TextView) d.findViewById(R.id.birth_year)).setText("1975");
        d.findViewById(R.id.done).performClick();
        TestUtil.waitFor(() -> !d.isShowing());
        // The account's record must hold the new nickname, gender and year as attributes in this
        // order.
        assertTrue(profilesOnAccount().contains("nickname=\"Dad\" gender=\"Male\" birthYear=\"1975\""));
        assertEquals("Dad", ((TextView) mMain.findViewById(R.id.account_profile)).getText().toString());
    }
}
