/*
 * Runs the startup screen. It asks for runtime permissions, then either sends the user to ASetup
 * or chains server calls that prefetch account, reservation, device and settings data before
 * opening AMain. Each step starts the next from its response or error callback, so the order is
 * fixed: user/set, Recording reservations, Watching reservations, removal of old airings on a
 * worker thread, a token check, extra/get for installed_wa, extra/getmultiple, and a background
 * rebuild of the lineup, channel and program tables. Results are shared through MyPref and
 * ApplicationHelper rather than returned.
 */
package com.obsavel.watchair.android.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.query.Select;
import com.android.volley.VolleyError;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.firebase.iid.FirebaseInstanceId;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.Channel;
import com.obsavel.watchair.android.mobile.db.Lineup;
import com.obsavel.watchair.android.mobile.db.MyData;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.task.ChannelTask;
import com.obsavel.watchair.android.mobile.task.LineupTask;
import com.obsavel.watchair.android.mobile.task.ProgramTask;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.IOnHandlerMessage;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.utils.WeakRefHandler;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaGetOK;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaGetParam;
import com.obsavel.watchair.android.mobile.xml.web.Antennameta;
import com.obsavel.watchair.android.mobile.xml.web.Extra;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetMultipleOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetMultipleParam;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetParam;
import com.obsavel.watchair.android.mobile.xml.web.ReserveGetOk;
import com.obsavel.watchair.android.mobile.xml.web.ReserveGetParam;
import com.obsavel.watchair.android.mobile.xml.web.UserSetParam;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Implements IOnHandlerMessage and passes itself to WeakRefHandler; handleMessage is where the
 * delayed H_MSG_ON_START_LOGIN_ACTIVITY message is acted on.
 */
public class AIntro extends AppCompatActivity implements IOnHandlerMessage {

    private static final String TAG = "AIntro";

    /**
     * Message id for the delayed jump to ASetup when no token is stored; deInit cancels the same
     * id.
     */
    private static final int H_MSG_ON_START_LOGIN_ACTIVITY = 1;
    /**
     * Delay handed to WeakRefHandler.sendHandler before that message is delivered.
     */
    private static final int ON_START_LOGIN_ACTIVITY_DELAY = 2000;
    /**
     * Created lazily in init and set back to null in deInit; getServerInitData posts to it, so
     * init must run first.
     */
    private WeakRefHandler handler = null;

    /**
     * Value of the installed_wa extra; set in getInstalledWa and used by getAntennametaInfo both
     * as the requested SSID and to match response entries.
     */
    private String mServerWatchAirName = null;
    /**
     * Worker thread that rebuilds the program guide tables; kept so onDownloadGraceNote can refuse
     * to start a second one while it is alive.
     */
    private Thread mGraceNoteDownload_t = null;

    /**
     * Only the permission check starts here; init and the server chain run later from
     * permissionsListener, once every permission is granted.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_intro);

        showPermissionDexter();
    }

    /**
     * Requests a garbage collection before the default low-memory handling.
     */
    @Override
    public void onLowMemory() {
        System.gc();
        super.onLowMemory();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Tears down through deInit so that no pending login message fires into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy");
        deInit();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only H_MSG_ON_START_LOGIN_ACTIVITY is handled; any other what value is ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        final int messageType = msg.what;
        switch (messageType) {
            case H_MSG_ON_START_LOGIN_ACTIVITY:
                onActivityStartForLogin();
                break;
        }
    }

    /**
     * Shows the loading indicator, makes sure the handler exists, fills in the version label and
     * then starts the server chain; the handler has to exist before getServerInitData, which may
     * post to it.
     */
    private void init() {

        MyUtils.showLoading(this);

        if (handler == null) {
            handler = new WeakRefHandler(this);
        }

        final QuestrialTextView appVersion = (QuestrialTextView) findViewById(R.id.app_version);
        // The app_version string is a format pattern that receives the version from
        // MyUtils.getAppVersion.
        appVersion.setText(String.format(getString(R.string.app_version), MyUtils.getAppVersion(this)));


        getServerInitData();
    }

    /**
     * Hides the loading indicator and cancels a pending login message; the null check covers an
     * activity destroyed before init ever ran, e.g. after a denied permission.
     */
    private void deInit() {
        MyUtils.hideLoading();
        if (handler != null) {
            handler.removeMessages(H_MSG_ON_START_LOGIN_ACTIVITY);
        }
        handler = null;
    }

