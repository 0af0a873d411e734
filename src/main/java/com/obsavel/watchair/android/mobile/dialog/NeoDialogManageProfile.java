/*
 * A modal dialog that lists the account's profiles from "profile/get" as checkable tiles, and lets
 * the user either delete the checked profile or confirm it as the active one. Confirming stores
 * the profile in MyPref and then starts a chain of requests, each started from the previous one's
 * callback: "extra/getmultiple" copies per-profile settings into preferences, then "extra/get" on
 * "installed_wa" yields a name, then "extra/get" on that name yields a JSON record. showSkip
 * writes the record into preferences only if it is complete. The mSaved* fields carry the record
 * between these callbacks, and dialogFinish clears them before dismissing.
 */
package com.obsavel.watchair.android.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.activeandroid.query.Select;
import com.android.volley.VolleyError;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.db.Program;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.utils.DisplayUtils;
import com.obsavel.watchair.android.mobile.utils.JSONUtils;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyToast;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;
import com.obsavel.watchair.android.mobile.xml.web.ErrorChecker;
import com.obsavel.watchair.android.mobile.xml.web.Extra;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetMultipleOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetMultipleParam;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetParam;
import com.obsavel.watchair.android.mobile.xml.web.Profile;
import com.obsavel.watchair.android.mobile.xml.web.ProfileDelOk;
import com.obsavel.watchair.android.mobile.xml.web.ProfileDelParam;
import com.obsavel.watchair.android.mobile.xml.web.ProfileGetOk;
import com.obsavel.watchair.android.mobile.xml.web.ProfileGetParam;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class NeoDialogManageProfile extends Dialog implements View.OnClickListener {


	private static final String TAG = "NeoDialogManageProfile";
	private LinearLayout mProfileContainer = null;
	/**
	 * Profiles from the last successful "profile/get"; null until one arrives with a non-empty
	 * list, and shrunk in place by deleteProfile.
	 */
	private ArrayList<Profile> mProfiles = null;
	private Profile mCurrentProfile;
	/**
	 * Maps each displayed Profile to its tile's CheckBox; rebuilt by every setProfileUI call and
	 * used by onClick to find the checked profile.
	 */
	private HashMap<Profile, CheckBox> mCheckBoxes = null;
	private Activity mActivity = null;

	/**
	 * Fields of the record read in getInstalledWa and checked in showSkip; mSavedWatchAirName is
	 * set earlier, in getWatchAirName.
	 */
	private String mSavedWatchAirIp = null;
	private String mSavedWatchAirName = null;
	private String mSavedSmartInstalled = null;
	private String mSavedServiceListCreated = null;
	private String mSavedWatchAirHomeNetworkName = null;
	private String mSavedWatchAirZipCode = null;


	/**
	 * Makes the check boxes act like radio buttons: when a box becomes checked, every box is
	 * unchecked and then the tapped one is rechecked. Unchecking does nothing here, so the user
	 * can still clear every box, which the done button rejects with a toast.
	 */
	private CompoundButton.OnCheckedChangeListener mOnChildCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// Keep only one profile checked at a time.
				for (Profile key : mCheckBoxes.keySet()) {
					// Listeners are detached first, so that setChecked below does not re-enter
					// this method for every box it changes.
					mCheckBoxes.get(key).setOnCheckedChangeListener(null);
					mCheckBoxes.get(key).setChecked(false);
				}
				// The tag was set in setProfileUI to the same Profile object used as the map key,
				// so the lookup finds this tile's box.
				Profile targetProfile = (Profile) buttonView.getTag(R.id.id_object);
				mCheckBoxes.get(targetProfile).setChecked(true);
				for (Profile key : mCheckBoxes.keySet()) {
					mCheckBoxes.get(key).setOnCheckedChangeListener(mOnChildCheckedChangeListener);
				}
			}
		}
	};

	/**
	 * requestWindowFeature has to run before setContentView, and setBodyResize needs the inflated
	 * R.id.main view, so these steps must stay in this order. getProfiles only starts a request;
	 * the tiles appear later, when its response arrives.
	 */
	public NeoDialogManageProfile(Activity activity, Profile currentProfile) {
		super(activity, R.style.NeoDialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mActivity = activity;
		this.mCurrentProfile = currentProfile;
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Dims the activity behind the dialog to 70%.
		lp.dimAmount = 0.7f;
		getWindow().setAttributes(lp);
		setContentView(R.layout.dialog_manage_profile);
		findViewById(R.id.outside).setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);
		findViewById(R.id.done).setOnClickListener(this);
		setBodyResize();
		mProfileContainer = (LinearLayout) findViewById(R.id.profile_container);
		getProfiles();
	}


	/**
	 * Clears the connection record so a later confirmation starts from nulls, then closes the
	 * dialog.
	 */
	private void dialogFinish() {

		mSavedWatchAirIp = null;
		mSavedWatchAirName = null;
		mSavedSmartInstalled = null;
		mSavedServiceListCreated = null;
		mSavedWatchAirHomeNetworkName = null;
		mSavedWatchAirZipCode = null;

		dismiss();
	}

	/**
	 * Narrows the dialog body relative to the screen width by integer division. For example, a
	 * 1920 px landscape width loses 640 and becomes 1280, and a 1080 px portrait width loses 154
	 * and becomes 926. An undefined orientation is treated like portrait.
	 */
	private void setBodyResize() {
		View root = findViewById(R.id.main);
		root.setOnClickListener(this);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int w = displaymetrics.widthPixels;
		int orientation = getContext().getResources().getConfiguration().orientation;
		final int PORTRAIT = Configuration.ORIENTATION_PORTRAIT;
		final int LANDSCAPE = Configuration.ORIENTATION_LANDSCAPE;
		if (orientation == LANDSCAPE) {
			w -= w / 3;
		} else if (orientation == PORTRAIT) {
			w -= w / 7;
		} else {
			w -= w / 7;
		}
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) root.getLayoutParams();
		lp.width = w;

	}


	/**
	 * Parses the XML reply with Simple XML. A null or empty profile list leaves the dialog empty
	 * and mProfiles untouched. A parse exception is only printed.
	 */
	private void getProfiles() {

		ProfileGetParam param = new ProfileGetParam();
		WebApi.getInstance().callApi(mActivity, "profile/get", param, new WebApi.ApiCallBack() {

			@Override
			public void onResponse(String response) {
				Serializer serializer = new Persister();
				try {
					ProfileGetOk profile = serializer.read(ProfileGetOk.class, response);
					if (profile != null && profile.profile != null && !profile.profile.isEmpty()) {
						mProfiles = profile.profile;
						setProfileUI();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
				MyUtils.hideLoading();
			}
		});
	}


	/**
	 * A null profile (no box checked) sends no request. On a parsed reply the profile is removed
	 * locally and the tiles are redrawn without another fetch. If the reply does not parse as
	 * ProfileDelOk, the raw text is handed to ErrorChecker.
	 */
	private void deleteProfile(final Profile profile) {

		if (profile != null) {
			ProfileDelParam param = new ProfileDelParam();
			param.profileId = profile.profileId;
			WebApi.getInstance().callApi(mActivity, "profile/del", param, new WebApi.ApiCallBack() {

				@Override
				public void onResponse(String response) {
					Serializer serializer = new Persister();
					try {
						ProfileDelOk obj = serializer.read(ProfileDelOk.class, response);
						if (obj != null) {

							// Relies on the same Profile instance held in mProfiles, which is the
							// one the check box map was built from.
							mProfiles.remove(profile);
							setProfileUI();

						}
					} catch (Exception e) {
						e.printStackTrace();
						try {
							ErrorChecker checker = new ErrorChecker(mActivity, response);
							checker.check();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}

				@Override
				public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
				}
			});
		}
	}

	/**
	 * Redraws all tiles from mProfiles, placing countInRow tiles per horizontal row: 2 in
	 * portrait, 3 in landscape or any other orientation. For example, 5 profiles in portrait give
	 * rows {0,1}, {2,3} and {4}, separated by two 1 dp dividers.
	 */
	private void setProfileUI() {

		if (mProfiles != null) {

			int orientation = getContext().getResources().getConfiguration().orientation;
			int countInRow = 3;
			final int PORTRAIT = Configuration.ORIENTATION_PORTRAIT;
			final int LANDSCAPE = Configuration.ORIENTATION_LANDSCAPE;

			if (orientation == LANDSCAPE) {
				countInRow = 3;
			} else if (orientation == PORTRAIT) {
				countInRow = 2;
			}

			// Old boxes are dropped together with their views, so the map never holds boxes that
			// are no longer shown.
			if (mCheckBoxes == null) {
				mCheckBoxes = new HashMap<Profile, CheckBox>();
			} else {
				mCheckBoxes.clear();
			}

			if (mProfileContainer != null) {
				mProfileContainer.removeAllViews();
			}

			LinearLayout lns = null;

			// The previously confirmed profile, stored by onClick, starts checked; the fallback id
			// is 0.
			Long checkedProfileId = MyPref.getInstance(getContext()).getLong("profileId", 0L);
			for (int i = 0; i < mProfiles.size(); i++) {

				Profile profile = mProfiles.get(i);
				if (i % countInRow == 0) {

					lns = new LinearLayout(getContext());
					lns.setOrientation(LinearLayout.HORIZONTAL);
					// A divider goes in before every row except the first, because the container
					// is still empty when the first row is added.
					if (mProfileContainer.getChildCount() > 0) {
						View divider = new View(getContext());
						divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bg_1));
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
						lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
						lp.height = DisplayUtils.pxFromDp(getContext(), 1.0f);
						mProfileContainer.addView(divider, lp);
					}
					mProfileContainer.addView(lns);

				}

				View child = getLayoutInflater().inflate(R.layout.item_profile, null);
				QuestrialTextView name = (QuestrialTextView) child.findViewById(R.id.name);
				CheckBox check = (CheckBox) child.findViewById(R.id.check);

				if (checkedProfileId.equals(profile.profileId)) {
					// The box is checked before its listener is attached, so this initial state
					// does not trigger the one-checked-only logic.
					check.setChecked(true);
				}

				check.setOnCheckedChangeListener(mOnChildCheckedChangeListener);

				name.setText(profile.nickname);
				check.setTag(R.id.id_object, profile);
				lns.addView(child);
				mCheckBoxes.put(profile, check);

			}

		}

	}

	/**
	 * Only delete and done have branches; clicks registered on R.id.outside and R.id.main fall
	 * through and do nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.delete) {
			Profile profile = null;

			if (mCheckBoxes != null) {
				// Finds the checked profile; profile stays null when no box is checked, and
				// deleteProfile ignores null.
				for (Profile key : mCheckBoxes.keySet()) {
					if (mCheckBoxes.get(key).isChecked()) {
						profile = key;
					}
				}
			}
			deleteProfile(profile);
		} else if (v.getId() == R.id.done) {

			Profile profile = null;

			// When no profiles were ever drawn, mCheckBoxes is null and done simply closes the
			// dialog.
			if (mCheckBoxes != null && mCheckBoxes.keySet() != null) {
				for (Profile key : mCheckBoxes.keySet()) {
					if (mCheckBoxes.get(key).isChecked()) {
						profile = key;
					}
				}
				if (profile == null) {
					MyToast.show(mActivity, R.string.at_least_one_must_be_selected);
				} else {
					// The chosen profile is written before the settings fetch, so it stays saved
					// even if that fetch or a later step fails.
					MyPref.getInstance(mActivity).putLong("profileId", profile.profileId);
					MyPref.getInstance(mActivity).putString("nickname", profile.nickname);
					MyPref.getInstance(mActivity).putString("gender", profile.gender);
					MyPref.getInstance(mActivity).putInt("birthYear", profile.birthYear);
					getMultipleData();
				}
			} else {
				dialogFinish();
			}
		}
	}

	/**
	 * Requests nine per-profile settings in one call and turns the coded values into the units
	 * that preferences use. An entry with an empty key or value is skipped, leaving its old
	 * preference unchanged. Any exception, or a transport error, stops the chain before
	 * getWatchAirName, so the dialog stays open.
	 */
	private void getMultipleData() {

		ExtraGetMultipleParam param = new ExtraGetMultipleParam();
		ArrayList<String> keys = new ArrayList<String>();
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
		WebApi.getInstance().callApi(mActivity, "extra/getmultiple", param, new WebApi.ApiCallBack() {

			@Override
			public void onResponse(String response) {

				Serializer serializer = new Persister();

				try {
					MyPref pref = MyPref.getInstance(mActivity);
					ExtraGetMultipleOk obj = serializer.read(ExtraGetMultipleOk.class, response);
					for (Extra extra : obj.extra) {

						if (TextUtils.isEmpty(extra.key) || TextUtils.isEmpty(extra.value)) {
							continue;
						}
						if (extra.key.equals("streamingQuality")) {
							// Codes 1, 3 and 5 become bitrates of one, three and five million; any
							// other code uses five million.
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
							if (extra.value.equals("1")) {
								// The code counts hours: code 2 stores 2 × 3,600,000 = 7,200,000
								// ms. Unknown codes store three hours.
								pref.putLong("ava_soon", 60 * 60 * 1000L);
							} else if (extra.value.equals("2")) {
								pref.putLong("ava_soon", 60 * 60 * 1000L * 2);
							} else if (extra.value.equals("3")) {
								pref.putLong("ava_soon", 60 * 60 * 1000L * 3);
							} else {
								pref.putLong("ava_soon", 60 * 60 * 1000L * 3);
							}
						} else if (extra.key.equals("availableTonightStarting")) {
							// Codes 6 to 10 become hours 18 to 22 of the day, which is the code
							// plus 12; unknown codes store 22.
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
							if (extra.value.equals("3")) {
								// Minutes converted to milliseconds: code 3 stores 180,000.
								// Unknown codes store five minutes (300,000).
								pref.putLong("recording_reminder", 3 * 60 * 1000L);
							} else if (extra.value.equals("5")) {
								pref.putLong("recording_reminder", 5 * 60 * 1000L);
							} else if (extra.value.equals("10")) {
								pref.putLong("recording_reminder", 10 * 60 * 1000L);
							} else {
								pref.putLong("recording_reminder", 5 * 60 * 1000L);
							}
						} else if (extra.key.equals("autoStorageManage")) {

							// The value is URL-encoded JSON with "storage" and "type". If either
							// key is absent, getString throws, which ends the whole loop.
							JSONObject obj1 = new JSONObject(URLDecoder.decode(extra.value));
							String auto_storage_path = obj1.getString("storage");
							String type = obj1.getString("type");
							// Type "1" with a path turns automatic storage management on for that
							// path. Otherwise it is turned off, and any path is kept as the
							// default recording device instead.
							if (!TextUtils.isEmpty(auto_storage_path) && type.equals("1")) {
								pref.putBoolean("auto_storage_manage_check", true);
								pref.putString("auto_storage_manage", auto_storage_path);

							} else {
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

					getWatchAirName();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
			}
		});
	}

	/**
	 * Reads the name stored under "installed_wa". A non-empty name moves on to getInstalledWa; an
	 * empty one closes the dialog without touching the connection preferences. On failure the
	 * loading indicator is hidden and the dialog stays open.
	 */
	private void getWatchAirName() {
		MyUtils.showLoading(mActivity);
		getExtra("installed_wa", new GetExtraListener() {

			@Override
			public void ok(String value) {
				MyUtils.hideLoading();
				if (!TextUtils.isEmpty(value)) {
					// Have installed Watch Air name.
					mSavedWatchAirName = value;
					LibDebug.d(TAG, "getWatchAirName() vale not empty");

					getInstalledWa();
				} else {
					int count = new Select().from(Program.class).count();
					if (count > 0) {
						dialogFinish();
					} else {
						dialogFinish();
					}
				}
			}

			@Override
			public void fail(String key) {
				MyUtils.hideLoading();
			}
		});
	}

	/**
	 * Uses the saved name as the extra key of its own record, a URL-encoded JSON object with ip,
	 * zip, ssid, antennaInstalled and serviceListCreated. An empty record closes the dialog.
	 */
	private void getInstalledWa() {
		if (TextUtils.isEmpty(mSavedWatchAirName)) {
			LibDebug.d(TAG, "getWatchAirName() mSavedWatchAirName not empty");
			int count = new Select().from(Program.class).count();
			if (count > 0) {
				dialogFinish();
			} else {
				dialogFinish();
			}
		} else {
			MyUtils.showLoading(mActivity);
			getExtra(mSavedWatchAirName, new GetExtraListener() {

				@Override
				public void ok(String value) {
					MyUtils.hideLoading();
					if (TextUtils.isEmpty(value)) {

						int count = new Select().from(Program.class).count();
						if (count > 0) {
							dialogFinish();
						} else {
							dialogFinish();
						}
					} else {

						try {
							// A JSONException is caught and showSkip still runs, so any field left
							// unset sends it down the close-without-saving path.
							String json = URLDecoder.decode(value);
							JSONObject jo = new JSONObject(json);
							mSavedWatchAirIp = JSONUtils.getItem(jo, "ip");
							mSavedWatchAirZipCode = JSONUtils.getItem(jo, "zip");
							mSavedWatchAirHomeNetworkName = JSONUtils.getItem(jo, "ssid");
							mSavedSmartInstalled = JSONUtils.getItem(jo, "antennaInstalled");
							mSavedServiceListCreated = JSONUtils.getItem(jo, "serviceListCreated");
						} catch (JSONException e) {
							e.printStackTrace();
							MyUtils.hideLoading();
						}
						showSkip();
					}
				}

				@Override
				public void fail(String key) {
					MyUtils.hideLoading();
				}
			});
		}
	}

	/**
	 * Has three outcomes. antennaInstalled equal to "0" closes the dialog without saving the
	 * connection. Any empty field among ssid, ip, name, zip and antennaInstalled also closes
	 * without saving. Otherwise the record is written to preferences and the ip to
	 * ApplicationHelper before closing. serviceListCreated is not checked and is saved as found.
	 */
	private void showSkip() {

		if (!TextUtils.isEmpty(mSavedSmartInstalled) && mSavedSmartInstalled.equals("0")) {

			dialogFinish();

		} else if (TextUtils.isEmpty(mSavedWatchAirHomeNetworkName) || TextUtils.isEmpty(mSavedWatchAirIp)
				|| TextUtils.isEmpty(mSavedWatchAirName) || TextUtils.isEmpty(mSavedWatchAirZipCode)
				|| TextUtils.isEmpty(mSavedSmartInstalled)) {

			int count = new Select().from(Program.class).count();
			if (count > 0) {
				dialogFinish();
			} else {
				dialogFinish();
			}

		} else {

			MyPref.getInstance(mActivity).putString("ip", mSavedWatchAirIp);

			ApplicationHelper.getInstance().setNeoIp(mSavedWatchAirIp);

			MyPref.getInstance(mActivity).putString("connected_wifi_router", mSavedWatchAirHomeNetworkName);
			MyPref.getInstance(mActivity).putString("current_watch_air_name", mSavedWatchAirName);
			MyPref.getInstance(mActivity).putString("current_postal_code", mSavedWatchAirZipCode);
			MyPref.getInstance(mActivity).putString("smart_installed", mSavedSmartInstalled);
			MyPref.getInstance(mActivity).putString("service_list_created", mSavedServiceListCreated);

			dialogFinish();

		}

	}

	/**
	 * Fetches one extra by key. An empty key sends no request, so neither callback ever runs. A
	 * reply whose key is empty, or that fails to parse, and any transport error all go to fail
	 * with the requested key. ok can receive an empty value, which callers treat as "not set".
	 */
	private void getExtra(final String key, final GetExtraListener listener) {
		if (!TextUtils.isEmpty(key)) {
			ExtraGetParam es = new ExtraGetParam();
			es.key = key;
			WebApi.getInstance().callApi(mActivity, "extra/get", es, new WebApi.ApiCallBack() {

				@Override
				public void onResponse(String response) {
					MyUtils.hideLoading();
					Serializer serializer = new Persister();
					try {
						ExtraGetOk obj = serializer.read(ExtraGetOk.class, response);
						if (obj != null && !TextUtils.isEmpty(obj.key)) {
							listener.ok(obj.value);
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
	 * Result of getExtra: ok receives the stored value, and fail receives the key that could not
	 * be read.
	 */
	interface GetExtraListener {
		public void ok(String value);

		public void fail(String key);
	}
}
