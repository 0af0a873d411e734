/*
 * Drives the login screen that ASetup opens first, under Robolectric. Each test registers a new
 * account with Hosts.account, builds the activity, and types the credentials through
 * TestUtil.logInOnScreen. A correct password must bring FProfile into R.id.frame and leave the
 * email and a non-empty token in MyPref. An empty password, a malformed address or a wrong
 * password must each show its own dialog text and store no token.
 */
package com.obsavel.watchair.android.mobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.Fragment;

import com.obsavel.watchair.android.mobile.ASetup;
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

import standin.Hosts;

/** Logging in on the wizard's first screen. */
@RunWith(RobolectricTestRunner.class)
public class FLoginTest {
    @Rule
    public final TestRule mCleanUp = TestUtil.cleanUp();

    /**
     * System.nanoTime gives each run a new address, so addUser in setUp never reuses an account
     * that an earlier test created.
     */
    private final String mEmail = "login" + System.nanoTime() + "@example.com";
    private ASetup mSetup;

    @Before
    public void setUp() {
        TestUtil.start();
        Hosts.account.addUser(mEmail, "secret1");
        mSetup = Robolectric.buildActivity(ASetup.class).setup().get();
    }

    private Fragment shown() {
        return mSetup.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    @Test
    public void rightPasswordStoresTheTokenAndOpensProfiles() throws Exception {
        TestUtil.logInOnScreen(mSetup, mEmail, "secret1");
        // The fragment does not change at the moment of the click, so the test polls until
        // FProfile is in the frame.
        TestUtil.waitFor(() -> shown() instanceof FProfile);
        MyPref pref = MyPref.getInstance(mSetup);
        assertEquals(mEmail, pref.getString("email", ""));
        assertFalse(pref.getString("token", "").isEmpty());
    }

    @Test
    public void mistakesShowTheirWarnings() throws Exception {
        // The empty password and the malformed email are checked against the dialog at once. Only
        // the wrong password is polled, because its warning depends on the account's answer.
        TestUtil.logInOnScreen(mSetup, mEmail, "");
        assertEquals("Please enter your password.", TestUtil.dialogDesc());
        TestUtil.logInOnScreen(mSetup, "not-an-email", "secret1");
        assertEquals("The email is not valid. Please check your email.", TestUtil.dialogDesc());
        TestUtil.logInOnScreen(mSetup, mEmail, "wrong");
        TestUtil.waitFor(() -> mSetup.getString(R.string.password_mismatch_desc).equals(TestUtil.dialogDesc()));
        // A refused login must leave the token preference at its empty default.
        assertEquals("", MyPref.getInstance(mSetup).getString("token", ""));
    }
}
