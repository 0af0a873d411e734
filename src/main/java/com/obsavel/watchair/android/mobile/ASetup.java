/*
 * Runs a setup wizard inside one frame, choosing the first screen from saved preferences: the
 * login screen when no token is stored, the profile screen when no profile id is stored, otherwise
 * the screen for the saved setup step. switchFragment is the single way screens change: it swaps
 * the fragment, remembers it for goBack, adjusts the action bar and records the step number so a
 * relaunch resumes there. goBack maps the current screen to its predecessor. Separately, onCreate
 * requests the server's firmware list and caches the first entry's version in preferences.
 */
package com.obsavel.watchair.android.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.android.volley.VolleyError;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.settings.FAlreadyInstalled;
import com.obsavel.watchair.android.mobile.settings.FChannel;
import com.obsavel.watchair.android.mobile.settings.FHomeNetwork;
import com.obsavel.watchair.android.mobile.settings.FInstall;
import com.obsavel.watchair.android.mobile.settings.FLogin;
import com.obsavel.watchair.android.mobile.settings.FProfile;
import com.obsavel.watchair.android.mobile.settings.FSoftwareUpdate;
import com.obsavel.watchair.android.mobile.settings.FZipCode;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.xml.web.FirmwareGetOk;
import com.obsavel.watchair.android.mobile.xml.web.FirmwareGetParam;

