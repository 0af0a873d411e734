package com.obsavel.watchair.android.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obsavel.watchair.android.mobile.common.ActivityResultEvent;
import com.obsavel.watchair.android.mobile.common.EventBus;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.gracenote.GNAiringDownload;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.DeviceInfo;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.view.QuestrialEditText;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;
import com.obsavel.watchair.android.mobile.xml.web.UserPairOk;
import com.obsavel.watchair.android.mobile.xml.web.UserPairParam;

import java.util.Map;

import org.simpleframework.xml.core.Persister;

/**
 * Main screen. Hosts FHome, FTVSchedule, FRecording and FSettings in R.id.frame, with a row of the
 * shown fragment's tabs and a search box. On create it starts the guide extension thread and asks
 * user/pair for the box's activation state, which MyUtils.isExpired reads.
 */
public class AMain extends BaseActivity {
    /**
     * Tab values of FHome, FTVSchedule and FRecording: "" for all, else a Configs.TAB_* category.
     */
    private static final String[] CATEGORY_TABS = { "", String.valueOf(Configs.TAB_SHOW),
            String.valueOf(Configs.TAB_EPISODE), String.valueOf(Configs.TAB_MOVIE), String.valueOf(Configs.TAB_SPORTS),
            String.valueOf(Configs.TAB_KIDS), String.valueOf(Configs.TAB_NEWS) };
    /**
     * Tab values of FSettings. Account comes first, as FSettings starts on it.
     */
    private static final String[] SETTINGS_TABS = { "Account", "General", "Channel", "Connect", "Storage", "Support" };

    private FrameLayout mFrame = null;
    private View mNavigation = null;
    private LinearLayout mTabs = null;
    private QuestrialEditText mKeyword = null;
    private FragmentBase mCurrentFragment = null;

    /**
     * The menu button shows or hides the navigation row.
     */
    @Override
    public View.OnClickListener getNavClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNavigation.setVisibility(mNavigation.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        };
    }

    @Override
    public View.OnClickListener getBackClickListener() {
        return null;
    }

    /**
     * The search button shows the search box, or hides it and leaves the search.
     */
    @Override
    public View.OnClickListener getSearchClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mKeyword.getVisibility() == View.VISIBLE) {
                    hideSearch();
                    mCurrentFragment.onKeywordChanged("");
                } else {
                    mKeyword.setVisibility(View.VISIBLE);
                    mKeyword.requestFocus();
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_main);

        initUI();
        switchFragment(new FHome(), CATEGORY_TABS, R.array.main_category_tabs);

        startGNDownload();
        getUserPair();
    }

    private void initUI() {
        mFrame = (FrameLayout) findViewById(R.id.frame);
        mNavigation = findViewById(R.id.navigation);
        mTabs = (LinearLayout) findViewById(R.id.tabs);
        mKeyword = (QuestrialEditText) findViewById(R.id.keyword);

        findViewById(R.id.nav_home).setOnClickListener(this);
        findViewById(R.id.nav_tv_schedule).setOnClickListener(this);
        findViewById(R.id.nav_recording).setOnClickListener(this);
        findViewById(R.id.nav_settings).setOnClickListener(this);

        // An empty keyword leaves the search.
        mKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                mCurrentFragment.onKeywordChanged(v.getText().toString().trim());
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.nav_home:
            switchFragment(new FHome(), CATEGORY_TABS, R.array.main_category_tabs);
            break;
        case R.id.nav_tv_schedule:
            switchFragment(new FTVSchedule(), CATEGORY_TABS, R.array.main_category_tabs);
            break;
        case R.id.nav_recording:
            switchFragment(new FRecording(), CATEGORY_TABS, R.array.main_category_tabs);
            break;
        case R.id.nav_settings:
            switchFragment(new FSettings(), SETTINGS_TABS, R.array.main_settings_tabs);
            break;
        }
    }

    /**
     * Shows the fragment and fills the tab row with its tabs, the first one selected. A fragment
     * whose view is not made yet only records the tab.
     */
    private void switchFragment(FragmentBase fragment, String[] tabs, int labels) {
        hideSearch();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(mFrame.getId(), fragment);
        ft.commit();
        mCurrentFragment = fragment;

        String[] names = getResources().getStringArray(labels);
        mTabs.removeAllViews();
        for (int i = 0; i < tabs.length; i++) {
            QuestrialTextView tab = new QuestrialTextView(this);
            tab.setText(names[i]);
            tab.setTag(tabs[i]);
            tab.setPadding(24, 16, 24, 16);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(v);
                }
            });
            mTabs.addView(tab);
        }
        selectTab(mTabs.getChildAt(0));
    }

    private void selectTab(View tab) {
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            View child = mTabs.getChildAt(i);
            child.setSelected(child == tab);
            child.setAlpha(child == tab ? 1f : 0.5f);
        }
        mCurrentFragment.onTabChanged((String) tab.getTag());
    }

    private void hideSearch() {
        mKeyword.setText("");
        mKeyword.setVisibility(View.GONE);
    }

    /**
     * Called when the user accepts the "available after activation" dialog: shows the Account tab
     * of Settings.
     */
    public void setToExpired() {
        switchFragment(new FSettings(), SETTINGS_TABS, R.array.main_settings_tabs);
    }

    /**
     * FHome takes results from the EventBus; the other fragments get them here, so FSettings can
     * hand them to LocationSupport.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        EventBus.getInstance().post(new ActivityResultEvent(requestCode, resultCode, data));
        if (mCurrentFragment != null && !(mCurrentFragment instanceof FHome)) {
            mCurrentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts the guide extension thread once per process. FHome and AGNRefresh lock on its lock,
     * and SupportView interrupts it; once ended it is not started again.
     */
    private void startGNDownload() {
        GNAiringDownload download = GNAiringDownload.getInstance(this);
        if (download.getState() == Thread.State.NEW) {
            download.start();
        }
    }

    /**
     * Reads the box's MAC address off the UI thread, then asks user/pair about it. The answer is
     * kept by MyUtils.saveUserPair; without one the stored state stays as it was.
     */
    private void getUserPair() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Protocol protocol = ApplicationHelper.getInstance().getProtocolMgr().createProtocol(
                        getPref().getString("email", ""), getPref().getString("nickname", ""));
                protocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
                protocol.getDeviceInfo(protocol.get_session_id());
                final DeviceInfo di = protocol.get_device_info();
                if (di == null || TextUtils.isEmpty(di.get_mac_address())) {
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            callUserPair(di.get_mac_address());
                        }
                    }
                });
            }
        });
        t.start();
    }

    private void callUserPair(String macAddress) {
        UserPairParam param = new UserPairParam();
        param.antennaMacAddress = macAddress;
        String postalCode = getPref().getString("current_postal_code", "");
        if (!TextUtils.isEmpty(postalCode)) {
            param.postalCode = postalCode;
        }

        WebApi.getInstance().callApi(getActivity(), "user/pair", param, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String response) {
                try {
                    MyUtils.saveUserPair(getActivity(), new Persister().read(UserPairOk.class, response));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
            }
        });
    }
}
