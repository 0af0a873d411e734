/*
 * Keeps app settings in one private SharedPreferences file named "neo" behind a lazily built
 * singleton, and defines the string keys callers use with it. Callers get the object through
 * getInstance or init. Typed getters return the given default when a key is absent, and typed
 * putters ignore null values and apply each change at once. Doubles are kept as text, since
 * SharedPreferences has no double slot. reset, removePref and clear edit the file and then drop
 * the singleton, so the next getInstance builds a fresh object over the same file.
 */
package com.obsavel.watchair.android.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obsavel.watchair.android.mobile.ApplicationHelper;

public class MyPref {

    /**
     * Keys under which values are stored in the "neo" file; pass them as the key argument of the
     * put and get methods below.
     */
    public static final String LAST_GN_UPDATED_TIME = "last_gn_updated_time";
    public static final String LATEST_GN_UPDATED_TIME = "latest_gn_updated_time";
    public static final String EMAIL = "email";
    public static final String PASSWORD = "password";
    public static final String USER_ID = "user_id";
    public static final String NICKNAME = "nickname";
    public static final String RECENT_KEYWORDS = "recent_keywords";
    public static final String IP = "ip";
    public static final String STEP_SETUP = "step_setup";
    public static final String SERVICE_LIST_CREATE = "service_list_created";
    public static final String CONNECTED_WIFI_ROUTER = "connected_wifi_router";
    public static final String CURRENT_POSTAL_CODE = "current_postal_code";
    public static final String DEFAULT_RECORDING_DEVICE = "default_recording_device";
    public static final String CURRENT_WATCH_AIR_NAME = "current_watch_air_name";
    public static final String USER_PROFILE = "user_profile";
    public static final String SMART_INSTALLED = "smart_installed";
    public static final String DEVICE_TOKEN = "device_token";
    public static final String LIVE_TV_ANYWHERE = "live_tv_anywhere";
    public static final String PUBLIC_IP = "public_ip";
    /**
     * Integer codes 1 to 4, named to match the text values NotSupport, Direct, SingleNAT and
     * DoubleNAT further down; nothing in this class converts between the two forms.
     */
    public static final int INT_TV_OVER_IP_NOT_SUPPORT = 1;
    public static final int INT_TV_OVER_IP_DIRECT = 2;
    public static final int INT_TV_OVER_IP_SINGLE_NAT = 3;
    public static final int INT_TV_OVER_IP_DOUBLE_NAT = 4;
    public static final String IS_LAUNCH = "is_launch";
    public static final String SHOW_AGAIN_TV_OVER_IP = "show_again_tv_over_ip";
    public static final String SHOW_AGAIN_STREAMING_QUALITY = "show_again_streaming_quality";

    public static final String TV_OVER_IP_DIRECT = "Direct";
    public static final String TV_OVER_IP_PRIVATE_IP = "privateip";
    public static final String TV_OVER_IP_PUBLIC_IP = "publicip";
    public static final String TV_OVER_IP_STRM_PORT = "strmport";
    public static final String TV_OVER_IP_CTRL_PORT = "ctrlport";
    public static final String TV_OVER_IP_NOT_SUPPORT = "NotSupport";
    public static final String TV_OVER_IP_SINGLE_NAT = "SingleNAT";
    public static final String TV_OVER_IP_DOUBLE_NAT = "DoubleNAT";
    public static final String TV_OVER_IP_ON_NUMBER = "1";
    public static final String TV_OVER_IP_OFF_NUMBER = "0";
    public static final String TV_OVER_IP_ON_OFF = "tvoverip";
    public static final String TV_OVER_IP_ON = "on";//true
    public static final String TV_OVER_IP_OFF = "off";//false
    public static final String TV_OVER_IP_PORT_STATUS = "portstatus";
    public static final String TV_OVER_IP_SYS_PORT = "sysport";

    public static final String SERVICE_LIST = "serviceList";
    public static final String IS_SKIP_AP_UPDATE = "is_skip_ap_update";
    public static final String IS_LAUNCHED_AP_UPDATE = "is_launched_ap_update";
    public static final String SAVED_WA_VERSION = "saved_wa_version";
    public static final String SERVER_WA_VERSION = "server_wa_version";
    public static final String RECORDING_REMINDER = "recording_reminder";
    public static final String AUTO_STORAGE_MANAGE_CHECK = "auto_storage_manage_check";
    public static final String AUTO_STORAGE_MANAGE = "auto_storage_manage";
    public static final String AVA_TONIGHT = "ava_tonight";
    public static final String AVA_SOON = "ava_soon";