import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ASetup extends BaseActivity {

    /**
     * Last fragment passed to switchFragment; goBack and the action-bar logic branch on its
     * concrete type, so any new wizard screen needs a case in both places.
     */
    private Fragment mCurrentFragment;
    private FrameLayout mFrame                  = null;
    /**
     * Parsed firmware response, null until the firmware/get call returns a body that parses; it is
     * set even when its firmware list is empty.
     */
    public  FirmwareGetOk mOk                   = null;

    @Override
    public View.OnClickListener getNavClickListener() {
        return null;
    }

    @Override
    public View.OnClickListener getBackClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        };
    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        return null;
    }

    /**
     * Moves one screen backwards by type: Install and AlreadyInstalled go to Profile, HomeNetwork
     * to Install, SoftwareUpdate to HomeNetwork, ZipCode to SoftwareUpdate, Channel to ZipCode. On
     * Login or Profile nothing happens.
     */
    public void goBack() {
        if(mCurrentFragment instanceof FInstall) {
            switchFragment(new FProfile());
        }
        else if(mCurrentFragment instanceof FHomeNetwork) {
            switchFragment(new FInstall());
        }
        else if(mCurrentFragment instanceof FSoftwareUpdate) {
            switchFragment(new FHomeNetwork());
        }
        else if(mCurrentFragment instanceof FChannel) {
            switchFragment(new FZipCode());
        }
        else if(mCurrentFragment instanceof FZipCode) {
            switchFragment(new FSoftwareUpdate());
        }
        else if(mCurrentFragment instanceof FAlreadyInstalled) {
            switchFragment(new FProfile());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asks for location, camera and storage permissions with request code 0 on every creation,
        // before the layout is set.
        ActivityCompat.requestPermissions(ASetup.this, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"}, 0);

        // Must come before initUI, which looks up R.id.frame; switchFragment needs that frame's
        // id.
        setContentView(R.layout.a_setup_wizard);

        initUI();
        getServerFwVersion();
    }

    private void initUI() {
        mFrame = (FrameLayout) findViewById(R.id.frame);

        // An empty or missing token sends the user to login first; a stored profileId of -1, the
        // default, means no profile is chosen yet.
        String token = MyPref.getInstance(this).getString("token", "");
        if(TextUtils.isEmpty(token)) {
            setTitle(R.string.watchair_login);
            switchFragment(new FLogin());
        }
        else {
            long profileId = MyPref.getInstance(getActivity()).getLong("profileId", -1L);
            if(profileId == -1L) {
                switchFragment(new FProfile());
            }
            else {
                // Steps 0–5 are the values switchFragment saves for Install, HomeNetwork,
                // SoftwareUpdate, Channel, ZipCode and AlreadyInstalled. Step 6 opens the main
                // activity instead of a fragment; switchFragment never writes 6. Any other value
                // shows no fragment.
                int step = MyPref.getInstance(this).getInt("step_setup", 0);
                if (step == 0) {
                    switchFragment(new FInstall());
                } else if (step == 1) {
                    switchFragment(new FHomeNetwork());
                } else if (step == 2) {
                    switchFragment(new FSoftwareUpdate());
                } else if (step == 3) {
                    switchFragment(new FChannel());
                } else if (step == 4) {
                    switchFragment(new FZipCode());
                } else if (step == 5) {
                    switchFragment(new FAlreadyInstalled());
                } else if(step == 6) {
                    startActivity(new Intent(getActivity(), AMain.class));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void switchFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Replaces whatever fragment occupies the frame; commit() only schedules the change.
        ft.replace(mFrame.getId(), fragment);
        ft.commit();

        // Recorded straight after scheduling, so goBack already sees the new screen before it is
        // attached.
        mCurrentFragment = fragment;

        // Expects the support action bar to have a custom view holding R.id.menu; the menu stays
        // hidden on the login and profile screens.
        if(mCurrentFragment instanceof FProfile || mCurrentFragment instanceof FLogin) {
            getSupportActionBar().getCustomView().findViewById(R.id.menu).setVisibility(View.INVISIBLE);
        }
        else {
            getSupportActionBar().getCustomView().findViewById(R.id.menu).setVisibility(View.VISIBLE);
        }

        // Login sets its title and Profile clears it; the other screens leave the title as it is
        // and instead save their step so initUI can reopen the same screen after a restart.
        if(mCurrentFragment instanceof FLogin) {
            setActionBarTitle(R.string.watchair_login);
        }
        else if(mCurrentFragment instanceof FProfile) {
            setActionBarTitle("");
        }
        else if(mCurrentFragment instanceof FInstall) {
            MyPref.getInstance(this).putInt("step_setup", 0);
        }
        else if(mCurrentFragment instanceof FHomeNetwork) {
            MyPref.getInstance(this).putInt("step_setup", 1);
        }
        else if(mCurrentFragment instanceof FSoftwareUpdate) {
            MyPref.getInstance(this).putInt("step_setup", 2);
        }
        else if(mCurrentFragment instanceof FChannel) {
            MyPref.getInstance(this).putInt("step_setup", 3);
        }
        else if(mCurrentFragment instanceof FZipCode) {
            MyPref.getInstance(this).putInt("step_setup", 4);
        }
        else if(mCurrentFragment instanceof FAlreadyInstalled) {
            MyPref.getInstance(this).putInt("step_setup", 5);
        }
    }

    /**
     * Fires an empty firmware/get request. On a response it stores the first firmware entry's
     * version under "server_wa_version", but only when that version is non-empty. A parse failure
     * is printed and the stored value keeps its previous contents; errors are ignored.
     */
    private void getServerFwVersion() {
        FirmwareGetParam params = new FirmwareGetParam();

        WebApi.getInstance().callApi(getActivity(), "firmware/get", params, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String response) {
                // The reply may arrive after the activity is gone; returning early avoids touching
                // preferences without a context.
                if(getActivity() == null) {
                    return;
                }

                Serializer serializer = new Persister();
                try {
                    mOk = serializer.read(FirmwareGetOk.class, response);
                    if(mOk != null) {
                        if(mOk.firmware != null && !mOk.firmware.isEmpty()) {
                            if(!TextUtils.isEmpty(mOk.firmware.get(0).firmwareVersion)) {
                                MyPref.getInstance(getActivity()).putString("server_wa_version", mOk.firmware.get(0).firmwareVersion);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {

            }
        });
    }
}
