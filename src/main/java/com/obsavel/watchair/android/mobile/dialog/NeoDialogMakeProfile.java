/*
 * Shows a form that creates a profile from a nickname, a birth year and a gender picked with two
 * checkboxes. OK checks the fields in a fixed order. On the first failure it opens an error dialog
 * that returns focus to the bad field. Once every field passes, it sends a "profile/new" request
 * through WebApi behind a loading indicator. It then parses the XML reply into ProfileNewOk,
 * copies the values into a Profile, hands that to the listener and dismisses. A reply that does
 * not parse is passed to ErrorChecker.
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
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.view.QuestrialEditText;
import com.obsavel.watchair.android.mobile.xml.web.ErrorChecker;
import com.obsavel.watchair.android.mobile.xml.web.Profile;
import com.obsavel.watchair.android.mobile.xml.web.ProfileNewOk;
import com.obsavel.watchair.android.mobile.xml.web.ProfileNewParam;

import java.util.Calendar;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class NeoDialogMakeProfile extends Dialog implements View.OnClickListener {

    private QuestrialEditText mUserName = null;
    private QuestrialEditText mBirthYear = null;
    private CheckBox mMale = null;
    private CheckBox mFemale = null;
    private Activity mActivity = null;

    /**
     * Called once per successful creation, with the values the server returned rather than the
     * values the user typed.
     */
    public interface OnAddedProfile {
        void onAddedProfile(Profile profile);
    }

    private OnAddedProfile mListener = null;

    public NeoDialogMakeProfile(Activity context, OnAddedProfile l) {
        super(context, R.style.NeoDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mListener = l;
        mActivity = context;

        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.7f;
        getWindow().setAttributes(params);
        setContentView(R.layout.dialog_make_profile);

        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        setBodyResize();

        mUserName = (QuestrialEditText) findViewById(R.id.user_name);
        mBirthYear = (QuestrialEditText) findViewById(R.id.birth_year);
        mMale = (CheckBox) findViewById(R.id.is_male);
        mFemale = (CheckBox) findViewById(R.id.is_female);

        mMale.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mFemale.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    /**
     * Uses the same width trimming as the other dialogs, but portrait keeps six sevenths of the
     * width: 1080 px becomes 1080 - 154 = 926. Landscape removes a third.
     */
    private void setBodyResize() {
        View main = findViewById(R.id.main);
        main.setOnClickListener(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int mode = getContext().getResources().getConfiguration().orientation;

        if (mode == Configuration.ORIENTATION_LANDSCAPE) {
            width -= (width / 3);
        } else if (mode == Configuration.ORIENTATION_PORTRAIT) {
            width -= (width / 7);
        } else {
            width -= (width / 7);
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) main.getLayoutParams();
        lp.width = width;

    }

    /**
     * Makes the two boxes act like a radio pair that can still be left with neither checked.
     * Checking one unchecks the other. Both listeners are detached first, so the programmatic
     * setChecked(false) does not re-enter this callback. For example, checking female while male
     * is checked sets male to false once, with no second pass.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            mMale.setOnCheckedChangeListener(null);
            mFemale.setOnCheckedChangeListener(null);
            if (compoundButton.getId() == R.id.is_male) {
                mFemale.setChecked(false);
            } else if (compoundButton.getId() == R.id.is_female) {
                mMale.setChecked(false);
            }
            // Here "this" is this anonymous listener, so the same instance is put back on both
            // boxes.
            mMale.setOnCheckedChangeListener(this);
            mFemale.setOnCheckedChangeListener(this);
        }
    };

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ok) {
            setProfile();
        } else if (view.getId() == R.id.cancel) {
            dismiss();
        }
    }

    private void setProfile() {
        String name = mUserName.getText().toString();
        if (TextUtils.isEmpty(name)) {
            show(mUserName,
                R.string.sign_up_error, R.string.please_check_your_nick_name);
        } else if (name.getBytes().length > 20) {
            show(mUserName,
                    R.string.sign_up, R.string.please_check_your_nick_name_desc);
        } else if (!mMale.isChecked() && !mFemale.isChecked()) {
            show(mMale,
                R.string.sign_up_error, R.string.please_check_your_gender);
        } else {
            String gender;
            if (mMale.isChecked()) {
                gender = "Male";
            } else {
                gender = "Female";
            }

            // Birth year is checked only after nickname and gender pass, so at most one error
            // dialog appears per tap.
            String birth = mBirthYear.getText().toString();
            if (TextUtils.isEmpty(birth)) {
                show(mBirthYear, R.string.please_check_your_birth_year_title, R.string.please_check_your_birth_year);
                return;
            }
            int year;
            try {
                // Non-digits and values outside the int range all show the same birth-year
                // message.
                year = Integer.valueOf(birth);
            } catch (NumberFormatException e) {
                show(mBirthYear, R.string.please_check_your_birth_year_title, R.string.please_check_your_birth_year);
                return;
            }

            Calendar c = Calendar.getInstance();
            int thisYear = c.get(Calendar.YEAR);

            // Accepts years from 1900 through the current calendar year, inclusive. A year one
            // past the current one is rejected.
            if (TextUtils.isEmpty(birth) || year < 1900 || year > thisYear) {
                show(mBirthYear, R.string.please_check_your_birth_year_title, R.string.please_check_your_birth_year);
                return;
            }
            ProfileNewParam param = new ProfileNewParam();
            param.birthYear = year;
            param.gender = gender;
            param.nickname = name;

            // The loading indicator is hidden on both the response path and the error path.
            MyUtils.showLoading(mActivity);
            WebApi.getInstance().callApi(mActivity, "profile/new", param, new WebApi.ApiCallBack() {
                @Override
                public void onResponse(String response) {
                    MyUtils.hideLoading();
                    Serializer serializer = new Persister();
                    try {
                        // Persister throws when the reply does not match ProfileNewOk. Control
                        // then falls to the catch below, which treats the reply as an error
                        // document.
                        ProfileNewOk ok = serializer.read(ProfileNewOk.class, response);
                        if (ok != null) {
                            Profile profile = new Profile();
                            profile.birthYear = ok.birthYear;
                            profile.nickname = ok.nickname;
                            profile.gender = ok.gender;
                            profile.profileId = ok.profileId;
                            // mListener is called without a null check, so the listener passed to
                            // the constructor must be non-null. The dialog closes only after the
                            // listener returns.
                            mListener.onAddedProfile(profile);
                            dismiss();
                        }
                    } catch (Exception e) {
                        try {
                            // ErrorChecker receives the raw reply to interpret. Anything it throws
                            // is only logged, and the form stays open.
                            ErrorChecker checker = new ErrorChecker(mActivity, response);
                            checker.check();
                        } catch (Exception ie) {
                            ThrowableExtension.printStackTrace(ie);
                        }
                    }
                }

                @Override
                public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
                    // On a network error the form stays open with its input intact, so OK can be
                    // tapped again.
                    MyUtils.hideLoading();
                }
            });
        }
    }

    /**
     * Opens a one-button message dialog. Its OK closes it and moves focus to focusView when that
     * view is given.
     */
    private void show(final View focusView, int resTitle, int resDesc) {
        final NeoDialog dialog = new NeoDialog(getContext());
        dialog.setTitle(resTitle);
        // The birth-year message is a format string filled with the current year, so the text
        // shows the upper bound that the check applies.
        if (resDesc == R.string.please_check_your_birth_year) {
            Calendar c = Calendar.getInstance();
            int thisYear = c.get(Calendar.YEAR);
            String desc = String.format(getContext().getString(R.string.please_check_your_birth_year), String.valueOf(thisYear));
            dialog.setDesc(desc);
        } else {
            dialog.setDesc(resDesc);
        }
        dialog.addButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (focusView != null) {
                    focusView.requestFocus();
                }
            }
        });
        // Showing a dialog can throw BadTokenException when the owning window is no longer valid.
        // Catching it here means a failed error message is only logged and does not crash the
        // form.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
}
