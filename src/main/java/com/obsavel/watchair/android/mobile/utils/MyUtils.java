/*
 * Static helpers shared by the screens: one app-wide loading dialog, the stored user/pair answer
 * and its expiry test, version and text helpers, JSON builders for device, scan and service data,
 * intents for web, mail and store, and MD5 and MAC formatting. The dialog lives in two static
 * fields that are read and written only inside runnables passed through runOnMain, so they are
 * touched on the main thread only. saveUserPair writes the three MyPref keys that isExpired reads,
 * so until a non-null answer is saved isExpired returns true. getServiceListToJson and
 * getServiceListFromJson share key names, so the saved service list can be rebuilt from JSON.
 */
package com.obsavel.watchair.android.mobile.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.WindowManager;

import com.activeandroid.query.Select;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.db.TServiceInformation;
import com.obsavel.watchair.android.mobile.dialog.NeoLoading;
import com.obsavel.watchair.android.mobile.object.ScanList;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.xml.web.UserPairOk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MyUtils {

    /**
     * The user/pair answer for the user's box, as stored by saveUserPair. pairedTime marks that an
     * answer is stored; activatedTime is "" while the box is not activated; the trial end is the
     * UTC ms when the trial time left at the answer runs out (0 for none).
     */
    public static final String USER_PAIR_PAIRED_TIME = "user_pair_paired_time";
    public static final String USER_PAIR_ACTIVATED_TIME = "user_pair_activated_time";
    public static final String USER_PAIR_TRIAL_END = "user_pair_trial_end";

    /**
     * Written by getServiceListToJson and read by getServiceListFromJson; both sides must use the
     * same key.
     */
    private static final String JSON_OBJECT_EXTENDED_NAME = "extendedName";
    /**
     * Key under which makeExtraSetForScanList attaches its array of scanned channels.
     */
    private static final String JSON_OBJECT_SCAN_LIST = "scanList";

    /**
     * The dialog and the activity whose window it was built for; both are set and cleared
     * together.
     */
    private static NeoLoading sLoading = null;
    private static Activity sLoadingActivity = null;

    private MyUtils() {
    }

    /**
     * Shows the one shared loading dialog on the activity, replacing one shown on another activity.
     * Runs on the main thread.
     */
    public static void showLoading(final Activity activity) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A finishing or absent activity has no usable window, so nothing is shown and the
                // shared state is left as it was.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // A dialog belongs to the window it was created on, so one built for another
                // activity is dismissed and rebuilt here.
                if (sLoading != null && sLoadingActivity != activity) {
                    sLoading.loadingDismiss();
                    sLoading = null;
                }
                if (sLoading == null) {
                    sLoading = new NeoLoading(activity);
                    // With cancel off, the back key cannot close the dialog; only hideLoading or a
                    // switch to another activity removes it.
                    sLoading.setCancelable(false);
                    sLoadingActivity = activity;
                }
                // Repeated calls for the same activity reuse the dialog and never show it twice.
                if (!sLoading.isShowing()) {
                    try {
                        sLoading.show();
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Dismisses the shared loading dialog; does nothing when none is up.
     */
    public static void hideLoading() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (sLoading != null) {
                    sLoading.loadingDismiss();
                    sLoading = null;
                    // Both fields are cleared so the next showLoading builds a fresh dialog.
                    sLoadingActivity = null;
                }
            }
        });
    }

    private static void runOnMain(Runnable r) {
        // On the main thread the work runs at once, so the dialog is up or gone before the call
        // returns; from other threads it is posted, and posts from one thread run in the order
        // they were made.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /**
     * Stores the user/pair answer for isExpired. A null answer keeps what is stored.
     */
    public static void saveUserPair(Context context, UserPairOk ok) {
        if (ok == null) {
            return;
        }
        MyPref pref = MyPref.getInstance(context);
        long trialEnd = 0;
        // A null or non-positive time left leaves trialEnd at 0. With 3600 s left at UTC 1,000,000
        // ms, trialEnd is 1,000,000 + 3,600,000 = 4,600,000; the 1000L makes the product long so
        // large second counts do not overflow int.
        if (ok.trialTimeLeftInSec != null && ok.trialTimeLeftInSec > 0) {
            trialEnd = DateUtils.utc() + ok.trialTimeLeftInSec * 1000L;
        }
        // Null times are stored as "", which isExpired reads as not set.
        pref.putString(USER_PAIR_PAIRED_TIME, ok.pairedTime == null ? "" : ok.pairedTime);
        pref.putString(USER_PAIR_ACTIVATED_TIME, ok.activatedTime == null ? "" : ok.activatedTime);
        pref.putLong(USER_PAIR_TRIAL_END, trialEnd);
    }

    /**
     * True unless the stored user/pair answer says the box is activated or its trial time is not
     * used up yet. With no answer stored it is true.
     */
    public static boolean isExpired(Context context) {
        MyPref pref = MyPref.getInstance(context);
        if (TextUtils.isEmpty(pref.getString(USER_PAIR_PAIRED_TIME, ""))) {
            return true;
        }
        if (!TextUtils.isEmpty(pref.getString(USER_PAIR_ACTIVATED_TIME, ""))) {
            return false;
        }
        // Reached only when paired but not activated. With trialEnd 4,600,000, a clock of
        // 4,599,999 gives false and 4,600,000 gives true; a trialEnd of 0 (no trial) is always
        // expired.
        return pref.getLong(USER_PAIR_TRIAL_END, 0L) <= DateUtils.utc();
    }

    public static String getAppVersion(Context context) {
        return Utils.getAppVersion(context);
    }

    /**
     * Compares two dotted versions part by part as numbers, so 1.2.10 is newer than 1.2.4: below
     * 0 when a is older than b, 0 when they are the same. A missing part counts as 0 and only the
     * digits of a part count.
     */
    public static int compareVersion(String a, String b) {
        // split drops trailing empty parts, so "1.2." has two parts; "1..2" keeps an empty middle
        // part that counts as 0.
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Non-digits and then leading zeros are removed, so "2b" becomes "2", "02" becomes "2"
            // and "0" becomes "", which equals a missing part: "1.0" compares equal to "1".
            String p = i < x.length ? x[i].replaceAll("\\D", "").replaceFirst("^0+", "") : "";
            String q = i < y.length ? y[i].replaceAll("\\D", "").replaceFirst("^0+", "") : "";
            // With zeros stripped, the longer digit string is the larger number, and strings of
            // equal length compare digit by digit, so no parsing is needed and long parts cannot
            // overflow. "10" vs "4" gives length difference 1; "2" vs "3" gives '2' - '3' = -1.
            // Callers should test only the sign.
            int c = p.length() != q.length() ? p.length() - q.length() : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * "major-minor callSign", skipping empty parts (the minor only with a major), or "Unknown".
     */
    public static String makeChannelName(String major, String minor, String callSign) {
        // ("7", "1", "KABC") gives "7-1 KABC", ("", "1", "KABC") gives "KABC", and ("7", "", "")
        // gives "7".
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(major)) {
            sb.append(major);
            if (!TextUtils.isEmpty(minor)) {
                sb.append("-").append(minor);
            }
        }
        if (!TextUtils.isEmpty(callSign)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(callSign);
        }
        return sb.length() > 0 ? sb.toString() : "Unknown";
    }

    /**
     * Keeps letters, digits, spaces, '_' and '-'. Never null.
     */
    public static String removeSpecialCharacters(String s) {
        if (s == null) {
            return "";
        }
        // Only ASCII letters match, so "Café-2!" becomes "Caf-2"; tabs and newlines are removed as
        // well.
        return s.replaceAll("[^A-Za-z0-9_ \\-]", "");
    }

    /**
     * The per-device extra, read back by FProfile and NeoDialogManageProfile.
     */
    public static JSONObject makeExtraString(String ip, String zip, String ssid, String installed, String serviceCreated) {
        JSONObject jo = new JSONObject();
        // Android's JSONObject.put removes the key when the value is null, so a null argument
        // leaves its key out rather than writing a JSON null.
        try {
            jo.put(Configs.IP, ip);
            jo.put(Configs.ZIP, zip);
            jo.put(Configs.SSID, ssid);
            jo.put(Configs.SMART_INSTALLED, installed);
            jo.put(Configs.SERVICE_LIST_CREATED, serviceCreated);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * The "scanList" extra: the device keys plus one item per scanned channel.
     */
    public static JSONObject makeExtraSetForScanList(Activity activity, List<ScanList> scanLists, String swVersion) {
        JSONObject jo = new JSONObject();
        try {
            // The device and version keys are set first; a JSONException inside the loop skips the
            // rest, and since the array is attached only after the loop, the object then has no
            // scanList at all.
            jo.put(Configs.JSON_OBJECT_FW_VERSION, swVersion);
            jo.put(Configs.JSON_OBJECT_APP_VERSION, getAppVersion(activity));
            jo.put(Configs.JSON_OBJECT_DEVICE_MODEL, Build.MODEL);
            jo.put(Configs.JSON_OBJECT_DEVICE_RELEASE_VERSION, Build.VERSION.RELEASE);
            JSONArray array = new JSONArray();
            for (ScanList s : scanLists) {
                JSONObject item = new JSONObject();
                item.put(Configs.JSON_OBJECT_UNIQUEID, s.getUniqueId());
                item.put(Configs.JSON_OBJECT_FREQUENCY, s.getFrequency());
                item.put(Configs.JSON_OBJECT_SHORT_NAME, s.getShortName());
                item.put(Configs.JSON_OBJECT_MAJORNO, s.getMajorNo());
                item.put(Configs.JSON_OBJECT_MINORNO, s.getMinorNo());
                item.put(Configs.JSON_OBJECT_QUALITY, s.getQuality());
                item.put(Configs.JSON_OBJECT_ZIPCODE, s.getZip());
                item.put(Configs.JSON_OBJECT_GN_EXIST, s.getGnExist());
                item.put(Configs.JSON_OBJECT_ACTIVE_ENABLE, s.getActiveEnable());
                array.put(item);
            }
            jo.put(JSON_OBJECT_SCAN_LIST, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * The saved service list (TServiceInformation rows) as JSON, read back by
     * getServiceListFromJson.
     */
    public static JSONArray getServiceListToJson() {
        JSONArray array = new JSONArray();
        // Runs the query on the calling thread and reads every row of the table.
        List<TServiceInformation> rows = new Select().from(TServiceInformation.class).execute();
        try {
            // The returned array is plain JSON; getServiceListFromJson URL-decodes its input
            // before parsing, so a caller saving this for it has to encode it.
            for (TServiceInformation row : rows) {
                JSONObject jo = new JSONObject();
                jo.put(Configs.JSON_OBJECT_UNIQUEID, row.unique_id);
                jo.put(Configs.JSON_OBJECT_SHORT_NAME, row.short_name);
                jo.put(JSON_OBJECT_EXTENDED_NAME, row.extended_name);
                jo.put(Configs.JSON_OBJECT_MAJORNO, row.major_channel_number);
                jo.put(Configs.JSON_OBJECT_MINORNO, row.minor_channel_number);
                jo.put(Configs.JSON_OBJECT_FREQUENCY, row.frequency);
                array.put(jo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Reads the URL-encoded "serviceList" pref. Null for empty or unreadable input, so callers
     * keep the guide they have.
     */
    public static ArrayList<ServiceInformation> getServiceListFromJson(String encoded) {
        if (TextUtils.isEmpty(encoded)) {
            return null;
        }
        try {
            // Any failure here, including bad %-escapes, malformed JSON or an element that is not
            // an object, discards everything parsed so far and returns null.
            JSONArray array = new JSONArray(URLDecoder.decode(encoded, "UTF-8"));
            ArrayList<ServiceInformation> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jo = array.getJSONObject(i);
                ServiceInformation si = new ServiceInformation();
                si.set_unique_id(optString(jo, Configs.JSON_OBJECT_UNIQUEID));
                si.set_short_name(optString(jo, Configs.JSON_OBJECT_SHORT_NAME));
                si.set_extended_name(optString(jo, JSON_OBJECT_EXTENDED_NAME));
                si.set_major_channel_number(optString(jo, Configs.JSON_OBJECT_MAJORNO));
                si.set_minor_channel_number(optString(jo, Configs.JSON_OBJECT_MINORNO));
                si.set_frequency(optString(jo, Configs.JSON_OBJECT_FREQUENCY));
                si.set_quality(optString(jo, Configs.JSON_OBJECT_QUALITY));
                list.add(si);
            }
            // A valid but empty array such as "[]" also gives null, so null covers both empty and
            // unreadable input.
            return list.isEmpty() ? null : list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String optString(JSONObject jo, String key) throws JSONException {
        // A missing key or a JSON null both give null; other values are coerced to text by
        // getString, so the number 7 becomes "7".
        return jo.isNull(key) ? null : jo.getString(key);
    }

    public static boolean isValidEmail(String email) {
        // The whole string must match the platform e-mail pattern; null is rejected before
        // matching.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isEmail(String email) {
        return isValidEmail(email);
    }

    /**
     * MD5 as 32 lower-case hex digits.
     */
    public static String md5(String s) {
        try {
            // MD5 and UTF-8 are required on every Java platform; a null s throws inside the try
            // and so also surfaces as IllegalStateException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The & 0xff turns each signed byte into 0–255, so every byte gives exactly two
                // digits, for example -1 gives "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void goToWebPage(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(context, intent);
    }

    public static void sendEmail(Context context, String address) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        startActivity(context, intent);
    }

    public static void googlePlayStore(Context context) {
        String id = context.getPackageName();
        try {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            // Runs when no installed app handles market: links; the browser page is tried instead,
            // and that call can itself throw.
            goToWebPage(context, "https://play.google.com/store/apps/details?id=" + id);
        }
    }

    private static void startActivity(Context context, Intent intent) {
        // A context that is not an Activity has no task to start into, and Android requires
        // FLAG_ACTIVITY_NEW_TASK in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // ActivityNotFoundException from here reaches the caller; only googlePlayStore catches it.
        context.startActivity(intent);
    }

    /**
     * The hardware address of the named interface as "AA:BB:CC:DD:EE:FF", or "" when not found.
     */
    public static String getMACAddress(String ifaceName) {
        try {
            // Any failure, including getNetworkInterfaces returning null so that Collections.list
            // throws, is logged and ends in "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Names match without regard to case, and the first matching interface decides the
                // result even when it has no address.
                if (!ni.getName().equalsIgnoreCase(ifaceName)) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                // Interfaces without a hardware address, such as loopback, give "".
                if (mac == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(":");
                    }
                    // Upper-case hex with colons between bytes: bytes 0x02 and 0xAB give "02:AB".
                    sb.append(String.format("%02X", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
