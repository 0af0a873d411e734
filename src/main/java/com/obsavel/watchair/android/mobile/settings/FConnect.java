/*
 * Shows the f_connect layout with its container frame emptied each time the view is created, and
 * reruns the empty setBodySize on configuration changes. A StatusChangeListener field moves the
 * ASetup host to FHomeNetwork on a positive result and does nothing on a negative one.
 */
package com.obsavel.watchair.android.mobile.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obsavel.watchair.android.mobile.ASetup;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.setup.StatusChangeListener;

public class FConnect extends Fragment implements View.OnClickListener{
    private FrameLayout mFrame = null;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_connect, null);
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

        mFrame = (FrameLayout)getView().findViewById(R.id.container);
        // Removing all child views leaves the container empty every time the view is rebuilt,
        // whatever the layout declared inside it.
        mFrame.removeAllViews();
    }

    private void setBodySize() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.smart_installation) {
        } else if (v.getId() == R.id.desktop_mode) {

        }
    }

    @Override
    public void onLowMemory() {
        System.gc();

        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        System.gc();

        super.onDestroy();
    }

    /**
     * onPositive casts the host to ASetup, so it needs an attached ASetup activity when it is
     * called.
     */
    private StatusChangeListener mStatusChangeListener = new StatusChangeListener() {
        @Override
        public void onPositive() {
            ((ASetup)getActivity()).switchFragment(new FHomeNetwork());
        }

        @Override
        public void onNegative() {

        }
    };

}
