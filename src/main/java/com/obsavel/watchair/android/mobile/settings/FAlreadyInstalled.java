/*
 * Offers to reuse a device that was set up before. When the view is created, the saved IP, router,
 * name and postal code are read from MyPref and the device name is put into the title and
 * description. "No" restarts installation in FInstall. "Yes" writes the saved values back and
 * opens AMain if Program rows exist, or otherwise opens FChannel with a "quick" flag. The host
 * activity must be ASetup, because the click handling casts to it.
 */
package com.obsavel.watchair.android.mobile.settings;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.activeandroid.query.Select;
import com.obsavel.watchair.android.mobile.AMain;
import com.obsavel.watchair.android.mobile.ASetup;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.db.Program;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;

public class FAlreadyInstalled extends Fragment implements View.OnClickListener{
    private static final String TAG = "FAlreadyInstalled";

    private FrameLayout mFrame = null;

    private QuestrialTextView mTitle = null;
    private QuestrialTextView mDesc = null;

    /**
     * These fields are filled only in initUI, and onClick reads them, so clicks act on whatever
     * was loaded when the view was created.
     */
    private String mSavedWatchAirIp = null;
    private String mSavedWatchAirName = null;
    private String mSavedWatchAirHomeNetworkName = null;
    private String mSavedWatchAirZipCode = null;
    private String mSavedSmartInstalled = null;
    private String mSavedServiceListCreated = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means layout parameters set on the layout's root are not
        // applied against any container.
        return inflater.inflate(R.layout.f_already_installed, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initUI();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setBodySize();
    }

    private void initUI() {
        setBodySize();

        // An empty default here makes the later yes-click check fail when no IP was saved.
        mSavedWatchAirIp = MyPref.getInstance(getActivity()).getString("ip", "");
        // The saved IP is pushed into ApplicationHelper as soon as the screen loads, even if the
        // user then chooses to set up again.
        ApplicationHelper.getInstance().setNeoIp(mSavedWatchAirIp);
        mSavedWatchAirHomeNetworkName = MyPref.getInstance(getActivity()).getString("connected_wifi_router", "");
        mSavedWatchAirName = MyPref.getInstance(getActivity()).getString("current_watch_air_name", "");
        // The postal code falls back to "90001", so it is empty only if an empty string was
        // actually stored.
        mSavedWatchAirZipCode = MyPref.getInstance(getActivity()).getString("current_postal_code", "90001");
        mSavedSmartInstalled = MyPref.getInstance(getActivity()).getString("smart_installed", "1");
        mSavedServiceListCreated = MyPref.getInstance(getActivity()).getString("service_list_created", "0");

        mTitle = (QuestrialTextView)getView().findViewById(R.id.you_are_already_finished_the_setup_for);
        // The string resource is a format pattern with the device name substituted in; for
        // example, an empty saved name leaves that slot blank.
        mTitle.setText(String.format(getString(R.string.you_are_already_finished_the_setup_for), mSavedWatchAirName));
        mDesc = (QuestrialTextView)getView().findViewById(R.id.would_you_like_to_use_the);
        mDesc.setText(String.format(getString(R.string.would_you_like_to_use_the), mSavedWatchAirName));

        getView().findViewById(R.id.no_setup_again).setOnClickListener(this);
        getView().findViewById(R.id.yes_use_this_watchair).setOnClickListener(this);
    }

    private void setBodySize() {

    }

    @Override
    public void onClick(View v) {
        // Both branches cast the host to ASetup, so hosting this fragment anywhere else throws
        // ClassCastException.
        if (v.getId() == R.id.no_setup_again) {
            ((ASetup) getActivity()).switchFragment(new FInstall());
        } else if (v.getId() == R.id.yes_use_this_watchair) {
            // All four saved values must be non-empty; if any one is empty, the click does nothing
            // and gives no feedback.
            if (!TextUtils.isEmpty(mSavedWatchAirHomeNetworkName) && !TextUtils.isEmpty(mSavedWatchAirIp) && !TextUtils.isEmpty(mSavedWatchAirName) && !TextUtils.isEmpty(mSavedWatchAirZipCode)) {
                MyPref.getInstance(getActivity()).putString("current_watch_air_name", mSavedWatchAirName);
                MyPref.getInstance(getActivity()).putString("connected_wifi_router", mSavedWatchAirHomeNetworkName);
                MyPref.getInstance(getActivity()).putString("current_postal_code", mSavedWatchAirZipCode);
                ApplicationHelper.getInstance().setNeoIp(mSavedWatchAirIp);

                // The ActiveAndroid row count of Program decides the route: any stored rows go
                // straight to AMain, and zero rows go to FChannel.
                int iCnt = new Select().from(Program.class).count();
                LibDebug.e(TAG, "Program DB Count " + String.valueOf(iCnt));
                if (iCnt > 0) {
                    startActivity(new Intent(getActivity(), AMain.class));
                    // Finishing the setup activity keeps Back from returning to it from AMain.
                    getActivity().finish();
                } else {
                    Bundle b = new Bundle();
                    // FChannel receives "quick"=true in its arguments. The plain FChannel opened
                    // from FInstall gets no arguments.
                    b.putBoolean("quick", true);
                    FChannel f = new FChannel();
                    f.setArguments(b);
                    ((ASetup)getActivity()).switchFragment(f);
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        // System.gc only asks the VM to collect; it does not guarantee that memory is freed.
        System.gc();

        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        System.gc();

        super.onDestroy();
    }
}