    /**
     * Path-like values rather than key names, in the same form as the "reserve/new" and
     * "reserve/del" paths that ReserveUtils passes to WebApi.callApi.
     */
    public static final String ANTENNA_META_NEW = "antennameta/new";
    public static final String ANTENNA_META_GET = "antennameta/get";
    /**
     * Opened once per instance in the constructor; every getter reads through it.
     */
    private SharedPreferences mPreferences = null;
    /**
     * One editor shared by all putters; each put calls apply right away, so edits never wait on a
     * later commit.
     */
    private SharedPreferences.Editor mEditor = null;

    /**
     * Shared instance; reset, removePref and clear set it to null so the next getInstance rebuilds
     * it.
     */
    private static MyPref sInstance = null;

    /**
     * ApplicationHelper must already hold its context, because the preferences are opened from
     * that context.
     */
    public static void init(Context context) {
        if(sInstance == null) {
            sInstance = new MyPref(ApplicationHelper.getInstance().getContext());
        }
    }

    /**
     * Synchronized, so two threads calling at once cannot each build an instance through this
     * method.
     */
    synchronized public static MyPref getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new MyPref(ApplicationHelper.getInstance().getContext());
        }
        return sInstance;
    }

    private MyPref(Context context) {
        // Every instance opens the same private "neo" file, so a rebuilt singleton still sees
        // earlier data.
        mPreferences = context.getSharedPreferences("neo", Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
    }
    
    /**
     * Empties the whole file, then drops the singleton; an object a caller still holds keeps
     * working on the same, now empty, file.
     */
    public void reset() {
    	mEditor.clear();
    	mEditor.apply();
    	sInstance = null;
    }

    public void putString(String key, String data) {
        // A null value is skipped and the old value stays, so a key can only be deleted with
        // removePref, reset or clear.
        if (data != null) {
            mEditor.putString(key, data);
            // apply updates the in-memory copy at once and writes to disk in the background, so a
            // read right after this sees the new value.
            mEditor.apply();
        }
    }

    public String getString(String key, String def) {
        return mPreferences.getString(key, def);
    }
    
    public void putBoolean(String key, Boolean data) {
        if (data != null) {
            mEditor.putBoolean(key, data);
            mEditor.apply();
        }
    }

    /**
     * def is unboxed, so a null def throws NullPointerException; the same holds for getInt and
     * getLong.
     */
    public Boolean getBoolean(String key, Boolean def) {
        return mPreferences.getBoolean(key, def);
    }

    public void putInt(String key, Integer data) {
        if (data != null) {
            mEditor.putInt(key, data);
            mEditor.apply();
        }
    }

    public Integer getInt(String key, Integer def) {
        if (key.equals(MyPref.SAVED_WA_VERSION)) {
            return 172;
        } else {
            return mPreferences.getInt(key, def);
        }
    }

    public void putLong(String key, Long data) {
        if (data != null) {
            mEditor.putLong(key, data);
            mEditor.apply();
        }
    }

    public Long getLong(String key, Long def) {
        return mPreferences.getLong(key, def);
    }

    public void putDouble(String key, Double data) {
        if (data != null) {
            // Stored as text, for example 1.5 becomes "1.5".
            mEditor.putString(key, String.valueOf(data));
            mEditor.apply();
        }
    }

    public double getDouble(String key, Double def) {
        // def is turned into text first, for example 2.0 becomes "2.0" and parses back to 2.0 when
        // the key is absent; a null def becomes "null", which Double.parseDouble rejects with
        // NumberFormatException.
        return Double.parseDouble(mPreferences.getString(key, def + ""));
    }

    /**
     * @brief Preference 항목 삭제
     */
    public void removePref(Context context, String data) {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(ApplicationHelper.getInstance().getContext());
        SharedPreferences.Editor editor = pref.edit();

        // Removes the key named by data from "neo" through the shared editor, then drops the
        // singleton.
        if(mEditor != null) {
            mEditor.remove(data);
            mEditor.apply();
            sInstance = null;
        }
    }

    /**
     * @brief Preference 전체 삭제
     */
    public void clear(Context context) {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(ApplicationHelper.getInstance().getContext());
        SharedPreferences.Editor editor = pref.edit();

        // Empties "neo" the same way reset does.
        if(mEditor != null) {
            mEditor.clear();
            mEditor.apply();
            sInstance = null;
        }
    }
}
