/*
 * Lets the user ask for a password reset by email. The reset button checks the address and sends
 * it to the user/lostpassword web call. A reply with apiError goes to ErrorChecker. A reply that
 * parses as UserRegisterOk shows a success dialog whose OK button returns the address with
 * RESULT_OK and finishes. Bad input opens an error dialog that gives focus back to the field, and
 * the body width is recomputed on each configuration change.
 */
package com.obsavel.watchair.android.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.utils.DisplayUtils;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.view.QuestrialEditText;
import com.obsavel.watchair.android.mobile.xml.web.ErrorChecker;
import com.obsavel.watchair.android.mobile.xml.web.UserLostPasswordParam;
import com.obsavel.watchair.android.mobile.xml.web.UserRegisterOk;

import java.util.Calendar;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class APasswordReset extends BaseActivity implements View.OnClickListener{
	private LinearLayout			mLayout = null;
	
	private QuestrialEditText		mEmail = null;
	 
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
		setContentView(R.layout.a_password_reset);
		
		setActionBarTitle(R.string.password_reset);
		
		initUI();
	}
	
	private void initUI() {
		mEmail = (QuestrialEditText) findViewById(R.id.email);
		
		findViewById(R.id.reset).setOnClickListener(this);
		findViewById(R.id.go_back).setOnClickListener(this);
		setBodySize();		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		setBodySize();
	}
	
	/**
	 * Sets the body layout's width to the screen width minus one scale-th of it. The scale is 3 in
	 * landscape and 5 in any other orientation. For example, 1080 in portrait gives 1080 - 216 =
	 * 864, and 1920 in landscape gives 1920 - 640 = 1280.
	 */
	private void setBodySize() {
		int orientation = this.getResources().getConfiguration().orientation;
		int scale = 0;
		
		if(orientation == Configuration.ORIENTATION_LANDSCAPE)
			scale = 3;
		else if(orientation == Configuration.ORIENTATION_PORTRAIT)
			scale = 5;
		else
			scale = 5;
		
		mLayout = (LinearLayout) findViewById(R.id.layout);
		Context context = this;
		int width = DisplayUtils.getSystemWidth(context);
		ViewGroup.LayoutParams params = mLayout.getLayoutParams();
		// Only the existing params object is changed; setLayoutParams is not called with it.
		params.width = width - (width/scale);
	}
	
	private void reset() {
		String email = mEmail.getText().toString();
		
		// Empty text and a malformed address show the same dialog, and both return before any
		// network call.
		if(TextUtils.isEmpty(email)) {
			show(mEmail, R.string.email_input_error, R.string.please_check_your_email);
			return;
		}
		else if(!MyUtils.isEmail(email)) {
			show(mEmail, R.string.email_input_error, R.string.please_check_your_email);
			return;
		}
		
		// final, so the success handler can read nameOrEmail when it builds the result intent.
		final UserLostPasswordParam param = new UserLostPasswordParam();
		param.nameOrEmail = email;
		WebApi.getInstance().callApi(this, "user/lostpassword", param, new WebApi.ApiCallBack() {
			@Override
			public void onResponse(String response) {
				Serializer serializer = new Persister();
				
				// The raw text is checked for apiError before parsing, so error replies go to
				// ErrorChecker and are never read as UserRegisterOk.
				if(response.contains("apiError")) {
					try {
						ErrorChecker checker = new ErrorChecker(getActivity(), response);
						checker.check();
					}
					catch (Exception e1) {
						 e1.printStackTrace();
					}
					
					return;
				}
				
				try {
					// A reply that does not match UserRegisterOk throws here and is only printed,
					// so no dialog appears.
					UserRegisterOk data = serializer.read(UserRegisterOk.class, response);
					
					if(data != null) {
						final NeoDialog dialog = new NeoDialog(getActivity());
						dialog.setTitle(R.string.password_reset_successful);
						dialog.setDesc(R.string.password_reset_successful_desc);
						dialog.addButton(R.string.ok, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								
								Intent intent = new Intent();
								// The caller gets the submitted address under the email extra.
								intent.putExtra("email", param.nameOrEmail);
								setResult(RESULT_OK, intent);
								finish();
							}
						});
						// The dialog can fail to show if the activity's window is gone by the time
						// the reply arrives; the exception is caught and printed.
						try {
							dialog.show();
						}
						catch (WindowManager.BadTokenException e) {
							e.printStackTrace();
						}
						catch (Exception e) {
							e.printStackTrace();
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
	
	/**
	 * Shows an error dialog whose OK button gives focus to focusView. Only the birth-year message
	 * is treated as a format string, filled with the current calendar year. Any other description
	 * resource is shown as it is.
	 */
	private void show(final View focusView, int resTitle, int resDesc) {
		final NeoDialog dialog = new NeoDialog(this);
		dialog.setTitle(resTitle);
		if(resDesc == R.string.please_check_your_birth_year) {
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			String desc = String.format(getString(R.string.please_check_your_birth_year), 
					String.valueOf(year));
			dialog.setDesc(desc);
		}
		else
			dialog.setDesc(resDesc);
		dialog.addButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				focusView.requestFocus();
			}
		});
		try {
			dialog.show();
		}
		catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks are dispatched by view id, and any id other than reset and go_back is ignored.
		if(v.getId() == R.id.reset) {
			reset();
		}
		else if(v.getId() == R.id.go_back) {
			finish();
		}
	}
}
