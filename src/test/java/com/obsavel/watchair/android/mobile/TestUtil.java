package com.obsavel.watchair.android.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.volley.VolleyError;
import com.obsavel.watchair.android.mobile.connectivity.MyWifiUtils;
import com.obsavel.watchair.android.mobile.gracenote.GNAiringDownload;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.xml.web.Extra;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetParam;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetMultipleParam;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Hosts;

/** Shared helpers for the job tests. */
public final class TestUtil {
    private TestUtil() {
    }

    /**
     * Each test class's {@code @Rule}: after each test it ends what the app left running, as the end
     * of its process would, so that nothing reaches the next test: the activities still open are
     * finished and destroyed (their fragments leave the event bus and stop their own threads; the
     * player's pending buffer warning is cancelled), the guide extension is stopped, the threads the
     * app started are interrupted and waited for (up to 10 s), the loading dialog is hidden, the
     * Wi-Fi join guard cleared, and the box stand-in is factory reset.
     */
    public static TestRule cleanUp() {
        return new ExternalResource() {
            private final Set<Thread> mBefore = new HashSet<>();
            private final Map<Activity, Integer> mOpen = new LinkedHashMap<>(); // 0 created, 1 started, 2 resumed

            @Override
            protected void before() {
                mBefore.addAll(Thread.getAllStackTraces().keySet());
                RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    public void onActivityCreated(Activity a, Bundle b) { mOpen.put(a, 0); }
                    public void onActivityStarted(Activity a) { mOpen.put(a, 1); }
                    public void onActivityResumed(Activity a) { mOpen.put(a, 2); }
                    public void onActivityPaused(Activity a) { mOpen.put(a, 1); }
                    public void onActivityStopped(Activity a) { mOpen.put(a, 0); }
                    public void onActivitySaveInstanceState(Activity a, Bundle b) { }
                    public void onActivityDestroyed(Activity a) { mOpen.remove(a); }
                });
            }

