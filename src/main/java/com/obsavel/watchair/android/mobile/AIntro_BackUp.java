/*
 * Startup screen that decides where the app goes next by chaining asynchronous web calls and a
 * device connection before opening the setup, main, container or connect screens. Every onResume
 * runs setInitData. With no stored token it opens setup after two seconds. Otherwise it fires
 * background reserve, update and user requests, prunes old airings on a worker thread, and calls
 * checkToken. From there, callbacks run in a fixed order: installed_wa lookup, comparison with
 * local preferences, settings fetch, server firmware fetch, then a device connection whose
 * software version is compared with the server's, with results passed through three fields and
 * MyPref keys.
 */
package com.obsavel.watchair.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.activeandroid.query.Select;
import com.android.volley.VolleyError;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.firebase.iid.FirebaseInstanceId;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.MyData;
import com.obsavel.watchair.android.mobile.db.Program;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.DeviceInfo;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.JSONUtils;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;
import com.obsavel.watchair.android.mobile.xml.web.ErrorChecker;
import com.obsavel.watchair.android.mobile.xml.web.Extra;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetMultipleOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetMultipleParam;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetParam;
import com.obsavel.watchair.android.mobile.xml.web.FirmwareGetOk;
import com.obsavel.watchair.android.mobile.xml.web.FirmwareGetParam;
import com.obsavel.watchair.android.mobile.xml.web.ReserveGetOk;
import com.obsavel.watchair.android.mobile.xml.web.ReserveGetParam;
import com.obsavel.watchair.android.mobile.xml.web.Update;
import com.obsavel.watchair.android.mobile.xml.web.UpdateGetOk;
import com.obsavel.watchair.android.mobile.xml.web.UpdateGetParam;
import com.obsavel.watchair.android.mobile.xml.web.UserSetParam;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class AIntro_BackUp extends AppCompatActivity
{
    private static final String TAG = "AIntro";

    /**
     * Name of the unit the server reports under installed_wa. It is set in getInstalledWa just
     * before the second extra lookup and compared in compareExtra with the stored
     * current_watch_air_name. It stays null until a lookup returns a non-empty value.
     */
    private String          mServerWatchAirName = null;
    /**
     * Parsed firmware/get reply, written on the main thread by checkServerSoftware and read later
     * in the UI runnable of checkLocalSoftware. If the request fails or the reply cannot be
     * parsed, it keeps its earlier value, which is null on a first run, and the server version
     * then stays at its default.
     */
    private FirmwareGetOk mOk = null;
    /**
     * Device information fetched on the connection thread in checkLocalSoftware and read by the
     * runnable posted to the UI thread. A null value sends the flow straight to the main screen
     * with no version check.
     */
    private DeviceInfo mDeviceInfo = null;
    
    /**
     * Only sets up the layout and the version label. All navigation starts in onResume, so coming
     * back to this screen reruns the whole startup chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_intro);

        // The app_version resource is a format pattern, and String.format fills it with the
        // version string from MyUtils.getAppVersion.
        QuestrialTextView appVersion = (QuestrialTextView) findViewById(R.id.app_version);
        appVersion.setText(String.format(getString(R.string.app_version), MyUtils.getAppVersion(this)));
    }

    @Override
    public void onLowMemory() {
        // System.gc is only a hint to the runtime to collect before the low-memory signal is
        // passed on; it does not free anything by itself.
        System.gc();
        super.onLowMemory();
    }

    @Override
    protected void onDestroy()
    {
        Log.e(TAG, "onDestroy");
        // Hides any loading indicator left showing by a request still pending, so it does not
        // outlive the activity.
        MyUtils.hideLoading();
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, not only after creation, so returning from another screen repeats
        // the network requests and navigation checks.
        setInitData();
    }

    private void onStartLogin()
    {
        // Finishing removes the intro from the back stack, so pressing back in setup does not land
        // here again.
        startActivity(new Intent(this, ASetup.class));
        finish();
    }

    private void setInitData()
    {
        // The stored "token" is the gate. An empty value, which is also the default for a missing
        // key, means no login has been stored, so the user is sent to setup after a 2000 ms delay
        // that keeps the intro visible.
        String token = MyPref.getInstance(this).getString("token", "");
        if (TextUtils.isEmpty(token))
        {
            // open intro setup guide
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    onStartLogin();
                }
            }, 2000);
        } else {
    
            UserSetParam param = new UserSetParam();
            // The local variable is reused for the Firebase instance token, which is what gets
            // sent as androidDeviceId. The stored "token" preference is not changed here.
            token = FirebaseInstanceId.getInstance().getToken();
            // Only whether a token is present is logged, never its value
            LibDebug.e(TAG, "===========> init Data getToken() [" + (TextUtils.isEmpty(token) ? "empty" : "set") + "]");
            LibDebug.e(TAG, "===========> init Data getToken(-) [" + (TextUtils.isEmpty(MyPref.getInstance(this).getString("token", "")) ? "empty" : "set") + "]");
            param.androidClientVersion = MyUtils.getAppVersion(this);
            param.androidDeviceId = token;

            // user/set is only sent when Firebase already has a token, and both its reply and its
            // errors are ignored.
            if (!TextUtils.isEmpty(token)) {
                WebApi.getInstance().callApi(this, "user/set", param, new WebApi.ApiCallBack() {
                    @Override
                    public void onResponse(String response) {
                    }

                    @Override
                    public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                    }
                });
            }
            // Two reserve/get requests, one per reserveKind, fill the recording and watching
            // reservations held by ApplicationHelper. When a reply fails to parse, the setter is
            // not called, so the earlier value stays in place.
            ReserveGetParam param1 = new ReserveGetParam();
            param1.reserveKind = "Recording";
            WebApi.getInstance().callApi(this, "reserve/get", param1, new WebApi.ApiCallBack() {
                @Override
                public void onResponse(String response) {
                    Serializer ser1 = new Persister();
                    ReserveGetOk ok1;

                    try {
                        ok1 = ser1.read(ReserveGetOk.class, response);
                        ApplicationHelper.getInstance().setReserveREC(ok1);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }

                @Override
                public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                }
            });

            // Second request for the Watching kind. Parse failures here are dropped without
            // printing, unlike the recording branch.
            param1.reserveKind = "Watching";
            WebApi.getInstance().callApi(this, "reserve/get", param1, new WebApi.ApiCallBack() {
                @Override
                public void onResponse(String response) {
                    Serializer ser2 = new Persister();
                    ReserveGetOk ok2;

                    try {
                        ok2 = ser2.read(ReserveGetOk.class, response);
                        ApplicationHelper.getInstance().setReserveWAT(ok2);
                    } catch (Exception e) {
                        return;
                    }
                }

                @Override
                public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                }
            });

            // update/get reply: when it lists at least one update, only the first entry's title
            // and description are shown. An empty or missing list shows nothing.
            UpdateGetParam param2 = new UpdateGetParam();
            WebApi.getInstance().callApi(this, "update/get", param2, new WebApi.ApiCallBack() {
                @Override
                public void onResponse(String response) {
                    Serializer ser3 = new Persister();
                    UpdateGetOk ok3;

                    try {
                        ok3 = ser3.read(UpdateGetOk.class, response);
                        if (ok3 != null && ok3.update != null && !ok3.update.isEmpty()) {
                            Update update = ok3.update.get(0);
                            NeoDialog dialog = new NeoDialog(AIntro_BackUp.this);
                            dialog.setTitle(update.title);
                            dialog.setDesc(update.description);
                            // The OK button opens the Play Store listing and then continues the
                            // startup chain through checkToken.
                            dialog.addButton(R.string.title_ok, new View.OnClickListener() {
                               @Override
                               public void onClick(View v) {
                                    MyUtils.googlePlayStore(AIntro_BackUp.this);
                                    checkToken();
                               }
                            });
                            dialog.show();
                        }
                    } catch (Exception e1) {
                        // A reply that does not parse as UpdateGetOk is handed to ErrorChecker to
                        // be examined as an error response. Exceptions from that check are only
                        // printed.
                        try {
                            ErrorChecker checker = new ErrorChecker(AIntro_BackUp.this, response);
                            checker.check();
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                }

                @Override
                public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                }
            });
            
            // The Handler was created on the main thread in onResume, so this runnable and its
            // checkToken call run there one second later. Only the pruning work moves to the new
            // thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Thread th = new Thread(new Runnable() {
                        @Override
                        public void run()
                        {
                            Calendar limitedData = Calendar.getInstance();
                            limitedData.setTimeInMillis(DateUtils.utc());
                            // Subtracting 24 from HOUR_OF_DAY relies on Calendar's default lenient
                            // mode to roll into the previous day. For example, at 10:00 the field
                            // becomes -14, which normalizes to 10:00 on the day before. That gives
                            // a cutoff one day before the DateUtils.utc time.
                            limitedData.set(Calendar.HOUR_OF_DAY, limitedData.get(Calendar.HOUR_OF_DAY) - 24);

                            // Selects each Airing whose endTime, compared as a raw millisecond
                            // number built into the where clause, is at or before the cutoff. The
                            // whole list is passed to MyData.deleteOldData.
                            List<Airing> airings = new Select()
                                    .from(Airing.class)
                                    .where("endTime <= " + limitedData.getTimeInMillis())
                                    .execute();

                            MyData.getInstance().deleteOldData(airings);
                        }
                    });

                    th.start();
                    // checkToken runs right after the thread starts and does not wait for the
                    // deletion to finish.
                    checkToken();
                }
            }, 1000);
        }
    }

    /**
     * Two-stage lookup. The extra "installed_wa" gives a unit name N. Then N itself is used as the
     * key of a second extra, whose value is the encoded record that compareExtra reads. Every path
     * ends in compareExtra, getMultipleData or a restart of setup.
     */
    private void getInstalledWa()
    {
        getExtra("installed_wa", new GetExtraListener()
        {
            @Override
            public void ok(String value)
            {
                // An empty name means the server has no installed unit on record, so setup
                // restarts through runningASetup instead of continuing.
                if (!TextUtils.isEmpty(value))
                {
                    mServerWatchAirName = value;
                    getExtra(value, new GetExtraListener()
                    {
                        @Override
                        public void ok(String value)
                        {
                            compareExtra(value);
                        }

                        // If the per-unit record is missing or unreadable, the comparison is
                        // skipped and the flow goes on to the settings fetch.
                        @Override
                        public void fail(String key)
                        {
                            getMultipleData();
                        }
                    });
                } else
                {
                    LibDebug.e(TAG, "Installed WA is null");
                    runningASetup();
                }
            }

            @Override
            public void fail(String key)
            {
                MyUtils.hideLoading();
                // A failed installed_wa lookup does not stop startup. It continues with the
                // settings fetch, the same as a comparison that found no change.
                getMultipleData();
            }
        });
    }

    /**
     * Reconciles the server's record of the unit with local preferences. A field counts as changed
     * only when both the server and the local value are non-empty and differ. A value missing on
     * either side never overwrites anything. For example, local ip "a" and server ip "b" store "b"
     * and set needReset, while an empty local ip leaves everything as it is.
     */
    private void compareExtra(String value)
    {
        try
        {
            // The single-argument URLDecoder.decode uses the platform default charset. It turns
            // %-escapes and '+' into characters before the text is parsed as JSON.
            String s = URLDecoder.decode(value);
            JSONObject job = new JSONObject(s);

            String serverIp = JSONUtils.getItem(job, "ip");
            String serverZip = JSONUtils.getItem(job, "zip");
            String serverSSID = JSONUtils.getItem(job, "ssid");
            String serverInstalled = JSONUtils.getItem(job, "antennaInstalled");
            String serverServiceListCreated = JSONUtils.getItem(job, "serviceListCreated");
            String currentWatchAirName = MyPref.getInstance(this).getString("current_watch_air_name", "");
            String localIp = MyPref.getInstance(this).getString("ip", "");
            String localZip = MyPref.getInstance(this).getString("current_postal_code", "");
            MyPref.getInstance(this).getString("connected_wifi_router", "");
            String localServiceListCreated = MyPref.getInstance(this).getString("service_list_created", "");

            // A different unit name updates the stored name, Wi-Fi router and installed flag, but
            // on its own it does not set needReset or show the warning.
            if (!TextUtils.isEmpty(mServerWatchAirName) &&
                !TextUtils.isEmpty(currentWatchAirName) &&
                !mServerWatchAirName.equals(currentWatchAirName))
            {
                MyPref.getInstance(getActivity()).putString("current_watch_air_name", mServerWatchAirName);
                MyPref.getInstance(getActivity()).putString("connected_wifi_router", serverSSID);
                MyPref.getInstance(getActivity()).putString("smart_installed", serverInstalled);
            }

            // needReset collects whether the IP, postal code or service-list timestamp changed.
            // Any one of these is enough to show the warning instead of continuing.
            boolean needReset = false;
            if (!TextUtils.isEmpty(serverIp) &&
                !TextUtils.isEmpty(localIp) &&
                !serverIp.equals(localIp))
            {
                // The new IP is written both to preferences and to ApplicationHelper, so code
                // reading either source sees the same address.
                MyPref.getInstance(getActivity()).putString("ip", serverIp);
                ApplicationHelper.getInstance().setNeoIp(serverIp);
                needReset = true;
            }
            
            if (!TextUtils.isEmpty(serverZip) &&
                !TextUtils.isEmpty(localZip) &&
                !serverZip.equals(localZip))
            {
                MyPref.getInstance(getActivity()).putString("current_postal_code", serverZip);
                needReset = true;
            }
            
            if (!TextUtils.isEmpty(serverServiceListCreated) &&
                !TextUtils.isEmpty(localServiceListCreated) &&
                !serverServiceListCreated.equals(localServiceListCreated))
            {
                MyPref.getInstance(getActivity()).putString("service_list_created", serverServiceListCreated);
                needReset = true;
            }
            
            // When a reset is needed, the chain stops at the dialog, and getMultipleData is not
            // called on that path.
            if (needReset)
            {
                show();
            } else
            {
                getMultipleData();
            }
        } catch (JSONException e)
        {
            // A record that is not valid JSON is treated like "no change", and the flow continues
            // with the settings fetch.
            ThrowableExtension.printStackTrace(e);
            getMultipleData();
        }
    }

    /**
     * Non-cancelable warning whose only button opens AContainer with type 0. This activity is not
     * finished, so it stays beneath the container.
     */
    private void show()
    {
        NeoDialog dialog = new NeoDialog(getActivity());
        dialog.setCancelable(false);
        dialog.setTitle(R.string.warning);
        dialog.setDesc(R.string.the_watch_air_information_has_been_changed);
        dialog.addButton(R.string.yes, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), AContainer.class);
                intent.putExtra("type", 0);
                startActivity(intent);

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Callback pair for getExtra. ok receives the stored value, which may be empty. fail receives
     * the key that was requested, so a caller can tell which lookup failed.
     */
    interface GetExtraListener
    {
        void ok(String value);

        void fail(String key);
    }

    /**
     * Fetches one server-side extra by key while the loading indicator is shown. On every path the
     * indicator is hidden before the listener runs. A reply with an empty key counts as a failure
     * even when it parsed. An empty value under a present key still reaches ok.
     */
    private void getExtra(final String key, final GetExtraListener listener)
    {
        MyUtils.showLoading(this);
        
        ExtraGetParam es = new ExtraGetParam();
        es.key = key;
        WebApi.getInstance().callApi(getActivity(), "extra/get", es, new WebApi.ApiCallBack()
        {
            @Override
            public void onResponse(String response)
            {
                MyUtils.hideLoading();
                
                Serializer serializer = new Persister();
                try
                {
                    ExtraGetOk ok = serializer.read(ExtraGetOk.class, response);
                    if (ok == null || TextUtils.isEmpty(ok.key)) listener.fail(key);
                    else listener.ok(ok.value);
                } catch (Exception e)
                {
                    ThrowableExtension.printStackTrace(e);
                    listener.fail(key);
                }
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb)
            {
                MyUtils.hideLoading();
                listener.fail(key);
            }
        });
    }

    private void runningASetup()
    {
        // Stores 0 under step_setup before opening setup, then finishes the intro so it is not
        // kept on the back stack.
        MyPref.getInstance(this).putInt("step_setup", 0);
        startActivity(new Intent(this, ASetup.class));
        finish();
    }

    /**
     * Requests the settings extras and copies recognized keys into ApplicationHelper and
     * preferences, turning option codes into concrete units. Only autoStorageManage is named in
     * the request, but the loop handles each known key the reply contains. Whether the reply
     * parses or the request errors, checkServerSoftware runs next, so settings are best-effort.
     */
    private void getMultipleData()
    {
        MyUtils.showLoading(this);
        ExtraGetMultipleParam param = new ExtraGetMultipleParam();
        ArrayList<String> keys = new ArrayList<>();
        keys.add("autoStorageManage");
        param.key = keys;

        WebApi.getInstance().callApi(getActivity(), "extra/getmultiple", param, new WebApi.ApiCallBack()
        {
            @Override
            public void onResponse(String response)
            {
                Serializer serializer = new Persister();
                try
                {
                    MyPref pref = MyPref.getInstance(getActivity().getApplicationContext());
                    ExtraGetMultipleOk ok = serializer.read(ExtraGetMultipleOk.class, response);
                    // If the reply has no extra list, the exception from iterating it is caught
                    // below, and the chain still continues.
                    for(Extra extra : ok.extra)
                    {
                        // Entries with an empty key or value are skipped, so their earlier
                        // preference values stay untouched.
                        if(TextUtils.isEmpty(extra.key)) continue;
                        if(TextUtils.isEmpty(extra.value)) continue;

                        // streamingQuality codes map to bit-rate strings. "1" gives 1000000 and
                        // "3" gives 3000000. "5", or any other code, gives 5000000.
                        if(extra.key.equals("streamingQuality"))
                        {
                            if (extra.value.equals("1")) // Low
                            {
                                ApplicationHelper.getInstance().setSetupVideoBitrate("1000000");
                            }
                            else if (extra.value.equals("3")) // Medium
                            {
                                ApplicationHelper.getInstance().setSetupVideoBitrate("3000000");
                            }
                            else if (extra.value.equals("5")) // High
                            {
                                ApplicationHelper.getInstance().setSetupVideoBitrate("5000000");
                            }
                            else // High
                            {
                                ApplicationHelper.getInstance().setSetupVideoBitrate("5000000");
                            }
                        }
                        else if(extra.key.equals("liveTvAnywhere"))
                        {
                            pref.putString("live_tv_anywhere", extra.value);
                        }
                        else if(extra.key.equals("availableSoonStarting"))
                        {
                            // availableSoonStarting is stored as a window in milliseconds. Code n
                            // from 1 to 3 gives n × 3600000, so "2" stores 7200000. Any other code
                            // falls back to three hours.
                            if (extra.value.equals("1")) // 1h
                            {
                                pref.putLong("ava_soon", 3600000L); // 1h
                            }
                            else if (extra.value.equals("2")) // 2h
                            {
                                pref.putLong("ava_soon", 3600000L * 2); // 2h
                            }
                            else if (extra.value.equals("3")) // 3h
                            {
                                pref.putLong("ava_soon", 3600000L * 3); // 3h
                            }
                            else // 3h
                            {
                                pref.putLong("ava_soon", 3600000L * 3); // 3h
                            }
                        }
                        else if(extra.key.equals("availableTonightStarting"))
                        {
                            // availableTonightStarting codes are evening hours turned into a
                            // 24-hour clock value by adding 12, so "8" stores 20. Codes outside 6
                            // to 10 default to 22.
                            if (extra.value.equals("6")) // 6PM
                            {
                                pref.putInt("ava_tonight", 18);
                            }
                            else if (extra.value.equals("7")) // 7PM
                            {
                                pref.putInt("ava_tonight", 19);
                            }
                            else if (extra.value.equals("8")) // 8PM
                            {
                                pref.putInt("ava_tonight", 20);
                            }
                            else if (extra.value.equals("9")) // 9PM
                            {
                                pref.putInt("ava_tonight", 21);
                            }
                            else if (extra.value.equals("10")) // 10PM
                            {
                                pref.putInt("ava_tonight", 22);
                            } else // Default 10PM
                            {
                                pref.putInt("ava_tonight", 22);
                            }
                        }
                        else if(extra.key.equals("reminderMinutes"))
                        {
                            // reminderMinutes is stored as minutes × 60000. "3" stores 180000, "5"
                            // stores 300000 and "10" stores 600000. Any other code falls back to
                            // 300000.
                            if (extra.value.equals("3")) // 3 min
                            {
                                pref.putLong("recording_reminder", 180000L); // 3 min
                            }
                            else if (extra.value.equals("5")) // 5 min
                            {
                                pref.putLong("recording_reminder", 300000L); // 5 min
                            }
                            else if (extra.value.equals("10")) // 10 min
                            {
                                pref.putLong("recording_reminder", 600000L); // 10 min
                            }
                            else // 5 min
                            {
                                pref.putLong("recording_reminder", 300000L); // 5 min
                            }
                        }
                        else if(extra.key.equals("autoStorageManage"))
                        {
                            // The autoStorageManage value is URL-encoded JSON. getString throws
                            // JSONException when "storage" or "type" is absent, and that skips all
                            // later entries through the outer catch.
                            JSONObject storage = new JSONObject(URLDecoder.decode(extra.value));
                            String auto_storage_path =  storage.getString("storage"); // Save
                            String type = storage.getString("type");

                            // Auto management is switched on only when type is "1" and the path is
                            // non-empty. Otherwise it is switched off, and the path, possibly
                            // empty, becomes the default recording device. In the on case
                            // default_recording_device is not written, so the log shows its
                            // earlier value.
                            if (!TextUtils.isEmpty(auto_storage_path) && type.equals("1")) // save, on
                            {
                                pref.putString("auto_storage_manage", auto_storage_path);
                                pref.putBoolean("auto_storage_manage_check", true);
                            } else // off
                            {
                                // store default
                                pref.putBoolean("auto_storage_manage_check", false);
                                pref.putString("default_recording_device", auto_storage_path); // Saved storage
                            }

                            LibDebug.e(TAG, "Set DEFAULT_RECORDING_DEVICE " + pref.getString("default_recording_device", ""));
                        }
                        else if(extra.key.equals("antennaInstalled"))
                        {
                            pref.putString("smart_installed", extra.value);
                        }
                        else if(extra.key.equals("serviceList"))
                        {
                            pref.putString("serviceList", extra.value);
                        }
                        else if(extra.key.equals("serviceListCreated"))
                        {
                            pref.putString("service_list_created", extra.value);
                        }
                    }
                } catch (Exception e)
                {
                    ThrowableExtension.printStackTrace(e);
                }
                // Runs after the loop whether or not parsing succeeded, so the firmware check
                // always follows the settings fetch.
                checkServerSoftware();
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb)
            {
                checkServerSoftware();
            }
        });
    }

    /**
     * Fetches the latest firmware description into mOk and then continues to checkLocalSoftware on
     * success, on a parse failure or on a network error.
     */
    private void checkServerSoftware()
    {
        MyUtils.showLoading(this);

        final FirmwareGetParam params = new FirmwareGetParam();
        WebApi.getInstance().callApi(getActivity(), "firmware/get", params, new WebApi.ApiCallBack()
        {
            @Override
            public void onResponse(String response)
            {
                if (getActivity() != null)
                {
                    MyUtils.hideLoading();
                    
                    Serializer serializer = new Persister();
                    try
                    {
                        mOk = serializer.read(FirmwareGetOk.class, response);
                        checkLocalSoftware();
                    } catch (Exception e)
                    {
                        ThrowableExtension.printStackTrace(e);
                        checkLocalSoftware();
                    }
                }
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb)
            {
                MyUtils.hideLoading();
                checkLocalSoftware();
            }
        });
    }

    /**
     * Connects to the device on a new thread, so the connect call and its timeout stay off the
     * main thread. Each outcome is posted back with runOnUiThread, because dialogs and activity
     * starts belong on the UI thread. A connect error shows a dialog. Any other nonzero result
     * opens the main screen. Success without device info also opens the main screen. Success with
     * device info leads to the version comparison.
     */
    private void checkLocalSoftware()
    {
        MyUtils.showLoading(getActivity());
        
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ProtocolManager protocolManager = ApplicationHelper.getInstance().getProtocolMgr();
                // The protocol session is built from the stored email and nickname, which are
                // empty strings when absent.
                String userId = MyPref.getInstance(getActivity()).getString("email", "");
                String profileId = MyPref.getInstance(getActivity()).getString("nickname", "");
                final Protocol protocol = protocolManager.createProtocol(userId, profileId);

                // A zero result means connected. E_API_CONNECT gets its own dialog, and any other
                // nonzero code goes straight to the main screen.
                int result = protocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                if (result != 0)
                {
                    if (result == Protocol.E_API_CONNECT)
                    {
                        if (getActivity() != null)
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (getActivity() != null)
                                    {
                                        MyUtils.hideLoading();

                                        final NeoDialog dialog = new NeoDialog(getActivity());
                                        dialog.setTitle(R.string.warning);
                                        // Cannot connect to Watch Air
                                        dialog.setDesc(R.string.can_not_connect_watch_air_desc);
                                        // Close abandons the connection attempt and continues to
                                        // the main screen, finishing the intro.
                                        dialog.addButton(R.string.close, new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                MyUtils.hideLoading();
                                                startActivity(new Intent(getActivity(), AMain.class));
                                                dialog.dismiss();
                                                finish();
                                            }
                                        });
                                        // Connect opens AConnect without finishing this activity.
                                        // When the user comes back, onResume runs again and the
                                        // startup chain restarts.
                                        dialog.addButton(R.string.connect, new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                // Go to AConnect
                                                getActivity().startActivity(new Intent(getActivity(), AConnect.class));
                                                dialog.dismiss();
                                            }
                                        });
                                        // show is wrapped because the window manager throws
                                        // BadTokenException when the activity's window is no
                                        // longer valid, for example after it finished while the
                                        // thread ran. The dialog is then simply not shown.
                                        try
                                        {
                                            dialog.show();
                                        } catch (WindowManager.BadTokenException e)
                                        {

                                        }
                                    }
                                }
                            });
                        }
                    } else if (getActivity() != null)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                MyUtils.hideLoading();
                                startActivity(new Intent(getActivity(), AMain.class));
                                finish();
                            }
                        });
                    }
                }

                else // result == 0
                {
                    // get Device Info
                    protocol.getDeviceInfo(protocol.get_session_id());
                    // getDeviceInfo is called with the new connection's session id, and its result
                    // is read back through get_device_info.
                    mDeviceInfo = protocol.get_device_info();

                    if(getActivity() != null && mDeviceInfo == null)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                MyUtils.hideLoading();

                                startActivity(new Intent(getActivity(), AMain.class));
                                finish();
                            }
                        });
                    } else
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (getActivity() != null)
                                {
                                    MyUtils.hideLoading();

                                    // Both versions default to 0. If the server gives no firmware
                                    // entry, no update is offered. If the device reports no
                                    // version, any non-empty server version above 0
                                    // triggers the update dialog.
                                    String serverVersion = "0";
                                    String watchAirVersion = "0";

                                    if(mOk != null && mOk.firmware != null && !mOk.firmware.isEmpty() && !TextUtils.isEmpty(mOk.firmware.get(0).firmwareVersion))
                                    {
                                        // Versions are compared part by part as numbers, so
                                        // "1.2.10" is newer than "1.2.4".
                                        serverVersion = mOk.firmware.get(0).firmwareVersion;
                                    }

                                    if(mDeviceInfo != null && !TextUtils.isEmpty(mDeviceInfo.get_sw_version()))
                                    {
                                        // The device version is compared the same way. For
                                        // example, "1.2.0" is lower than a server "1.2.3".
                                        watchAirVersion = mDeviceInfo.get_sw_version();
                                    }

                                    // A positive result from compareVersion with the server
                                    // version first offers the update. An equal or lower server
                                    // version continues to the main screen.
                                    if(MyUtils.compareVersion(serverVersion, watchAirVersion) > 0)
                                    {
                                        showUpdateDialog();
                                    } else
                                    {
                                        MyUtils.hideLoading();

                                        startActivity(new Intent(getActivity(), AMain.class));
                                        finish();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Returns this activity, so the anonymous callbacks and threads can name it without writing
     * AIntro_BackUp.this.
     */
    private Activity getActivity()
    {
        return this;
    }

    /**
     * Both buttons dismiss the dialog first. Later continues to the main screen and finishes.
     * Update hands off to the firmware update container.
     */
    private void showUpdateDialog()
    {
        NeoDialog dialog = new NeoDialog(getActivity());
        dialog.setTitle(R.string.notice);
        dialog.setDesc(R.string.you_have_a_watchair_software_update_desc);
        dialog.addButton(R.string.later, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                startActivity(new Intent(getActivity(), AMain.class));
                finish();
            }
        });

        dialog.addButton(R.string.update, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                goToFWUpdate();
            }
        });

        dialog.show();
    }

    /**
     * Opens AContainer with type 1 and the update flag set, unlike the type 0 used by show. It
     * then finishes the intro so back does not return here.
     */
    private void goToFWUpdate() {
        Intent intent = new Intent(getActivity(), AContainer.class);
        intent.putExtra("type", 1);
        intent.putExtra("update", true);
        startActivity(intent);
        finish();
    }

    /**
     * Routes by stored state. A missing token, or no Program row in the local database, sends the
     * user to setup. Otherwise a non-zero myUserId starts the full server check at getInstalledWa,
     * and zero skips straight to the firmware check. For example, a token, one Program row and
     * myUserId 0 lead to checkServerSoftware.
     */
    private void checkToken()
    {
        String token = MyPref.getInstance(this).getString("token", "");

        if (!TextUtils.isEmpty(token))
        {
            // executeSingle returns at most one row. It only tests whether any program data is
            // stored locally.
            Program program = new Select()
                    .from(Program.class)
                    .executeSingle();

            if(program != null)
            {
                long myUserId = MyPref.getInstance(this).getLong("myUserId", 0L);
                if(myUserId != 0)
                {
                    getInstalledWa();
                } else
                {
                    checkServerSoftware();
                }
            } 
            
            else
            {
                // open intro setup guide
                startActivity(new Intent(this, ASetup.class));
                finish();
            }
        } else
        {
            // open intro setup guide
            startActivity(new Intent(this, ASetup.class));
            finish();
        }
    }
}