    /**
     * Requests nine permissions in one Dexter check; the result goes to permissionsListener, and a
     * Dexter error closes the screen.
     */
    private void showPermissionDexter() {
        LibDebug.e(TAG, "Dexter showPermissionDexter()");

        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.CHANGE_WIFI_STATE,
                        Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.WAKE_LOCK,
                        Manifest.permission.CAMERA)
                .withListener(permissionsListener)
                .withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError error) {
                        LibDebug.e(TAG, "Dexter.withActivity onError()");

                        // With no permission result there is nothing to continue with, so the
                        // activity closes.
                        finish();
                    }
                })
                .onSameThread()
                .check();
    }

    /**
     * The field initializer runs when the activity object is constructed, so the listener already
     * exists when showPermissionDexter passes it from onCreate.
     */
    MultiplePermissionsListener permissionsListener = new MultiplePermissionsListener() {
        @Override
        public void onPermissionsChecked(MultiplePermissionsReport report) {
            // All or nothing: a single denied permission, e.g. CAMERA, closes the screen instead
            // of continuing with the rest.
            if (report.areAllPermissionsGranted()) {

                LibDebug.e(TAG, "Dexter.MultiplePermissionsListener areAllPermissionsGranted() true");
                init();

            } else {

                LibDebug.e(TAG, "Dexter.withActivity areAllPermissionsGranted() false");

                finish();

            }

        }

        @Override
        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
            // Continues the system request directly and shows no rationale of its own.
            token.continuePermissionRequest();
        }
    };

    /**
     * extra/get의 결과 여부를 확인 하기 위한 리스너
     */
    interface GetExtraListener {
        /**
         * Receives the value of the requested key; called only when the response parsed and
         * carried a non-empty key, though the value itself can still be empty.
         */
        void ok(String value);
        /**
         * Receives the requested key after a network error, a parse failure or a response with an
         * empty key.
         */
        void fail(String key);
    }
    /**
     * extra/get api를 이용해 특정 키의 값을 가져오기 위한 메서드
     * @param key extra/get api에서 가져오려는 키값
     * @param listener Volley 통신결과가 ok/fail 확인 위한 리스너
     */
    private void getExtra(final String key, final GetExtraListener listener){

        // Calls extra/get with the single key, parses the XML reply with Simple XML and reports
        // each response to exactly one listener method.
        ExtraGetParam es = new ExtraGetParam();
        es.key = key;

        WebApi.getInstance().callApi(this, "extra/get", es, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String response) {
                Serializer serializer = new Persister();

                try {
                    ExtraGetOk ok = serializer.read(ExtraGetOk.class, response);

                    // A reply counts as found only when its key is non-empty; the value is passed
                    // on as is, so callers check it themselves.
                    if(ok!=null && !TextUtils.isEmpty(ok.key)){
                        listener.ok(ok.value);
                        return;
                    }

                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

                // Reached when parsing threw or the parsed key was empty.
                listener.fail(key);
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                listener.fail(key);
            }
        });

    }

    /**
     * Chooses between the first-run path and the prefetch chain from the stored token alone.
     */
    private void getServerInitData()
    {
        String token = MyPref.getInstance(this).getString("token", "");

        if(TextUtils.isEmpty(token))
        {
            // Clears any earlier pending copy first, so only one delayed jump to ASetup is queued.
            handler.removeMessages(H_MSG_ON_START_LOGIN_ACTIVITY);
            WeakRefHandler.sendHandler(handler, H_MSG_ON_START_LOGIN_ACTIVITY, 0, 0, null, ON_START_LOGIN_ACTIVITY_DELAY);
        }
        else {
            // The stored token only picks the branch; user/set receives the Firebase instance ID
            // token instead, which can be null if it is not yet available.
            token = FirebaseInstanceId.getInstance().getToken();
            sendServerUserSet(token);
        }
    }

    /**
     * Runs from handleMessage after the delay; finish removes this screen so that back does not
     * return to it.
     */
    private void onActivityStartForLogin()
    {
        LibDebug.e(TAG, "onActivityStartForLogin() :: start login ~");

        Intent intent = new Intent(this, ASetup.class);
        startActivity(intent);
        finish();
    }

    //액티비티 시작시 데이터 프리패칭
    private void sendServerUserSet(String token)
    {
        // Sends the app version and the Firebase token; either outcome of user/set moves on to the
        // reservation prefetch.
        UserSetParam param = new UserSetParam();
        param.androidClientVersion = MyUtils.getAppVersion(this);
        param.androidDeviceId = token;

        // A null or empty token skips user/set and goes straight to the Recording reservations.
        if (!TextUtils.isEmpty(token))
        {
            WebApi.getInstance().callApi(this, "user/set", param, new WebApi.ApiCallBack() {
                @Override
                public void onResponse(String response) {
                    sendServerReserveGetForRecording();
                }

                @Override
                public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                    sendServerReserveGetForRecording();
                }
            });
        } else
            sendServerReserveGetForRecording();
    }

    //액티비티 시작시 예약 데이터 프리패칭 - recording
    private void sendServerReserveGetForRecording()
    {
        // Fetches Recording reservations into ApplicationHelper, then moves on to the Watching
        // ones whatever the outcome.
        ReserveGetParam param = new ReserveGetParam();
        param.reserveKind = "Recording";

        WebApi.getInstance().callApi(this, "reserve/get", param, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String response) {
                Serializer serializer = new Persister();

                try {
                    ReserveGetOk ok = serializer.read(ReserveGetOk.class, response);
                    // If parsing throws, setReserveREC is not called and whatever
                    // ApplicationHelper held before is kept.
                    ApplicationHelper.getInstance().setReserveREC(ok);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                finally {
                    // Placed in finally so the chain continues whether parsing succeeded or threw.
                    sendServerReserveGetForWatching();
                }
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                sendServerReserveGetForWatching();
            }
        });

    }

    //액티비티 시작시 예약 데이터 프리패칭 - watching
    private void sendServerReserveGetForWatching()
    {
        // Same as the Recording request, but with reserveKind Watching; the result is stored
        // through setReserveWAT and the next step is removeDBOldData.
        ReserveGetParam param = new ReserveGetParam();
        param.reserveKind = "Watching";

        WebApi.getInstance().callApi(this, "reserve/get", param, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String response) {
                Serializer serializer = new Persister();

                try {
                    ReserveGetOk ok = serializer.read(ReserveGetOk.class, response);
                    ApplicationHelper.getInstance().setReserveWAT(ok);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                finally {
                    // The next step runs after both parse success and parse failure.
                    removeDBOldData();
                }
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                removeDBOldData();
            }
        });

    }

    /**
     * Runs on a new thread because it queries and deletes database rows; checkToken then continues
     * on that same thread.
     */
    private void removeDBOldData() {
        LibDebug.e(TAG, "removeDBOldData()");

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                // 24시간 이내의 data만 유지한다.
                Calendar limitedData = Calendar.getInstance();
                limitedData.setTimeInMillis(DateUtils.utc());
                // Calendar is lenient by default, so subtracting 24 from the hour rolls the date
                // back one day, e.g. 15:00 on the 10th becomes 15:00 on the 9th.
                limitedData.set(Calendar.HOUR_OF_DAY, limitedData.get(Calendar.HOUR_OF_DAY) - 24);

                // 기준시간 이전의 데이터 삭제
                List<Airing> airings = new Select().from(Airing.class).where("endTime <= " + limitedData.getTimeInMillis()).execute();
                // Airing rows whose endTime is at or before that limit are handed to MyData for
                // deletion.
                MyData.getInstance().deleteOldData(airings);

                // Called from the worker thread, not the UI thread.
                checkToken();
            }
        });
        t.start();
    }

    /**
     * Re-reads the stored token; a non-empty one continues to the installed device lookup, and an
     * empty one opens ASetup and closes this screen.
     */
    private void checkToken() {
        LibDebug.e(TAG, "checkToken()");

        String token = MyPref.getInstance(this).getString("token", "");

        if(!TextUtils.isEmpty(token)){
            getInstalledWa();
        }else{
            Intent i = new Intent(this, ASetup.class);
            startActivity(i);
            finish();
        }
    }

    private void getInstalledWa(){

        // Two-level lookup: installed_wa yields a name, which is then itself used as an extra key;
        // every path except an empty name ends in getMultipleData.
        getExtra("installed_wa", new GetExtraListener() {
            @Override
            public void ok(String value) {
                if (!TextUtils.isEmpty(value)) {
                    // Must be set before getAntennametaInfo, which reads it for the request and
                    // for matching.
                    mServerWatchAirName = value;
                    // Runs alongside the second lookup; its result is written to preferences and
                    // nothing waits for it.
                    getAntennametaInfo();

                    // The value of this nested lookup is not used; success and failure both
                    // continue to getMultipleData.
                    getExtra(value, new GetExtraListener() {
                        @Override
                        public void ok(String value) {
                            getMultipleData();
                        }

                        @Override
                        public void fail(String key) {
                            getMultipleData();
                        }
                    });

                } else {
                    // An empty installed_wa sends the user back through ASetup.
                    onStartActivityFInstall();
                }

            }

            @Override
            public void fail(String key) {
                // A failed installed_wa lookup skips the antenna metadata and still loads the
                // settings.
                getMultipleData();
            }
        });


    }

    /**
     * Resets step_setup to 0 before opening ASetup, then closes this screen.
     */
    private void onStartActivityFInstall() {
        LibDebug.e(TAG, "onStartActivityFInstall()");

        MyPref.getInstance(this).putInt("step_setup", 0);
        Intent i = new Intent(this, ASetup.class);
        startActivity(i);

        finish();
    }

    /**
     * Stores the device name as current_watch_air_name first, then requests antennameta/get and
     * copies the matching entry's fields into preferences.
     */
    private void getAntennametaInfo() {
        AntennaMetaGetParam param = new AntennaMetaGetParam();
        param.antennaSSID = mServerWatchAirName;

        MyPref.getInstance(getActivity()).putString("current_watch_air_name", mServerWatchAirName);

        LibDebug.e(TAG, "Antenna SSID :: " + mServerWatchAirName);

        WebApi.getInstance().callApi(this, "antennameta/get", param, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String response) {
                LibDebug.e(TAG, "=====> Antennameta/get response");
                LibDebug.e(TAG, "\t\t" + response);

                Serializer serializer = new Persister();

                try {
                    AntennaMetaGetOK ok = serializer.read(AntennaMetaGetOK.class, response);

                    // Every entry is checked; if several share the SSID, the values of the last
                    // one end up stored.
                    for (Antennameta meta : ok.antennameta) {
                        if (meta.ssid.equals(mServerWatchAirName)) {

                            // An empty tvoverip stores false, on stores true and off stores false;
                            // any other text leaves the earlier stored value in place.
                            if (TextUtils.isEmpty(meta.tvoverip)) {
                                MyPref.getInstance(getApplicationContext()).putBoolean("tvoverip", false);
                            } else {
                                if (meta.tvoverip.equals("on")) {
                                    MyPref.getInstance(getApplicationContext()).putBoolean("tvoverip", true);
                                }
                                if (meta.tvoverip.equals("off")) {
                                    MyPref.getInstance(getApplicationContext()).putBoolean("tvoverip", false);
                                }
                            }

                            if (TextUtils.isEmpty(meta.portstatus)) {
                                MyPref.getInstance(getApplicationContext()).putInt("portstatus", 1);
                            } else {
                                MyPref.getInstance(getApplicationContext()).putInt("portstatus", 1);
                                if (meta.portstatus.equals("NotSupport")) {
                                    MyPref.getInstance(getApplicationContext()).putInt("portstatus", 1);
                                }
                                if (meta.portstatus.equals("Direct")) {
                                    MyPref.getInstance(getApplicationContext()).putInt("portstatus", 2);
                                }
                                if (meta.portstatus.equals("SingleNAT")) {
                                    MyPref.getInstance(getApplicationContext()).putInt("portstatus", 3);
                                }
                                if (meta.portstatus.equals("DoubleNAT")) {
                                    MyPref.getInstance(getApplicationContext()).putInt("portstatus", 4);
                                }

                            }
                            // Empty fields are stored as empty strings, so values from a
                            // previously used device do not linger.
                            if (TextUtils.isEmpty(meta.privateip)) {
                                MyPref.getInstance(getApplicationContext()).putString("privateip", "");
                            } else {
                                MyPref.getInstance(getApplicationContext()).putString("privateip", meta.privateip);
                            }
                            if (TextUtils.isEmpty(meta.publicip)) {
                                MyPref.getInstance(getApplicationContext()).putString("publicip", "");
                            } else {
                                MyPref.getInstance(getApplicationContext()).putString("publicip", meta.publicip);
                            }
                            if (TextUtils.isEmpty(meta.ctrlport)) {
                                MyPref.getInstance(getApplicationContext()).putString("ctrlport", "");
                            } else {
                                MyPref.getInstance(getApplicationContext()).putString("ctrlport", meta.ctrlport);
                            }

                            if (TextUtils.isEmpty(meta.sysport)) {
                                MyPref.getInstance(getApplicationContext()).putString("sysport", "");
                            } else {
                                MyPref.getInstance(getApplicationContext()).putString("sysport", meta.sysport);
                            }

                            if (TextUtils.isEmpty(meta.strmport)) {
                                MyPref.getInstance(getApplicationContext()).putString("strmport", "");
                            } else {
                                MyPref.getInstance(getApplicationContext()).putString("strmport", meta.strmport);
                            }

                            // Logs the values just written, reading them back from preferences.
                            LibDebug.e(TAG, "=========================TVoIP==========================");
                            LibDebug.e(TAG, "\tOnOff: " + MyPref.getInstance(getApplicationContext()).getBoolean("tvoverip", false));
                            LibDebug.e(TAG, "\tPort Status: " + MyPref.getInstance(getApplicationContext()).getInt("portstatus", 1));
                            LibDebug.e(TAG, "\tWatchAir: " + MyPref.getInstance(getApplicationContext()).getString("current_watch_air_name", ""));
                            LibDebug.e(TAG, "\tPrivate IP: " + MyPref.getInstance(getApplicationContext()).getString("privateip", ""));
                            LibDebug.e(TAG, "\tPublic IP: " + MyPref.getInstance(getApplicationContext()).getString("publicip", ""));
                            LibDebug.e(TAG, "\tCtrl port: " + MyPref.getInstance(getApplicationContext()).getString("ctrlport", ""));
                            LibDebug.e(TAG, "\tSys port: " + MyPref.getInstance(getApplicationContext()).getString("sysport", ""));
                            LibDebug.e(TAG, "\tStrm port: " + MyPref.getInstance(getApplicationContext()).getString("strmport", ""));
                            LibDebug.e(TAG, "========================================================");
                        }
                    }

                } catch (Exception e) {
                    // A parse failure, a missing antennameta list or a null ssid all end up here
                    // and stop the loop; preferences already written before the exception keep
                    // their new values.
                    ThrowableExtension.printStackTrace(e);
                }
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                // Errors are only logged; the launch chain does not depend on this call.
                LibDebug.e(TAG, "=====> Antennameta/get onError");
                LibDebug.e(TAG, "\t\tURL: " + url);
                LibDebug.e(TAG, "\t\terror: " + error.getMessage());

            }
        });
    }

    /**
     * Shows the loading indicator and asks extra/getmultiple for nine settings keys in one
     * request; the guide download or AMain follows.
     */
    private void getMultipleData(){
        MyUtils.showLoading(this);
        final ExtraGetMultipleParam param = new ExtraGetMultipleParam();
        ArrayList<String> keys = new ArrayList<>();
        keys.add("streamingQuality");         // 화질 설정
        keys.add("liveTvAnywhere");           // 라이브 TV
        keys.add("availableSoonStarting");    // 사용가능한 방송 타입
        keys.add("availableTonightStarting"); // 사용가능한 TONIGHT Setup
        keys.add("reminderMinutes");          // 방송 시작전 리마인더
        keys.add("autoStorageManage");        // 자동 삭제
        keys.add("antennaInstalled");         // 기기설치 여부
        keys.add("serviceList");              //GN 서비스 리스트
        keys.add("serviceListCreated");       //GN 서비스 생성 예약 시간

        param.key = keys;

        WebApi.getInstance().callApi(this, "extra/getmultiple", param, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String response) {
                Serializer serializer = new Persister();

                try {
                    MyPref pref = MyPref.getInstance(getApplicationContext());
                    ExtraGetMultipleOk ok = serializer.read(ExtraGetMultipleOk.class, response);
                    for (Extra e : ok.extra) {
                        // Entries with an empty key or value are skipped, so the preference from
                        // an earlier launch stays in effect.
                        if (TextUtils.isEmpty(e.key) || TextUtils.isEmpty(e.value))
                            continue;

                        // The quality code becomes a bitrate string: 1 gives 1000000, 3 gives
                        // 3000000, and 5 or anything else gives 5000000.
                        if (e.key.equals("streamingQuality")) {
                            if (e.value.equals("1") ){
                                ApplicationHelper.getInstance().setSetupVideoBitrate("1000000");
                            } else if (e.value.equals("3")){
                                ApplicationHelper.getInstance().setSetupVideoBitrate("3000000");
                            } else if (e.value.equals("5")){
                                ApplicationHelper.getInstance().setSetupVideoBitrate("5000000");
                            } else {
                                ApplicationHelper.getInstance().setSetupVideoBitrate("5000000");
                            }
                            continue;
                        }
                        if (e.key.equals("liveTvAnywhere")) {
                            pref.putString("live_tv_anywhere", e.value);
                            continue;
                        }
                        // Hours become milliseconds: 2 gives 2 × 3,600,000 = 7,200,000; unknown
                        // codes fall back to three hours, 10,800,000.
                        if (e.key.equals("availableSoonStarting")) {
                            if (e.value.equals("1")) {
                                pref.putLong("ava_soon", 1 * 60 * 60 * 1000L);
                            } else if (e.value.equals("2")) {
                                pref.putLong("ava_soon", 1 * 60 * 60 * 1000L * 2);
                            } else if (e.value.equals("3")) {
                                pref.putLong("ava_soon", 1 * 60 * 60 * 1000L * 3);
                            } else {
                                pref.putLong("ava_soon", 1 * 60 * 60 * 1000L * 3);
                            }
                            continue;
                        }
                        // The code is stored as a 24-hour clock hour equal to the code plus 12,
                        // e.g. 8 gives 20; unknown codes give 22.
                        if (e.key.equals("availableTonightStarting")) {
                            if (e.value.equals("6")) {
                                pref.putInt("ava_tonight", 18);
                            } else if (e.value.equals("7")) {
                                pref.putInt("ava_tonight", 19);
                            } else if (e.value.equals("8")) {
                                pref.putInt("ava_tonight", 20);
                            } else if (e.value.equals("9")) {
                                pref.putInt("ava_tonight", 21);
                            } else if (e.value.equals("10")) {
                                pref.putInt("ava_tonight", 22);
                            } else {
                                pref.putInt("ava_tonight", 22);
                            }
                            continue;
                        }
                        // Minutes become milliseconds, e.g. 10 gives 600,000; unknown codes fall
                        // back to five minutes, 300,000.
                        if (e.key.equals("reminderMinutes")) {
                            if (e.value.equals("3")) {
                                pref.putLong("recording_reminder", 3 * 1000 * 60L);
                            } else if (e.value.equals("5")) {
                                pref.putLong("recording_reminder", 5 * 1000 * 60L);
                            } else if (e.value.equals("10")) {
                                pref.putLong("recording_reminder", 10 * 1000 * 60L);
                            } else {
                                pref.putLong("recording_reminder", 5 * 1000 * 60L);
                            }
                            continue;
                        }

                        if (e.key.equals("autoStorageManage")) {
                            // The value is URL-encoded JSON with storage and type fields; a
                            // missing field makes getString throw, which ends the loop, so later
                            // entries in the same response are not stored.
                            JSONObject storage = new JSONObject(URLDecoder.decode(e.value));
                            String auto_storage_path = storage.getString("storage");
                            String type = storage.getString("type");

                            // Type 1 with a non-empty path selects automatic management; otherwise
                            // the path, which may be empty, becomes default_recording_device and
                            // the auto flag is turned off.
                            if (!TextUtils.isEmpty(auto_storage_path) && type.equals("1")) {
                                // Auto Storage
                                pref.putString("auto_storage_manage", auto_storage_path);
                                pref.putBoolean("auto_storage_manage_check", true);
                            } else {
                                // Manually Storage
                                pref.putBoolean("auto_storage_manage_check", false);
                                pref.putString("default_recording_device", auto_storage_path);
                            }

                            // In the automatic branch this logs whatever default_recording_device
                            // held before.
                            LibDebug.e(TAG, "Set DEFAULT_RECORDING_DEVICE " + pref.getString("default_recording_device", ""));
                            continue;
                        }
                        if (e.key.equals("antennaInstalled")) {
                            pref.putString("smart_installed", e.value);
                            continue;
                        }

                        if (e.key.equals("serviceList")) {
                            pref.putString("serviceList", e.value);
                            LibDebug.e(TAG, "Service LIST :: " + e.value);
                            continue;
                        }

                        if (e.key.equals("serviceListCreated")) {
                            pref.putString("service_list_created", e.value);
                            continue;
                        }
                    }

                } catch (Exception e) {
                    // Any exception stops the loop, but the finally block still starts the guide
                    // download.
                    ThrowableExtension.printStackTrace(e);
                }
                finally {
                    // Reads serviceList back from preferences, so if this response lacked it, the
                    // value from an earlier launch is used.
                    String serviceChannelStr = MyPref.getInstance(getApplicationContext()).getString("serviceList", "");
                    List<ServiceInformation> serviceInformation = MyUtils.getServiceListFromJson(serviceChannelStr);

                    // A null list from MyUtils makes onDownloadGraceNote go straight to AMain
                    // without downloading.
                    onDownloadGraceNote(serviceInformation);
                }
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                // When the settings request fails, AMain opens without rebuilding the guide.
                onStartActivityMain();
            }
        });
    }


    /**
     * Final destination of the chain; finish removes the intro screen from the back stack.
     */
    private void onStartActivityMain()
    {
        Intent intent = new Intent(getActivity(), AMain.class);
        startActivity(intent);
        finish();
    }

    /**
     * Rebuilds the local program guide on a worker thread and opens AMain when it finishes; a
     * second call while that thread is alive returns without doing anything.
     */
    private void onDownloadGraceNote(final List<ServiceInformation> tvInformations)
    {
        if (mGraceNoteDownload_t != null && mGraceNoteDownload_t.isAlive()) {
            LibDebug.e(TAG, "mGraceNoteDownload_t is Alive!");
            return;
        }

        // A null service list skips the download entirely.
        if (tvInformations == null) {
            onStartActivityMain();
            return;
        }

        mGraceNoteDownload_t = new Thread(new Runnable() {
            @Override
            public void run() {
                String postalCode = MyPref.getInstance(getActivity()).getString("current_postal_code", "90001");
                LibDebug.e(TAG, "ZIPCode :: " + postalCode);
                // All tables are cleared first, so the guide is rebuilt from scratch rather than
                // merged with old rows.
                MyData.getInstance().deleteAllTable();

                LineupTask lineupTask = new LineupTask("USA", postalCode);
                lineupTask.start();

                // Lineup rows are read as soon as lineupTask.start() returns; the channel query
                // below likewise runs right after channelTask.start() returns.
                List<Lineup> lineups = new Select().from(Lineup.class).execute();
                for (Lineup lineup : lineups) {
                    // ChannelTask receives the lineup id and the service list passed into this
                    // method.
                    ChannelTask channelTask = new ChannelTask(lineup.lineupId, tvInformations);
                    channelTask.start();

                    // Only this lineup's Channel rows are sent in its program request.
                    List<Channel> channels = new Select().from(Channel.class).where("lineupId = ?", lineup.lineupId).execute();
                    // A lineup with no stored channels gets no program request.
                    if (channels == null || channels.isEmpty()) {
                        continue;
                    }

                    // Station ids are joined with commas, e.g. three channels with ids 101, 102
                    // and 105 give 101,102,105.
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < channels.size(); i++) {
                        if (i != 0)
                            sb.append(",");
                        sb.append(channels.get(i).stationId);
                    }

                    // The program window runs from DateUtils.getGNHourAgo to
                    // DateUtils.getGNNextDate.
                    ProgramTask programTask = new ProgramTask(lineup.lineupId, sb.toString(), DateUtils.getGNHourAgo(), DateUtils.getGNNextDate(), "16x9");
                    programTask.start();
                }

                // last_gn_updated_time records when this refresh ran; latest_gn_updated_time, on
                // the next line, records the end of the requested program window in milliseconds.
                MyPref.getInstance(getActivity()).putLong("last_gn_updated_time", DateUtils.now());
                MyPref.getInstance(getActivity()).putLong("latest_gn_updated_time", DateUtils.dateToMs(DateUtils.getGNNextDate()));

                // Navigation is posted back to the UI thread because this code runs on the worker
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onStartActivityMain();
                    }
                });
            }
        });
        mGraceNoteDownload_t.start();
    }

    /**
     * Returns the activity itself; anonymous classes call it where a plain this would mean the
     * inner object.
     */
    private Activity getActivity()
    {
        return this;
    }
}