            @Override
            protected void after() {
                Instrumentation in = InstrumentationRegistry.getInstrumentation();
                for (Map.Entry<Activity, Integer> e : new ArrayList<>(mOpen.entrySet())) {
                    Activity a = e.getKey();
                    a.finish();
                    if (e.getValue() == 2) in.callActivityOnPause(a);
                    if (e.getValue() >= 1) in.callActivityOnStop(a);
                    in.callActivityOnDestroy(a);
                    if (a instanceof APlayer) ReflectionHelpers.callInstanceMethod(a, "onVideoBufferQualityTimerCancel");
                }
                MyUtils.hideLoading();
                stopGuideExtension();
                List<Thread> left = new ArrayList<>();
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    boolean app = t.getClass() == Thread.class ? t.getName().startsWith("Thread-")
                            : t.getClass().getName().startsWith("com.obsavel.");
                    if (app && !mBefore.contains(t)) left.add(t);
                }
                try {
                    for (int i = 0; i < 200 && !left.isEmpty(); i++) { // the app's threads end with its process
                        for (Thread t : left) t.interrupt(); // again: some catch it and go on
                        Thread.sleep(50);
                        left.removeIf(t -> !t.isAlive());
                    }
                    MyWifiUtils.connectingTime = 0;
                    if (Hosts.box != null) box("factoryreset");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    /** Ends the guide extension thread (AMain starts it once per process), so the app's next start begins a new one. */
    public static void stopGuideExtension() {
        GNAiringDownload download = GNAiringDownload.getInstance(RuntimeEnvironment.getApplication());
        download.interrupt();
        download.deInit();
    }

    /** Runs the main looper and waits (up to about 20 s) until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        assertTrue("condition not met in time", condition.call());
    }

    /** As waitFor, but each round also moves the clock on by the step, for what the app posts with a delay. */
    public static void waitFor(Duration step, Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            return condition.call();
        });
    }

    /**
     * Clears the prefs left by an earlier test (MyPref outlives the application), starts the
     * stand-ins and signs a new user in as FLogin and FProfile leave it: token, user, profile.
     */
    public static void logIn(String email) throws Exception {
        MyPref.getInstance(null).reset();
        Hosts.start((ApplicationHelper) RuntimeEnvironment.getApplication());
        Hosts.account.addUser(email, "secret");
        HttpURLConnection c = (HttpURLConnection) new URL(Hosts.account.urlPrefix() + "user/login").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("apiParam=" + URLEncoder.encode("<userLoginParam email=\"" + email + "\" password=\""
                + MyUtils.md5("secret") + "\"/>", "UTF-8")).getBytes(StandardCharsets.UTF_8));
        String ok = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        MyPref pref = MyPref.getInstance(null);
        pref.putString("email", email);
        pref.putString("token", attribute(ok, "token"));
        pref.putLong("myUserId", Long.valueOf(attribute(ok, "myUserId")));
        pref.putLong("profileId", Long.valueOf(attribute(ok, "defaultProfileId")));
    }

    /** The value of the attribute in an XML reply of the account service. */
    public static String attribute(String xml, String name) {
        Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(xml);
        assertTrue(xml, m.find());
        return m.group(1);
    }

    /** Sends an MML command to the box stand-in as another client would, e.g. box("stopscan&eraseservicelist=1"). */
    public static String box(String command) throws Exception {
        String base = "http://" + Hosts.box.ip() + "/mml.do?cmd=";
        Matcher m = Pattern.compile("<SessionID>([^<]*)<").matcher(get(base + "connect&clientid=tests"));
        assertTrue(m.find());
        return get(base + command + "&sessionid=" + m.group(1));
    }

    private static String get(String url) throws Exception {
        return new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * The state a finished set-up leaves: the permissions granted, the phone on the home
     * Wi-Fi, the box has scanned its channels, the app keeps their list and the postal code. The
     * guide itself is then stored by the app's own download: storeGuide.
     */
    public static void installBox() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.CAMERA);
        joinHomeWifi();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1: the player pings the gateway
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        box("stopscan&eraseservicelist=1&discardservicesfound=1");
        box("startscan&force=1&freqbwlist=177000000,6,503000000,6,551000000,6,593000000,6");
        while (!box("getscanstatus").contains("<Progress>100<")) ;
        box("stopscan");
        JSONArray list = new JSONArray();
        String[][] channels = {{"101", "KCBS", "2", "177000000"}, {"102", "KNBC", "4", "503000000"},
                {"103", "KABC", "7", "551000000"}, {"104", "KTTV", "11", "593000000"}};
        for (String[] c : channels) {
            list.put(new JSONObject().put("uniqueId", c[0]).put("shortName", c[1]).put("majorNo", c[2]).put("minorNo", "1")
                    .put("frequency", c[3]));
        }
        MyPref pref = MyPref.getInstance(null);
        pref.putString("serviceList", URLEncoder.encode(list.toString(), "UTF-8"));
        pref.putString("current_postal_code", "92618");
    }

    /**
     * Stores the guide as the user would on the main screen: Settings > Channel > update channel
     * guide, then back to Home. Call installBox() first.
     */
    public static void storeGuide(AMain main) throws Exception {
        settingsTab(main, 2);
        main.findViewById(R.id.update_channel_guide).performClick();
        waitFor(() -> MyPref.getInstance(null).getLong("latest_gn_updated_time", 0L) > 0);
        main.findViewById(R.id.nav_home).performClick();
        waitFor(() -> homeWatch(main) != null); // Home has shown the guide
    }

    /** The main screen of a new user (e-mail "who-<unique>") on a set-up box, with the guide stored (installBox, storeGuide). */
    public static AMain mainWithGuide(String who) throws Exception {
        logIn(who + "-" + System.nanoTime() + "@example.com");
        installBox();
        AMain main = Robolectric.buildActivity(AMain.class).setup().get();
        storeGuide(main);
        return main;
    }

    /** Home's watch on the airings on now, which Home restarts as the last step of each reload of its rows. */
    public static Object homeWatch(AMain main) {
        return ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentById(R.id.frame), "mGNRefresh");
    }

    /** Opens the tab at index of Settings: 0 Account, 1 General, 2 Channel, 3 Connect, 4 Storage, 5 Support. */
    public static void settingsTab(AMain main, int index) {
        main.findViewById(R.id.nav_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Live TV as the user starts it: the play button of Home's banner, then the player it opens. */
    public static APlayer playLive(AMain main) throws Exception {
        waitFor(() -> main.findViewById(R.id.play) != null && main.findViewById(R.id.play).isShown());
        main.findViewById(R.id.play).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        return Robolectric.buildActivity(APlayer.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Whether the player plays (its state line ends in playbackState=ready). */
    public static boolean playing(APlayer player) {
        return ((TextView) player.findViewById(R.id.player_state_view)).getText().toString().endsWith("playbackState=ready");
    }

    /** The reply of the account service's extra/get for the user logged in (an apiError if none). */
    public static String extra(Activity activity, String key) throws Exception {
        AtomicReference<String> reply = new AtomicReference<>();
        ExtraGetParam p = new ExtraGetParam();
        p.key = key;
        WebApi.getInstance().callApi(activity, "extra/get", p, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String res) {
                reply.set(res);
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
            }
        });
        waitFor(() -> reply.get() != null);
        return reply.get();
    }

    /** Calls the account service through the app's WebApi as the user logged in; returns the reply. */
    public static String call(Activity activity, String api, Object param) throws Exception {
        AtomicReference<String> reply = new AtomicReference<>();
        WebApi.getInstance().callApi(activity, api, param, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String res) {
                reply.set(res);
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                reply.set("error");
            }
        });
        waitFor(() -> reply.get() != null);
        return reply.get();
    }

    /** Stores key/value pairs on the account logged in (extra/setmultiple). */
    public static void setExtras(Activity activity, String... keyValues) throws Exception {
        ExtraSetMultipleParam p = new ExtraSetMultipleParam();
        p.extra = new ArrayList<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            Extra e = new Extra();
            e.key = keyValues[i];
            e.value = keyValues[i + 1];
            p.extra.add(e);
        }
        assertTrue(call(activity, "extra/setmultiple", p).contains("extraSetMultipleOk"));
    }

    /**
     * What a finished set-up leaves on the account, as setExtras pairs: the box's name,
     * its record under that name (address, postal code, home network) and the service list.
     */
    public static String[] boxExtras(String zip) throws Exception {
        JSONArray list = new JSONArray()
                .put(new JSONObject().put("uniqueId", "101").put("shortName", "KCBS").put("majorNo", "2").put("minorNo", "1"))
                .put(new JSONObject().put("uniqueId", "103").put("shortName", "KABC").put("majorNo", "7").put("minorNo", "1"));
        String record = MyUtils.makeExtraString(Hosts.box.ip(), zip, "MyHome", "1", "0").toString();
        return new String[] {"installed_wa", "WatchAir_5A7E", "WatchAir_5A7E", URLEncoder.encode(record, "UTF-8"),
                "serviceList", URLEncoder.encode(list.toString(), "UTF-8")};
    }

    /** Logs in on the wizard's first screen (FLogin) as the user does: the e-mail and password typed, Log in tapped. */
    public static void logInOnScreen(Activity setup, String email, String password) {
        ((TextView) setup.findViewById(R.id.email)).setText(email);
        ((TextView) setup.findViewById(R.id.password)).setText(password);
        setup.findViewById(R.id.login).performClick();
    }

    /** A test's start without a login: the prefs an earlier test left cleared, the stand-ins started. */
    public static void start() {
        MyPref.getInstance(null).reset();
        Hosts.start((ApplicationHelper) RuntimeEnvironment.getApplication());
    }

    /** Clicks the button with the label text on the NeoDialog shown last. */
    public static void clickDialogButton(int text) {
        ViewGroup buttons = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.buttons);
        String label = RuntimeEnvironment.getApplication().getString(text);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            TextView button = (TextView) buttons.getChildAt(i).findViewById(R.id.button);
            if (label.equals(button.getText().toString())) button.performClick();
        }
    }

    /** The phone on the box's own Wi-Fi, with the home network MyHome (WPA2) in range. */
    public static void joinBoxWifi() {
        ScanResult home = new ScanResult();
        home.SSID = "MyHome";
        home.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Collections.singletonList(home));
        joinWifi(Hosts.box.name(), Hosts.box.mac());
    }

    /** The phone on the Wi-Fi of that name and access point. */
    public static void joinWifi(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The phone on the home Wi-Fi that set-up saved, so CheckNetwork lets box actions run. */
    public static void joinHomeWifi() {
        MyPref.getInstance(null).putString("connected_wifi_router", "MyHome");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("MyHome".getBytes(StandardCharsets.UTF_8))
                .setBssid("a4:2b:b0:12:34:56").build());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** The description (R.id.desc) of the dialog shown last that is still up and has one, e.g. a NeoDialog. */
    public static String dialogDesc() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView desc = shown.get(i).isShowing() ? (TextView) shown.get(i).findViewById(R.id.desc) : null; // none on NeoLoading
            if (desc != null) return desc.getText().toString();
        }
        return null;
    }
}
