/*
 * Runs the install-mode choice inside one container frame. The Install chooser comes first, then
 * SmartInstall or DeskTopInstall, and mStep records which is shown so a configuration change
 * rebuilds the same step. The smart path checks camera and then location permission before
 * starting ASmartInstall with request code 9, whose OK result routes to FChannel or FHomeNetwork
 * depending on the saved preferences. The desktop path sends the saved settings as a URL-encoded
 * JSON "extra" to the "extra/set" web call and then moves to FHomeNetwork. A LocationSupport made
 * in onCreate stores latitude and longitude in MyPref and is cleared after its first callback.
 */
package com.obsavel.watchair.android.mobile.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.volley.VolleyError;
import com.google.android.gms.location.LocationListener;
import com.obsavel.watchair.android.mobile.ASetup;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.setup.DeskTopInstall;
import com.obsavel.watchair.android.mobile.setup.Install;
import com.obsavel.watchair.android.mobile.setup.SmartInstall;
import com.obsavel.watchair.android.mobile.setup.StatusChangeListener;
import com.obsavel.watchair.android.mobile.utils.LocationSupport;
import com.obsavel.watchair.android.mobile.utils.MarshMallowPermission;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetMultipleOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetParam;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class FInstall extends Fragment implements View.OnClickListener {
    private FrameLayout mFrame = null;
    private MarshMallowPermission mMarshMallowPermission = null;
    private LocationSupport mLocationSupport = null;

    /**
     * mStep is set by the chooser listener right after it swaps views, reset to STEP_IDLE in
     * initUI, and read only by onConfigurationChanged.
     */
    private int mStep = STEP_IDLE;
    private static final int STEP_IDLE = 0;
    private static final int STEP_SMART = 1;
    private static final int STEP_DESKTOP = 2;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener passed here writes coordinates into MyPref; clear is called from that
        // listener and again in onDestroy.
        mLocationSupport = new LocationSupport(getActivity(), mLocationListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_install, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initUI();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Each configuration change builds a new view object for the current step and discards the
        // old one, so state kept in the old view object is not carried over.
        mFrame.removeAllViews();

        if (mStep == STEP_IDLE) {
            Install view = new Install(getActivity(), mInstallStatusChangeListener);
            mFrame.addView(view.getView());
        } else if (mStep == STEP_SMART) {
            setSmartInstallView();
        } else if (mStep == STEP_DESKTOP) {
            setDesktopInstallView();
        }
    }

    private void initUI() {
        // initUI always shows the chooser and resets mStep, so a recreated view starts over at
        // STEP_IDLE.
        mFrame = (FrameLayout)getView().findViewById(R.id.container);
        mFrame.removeAllViews();

        Install view = new Install(getActivity(), mInstallStatusChangeListener);
        mFrame.addView(view.getView());
        mStep = STEP_IDLE;
    }

    /**
     * This method does not update mStep; callers set it after the swap.
     */
    public void setSmartInstallView() {
        mFrame.removeAllViews();

        SmartInstall view = new SmartInstall(getActivity(), mSmartInstallStatusChangeListener);
        mFrame.addView(view.getView());
    }

    public void setDesktopInstallView() {
        mFrame.removeAllViews();

        DeskTopInstall view = new DeskTopInstall(getActivity(), mDesktopInstallStatusChangeListener);
        mFrame.addView(view.getView());
    }

    @Override
    public void onLowMemory() {
        System.gc();

        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The null check covers the case where onCreate never assigned the field.
        if (mLocationSupport != null)
            mLocationSupport.clear();

        System.gc();

        super.onDestroy();
    }

    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // clear is called below whether or not a location was delivered.
            if (location != null) {
                // Latitude and longitude are stored as separate doubles under "lat" and "lng".
                MyPref.getInstance(getActivity()).putDouble("lat", location.getLatitude());
                MyPref.getInstance(getActivity()).putDouble("lng", location.getLongitude());
            }

            if (mLocationSupport != null)
                mLocationSupport.clear();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are dropped entirely, including any meant for
        // LocationSupport.
        if (resultCode == Activity.RESULT_OK) {
            // 9 matches the request code used to start ASmartInstall in the smart listener.
            if (requestCode == 9) {
                String ip = MyPref.getInstance(getActivity()).getString("ip", "");
                String ssid = MyPref.getInstance(getActivity()).getString("connected_wifi_router", "");
                String name = MyPref.getInstance(getActivity()).getString("current_watch_air_name", "");
                // The postal code defaults to "" here, unlike "90001" elsewhere, so a missing code
                // sends the user to FHomeNetwork instead of FChannel.
                String zip = MyPref.getInstance(getActivity()).getString("current_postal_code", "");
                if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(zip)) {
                    ((ASetup)getActivity()).switchFragment(new FChannel());
                } else {
                    ((ASetup)getActivity()).switchFragment(new FHomeNetwork());
                }
            } else {
                if (mLocationSupport != null) {
                    // Every other OK request code is forwarded so LocationSupport can handle its
                    // own request results.
                    mLocationSupport.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.smart_installation) {

        } else if (v.getId() == R.id.desktop_mode) {

        }
    }

    private Install.InstallStatusChangeListener mInstallStatusChangeListener = new Install.InstallStatusChangeListener() {
        @Override
        public void onSmartInstallation() {
            // The view swap and the step update both run on the main thread, so a configuration
            // change cannot observe one without the other.
            setSmartInstallView();
            mStep = STEP_SMART;
        }

        @Override
        public void onDeskTopInstallation() {
            setDesktopInstallView();
            mStep = STEP_DESKTOP;
        }
    };

    private StatusChangeListener mSmartInstallStatusChangeListener = new StatusChangeListener() {
        @Override
        public void onPositive() {

            // Permissions are checked in order: camera first, then location. A missing permission
            // triggers a request and returns without launching, and this listener does not
            // relaunch afterwards, so the user taps positive again once permissions are granted.
            mMarshMallowPermission = new MarshMallowPermission(getActivity());
            if (!mMarshMallowPermission.checkPermissionForCamera()) {
                mMarshMallowPermission.requestPermissionForCamera();
            } else {
                if (!mMarshMallowPermission.checkPermissionForLocation()) {
                    mMarshMallowPermission.requestPermissionForLocation();
                } else {
                    startActivityForResult(new Intent(getActivity(), ASmartInstall.class), 9);
                }
            }
        }

        @Override
        public void onNegative() {

        }
    };

    private DeskTopInstall.DesktopInstallStatusChangeListener mDesktopInstallStatusChangeListener = new DeskTopInstall.DesktopInstallStatusChangeListener() {
        @Override
        public void onWrong() {

        }

        @Override
        public void onInstalled() {
            // Every branch below hides the loading indicator again: empty key, IP equal to
            // DEFALUT_NEO_IP, web response and web error.
            MyUtils.showLoading(getActivity());

            final ExtraSetParam es = new ExtraSetParam();
            // key
            es.key = MyPref.getInstance(getActivity()).getString("current_watch_air_name", "");
            // smart_installed is set to "1" before any check, so it is stored even when the flow
            // falls back to FHomeNetwork.
            MyPref.getInstance(getActivity()).putString("smart_installed", "1");

            if (TextUtils.isEmpty(es.key)) {
                MyUtils.hideLoading();
                ((ASetup)getActivity()).switchFragment(new FHomeNetwork());
            } else {
                final String ip = ApplicationHelper.getInstance().getNeoIp();
                // When the helper's IP equals ApplicationHelper.DEFALUT_NEO_IP, nothing is
                // uploaded and the user goes to FHomeNetwork.
                if (ip.equals(ApplicationHelper.DEFALUT_NEO_IP)) {
                    MyUtils.hideLoading();
                    ((ASetup)getActivity()).switchFragment(new FHomeNetwork());
                } else {
                    // The zip falls back to "90001" and smartInstalled is fixed at "1", whatever
                    // is stored under those keys.
                    String zip = MyPref.getInstance(getActivity()).getString("current_postal_code", "90001");
                    String ssid = MyPref.getInstance(getActivity()).getString("connected_wifi_router", "");
                    String smartInstalled = "1";
                    String serviceListCreated = MyPref.getInstance(getActivity()).getString("service_list_created", "0");

                    JSONObject extra = MyUtils.makeExtraString(ip, zip, ssid, smartInstalled, serviceListCreated);

                    // The JSON text is URL-encoded before being used as the value; for example,
                    // "{" becomes "%7B" and a space becomes "+".
                    es.value = URLEncoder.encode(extra.toString());

                    WebApi.getInstance().callApi(getActivity(), "extra/set", es, new WebApi.ApiCallBack() {
                        @Override
                        public void onResponse(String response) {
                            MyUtils.hideLoading();

                            Serializer serializer = new Persister();

                            try {
                                // The parsed object is not inspected; only parse success matters.
                                // A parse failure is caught and printed, and no navigation
                                // happens.
                                ExtraSetMultipleOk o = serializer.read(ExtraSetMultipleOk.class, response);
                                // Navigation is delayed by 100 ms, and the null check skips it if
                                // the fragment has been detached in the meantime.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() == null)
                                            return;
                                        ((ASetup)getActivity()).switchFragment(new FHomeNetwork());
                                    }
                                }, 100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack callBack) {
                            // On error only the loading indicator is hidden, so the user stays on
                            // the desktop view.
                            MyUtils.hideLoading();
                        }
                    });
                }
            }
        }
    };
}
