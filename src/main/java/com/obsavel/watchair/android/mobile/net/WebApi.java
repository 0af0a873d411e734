/*
 * A singleton that posts XML-serialized API parameters to the server. The callApi and
 * callApiUpdate methods build a URL from the API name and turn the parameter object into XML with
 * apiParamToString. That method stamps in the user and profile IDs, the client version, the access
 * key and an md5 secureKey derived from the stored token. The XML is sent as the form field
 * "apiParam" on the shared Volley queue. Success goes through ApiResponse to the caller's
 * ApiCallBack, and failure goes through ApiResponseError, which also may show a network-error
 * dialog. The updateToken method posts user/updatetoken, saves the returned token fields in
 * MyPref, and then repeats the original call through callApi.
 */
package com.obsavel.watchair.android.mobile.net;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.LogFunc;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.xml.web.ApiParamType;
import com.obsavel.watchair.android.mobile.xml.web.UserUpdateTokenOk;
import com.obsavel.watchair.android.mobile.xml.web.UserUpdateTokenParam;
import com.navercorp.volleyextensions.volleyer.Volleyer;
import com.navercorp.volleyextensions.volleyer.builder.PostBuilder;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class WebApi {

    private boolean enabled = true;

    private static WebApi sInstance = null;

    public synchronized static WebApi getInstance() {
        if (sInstance == null) {
            sInstance = new WebApi();
        }
        return sInstance;
    }

    /**
     * This interface has the same shape as MyClient.ApiCallBack but is a separate type, so the two
     * cannot be used in place of each other.
     */
    public interface ApiCallBack {
        void onResponse(String res);
        void onError(String url, VolleyError error, Map<String, String> params, ApiCallBack cb);
    }

    /**
     * The param object must be an ApiParamType, because apiParamToString casts it. It is
     * serialized once, before the request is built, and the final string is captured for
     * getParams.
     */
    public void callApi(final Activity activity, final String api, final Object param, final ApiCallBack cb) {
        String url = Configs.API_URL_PREFIX + api;

        LogFunc.e("url : " + url);

        final String apiParam = apiParamToString(activity, api, param);
        LogFunc.e("apiParam :" + apiParam);

        StringRequest myReq = new StringRequest(com.android.volley.Request.Method.POST,
                url,
                new ApiResponse(activity, cb),
                new ApiResponseError(activity, cb)) {
            // Volley form-encodes this map as the POST body, so the server receives
            // apiParam=<xml>.
            @Override
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("apiParam", apiParam);
                return params;
            }
        };

        // Sets a 60000 ms timeout with no retries, so a slow call fails after one minute.
        myReq.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        ApplicationHelper.getInstance().getRequestQueue().add(myReq);
    }

    /**
     * Works like callApi, but with a fixed base URL instead of Configs.API_URL_PREFIX and a 30000
     * ms timeout. The secureKey is still computed over "api/" plus the api name.
     */
    public void callApiUpdate(final Activity activity, final String api, final Object param, final ApiCallBack cb) {
        String url = "https://api.example/" + api;

        LogFunc.e("url : " + url);

        final String apiParam = apiParamToString(activity, api, param);

        LogFunc.e("apiParam :" + apiParam);

        StringRequest myReq = new StringRequest(com.android.volley.Request.Method.POST,
                url,
                new ApiResponse(activity, cb),
                new ApiResponseError(activity, cb)) {
            @Override
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("apiParam", apiParam);
                return params;
            }
        };

        myReq.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        ApplicationHelper.getInstance().getRequestQueue().add(myReq);
    }

    // The token refresh check is disabled: this always reports that no update is needed.
    private boolean needToUpdateToken(Context c) {
        String token = MyPref.getInstance(c).getString("token", "");
        String tokenExpTime = MyPref.getInstance(c).getString("tokenExpTime", "");
        long tokenUpdate = MyPref.getInstance(c).getLong("tokenUpdate", 0L);

        if(TextUtils.isEmpty(token) || TextUtils.isEmpty(tokenExpTime)) {
            return false;
        }

        return false;
    }
    private boolean mIsUpdatingToken = false;
    /**
     * Sends the refresh as a multipart string part through Volleyer rather than as a form-encoded
     * StringRequest. The original api, param and cb are kept so the call can be repeated once a
     * new token arrives.
     */
    private void updateToken(final Activity activity, final String api, final Object param, final ApiCallBack cb) {
        String updateApi = "user/updatetoken";

        LogFunc.e("updateToken");

        String url = Configs.API_URL_PREFIX + updateApi;

        LogFunc.e("url : " + url);

        PostBuilder b = Volleyer.volleyer().post(url);


        UserUpdateTokenParam updateTokenParam = new UserUpdateTokenParam();
        // An empty UserUpdateTokenParam is passed; apiParamToString fills in the IDs, key and
        // hash.
        final String apiParam  = apiParamToString(activity, updateApi, updateTokenParam);

        LogFunc.e("apiParam :" + apiParam);

        b.addStringPart("apiParam", apiParam);


        ApiResponse apiResponse = new ApiResponse(activity, new ApiCallBack() {
            @Override
            public void onResponse(String response) {
                // An empty response is ignored: nothing is stored and the original call is not
                // repeated.
                if (!TextUtils.isEmpty(response)) {
                    Serializer serializer = new Persister();
                    UserUpdateTokenOk xml = null;
                    try {
                        xml = serializer.read(UserUpdateTokenOk.class, response);
                        MyPref.getInstance(activity).putString("token", xml.token);
                        MyPref.getInstance(activity).putString("tokenExpTime", xml.tokenExpTime);
                        MyPref.getInstance(activity).putInt("tokenDuration", xml.tokenDuration);
                        // The token's expiry is stored as epoch milliseconds. For example, a
                        // tokenDuration of 3600 gives now + 3600000. The multiplication happens
                        // before the value is widened to long, so a duration above 2147483 seconds
                        // would wrap.
                        MyPref.getInstance(activity).putLong("tokenUpdate", System.currentTimeMillis() + (xml.tokenDuration * 1000));
                        LogFunc.e(System.currentTimeMillis() + "   " + (System.currentTimeMillis() + (xml.tokenDuration * 1000)));
                        // The call is repeated only after the new token is saved, so its
                        // apiParamToString reads the fresh token.
                        callApi(activity, api, param, cb);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, ApiCallBack cb) {

            }
        });

        // This callback is empty, so the caller learns nothing of a failed refresh.
        // ApiResponseError still holds the activity, so it may show the network-error dialog.
        ApiResponseError apiResponseError = new ApiResponseError(activity, new ApiCallBack() {
            @Override
            public void onResponse(String response) {
            }

            @Override
            public void onError(String url, VolleyError error, Map<String,String> params, ApiCallBack cb) {
            }
        });

        b.withListener(apiResponse)
         .withErrorListener(apiResponseError)
         .execute();
    }

    /**
     * The activity is stored but not used; only cp receives the response, and only when it is
     * non-null.
     */
    private class ApiResponse implements Response.Listener<String> {
        Activity activity = null;
        ApiCallBack cp = null;

        public ApiResponse(Activity activity, ApiCallBack cp) {
            this.activity = activity;
            this.cp = cp;
        }

        @Override
        public void onResponse(String response) {
            LogFunc.e(response);


            if (cp != null) {
                cp.onResponse(response);
            }
        }
    }

    private class ApiResponseError implements Response.ErrorListener {
        Activity activity = null;
        ApiCallBack cp = null;

        public ApiResponseError(Activity activity, ApiCallBack cp) {
            this.activity = activity;
            this.cp = cp;
        }

        /**
         * The callback runs first, with a null URL and null params. The dialog appears only while
         * the activity is not finishing and the current neo IP equals
         * ApplicationHelper.DEFALUT_NEO_IP. The activity must be non-null, because isFinishing is
         * called on it directly.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            if (cp != null) {
                cp.onError(null, error, null, cp);
            }

            if (!activity.isFinishing() && ApplicationHelper.DEFALUT_NEO_IP.equals(ApplicationHelper.getInstance().getNeoIp())) {
                final NeoDialog dialog = new NeoDialog(activity);
                dialog.setTitle(R.string.network_error);
                dialog.setDesc(R.string.network_error_desc);
                dialog.addButton(R.string.close, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // show can throw BadTokenException once the activity's window is gone; catching it
                // keeps the error path from crashing.
                try {
                    dialog.show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String apiParamToString(Activity activity, String ApiName, Object apiParam) {
        String token = MyPref.getInstance(activity).getString("token", "");

        // Only whether a token exists is logged; the token itself is masked as "***".
        LibDebug.e("apiParamToString", "====================================== token [" + (TextUtils.isEmpty(token) ? "" : "***") + "]");

        String secureKey = "";
        long myUserId = MyPref.getInstance(activity).getLong("myUserId", 0L);
        long profileId = MyPref.getInstance(activity).getLong("profileId", 0L);


        // These endpoints are sent without a token or user ID, so both are left out of the hashed
        // string and myUserId is not stamped. The profile ID is still applied unless it is
        // excluded below.
        if (ApiName.equals("user/login") ||
                ApiName.equals("update/get") ||
                ApiName.equals("user/new") ||
                ApiName.equals("antennameta/get") ||
                ApiName.equals("antennameta/new")) {
            token = "";
            myUserId = 0;
        }

        String apiPath = "api/" + ApiName;
        String userId = "";
        // A user ID of 0 leaves userId as "", which then adds nothing to the hash input.
        if (myUserId != 0L) {
            userId = String.valueOf(myUserId);
        }
        String key = "YOUR_ACCESS_KEY";
        ApiParamType ap = (ApiParamType) apiParam;

        // Zero IDs are not written, so whatever value the parameter object already holds stays in
        // place.
        if (myUserId != 0L) {
            ap.myUserId = myUserId;
        }

        if (profileId != 0L) {
            // The profile id is not sent for user/set, user/pair, profile/get, geoip/reverse, antennameta/get and antennameta/new.
            if (ApiName.equals("user/set") || ApiName.equals("user/pair")||
                    ApiName.equals("profile/get") || ApiName.equals("geoip/reverse") ||
                    ApiName.equals("antennameta/get") || ApiName.equals("antennameta/new") ) {

            } else {
                ap.myProfileId = profileId;
            }
        }

        // Every serialized request carries client version "1.1" and the access key.
        ap.clientApiVersion = "1.1";
        ap.accessKey = key;

        // For token "T", API "user/get" and user 42, the hash input is "T", then "api/user/get",
        // then "42", then the key. For user/login the hash input is just "api/user/login" followed
        // by the key.
        secureKey = MyUtils.md5(token + apiPath + userId + key);
        ap.secureKey = secureKey;

        // xml object to string
        Serializer serializer = new Persister();
        // If serialization fails, "" is returned, and the request then posts an empty apiParam.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            serializer.write(ap, os);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
        return os.toString();
    }
}
