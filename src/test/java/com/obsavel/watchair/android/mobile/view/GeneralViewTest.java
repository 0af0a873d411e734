/*
 * Checks that each choice on the general settings tab (tab 1) is stored both in MyPref and in the
 * account extras, which are read back through TestUtil.extra. The test first waits for the values
 * reported when the page opens, then changes three spinners and compares the stored values.
 */
package com.obsavel.watchair.android.mobile.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.obsavel.watchair.android.mobile.AMain;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.TestUtil;
import com.obsavel.watchair.android.mobile.utils.MyPref;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The general preferences of Settings > General, stored on the phone and on the account. */
@RunWith(RobolectricTestRunner.class)
public class GeneralViewTest {
    @Rule
    public final TestRule mCleanUp = TestUtil.cleanUp();

    @Test
    public void eachChoiceIsStoredAndSentToTheAccount() throws Exception {
        TestUtil.logIn("general-" + System.nanoTime() + "@example.com");
        AMain main = Robolectric.buildActivity(AMain.class).setup().get();
        TestUtil.settingsTab(main, 1);
        // Opening the page reports the choices shown (Android's first selection); let those arrive first.
        for (String key : new String[] {"availableSoonStarting", "availableTonightStarting", "reminderMinutes"}) {
            TestUtil.waitFor(() -> TestUtil.extra(main, key).contains("extraGetOk"));
        }

        ((Spinner) main.findViewById(R.id.ava_soon)).setSelection(0);
        ((Spinner) main.findViewById(R.id.ava_tonight)).setSelection(2);
        ((Spinner) main.findViewById(R.id.ava_reminder)).setSelection(2);
        // Only reminderMinutes is awaited; the other account values are asserted right after it,
        // without waiting.
        TestUtil.waitFor(() -> TestUtil.extra(main, "reminderMinutes").contains("value=\"10\""));
        MyPref pref = MyPref.getInstance(main);
        // Worked values: soon at position 0 gives 3600000 ms (one hour) and account value 1;
        // tonight at position 2 gives 20 in prefs and 8 on the account; reminder at position 2
        // gives 600000 ms and 10 minutes.
        assertEquals(3600000L, (long) pref.getLong("ava_soon", 0L));
        assertEquals(20, (int) pref.getInt("ava_tonight", 0));
        assertEquals(600000L, (long) pref.getLong("recording_reminder", 0L));
        assertTrue(TestUtil.extra(main, "availableSoonStarting").contains("value=\"1\""));
        assertTrue(TestUtil.extra(main, "availableTonightStarting").contains("value=\"8\""));
    }
}
