/*
 * Builds the account section of Settings from R.layout.f_settings_account and fills its e-mail and
 * nickname texts from MyPref. Each click on the manage or edit control builds a Profile from
 * MyPref values and opens the matching dialog with it. A dismiss listener on that dialog calls
 * setUI again, so the only state shared with the dialogs is what sits in MyPref. The host takes
 * the inflated view from getView.
 */
package com.obsavel.watchair.android.mobile.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.dialog.NeoDialogEditProfile;
import com.obsavel.watchair.android.mobile.dialog.NeoDialogManageProfile;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.xml.web.Profile;

/**
 * Settings page for the account: the signed-in e-mail and the current profile, and the way into
 * the profile dialogs. The texts are read again when a dialog closes.
 */
public class AccountView implements View.OnClickListener {
	private View mView = null;
	private QuestrialTextView mEmail = null;
	private QuestrialTextView mProfile = null;

	private Activity mActivity = null;

	public AccountView(Activity activity) {
		mActivity = activity;
		// Inflated without a parent, so the caller decides where it goes, and layout_ attributes
		// on the layout's root are not applied here.
		mView = activity.getLayoutInflater().inflate(R.layout.f_settings_account, null);
		mEmail = (QuestrialTextView) mView.findViewById(R.id.account_email);
		mProfile = (QuestrialTextView) mView.findViewById(R.id.account_profile);
		mView.findViewById(R.id.account_manage_profile).setOnClickListener(this);
		mView.findViewById(R.id.account_edit_profile).setOnClickListener(this);
		setUI();
	}

	public View getView() {
		return mView;
	}

	/**
	 * Empty text is shown when no e-mail or nickname is stored.
	 */
	private void setUI() {
		MyPref pref = MyPref.getInstance(mActivity);
		mEmail.setText(pref.getString(MyPref.EMAIL, ""));
		mProfile.setText(pref.getString(MyPref.NICKNAME, ""));
	}

	/**
	 * The current profile as the profile dialogs last stored it.
	 */
	private Profile getCurrentProfile() {
		MyPref pref = MyPref.getInstance(mActivity);
		Profile profile = new Profile();
		// These keys are plain strings here and must match what the dialogs write; with nothing
		// stored the profile has id 0, empty nickname and gender, and birth year 0.
		profile.profileId = pref.getLong("profileId", 0L);
		profile.nickname = pref.getString(MyPref.NICKNAME, "");
		profile.gender = pref.getString("gender", "");
		profile.birthYear = pref.getInt("birthYear", 0);
		return profile;
	}

	@Override
	public void onClick(View v) {
		Dialog dialog;
		if (v.getId() == R.id.account_manage_profile) {
			// A new Profile is built on every click, so each dialog starts from the values stored
			// at that moment.
			dialog = new NeoDialogManageProfile(mActivity, getCurrentProfile());
		} else if (v.getId() == R.id.account_edit_profile) {
			dialog = new NeoDialogEditProfile(mActivity, getCurrentProfile());
		} else {
			return;
		}
		// Set before show on whichever dialog was built; dismiss listeners also run after a
		// cancel, so the texts are refreshed however the dialog closes.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				setUI();
			}
		});
		dialog.show();
	}
}
