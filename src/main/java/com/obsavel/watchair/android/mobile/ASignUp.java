/*
 * Sign-up form that checks email, nickname, gender and birth year in that order, stopping at the
 * first bad field with a dialog that returns focus to it. Once all pass, it shows a loading
 * indicator and posts them to user/register. A reply that parses as a success shows a confirmation
 * dialog whose OK button returns the email to the caller and closes the screen. Replies containing
 * "apiError" are handed to ErrorChecker. Separate links open the privacy and terms pages built
 * from Configs.WATCH_AIR_WEB_PAGE.
 */
package com.obsavel.watchair.android.mobile;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.utils.DisplayUtils;
import com.obsavel.watchair.android.mobile.utils.MyToast;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.view.QuestrialEditText;
import com.obsavel.watchair.android.mobile.xml.web.ErrorChecker;
import com.obsavel.watchair.android.mobile.xml.web.UserRegisterOk;
import com.obsavel.watchair.android.mobile.xml.web.UserRegisterParam;

import java.util.Calendar;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ASignUp extends BaseActivity implements View.OnClickListener {

    private LinearLayout mLayout        = null;
    private QuestrialEditText mEmail            = null;
    private QuestrialEditText mUserName         = null;
    private QuestrialEditText mPassword         = null;
    private QuestrialEditText mPasswordConfirm  = null;
    private QuestrialEditText mBirthYear        = null;
    private CheckBox          mMale             = null;
    private CheckBox          mFemale           = null;

    @Override
    public View.OnClickListener getNavClickListener() {
        return null;
    }

    @Override
    public View.OnClickListener getBackClickListener() {
        return null;
    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.watchair_signup);

        setContentView(R.layout.a_sign_up);

        initUI();
    }

    /**
     * Binds the fields and buttons and attaches the shared gender listener to both check boxes.
     */
    private void initUI() {
        mEmail = (QuestrialEditText) findViewById(R.id.email);
        mUserName = (QuestrialEditText) findViewById(R.id.user_name);
        mBirthYear = (QuestrialEditText) findViewById(R.id.birth_year);
        mMale = (CheckBox) findViewById(R.id.is_male);
        mFemale = (CheckBox) findViewById(R.id.is_female);

        findViewById(R.id.sign_up).setOnClickListener(this);
        findViewById(R.id.go_back).setOnClickListener(this);
        findViewById(R.id.privacy_policy).setOnClickListener(this);
        findViewById(R.id.terms_of_use).setOnClickListener(this);

        mMale.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mFemale.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    // Keeps the male/female check boxes mutually exclusive.
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Detaching first keeps the setChecked calls below from re-entering this listener.
            mMale.setOnCheckedChangeListener(null);
            mFemale.setOnCheckedChangeListener(null);

            // Checking or unchecking one box always clears the other, so at most one is ticked;
            // both may end up unticked, which signUp rejects.
            if(buttonView.getId() == R.id.is_male) {
                mFemale.setChecked(false);
            }
            else if(buttonView.getId() == R.id.is_female) {
                mMale.setChecked(false);
            }

            // Here "this" is the anonymous listener itself, so the same listener is reattached.
            mMale.setOnCheckedChangeListener(this);
            mFemale.setOnCheckedChangeListener(this);
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setBodySize();
    }

    /**
     * Narrows the form by a fraction of screen width: a fifth in portrait, a third in landscape.
     * For example, 1080 px portrait gives 1080 - 216 = 864 px, and 1920 px landscape gives 1920 -
     * 640 = 1280 px. It is called only from onConfigurationChanged here, so the first layout keeps
     * its XML width.
     */
    private void setBodySize() {
        int orientation = getResources().getConfiguration().orientation;

        int div = 5;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            div = 3;
        }
        else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            div = 5;
        }
        else {
            div = 5;
        }

        mLayout = (LinearLayout) findViewById(R.id.layout);
        int width = DisplayUtils.getSystemWidth(this);

        ViewGroup.LayoutParams layoutParams = mLayout.getLayoutParams();
        layoutParams.width = width - width/div;
    }

    /**
     * Validates the form, then calls user/register. Each failed check opens a dialog and returns
     * before any request is made.
     */
    private void signUp() {
        String email = mEmail.getText().toString();
        if(TextUtils.isEmpty(email) || !MyUtils.isValidEmail(email)) {
            show(mEmail, R.string.sign_up_error, R.string.please_check_your_email);
            return;
        }

        final String userName = mUserName.getText().toString();
        if(TextUtils.isEmpty(userName)) {
            show(mUserName, R.string.sign_up_error, R.string.please_check_your_nick_name);
            return;
        }
        else if(userName.getBytes().length > 20) {
            show(mUserName, R.string.sign_up, R.string.please_check_your_nick_name_desc);
            return;
        }

        if(!mMale.isChecked() && !mFemale.isChecked()) {
            show(mMale, R.string.sign_up_error, R.string.please_check_your_gender);
            return;
        }

        // Gender is sent as the literal "Male" or "Female"; the check above guarantees one box is
        // ticked.
        String gender = mMale.isChecked() ? "Male" : "Female";

        String birthYear = mBirthYear.getText().toString();
        if(TextUtils.isEmpty(birthYear)) {
            show(mBirthYear, R.string.please_check_your_birth_year_title, R.string.please_check_your_birth_year);
            return;
        }

        // The initial 1900 is always replaced or the method returns; non-numeric text such as
        // "19a0" hits the catch.
        int birthYearNum = 1900;
        try {
            birthYearNum = Integer.valueOf(birthYear);
        }
        catch (NumberFormatException e) {
            show(mBirthYear, R.string.please_check_your_birth_year_title, R.string.please_check_your_birth_year);
            return;
        }

        int thisYear = Calendar.getInstance().get(Calendar.YEAR);

        // Accepts 1900 through the current calendar year inclusive. With a current year of Y, 1899
        // and Y+1 are refused and Y passes.
        if(birthYearNum < 1900 || birthYearNum > thisYear) {
            show(mBirthYear, R.string.please_check_your_birth_year_title, R.string.please_check_your_birth_year);
            return;
        }

        // Hidden again in both onResponse and onError, so the indicator does not stay up after any
        // reply.
        MyUtils.showLoading(getActivity());

        final UserRegisterParam param = new UserRegisterParam();
        param.email = email;
        param.birthYear = birthYearNum;
        param.gender = gender;
        param.name = userName;
        WebApi.getInstance().callApi(this, "user/register", param, new WebApi.ApiCallBack() {
            @Override
            public void onResponse(String response) {
                MyUtils.hideLoading();

                if(TextUtils.isEmpty(response)) {
                    MyToast.show(getActivity(), R.string.sign_up_error);
                    return;
                }

                Serializer serializer = new Persister();
                UserRegisterOk ok = null;

                // A plain substring test: any body containing "apiError" goes to ErrorChecker and
                // is never parsed as a success.
                if(response.contains("apiError")) {
                    try {
                        ErrorChecker checker = new ErrorChecker(ASignUp.this, response);
                        checker.check();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    try {
                        ok = serializer.read(UserRegisterOk.class, response);
                        if (ok != null) {
                            final NeoDialog dialog = new NeoDialog(ASignUp.this);
                            dialog.setTitle(R.string.sign_up_successful);
                            // The success text is a format string whose placeholder receives the
                            // entered email.
                            String desc = String.format(getString(R.string.sign_up_successful_desc), email);
                            dialog.setDesc(desc);
                            dialog.addButton(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();

                                    // The caller gets the registered email under the "email" extra
                                    // with RESULT_OK.
                                    Intent intent = new Intent();
                                    intent.putExtra("email", param.email);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });

                            try {
                                dialog.show();
                            } catch (WindowManager.BadTokenException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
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
     * Shows a one-button error dialog; pressing OK dismisses it and moves focus to focusView, the
     * field that failed.
     */
    private void show(final View focusView, int resTitle, int resDesc) {
        final NeoDialog dialog = new NeoDialog(this);
        dialog.setTitle(resTitle);

        // This message alone is a format string, filled with the current year to state the upper
        // limit.
        if(resDesc == R.string.please_check_your_birth_year) {
            Calendar calendar = Calendar.getInstance();
            int thisYear = calendar.get(Calendar.YEAR);
            String desc = String.format(getString(R.string.please_check_your_birth_year), String.valueOf(thisYear));
            dialog.setDesc(desc);
        }
        else {
            dialog.setDesc(resDesc);
        }

        dialog.addButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                focusView.requestFocus();
            }
        });

        // BadTokenException is raised when the activity's window is no longer valid; showing is
        // skipped rather than crashing.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.sign_up) {
            signUp();
        }
        else if(v.getId() == R.id.go_back) {
            finish();
        }
        else if(v.getId() == R.id.privacy_policy) {
            // The page address is the configured base plus a fixed file name, so the base must end
            // with a separator.
            String url = Configs.WATCH_AIR_WEB_PAGE + "privacy.html";
            MyUtils.goToWebPage(this, url);
        }
        else if(v.getId() == R.id.terms_of_use) {
            String url = Configs.WATCH_AIR_WEB_PAGE + "terms.html";
            MyUtils.goToWebPage(this, url);
        }
    }
}
