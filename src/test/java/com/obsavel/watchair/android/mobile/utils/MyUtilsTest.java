/*
 * Tests MyUtils without any screen. One part covers the service list, which is turned into JSON,
 * URL-encoded and stored under serviceList. The other covers isExpired, which reads a stored
 * user/pair answer. setUp resets MyPref, starts Hosts on the application and empties the MyData
 * tables, so no service rows or pair answer carry over between tests. The helpers store values the
 * same way the screens do.
 */
package com.obsavel.watchair.android.mobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.db.MyData;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.xml.web.UserPairOk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import java.net.URLEncoder;
import java.util.List;

import standin.Hosts;

/** The saved service list and the activation state, as the screens store and read them. */
@RunWith(RobolectricTestRunner.class)
public class MyUtilsTest {
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MyPref.getInstance(null).reset();
        Hosts.start((ApplicationHelper) mApp);
        // Emptying the tables keeps a service saved by one test out of the next, which the size
        // and null checks depend on.
        MyData.getInstance().deleteAllTable();
    }

    @Test
    public void serviceListSavedByFChannelReadsBackForTheNextDownload() {
        ServiceInformation si = new ServiceInformation();
        si.set_unique_id("101");
        si.set_short_name("KCBS");
        si.set_extended_name("KCBS-DT");
        si.set_major_channel_number("2");
        si.set_minor_channel_number("1");
        si.set_frequency("177000000");
        MyData.getInstance().saveServiceInformation(si);
        saveServiceListAsFChannel();

        // The value is read back still URL-encoded, exactly as stored, and getServiceListFromJson
        // takes it in that form.
        List<ServiceInformation> list = MyUtils.getServiceListFromJson(MyPref.getInstance(null).getString("serviceList", ""));
        assertEquals(1, list.size());
        assertEquals("101", list.get(0).get_unique_id());
        assertEquals("KCBS", list.get(0).get_short_name());
        assertEquals("KCBS-DT", list.get(0).get_extended_name());
        assertEquals("2", list.get(0).get_major_channel_number());
        assertEquals("1", list.get(0).get_minor_channel_number());
        // The frequency was set from a string, yet get_frequency compares equal to the int
        // 177000000.
        assertEquals(177000000, list.get(0).get_frequency());
    }

    @Test
    public void anEmptyServiceListReadsAsNull() {
        saveServiceListAsFChannel();
        // A list stored from empty tables and a plain empty string both give null rather than an
        // empty list.
        assertNull(MyUtils.getServiceListFromJson(MyPref.getInstance(null).getString("serviceList", "")));
        assertNull(MyUtils.getServiceListFromJson(""));
    }

    @Test
    public void withNoPairAnswerStoredItIsExpired() {
        // After reset no pair answer is stored, and that counts as expired.
        assertTrue(MyUtils.isExpired(mApp));
    }

    @Test
    public void isExpiredFollowsTheStoredPairAnswer() throws Exception {
        // An activation time alone means not expired. A trial with 3600 seconds left is not
        // expired, and one with 0 seconds left is. Each pairAnswer call stores a new answer that
        // isExpired then reads.
        pairAnswer("activatedTime=\"2024-01-02T03:04:05Z\"");
        assertFalse(MyUtils.isExpired(mApp));
        pairAnswer("trialTimeLeftInSec=\"3600\"");
        assertFalse(MyUtils.isExpired(mApp));
        pairAnswer("trialTimeLeftInSec=\"0\"");
        assertTrue(MyUtils.isExpired(mApp));
    }

    /** As FChannel.saveExtra stores it. */
    private static void saveServiceListAsFChannel() {
        // Encodes the string form of the JSON, so the stored text has the shape that FChannel
        // writes.
        MyPref.getInstance(null).putString("serviceList", URLEncoder.encode(MyUtils.getServiceListToJson().toString()));
    }

    /** A user/pair answer stored as AMain.callUserPair stores it. */
    private void pairAnswer(String attributes) throws Exception {
        // Simple XML's Persister parses the attributes into UserPairOk. The MAC address and
        // pairedTime stay fixed, and only the attributes passed in vary.
        MyUtils.saveUserPair(mApp, new Persister().read(UserPairOk.class, "<userPairOk xmlns=\"https://www.tvservice.example\" "
                + "antennaMacAddress=\"00:11:22:33:44:55\" pairedTime=\"2024-01-01T00:00:00Z\" " + attributes + "/>"));
    }
}
