/*
 * Drives the profile-selection step of setup: it loads the account's profiles, shows them as a
 * grid of mutually exclusive checkboxes, and lets the user pick one, add one, or read a help
 * dialog. Confirming a profile starts a chain of asynchronous server calls: settings extras, the
 * saved antenna name, its network metadata, then that antenna's stored connection record. Each
 * step writes shared preferences and calls the next step from its callback. Any missing or failed
 * step switches the host setup activity to FInstall. A complete record triggers a background guide
 * download into the local database, after which AMain is started and the setup activity finishes.
 */
package com.obsavel.watchair.android.mobile.settings;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.activeandroid.query.Select;
import com.android.volley.VolleyError;
import com.obsavel.watchair.android.mobile.AMain;
import com.obsavel.watchair.android.mobile.ASetup;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.db.Channel;
import com.obsavel.watchair.android.mobile.db.Lineup;
import com.obsavel.watchair.android.mobile.db.MyData;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.dialog.NeoDialogMakeProfile;
import com.obsavel.watchair.android.mobile.geo.api.GoogleGeoCoding;
import com.obsavel.watchair.android.mobile.geo.storage.result;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.task.ChannelTask;
import com.obsavel.watchair.android.mobile.task.LineupTask;
import com.obsavel.watchair.android.mobile.task.ProgramTask;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.DisplayUtils;
import com.obsavel.watchair.android.mobile.utils.JSONUtils;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaGetOK;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaGetParam;
import com.obsavel.watchair.android.mobile.xml.web.Antennameta;
import com.obsavel.watchair.android.mobile.xml.web.ErrorChecker;
import com.obsavel.watchair.android.mobile.xml.web.Extra;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetMultipleOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetMultipleParam;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetParam;
import com.obsavel.watchair.android.mobile.xml.web.GeoipReverseOk;
import com.obsavel.watchair.android.mobile.xml.web.GeoipReverseParam;
import com.obsavel.watchair.android.mobile.xml.web.Profile;
import com.obsavel.watchair.android.mobile.xml.web.ProfileGetOk;
import com.obsavel.watchair.android.mobile.xml.web.ProfileGetParam;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class FProfile extends Fragment implements View.OnClickListener {

    private static final String TAG = "FProfile";

    /**
     * Upper bound on profiles for the create button; profileNum is compared against it, and the
     * limit message repeats the number as literal text.
     */
    private static final int PROFILE_MAX_NUM = 6;

    private LinearLayout mLayout = null;
    private LinearLayout mProfileContainer = null;

    /**
     * Profiles from the last non-empty profile/get response; an empty or unparsable reply leaves
     * the previous list in place.
     */
    private ArrayList<Profile> mProfiles = null;
    /**
     * Count of profiles currently drawn; it is reset to 0 in initUI and set to the list size in
     * setProfileUI.
     */
    private int profileNum;

    /**
     * Maps each drawn profile to its checkbox; it is rebuilt on every setProfileUI call and
     * scanned by the OK handler to find the checked profile.
     */
    private HashMap<Profile, CheckBox> mCheckBoxes = null;

    /**
     * Holds the guide-download worker so that a second confirmation while it is still alive does
     * not start another one.
     */
    private Thread mGraceNoteDownload_t = null;

    /**
     * Written by the checkbox listener: the last checked profile, or null after an uncheck. The OK
     * handler reads checkbox states instead of this field.
     */
    private Profile mSelectedProfile = null;

    /**
     * Makes the checkboxes act like radio buttons: checking one unchecks all the others, and
     * unchecking leaves nothing selected.
     */
    private CompoundButton.OnCheckedChangeListener mOnChildCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked == false) {
                mSelectedProfile = null;
            } else {
                // Listeners are detached before the others are unchecked; otherwise each
                // setChecked(false) would re-enter this method through the isChecked == false
                // branch and clear mSelectedProfile again.
                for (Profile profile : mCheckBoxes.keySet()) {
                    mCheckBoxes.get(profile).setOnCheckedChangeListener(null);
                    mCheckBoxes.get(profile).setChecked(false);
                }

                // The tapped box carries its Profile as a view tag set in setProfileUI; that tag
                // is the key used to re-check the box after the reset loop above.
                Profile profile = (Profile) buttonView.getTag(R.id.id_object);
                mCheckBoxes.get(profile).setChecked(true);
                mSelectedProfile = profile;

                // Reattaches the listener to every box, including the one just checked, so later
                // taps are handled again.
                for (Profile p : mCheckBoxes.keySet()) {
                    mCheckBoxes.get(p).setOnCheckedChangeListener(mOnChildCheckedChangeListener);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_profile, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The geoip lookup is fired first and runs independently of the profile list; its result
        // only lands in preferences and nothing here waits for it.
        getTempLocation();
        initUI();
    }

    /**
     * Asks the server for an approximate location of the device and stores whatever coordinates
     * come back as the "lat" and "lng" preferences. Parse errors and network errors are both
     * swallowed, so the stored values stay unchanged.
     */
    private void getTempLocation() {
        GeoipReverseParam param = new GeoipReverseParam();
        WebApi.getInstance().callApi(getActivity(), "geoip/reverse", param, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String response) {
                Serializer serializer = new Persister();
                try {
                    GeoipReverseOk ok = serializer.read(GeoipReverseOk.class, response);
                    if (ok != null) {
                        // Each coordinate is stored only when present, so a reply that has a
                        // latitude but no longitude updates just one of the two preferences.
                        if (ok.locLat != null)
                            MyPref.getInstance(getActivity()).putDouble("lat", ok.locLat);

                        if (ok.locLong != null)
                            MyPref.getInstance(getActivity()).putDouble("lng", ok.locLong);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {

            }
        });
    }

    /**
     * Reverse-geocodes the stored coordinates, in English, on a new thread. Coordinates that were
     * never stored default to 0.0. The loop stops at the first result whose postal code is
     * non-empty.
     */
    private void setPostalCode() {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                double lat = MyPref.getInstance(getActivity()).getDouble("lat", 0.0d);
                double lng = MyPref.getInstance(getActivity()).getDouble("lng", 0.0d);
                GoogleGeoCoding ggc = new GoogleGeoCoding(lat, lng, "en");
                ggc.run();
                for (result r : ggc.get_results()) {
                    if (!TextUtils.isEmpty(r.get_postal_code())) {
                        if (getActivity() != null) {
                        }

                        break;
                    }
                }
            }
        });
        th.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the body width after a rotation, because setBodySize picks a different width
        // ratio for each orientation.
        setBodySize();
    }

    /**
     * Requires the fragment view to exist, since it looks up children through getView(); it is
     * therefore called from onViewCreated. The profile count is zeroed before the server reply
     * arrives.
     */
    private void initUI() {
        profileNum = 0;

        setBodySize();

        mProfileContainer = (LinearLayout) getView().findViewById(R.id.profile_container);

        getView().findViewById(R.id.ok).setOnClickListener(this);
        getView().findViewById(R.id.go_back).setOnClickListener(this);
        getView().findViewById(R.id.why_do_i_need_this).setOnClickListener(this);
        getView().findViewById(R.id.create_new_profile).setOnClickListener(this);


        // The grid is drawn only from the profile/get callback; until then the container keeps its
        // layout-defined contents.
        getProfiles();
    }

    /**
     * Fetches the account's profiles and redraws the grid. The loading indicator is hidden in both
     * callbacks before anything else is done.
     */
    private void getProfiles() {
        MyUtils.showLoading(getActivity());
        ProfileGetParam param = new ProfileGetParam();
        WebApi.getInstance().callApi(getActivity(), "profile/get", param, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String response) {
                MyUtils.hideLoading();
                Serializer serializer = new Persister();
                try {
                    ProfileGetOk ok = serializer.read(ProfileGetOk.class, response);
                    // A null or empty profile list leaves the grid and mProfiles untouched, so
                    // only a non-empty reply changes what is shown.
                    if (ok != null && ok.profile != null && !ok.profile.isEmpty()) {
                        mProfiles = ok.profile;
                        setProfileUI();
                    }
                } catch (Exception e) {
                    // A reply that does not parse as a profile list is handed, raw, to
                    // ErrorChecker. Any failure inside that check is printed and dropped.
                    try {
                        ErrorChecker checker = new ErrorChecker(getActivity(), response);
                        checker.check();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                MyUtils.hideLoading();
            }
        });
    }

    /**
     * Lays the profiles out in rows of colNum cells. For example, five profiles with colNum 3 give
     * a row of p0, p1, p2, then a 1dp divider, then a row of p3 and p4. Each cell has width 0 and
     * weight 1, so the two cells of the last row split its width in half.
     */
    private void setProfileUI() {
        if (mProfiles == null || mProfiles.isEmpty()) {
            profileNum = 0;
        } else {
            int colNum = 3;

            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                colNum = 3;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                colNum = 3;
            }

            // The map is cleared rather than replaced, so it always matches exactly the checkboxes
            // drawn below.
            if (mCheckBoxes == null)
                mCheckBoxes = new HashMap<>();
            else
                mCheckBoxes.clear();

            LinearLayout parent = null;
            // Existing rows are removed so that a reload after creating a profile does not append
            // a second copy of the grid.
            mProfileContainer.removeAllViews();
            profileNum = mProfiles.size();

            for (int i = 0; i < mProfiles.size(); i++) {
                Profile p = mProfiles.get(i);

                // A new row starts at every index divisible by colNum, and each cell after it is
                // added to that row through parent.
                if (i % colNum == 0) {
                    parent = new LinearLayout(getActivity());
                    parent.setOrientation(LinearLayout.HORIZONTAL);

                    // A divider is added only when the container already holds a row, so no
                    // divider appears above the first row.
                    if (mProfileContainer.getChildCount() > 0) {
                        View space = new View(getActivity());
                        space.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_1));

                        LinearLayout.LayoutParams space_param = new LinearLayout.LayoutParams(0, 0);
                        space_param.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        space_param.height = DisplayUtils.pxFromDp(getActivity(), 1);
                        mProfileContainer.addView(space, space_param);
                    }

                    mProfileContainer.addView(parent);
                }

                View child = getActivity().getLayoutInflater().inflate(R.layout.item_profile, null);
                QuestrialTextView name = (QuestrialTextView) child.findViewById(R.id.name);
                CheckBox check = (CheckBox) child.findViewById(R.id.check);
                check.setOnCheckedChangeListener(mOnChildCheckedChangeListener);

                name.setText(p.nickname);
                check.setTag(R.id.id_object, p);

                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, 0);

                param.width = 0;
                param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                param.weight = 1;

                parent.addView(child, param);

                // Registers the checkbox under its profile, so the single-selection listener and
                // the OK handler can reach it.
                mCheckBoxes.put(p, check);
            }
        }
    }

    /**
     * Sets the body width to systemWidth minus systemWidth / widthRate. A 1080px portrait screen
     * uses rate 5: 1080 - 216 = 864px, four fifths of the width. A 1920px landscape screen uses
     * rate 3: 1920 - 640 = 1280px, two thirds.
     */
    private void setBodySize() {
        int widthRate = 5;
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            widthRate = 3;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            widthRate = 5;
        } else {
            widthRate = 5;
        }

        mLayout = (LinearLayout) getView().findViewById(R.id.layout);
        int systemWidth = DisplayUtils.getSystemWidth(getActivity());
        ViewGroup.LayoutParams params = mLayout.getLayoutParams();
        // Writes into the layout's existing LayoutParams object instead of assigning a new one;
        // integer division rounds the subtracted part down.
        params.width = systemWidth - (systemWidth / widthRate);
    }

    @Override
    public void onClick(View v) {
        // The OK button takes the checked profile from the checkbox map. With no profile checked,
        // the click does nothing.
        if (v.getId() == R.id.ok) {
            Profile selectedProfile = null;
            if (mCheckBoxes != null) {
                for (Profile p : mCheckBoxes.keySet()) {
                    if (mCheckBoxes.get(p).isChecked()) {
                        selectedProfile = p;
                    }
                }
            }
            if (selectedProfile != null) {
                MyUtils.showLoading(getActivity());

                // The chosen profile's id, nickname, gender and birth year are stored before any
                // of the server calls that follow, so these preferences are set even when the
                // chain later routes to FInstall.
                MyPref.getInstance(getActivity()).putLong("profileId", selectedProfile.profileId);
                MyPref.getInstance(getActivity()).putString("nickname", selectedProfile.nickname);
                MyPref.getInstance(getActivity()).putString("gender", selectedProfile.gender);
                MyPref.getInstance(getActivity()).putInt("birthYear", selectedProfile.birthYear);

                // Starts the confirmation chain: getMultipleData, then getWatchAirName,
                // getAntennametaInfo, getInstalledWa and showSkip, in that order.
                getMultipleData();
            }
        } else if (v.getId() == R.id.go_back) {
            ((ASetup) getActivity()).switchFragment(new FLogin());
        } else if (v.getId() == R.id.create_new_profile) {
            // New profiles are allowed only while fewer than PROFILE_MAX_NUM are shown. At 6 the
            // limit dialog appears instead.
            if (profileNum < PROFILE_MAX_NUM) {
                NeoDialogMakeProfile dialog = new NeoDialogMakeProfile(getActivity(), new NeoDialogMakeProfile.OnAddedProfile() {
                    @Override
                    public void onAddedProfile(Profile profile) {
                        // After the dialog adds a profile, the whole list is fetched again; this
                        // redraws the grid and updates profileNum.
                        getProfiles();
                    }
                });

                // Showing the dialog can throw BadTokenException when the activity window is no
                // longer valid; it is caught so the click cannot crash the screen.
                try {
                    dialog.show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                onDialogShowForMaxProfile("Profile", "You can have up to 6 profiles.");
            }
        } else if (v.getId() == R.id.why_do_i_need_this) {
            show(null, R.string.making_profile, R.string.making_profile_desc);
        }
    }

    /**
     * Shows a single-button dialog with plain-string title and body; OK only dismisses it.
     */
    private void onDialogShowForMaxProfile(String title, String data) {
        NeoDialog dialog = new NeoDialog(getActivity());
        dialog.setTitle(title);
        dialog.setDesc(data);
        dialog.addButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Fetches the account's saved settings in one extra/getmultiple call. The recognised keys are
     * translated into app preferences or ApplicationHelper state. Parse errors and network errors
     * both hide the loader and go to FInstall.
     */
    private void getMultipleData() {
        MyUtils.showLoading(getActivity());

        ExtraGetMultipleParam param = new ExtraGetMultipleParam();

        // The names requested from the server; the reply loop below handles exactly these keys,
        // and any other key in the reply is ignored.
        ArrayList<String> keys = new ArrayList<>();
        keys.add("streamingQuality");
        keys.add("liveTvAnywhere");
        keys.add("availableSoonStarting");
        keys.add("availableTonightStarting");
        keys.add("reminderMinutes");
        keys.add("autoStorageManage");
        keys.add("antennaInstalled");
        keys.add("serviceList");
        keys.add("serviceListCreated");
        param.key = keys;

        WebApi.getInstance().callApi(getActivity(), "extra/getmultiple", param, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String response) {
                Serializer serializer = new Persister();
                try {
                    MyPref pref = MyPref.getInstance(getActivity());

                    ExtraGetMultipleOk ok = serializer.read(ExtraGetMultipleOk.class, response);

                    // A reply with no extra list throws inside this try and so takes the FInstall
                    // path.
                    for (Extra extra : ok.extra) {
                        // Entries with an empty key or value are skipped, which leaves that
                        // preference at its previous value.
                        if (TextUtils.isEmpty(extra.key) || TextUtils.isEmpty(extra.value))
                            continue;

                        // Quality "1", "3" or "5" becomes that many megabits per second as a
                        // bits-per-second string, for example "3" gives "3000000". Any other value
                        // falls back to 5000000.
                        if (extra.key.equals("streamingQuality")) {
                            if (extra.value.equals("1")) {
                                ApplicationHelper.getInstance().setSetupVideoBitrate("1000000");
                            } else if (extra.value.equals("3")) {
                                ApplicationHelper.getInstance().setSetupVideoBitrate("3000000");
                            } else if (extra.value.equals("5")) {
                                ApplicationHelper.getInstance().setSetupVideoBitrate("5000000");
                            } else {
                                ApplicationHelper.getInstance().setSetupVideoBitrate("5000000");
                            }
                        } else if (extra.key.equals("liveTvAnywhere")) {
                            pref.putString("live_tv_anywhere", extra.value);
                        } else if (extra.key.equals("availableSoonStarting")) {
                            // Hours from "1" to "3" are stored in milliseconds; for example "2"
                            // gives 2 * 60 * 60 * 1000 = 7,200,000. Any other value falls back to
                            // 3 hours.
                            if (extra.value.equals("1")) {
                                pref.putLong("ava_soon", 1l * 60l * 60l * 1000l);
                            } else if (extra.value.equals("2")) {
                                pref.putLong("ava_soon", 2l * 60l * 60l * 1000l);
                            } else if (extra.value.equals("3")) {
                                pref.putLong("ava_soon", 3l * 60l * 60l * 1000l);
                            } else {
                                pref.putLong("ava_soon", 3l * 60l * 60l * 1000l);
                            }
                        } else if (extra.key.equals("availableTonightStarting")) {
                            // Evening hours "6" to "10" become 24-hour clock hours 18 to 22; for
                            // example "7" is stored as 19. Any other value falls back to 22.
                            if (extra.value.equals("6")) {
                                pref.putInt("ava_tonight", 18);
                            } else if (extra.value.equals("7")) {
                                pref.putInt("ava_tonight", 19);
                            } else if (extra.value.equals("8")) {
                                pref.putInt("ava_tonight", 20);
                            } else if (extra.value.equals("9")) {
                                pref.putInt("ava_tonight", 21);
                            } else if (extra.value.equals("10")) {
                                pref.putInt("ava_tonight", 22);
                            } else {
                                pref.putInt("ava_tonight", 22);
                            }
                        } else if (extra.key.equals("reminderMinutes")) {
                            // Minutes "3", "5" or "10" are stored in milliseconds: 180000, 300000
                            // or 600000. Any other value falls back to 5 minutes.
                            if (extra.value.equals("3")) {
                                pref.putLong("recording_reminder", 180000l);
                            } else if (extra.value.equals("5")) {
                                pref.putLong("recording_reminder", 300000l);
                            } else if (extra.value.equals("10")) {
                                pref.putLong("recording_reminder", 600000l);
                            } else {
                                pref.putLong("recording_reminder", 300000l);
                            }
                        } else if (extra.key.equals("autoStorageManage")) {
                            // The value is URL-encoded JSON. A missing "storage" or "type" throws
                            // JSONException, which ends the loop at 466. Extras after this one are
                            // then not stored and the chain routes to FInstall.
                            JSONObject job = new JSONObject(URLDecoder.decode(extra.value));

                            String auto_storage_path = job.getString("storage");
                            String type = job.getString("type");

                            // Automatic management is switched on only when the storage path is
                            // non-empty and type is exactly "1".
                            if (!TextUtils.isEmpty(auto_storage_path) && type.equals("1")) {
                                pref.putBoolean("auto_storage_manage_check", true);
                                pref.putString("auto_storage_manage", auto_storage_path);
                            } else {
                                // Otherwise the flag is cleared, and a non-empty path is kept as
                                // the default recording device instead.
                                pref.putBoolean("auto_storage_manage_check", false);

                                if (!TextUtils.isEmpty(auto_storage_path)) {
                                    pref.putString("default_recording_device", auto_storage_path);
                                }
                            }
                        } else if (extra.key.equals("antennaInstalled")) {
                            pref.putString("smart_installed", extra.value);
                        } else if (extra.key.equals("serviceList")) {
                            pref.putString("serviceList", extra.value);
                        } else if (extra.key.equals("serviceListCreated")) {
                            pref.putString("service_list_created", extra.value);
                        }
                    }

                    // Moves on only after every extra has been processed; any exception thrown in
                    // the loop skips this call and goes to FInstall.
                    getWatchAirName();
                } catch (Exception e) {
                    e.printStackTrace();
                    MyUtils.hideLoading();
                    ((ASetup) getActivity()).switchFragment(new FInstall());
                }
            }

            // A network failure on the settings fetch ends the chain straight away in FInstall.
            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                MyUtils.hideLoading();
                ((ASetup) getActivity()).switchFragment(new FInstall());
            }
        });
    }

    /**
     * Shows a title and body from string resources, with one OK button. After dismissal, focus
     * goes back to focusView when one is given.
     */
    private void show(View focusView, int resTitle, int resDesc) {
        final View _fv = focusView;
        final NeoDialog dialog = new NeoDialog(getActivity());
        dialog.setTitle(resTitle);

        // This one message is a format string; it is filled with the current calendar year before
        // being shown.
        if (resDesc == R.string.please_check_your_birth_year) {
            Calendar c = Calendar.getInstance();
            int thisYear = c.get(Calendar.YEAR);

            String desc = String.format(getString(R.string.please_check_your_birth_year), String.valueOf(thisYear));

            dialog.setDesc(desc);
        } else {
            dialog.setDesc(resDesc);
        }

        dialog.addButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (_fv != null) {
                    _fv.requestFocus();
                }
            }
        });
        dialog.show();
    }

    /**
     * Connection details read by getInstalledWa from the antenna's stored record (the name comes
     * from getWatchAirName). showSkip checks these fields before writing them to preferences.
     */
    private String mSavedWatchAirIp = null;
    private String mSavedWatchAirName = null;
    private String mSavedSmartInstalled = null;
    private String mSavedServiceListCreated = null;
    private String mSavedWatchAirHomeNetworkName = null;
    private String mSavedWatchAirZipCode = null;

    /**
     * Reads the "installed_wa" extra, which holds the name of the installed antenna. A non-empty
     * name is kept and the chain moves to getAntennametaInfo; an empty value or a failed lookup
     * goes to FInstall.
     */
    private void getWatchAirName() {
        getExtra("installed_wa", new GetExtraListener() {
            @Override
            public void ok(String value) {
                if (!TextUtils.isEmpty(value)) {
                    mSavedWatchAirName = value;
                    getAntennametaInfo();
                } else {
                    MyUtils.hideLoading();
                    ((ASetup) getActivity()).switchFragment(new FInstall());
                }
            }

            @Override
            public void fail(String key) {
                MyUtils.hideLoading();
                ((ASetup) getActivity()).switchFragment(new FInstall());
            }
        });
    }

    /**
     * Fetches the extra keyed by the saved antenna name. Its value is URL-encoded JSON whose ip,
     * zip, ssid, antennaInstalled and serviceListCreated fields fill the mSaved fields before
     * showSkip decides the route.
     */
    private void getInstalledWa() {
        if (TextUtils.isEmpty(mSavedWatchAirName)) {
            MyUtils.hideLoading();
            ((ASetup) getActivity()).switchFragment(new FInstall());
        } else {
            getExtra(mSavedWatchAirName, new GetExtraListener() {
                @Override
                public void ok(String value) {
                    if (TextUtils.isEmpty(value)) {
                        MyUtils.hideLoading();
                        ((ASetup) getActivity()).switchFragment(new FInstall());
                    } else {
                        try {
                            // The value is URL-decoded before JSON parsing because it is stored in
                            // encoded form.
                            String s = URLDecoder.decode(value);

                            JSONObject job = new JSONObject(s);
                            mSavedWatchAirIp = JSONUtils.getItem(job, "ip");
                            mSavedWatchAirZipCode = JSONUtils.getItem(job, "zip");
                            mSavedWatchAirHomeNetworkName = JSONUtils.getItem(job, "ssid");
                            mSavedSmartInstalled = JSONUtils.getItem(job, "antennaInstalled");
                            mSavedServiceListCreated = JSONUtils.getItem(job, "serviceListCreated");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        showSkip();
                    }
                }

                @Override
                public void fail(String key) {
                    MyUtils.hideLoading();
                    ((ASetup) getActivity()).switchFragment(new FInstall());
                }
            });
        }
    }

    /**
     * Looks up network metadata for the saved antenna name and stores the TV-over-IP switch, port
     * status, addresses and ports as preferences. The chain continues to getInstalledWa whether
     * this call succeeds, fails to parse or fails on the network.
     */
    private void getAntennametaInfo() {
        AntennaMetaGetParam amps = new AntennaMetaGetParam();
        amps.antennaSSID = mSavedWatchAirName;
        LibDebug.e(TAG, "Antenna SSID :: " + mSavedWatchAirName);

        WebApi.getInstance().callApi(getActivity(), "antennameta/get", amps, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String response) {
                LibDebug.e(TAG, "=====> Antennameta/get response");
                LibDebug.e(TAG, "\t\t" + response);

                Serializer serializer = new Persister();
                try {
                    AntennaMetaGetOK ok = serializer.read(AntennaMetaGetOK.class, response);

                    // Only entries whose ssid equals the saved name are applied. An entry with a
                    // null ssid throws here and ends the loop, but the chain still continues
                    // below.
                    for (Antennameta am : ok.antennameta) {
                        if (am.ssid.equals(mSavedWatchAirName)) {
                            // An empty value stores false. "on" and "off" set true and false, and
                            // any other text leaves the previous preference unchanged.
                            if (TextUtils.isEmpty(am.tvoverip)) {
                                MyPref.getInstance(getActivity()).putBoolean("tvoverip", false);
                            } else {
                                if (am.tvoverip.equals("on")) {
                                    MyPref.getInstance(getActivity()).putBoolean("tvoverip", true);
                                }

                                if (am.tvoverip.equals("off")) {
                                    MyPref.getInstance(getActivity()).putBoolean("tvoverip", false);
                                }
                            }

                            // port status: 1 not supported, 2 direct, 3 single NAT, 4 double NAT
                            if (TextUtils.isEmpty(am.portstatus)) {
                                MyPref.getInstance(getActivity()).putInt("portstatus", 1);
                            } else {
                                // 1 is written first so that an unrecognised status text still
                                // ends as 1; a matching name below then overwrites it.
                                MyPref.getInstance(getActivity()).putInt("portstatus", 1);
                                if (am.portstatus.equals("NotSupport")) {
                                    MyPref.getInstance(getActivity()).putInt("portstatus", 1);
                                }
                                if (am.portstatus.equals("Direct")) {
                                    MyPref.getInstance(getActivity()).putInt("portstatus", 2);
                                }
                                if (am.portstatus.equals("SingleNAT")) {
                                    MyPref.getInstance(getActivity()).putInt("portstatus", 3);
                                }
                                if (am.portstatus.equals("DoubleNAT")) {
                                    MyPref.getInstance(getActivity()).putInt("portstatus", 4);
                                }
                            }

                            // For the address and port fields, an empty value is stored as "" so
                            // that nothing from an earlier antenna is left behind.
                            if (TextUtils.isEmpty(am.privateip)) {
                                MyPref.getInstance(getActivity()).putString("privateip", "");
                            } else {
                                MyPref.getInstance(getActivity()).putString("privateip", am.privateip);
                            }

                            if (TextUtils.isEmpty(am.publicip)) {
                                MyPref.getInstance(getActivity()).putString("publicip", "");
                            } else {
                                MyPref.getInstance(getActivity()).putString("publicip", am.publicip);
                            }

                            if (TextUtils.isEmpty(am.ctrlport)) {
                                MyPref.getInstance(getActivity()).putString("ctrlport", "");
                            } else {
                                MyPref.getInstance(getActivity()).putString("ctrlport", am.ctrlport);
                            }

                            if (TextUtils.isEmpty(am.sysport)) {
                                MyPref.getInstance(getActivity()).putString("sysport", "");
                            } else {
                                MyPref.getInstance(getActivity()).putString("sysport", am.sysport);
                            }

                            if (TextUtils.isEmpty(am.strmport)) {
                                MyPref.getInstance(getActivity()).putString("strmport", "");
                            } else {
                                MyPref.getInstance(getActivity()).putString("strmport", am.strmport);
                            }

                            LibDebug.e(TAG, "=========================TVoIP==========================");
                            LibDebug.e(TAG, "\tOnOff: " + MyPref.getInstance(getActivity()).getBoolean("tvoverip", false));
                            LibDebug.e(TAG, "\tPort Status: " + MyPref.getInstance(getActivity()).getInt("portstatus", 1));
                            LibDebug.e(TAG, "\tWatchAir: " + MyPref.getInstance(getActivity()).getString("current_watch_air_name", ""));
                            LibDebug.e(TAG, "\tPrivate IP: " + MyPref.getInstance(getActivity()).getString("privateip", ""));
                            LibDebug.e(TAG, "\tPublic IP: " + MyPref.getInstance(getActivity()).getString("publicip", ""));
                            LibDebug.e(TAG, "\tCtrl port: " + MyPref.getInstance(getActivity()).getString("ctrlport", ""));
                            LibDebug.e(TAG, "\tSys port: " + MyPref.getInstance(getActivity()).getString("sysport", ""));
                            LibDebug.e(TAG, "\tStrm port: " + MyPref.getInstance(getActivity()).getString("strmport", ""));
                            LibDebug.e(TAG, "========================================================");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Called outside the try block, so the chain continues even when parsing fails.
                getInstalledWa();
            }

            @Override
            public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                LibDebug.e(TAG, "=====> Antennameta/get onError");
                LibDebug.e(TAG, "\t\tURL: " + url);
                LibDebug.e(TAG, "\t\terror: " + error.getMessage());
                LibDebug.e(TAG, "get antennameta fail goto install");

                getInstalledWa();
            }
        });
    }

    /**
     * Chooses the route after the antenna record has been read. antennaInstalled "0" goes to
     * FInstall. Non-empty ip, name, zip and antennaInstalled are saved to preferences and the
     * guide download starts. Any other combination goes to FInstall.
     */
    private void showSkip() {
        if (!TextUtils.isEmpty(mSavedSmartInstalled) && mSavedSmartInstalled.equals("0")) {
            LibDebug.e(TAG, "mSavedSmartInstalled is not empty but mSavedSmartInstalled is 0 goto install");

            MyUtils.hideLoading();
            ((ASetup) getActivity()).switchFragment(new FInstall());
        } else if (!TextUtils.isEmpty(mSavedWatchAirIp) && !TextUtils.isEmpty(mSavedWatchAirName) &&
                !TextUtils.isEmpty(mSavedWatchAirZipCode) && !TextUtils.isEmpty(mSavedSmartInstalled)) {
            // The network name and serviceListCreated are not checked above, so they can be stored
            // as empty or null.
            MyPref.getInstance(getActivity()).putString("ip", mSavedWatchAirIp);
            ApplicationHelper.getInstance().setNeoIp(mSavedWatchAirIp);
            MyPref.getInstance(getActivity()).putString("connected_wifi_router", mSavedWatchAirHomeNetworkName);
            MyPref.getInstance(getActivity()).putString("current_watch_air_name", mSavedWatchAirName);
            MyPref.getInstance(getActivity()).putString("current_postal_code", mSavedWatchAirZipCode);
            MyPref.getInstance(getActivity()).putString("smart_installed", mSavedSmartInstalled);
            MyPref.getInstance(getActivity()).putString("service_list_created", mSavedServiceListCreated);

            // The service list is the JSON stored under "serviceList" by getMultipleData; it is
            // converted into ServiceInformation entries for the channel download.
            onDownloadGraceNote(MyUtils.getServiceListFromJson(MyPref.getInstance(null).getString("serviceList", "")));
        } else {
            MyUtils.hideLoading();
            ((ASetup) getActivity()).switchFragment(new FInstall());
        }
    }

    /**
     * Result callback for getExtra. ok receives the stored value, which may be empty; fail
     * receives the key that was requested.
     */
    interface GetExtraListener {
        void ok(String value);

        void fail(String key);
    }

    /**
     * Reads a single server-side extra by key. ok is called only when the reply parses and has a
     * non-empty key. An empty reply key, a parse error or a network error all call fail.
     */
    private void getExtra(String key, final GetExtraListener listener) {
        // With an empty key no request is sent and neither listener method runs.
        if (!TextUtils.isEmpty(key)) {
            ExtraGetParam es = new ExtraGetParam();
            es.key = key;

            WebApi.getInstance().callApi(getActivity(), "extra/get", es, new WebApi.ApiCallBack() {
                @Override
                public void onResponse(String response) {
                    Serializer serializer = new Persister();
                    try {
                        ExtraGetOk ok = serializer.read(ExtraGetOk.class, response);

                        if (ok != null && !TextUtils.isEmpty(ok.key)) {
                            listener.ok(ok.value);
                        } else {
                            listener.fail(key);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.fail(key);
                    }
                }

                @Override
                public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                    listener.fail(key);
                }
            });
        }
    }

    /**
     * Rebuilds the local program guide on a worker thread, then opens the main screen on the UI
     * thread. If the service list is null, the main screen opens straight away without a download.
     */
    private void onDownloadGraceNote(final List<ServiceInformation> tvInformations) {
        // While an earlier download is still running, only the loader is hidden; neither a new
        // download nor the main screen is started from this call.
        if (mGraceNoteDownload_t != null && mGraceNoteDownload_t.isAlive()) {
            MyUtils.hideLoading();
            LibDebug.e(TAG, "mGraceNoteDownload_t is Alive!");
        } else {
            if (tvInformations == null) {
                onStartActivityMain();
            } else {
                mGraceNoteDownload_t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The postal code is the zip saved by showSkip, with "90001" used when
                        // that preference is missing.
                        String postalCode = MyPref.getInstance(getActivity()).getString("current_postal_code", "90001");
                        LibDebug.e(TAG, "ZIPCode :: " + postalCode);

                        // All tables are cleared first, so the lineup and channel rows read back
                        // below come only from this run.
                        MyData.getInstance().deleteAllTable();

                        // Lineups are requested for the country code "USA" and the postal code;
                        // the rows are then read back from the database right after start()
                        // returns.
                        LineupTask lineupTask = new LineupTask("USA", postalCode);
                        lineupTask.start();

                        List<Lineup> list = new Select().from(Lineup.class).execute();
                        for (Lineup lineup : list) {
                            Lineup eachLineup = lineup;

                            // The channel ids present before this lineup's ChannelTask are taken
                            // as a snapshot. For example, earlier ids {1, 2} and later ids {1, 2,
                            // 3, 4} leave channels 3 and 4 for this lineup.
                            List<Channel> earlierChannels = new Select().from(Channel.class).execute();
                            HashSet<Long> earlierIds = new HashSet<>();
                            if (earlierChannels != null) {
                                for (Channel c : earlierChannels) {
                                    earlierIds.add(c.getId());
                                }
                            }

                            // Channel rows for this lineup are requested using the service list
                            // passed in; the snapshot above is used to pick out the rows it adds.
                            ChannelTask channelTask = new ChannelTask(eachLineup.lineupId, tvInformations);
                            channelTask.start();

                            // Reads the Channel rows added for this lineup and joins the station
                            // ids with commas, for example "101,102,103".
                            List<Channel> allChannels = new Select().from(Channel.class).execute();
                            List<Channel> channels = new ArrayList<>();
                            if (allChannels != null) {
                                for (Channel c : allChannels) {
                                    if (!earlierIds.contains(c.getId())) {
                                        channels.add(c);
                                    }
                                }
                            }
                            // Programs are requested only when this lineup added channels. The
                            // window runs from DateUtils.getGNHourAgo() to getGNNextDate(), with a
                            // "16x9" argument.
                            if (channels != null && !channels.isEmpty()) {
                                StringBuffer sb = new StringBuffer();
                                for (int i = 0; i < channels.size(); i++) {
                                    if (i != 0) {
                                        sb.append(",");
                                    }
                                    sb.append(channels.get(i).stationId + "");
                                }

                                ProgramTask programTask = new ProgramTask(eachLineup.lineupId, sb.toString(), DateUtils.getGNHourAgo(), DateUtils.getGNNextDate(), "16x9");
                                programTask.start();
                            }
                        }

                        // Records when the download ran and the end of the fetched window in
                        // milliseconds, after all lineups are processed.
                        MyPref.getInstance(getActivity()).putLong("last_gn_updated_time", DateUtils.now());
                        MyPref.getInstance(getActivity()).putLong("latest_gn_updated_time", DateUtils.dateToMs(DateUtils.getGNNextDate()));

                        // Starting the activity and hiding the loader are posted to the UI thread
                        // because this code runs on the worker thread.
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
        }
    }

    /**
     * Hides the loader, opens AMain and finishes the host activity, so Back from the main screen
     * does not return to setup.
     */
    private void onStartActivityMain() {
        MyUtils.hideLoading();
        startActivity(new Intent(getActivity(), AMain.class));
        getActivity().finish();
    }

    @Override
    public void onLowMemory() {
        // Requests a garbage collection before passing the low-memory callback on to the
        // superclass.
        System.gc();
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        System.gc();
        super.onDestroy();
    }
}
