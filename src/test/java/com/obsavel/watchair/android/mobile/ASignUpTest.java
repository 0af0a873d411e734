/*
 * Fills in and submits the sign-up and password-reset forms through their activities. Each test
 * then checks the dialog text that comes up and the result the activity returns. signUp and reset
 * build a fresh activity every time, so a second attempt does not share state with the first.
 * Tests that reach the server wait on TestUtil.dialogDesc(), while a local check is asserted right
 * after the click.
 */
package com.obsavel.watchair.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.xml.web.UserLoginParam;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Hosts;

/** Sign-up (ASignUp, user/register) and password reset (APasswordReset, user/lostpassword), each started by intent. */
@RunWith(RobolectricTestRunner.class)
public class ASignUpTest {
    @Rule
    public final TestRule mCleanUp = TestUtil.cleanUp();

    /**
     * The remainder has at most nine digits, so the part before the @ is at most 15 characters,
     * such as signup123456789.
     */
    private final String mEmail = "signup" + System.nanoTime() % 1000000000L + "@example.com"; // the user name made from it stays within 20 bytes

    @Before
    public void setUp() {
        TestUtil.start();
    }

    private ASignUp signUp(String email) {
        ASignUp a = Robolectric.buildActivity(ASignUp.class).setup().get();
        ((TextView) a.findViewById(R.id.email)).setText(email);
        ((TextView) a.findViewById(R.id.user_name)).setText(email.split("@")[0]);
        ((CheckBox) a.findViewById(R.id.is_female)).setChecked(true);
        ((TextView) a.findViewById(R.id.birth_year)).setText("1990");
        // The click only submits: the outcome appears later as a dialog.
        a.findViewById(R.id.sign_up).performClick();
        return a;
    }

    private APasswordReset reset(String email) {
        APasswordReset a = Robolectric.buildActivity(APasswordReset.class).setup().get();
        ((TextView) a.findViewById(R.id.email)).setText(email);
        a.findViewById(R.id.reset).performClick();
        return a;
    }

    @Test
    public void signUpRegistersAndReturnsTheEmail() throws Exception {
        ASignUp a = signUp(mEmail);
        // The success text is formatted with this run's address, so only that address matches.
        TestUtil.waitFor(() -> a.getString(R.string.sign_up_successful_desc, mEmail).equals(TestUtil.dialogDesc()));
        TestUtil.clickDialogButton(R.string.ok);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(mEmail, shadowOf(a).getResultIntent().getStringExtra("email"));

        // the account now exists: signing up with it again is refused
        ASignUp again = signUp(mEmail);
        // A new activity is built for the second attempt, so the refusal comes from the server and
        // not from state held by the first activity.
        TestUtil.waitFor(() -> again.getString(R.string.email_in_use_desc).equals(TestUtil.dialogDesc()));
    }

    @Test
    public void signUpChecksTheEmailBeforeSending() {
        ASignUp a = signUp("not-an-email");
        // There is no wait here: a malformed address is refused before any request, so the dialog
        // is already up after the click.
        assertEquals(a.getString(R.string.please_check_your_email), TestUtil.dialogDesc());
    }

    @Test
    public void passwordResetMailsARegisteredUser() throws Exception {
        // The account is created directly on the account host with a known password, without going
        // through sign-up.
        Hosts.account.addUser(mEmail, "forgotten");
        APasswordReset a = reset(mEmail);
        TestUtil.waitFor(() -> a.getString(R.string.password_reset_successful_desc).equals(TestUtil.dialogDesc()));
        TestUtil.clickDialogButton(R.string.ok);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(mEmail, shadowOf(a).getResultIntent().getStringExtra("email"));

        // the old password no longer logs in: a new one was mailed
        UserLoginParam login = new UserLoginParam();
        login.email = mEmail;
        // The login request carries the MD5 of the password, so the old password is hashed the
        // same way here.
        login.password = MyUtils.md5("forgotten");
        assertTrue(TestUtil.call(a, "user/login", login).contains("Password Mismatch"));
    }

    @Test
    public void passwordResetRefusesAnUnknownEmail() throws Exception {
        // mEmail is never registered in this test, so the reset must be refused.
        APasswordReset a = reset(mEmail);
        TestUtil.waitFor(() -> a.getString(R.string.unregistered_email_desc).equals(TestUtil.dialogDesc()));
    }
}
