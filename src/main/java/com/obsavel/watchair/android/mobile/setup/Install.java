/*
 * Shows the first installation choice page and sends the user onward. The smart and desktop
 * choices only notify the listener. The skip button marks the smart install as done in
 * preferences. When a device name is stored and the device address is known, it also posts the
 * device's extra settings to the "extra/set" web call before switching the ASetup activity to
 * FHomeNetwork. Every skip path ends on FHomeNetwork and hides the loading indicator it showed,
 * whether the web call succeeds, fails or returns unparsable data.
 */
package com.obsavel.watchair.android.mobile.setup;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.VolleyError;
import com.obsavel.watchair.android.mobile.ASetup;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.settings.FHomeNetwork;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetMultipleOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetParam;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class Install extends SetupBase implements View.OnClickListener {

    public interface InstallStatusChangeListener {
        public void onSmartInstallation();
        public void onDeskTopInstallation();
    }

    private View mView = null;
    private InstallStatusChangeListener mListener = null;

    public Install(Activity activity, InstallStatusChangeListener listener) {
        super(activity);
        mListener = listener;

        mView = activity.getLayoutInflater().inflate(R.layout.install, null);

        mView.findViewById(R.id.smart_installation).setOnClickListener(this);
        mView.findViewById(R.id.desktop_mode).setOnClickListener(this);
        mView.findViewById(R.id.skip).setOnClickListener(this);
    }

    public View getView() {
        return mView;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.smart_installation) {
            mListener.onSmartInstallation();
        } else if(v.getId() == R.id.desktop_mode) {
            mListener.onDeskTopInstallation();
        } else if(v.getId() == R.id.skip) {
            MyUtils.showLoading(getActivity());
            ExtraSetParam es = new ExtraSetParam();
            es.key = MyPref.getInstance(getActivity()).getString("current_watch_air_name", "");
            // Stored before any check, so skipping counts as installed even when no device is
            // named and no web call is made.
            MyPref.getInstance(getActivity()).putString("smart_installed", "1");

            // With no stored device name there is nothing to key the setting by, so setup moves on
            // without contacting the server.
            if (TextUtils.isEmpty(es.key)) {
                MyUtils.hideLoading();
                ((ASetup) getActivity()).switchFragment(new FHomeNetwork());
            } else {
                String ip = ApplicationHelper.getInstance().getNeoIp();

                // An address equal to DEFALUT_NEO_IP skips the web call the same way and goes
                // straight to FHomeNetwork.
                if (ip.equals(ApplicationHelper.DEFALUT_NEO_IP)) {
                    MyUtils.hideLoading();
                    ((ASetup) getActivity()).switchFragment(new FHomeNetwork());
                } else {
                    // Missing preferences fall back to postal code "90001", an empty router name
                    // and a service-list flag of "0". The installed value is fixed at "1",
                    // matching the smart_installed preference written above.
                    String zip = MyPref.getInstance(getActivity()).getString("current_postal_code", "90001");
                    String ssid = MyPref.getInstance(getActivity()).getString("connected_wifi_router", "");
                    String installed = "1";
                    String serviceCreated = MyPref.getInstance(getActivity()).getString("service_list_created", "0");

                    JSONObject extra = MyUtils.makeExtraString(ip, zip, ssid, installed, serviceCreated);
                    // The extra JSON is stored as URL-encoded text, e.g. {"a":"b"} becomes
                    // %7B%22a%22%3A%22b%22%7D.
                    es.value = URLEncoder.encode(extra.toString());

                    WebApi.getInstance().callApi(getActivity(), "extra/set",
                            es,
                            new WebApi.ApiCallBack() {
                                @Override
                                public void onResponse(String result) {
                                    MyUtils.hideLoading();

                                    Serializer serializer = new Persister();
                                    try {
                                        // If the reply does not parse, the exception is logged and
                                        // the fragment is switched at once.
                                        ExtraSetMultipleOk ok = serializer.read(ExtraSetMultipleOk.class, result);

                                        // On a parsable reply the switch is posted 100 ms later
                                        // through a Handler bound to the calling thread, so the
                                        // thread running this callback needs a Looper.
                                        new Handler().postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                ((ASetup) getActivity()).switchFragment(new FHomeNetwork());
                                            }
                                        }, 100);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ((ASetup) getActivity()).switchFragment(new FHomeNetwork());
                                    }
                                }

                                @Override
                                public void onError(String url, VolleyError volleyError, Map<String, String> params, WebApi.ApiCallBack apiCallBack) {
                                    // A network error still moves setup on to FHomeNetwork, so a
                                    // failed upload does not hold the user on this page.
                                    MyUtils.hideLoading();

                                    ((ASetup) getActivity()).switchFragment(new FHomeNetwork());
                                }
                            }
                    );
                }
            }
        }
    }
}
