/*
 * Edits the user's nickname, gender and birth year in a dialog that starts filled from a Profile.
 * Tapping Done checks the fields in order and stops at the first problem, showing a NeoDialog that
 * puts focus back on the field at fault. When all fields pass, the values are saved to MyPref and
 * sent to the "user/set" web call, and the dialog closes when the response arrives. The two gender
 * checkboxes share one listener that unticks the other box when one is changed.
 */
package com.obsavel.watchair.android.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.view.QuestrialEditText;
import com.obsavel.watchair.android.mobile.xml.web.Profile;
import com.obsavel.watchair.android.mobile.xml.web.UserSetOk;
import com.obsavel.watchair.android.mobile.xml.web.UserSetParam;

import java.util.Calendar;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class NeoDialogEditProfile extends Dialog implements View.OnClickListener {
	private QuestrialEditText mUserName = null;
	private QuestrialEditText mBirthYear = null;

	private CheckBox mMale = null;
	private CheckBox mFemale = null;

	/**
	 * Host Activity, kept because WebApi.callApi takes an Activity.
	 */
	private Activity mActivity = null;

	/**
	 * The boxes are ticked from profile.gender before the listeners are attached, so this does not
	 * trigger the mutual-exclusion listener. A gender other than "Male" or "Female" leaves both
	 * boxes unticked.
	 */
	public NeoDialogEditProfile(final Activity bContext, Profile profile) {
		super(bContext, R.style.NeoDialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mActivity = bContext;

		getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.7f;
		getWindow().setAttributes(lp);

		setContentView(R.layout.dialog_edit_profile);
		findViewById(R.id.outside).setOnClickListener(this);
		findViewById(R.id.done).setOnClickListener(this);

		setBodyResize();

		mUserName = (QuestrialEditText) findViewById(R.id.user_name);
		mBirthYear = (QuestrialEditText) findViewById(R.id.birth_year);
		mMale = (CheckBox) findViewById(R.id.is_male);
		mFemale = (CheckBox) findViewById(R.id.is_female);

		mUserName.setText(profile.nickname);
		mBirthYear.setText("" + profile.birthYear);

		if (profile.gender.equals("Male")) {
			mMale.setChecked(true);
		} else if (profile.gender.equals("Female")) {
			mFemale.setChecked(true);
		}

		mMale.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mFemale.setOnCheckedChangeListener(mOnCheckedChangeListener);

	}

	/**
	 * Panel width keeps two thirds of the screen in landscape and six sevenths otherwise. For
	 * example, 1080 px in portrait gives 1080 - 154 = 926. The panel also gets this class as its
	 * click listener.
	 */
	private void setBodyResize() {
		View v = findViewById(R.id.main);
		v.setOnClickListener(this);

		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

		int width = dm.widthPixels;

		int orientation = getContext().getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			width -= width / 3;
		else if (orientation == Configuration.ORIENTATION_PORTRAIT)
			width -= width / 7;
		else
			width -= width / 7;

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
		lp.width = width;

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.done) {
			setProfile();
		}
	}

	/**
	 * Checks run in this order: nickname not empty, nickname at most 20 bytes, a gender chosen,
	 * birth year valid. Each failure shows one warning and returns without saving.
	 */
	private void setProfile() {
		String nickname = mUserName.getText().toString();
		if (TextUtils.isEmpty(nickname)) {
			show(mUserName, R.string.sign_up_error, R.string.please_check_your_nick_name);
			return;
		}

		// The limit counts bytes in the platform charset, not characters. On Android that is
		// UTF-8, so 7 characters of 3 bytes each (21 bytes) are rejected, while 20 ASCII letters
		// pass.
		if (nickname.getBytes().length > 20) {
			show(mUserName, R.string.sign_up, R.string.please_check_your_nick_name_desc);
			return;
		}

		if (!mMale.isChecked() && !mFemale.isChecked()) {
			show(mMale, R.string.sign_up_error, R.string.please_check_your_gender);
			return;
		}

		String gender = null;
		if (mMale.isChecked())
			gender = "Male";
		else
			gender = "Female";

		String year = mBirthYear.getText().toString();

		// an empty field falls through to the birth year warning below
		int y = TextUtils.isEmpty(year) ? 0 : Integer.valueOf(year);
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);

		// Valid years run from 1900 up to the current calendar year, both included. For example,
		// in a year where thisYear is 2030, the value 2031 is rejected.
		if (TextUtils.isEmpty(year) || y < 1900 || y > thisYear) {
			show(mBirthYear, R.string.please_check_your_birth_year_title, R.string.please_check_your_birth_year);
			return;
		}

		MyPref.getInstance(getContext()).putString("nickname", nickname);
		MyPref.getInstance(getContext()).putString("gender", gender);
		MyPref.getInstance(getContext()).putInt("birthYear", y);

		// Both ids default to 0 when not stored, so if neither exists they compare equal and the
		// request sends defaultProfileId = 0. Only one of the two id fields is filled in each
		// request.
		long mine = MyPref.getInstance(getContext()).getLong("profileId", 0L);
		long dId = MyPref.getInstance(getContext()).getLong("defaultProfileId", 0L);

		UserSetParam param = new UserSetParam();
		if (mine == dId) {
			param.defaultProfileId = dId;
		} else {
			param.myProfileId = mine;
		}

		param.birthYear = y;
		param.nickname = nickname;
		param.gender = gender;

		// The nickname, gender and birth year are saved locally before the request is sent. In the
		// response, the dialog closes even if the reply cannot be parsed; onError does nothing, so
		// after a failed call the dialog stays open.
		WebApi.getInstance().callApi(mActivity, "user/set", param, new WebApi.ApiCallBack() {

			@Override
			public void onResponse(String response) {
				Serializer serializer = new Persister();
				UserSetOk ok = null;
				try {
					ok = serializer.read(UserSetOk.class, response);
				} catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
				}
				dismiss();
			}

			@Override
			public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
			}
		});

	}

	private void show(final View focusView, int resTitle, int resDesc) {
		final NeoDialog dialog = new NeoDialog(getContext());
		dialog.setTitle(resTitle);
		// The birth-year message is a format string filled with the current year; every other
		// message is used as it is.
		if (resDesc == R.string.please_check_your_birth_year) {
			Calendar c = Calendar.getInstance();
			int thisYear = c.get(Calendar.YEAR);
			String desc = String.format(getContext().getString(R.string.please_check_your_birth_year),
					String.valueOf(thisYear));
			dialog.setDesc(desc);
		} else {
			dialog.setDesc(resDesc);
		}

		dialog.addButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (focusView != null) {
					focusView.requestFocus();
				}
			}
		});

		// If the window cannot be shown, the exception is printed, the warning is skipped, and the
		// calling check has still returned.
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Both listeners are removed while the other box is unticked, so that change does not
			// call this listener again. They are put back afterwards. Unticking the only ticked
			// box leaves both empty, which setProfile reports as a missing gender.
			mMale.setOnCheckedChangeListener(null);
			mFemale.setOnCheckedChangeListener(null);
			if (buttonView.getId() == R.id.is_male) {
				mFemale.setChecked(false);
			} else if (buttonView.getId() == R.id.is_female) {
				mMale.setChecked(false);
			}
			mMale.setOnCheckedChangeListener(this);
			mFemale.setOnCheckedChangeListener(this);
		}
	};
}
