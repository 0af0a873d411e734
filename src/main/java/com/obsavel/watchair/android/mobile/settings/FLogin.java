/*
 * Shows the sign-in screen of the setup flow and handles the actions that start from it. A tap on
 * login checks that the email and password are filled in and that the email is valid. It then
 * wipes the app's stored state and local tables, and sends the email with an MD5 hash of the
 * password to "user/login". A parsed reply is saved to preferences as the session, and the hosting
 * ASetup activity moves on to FProfile. Any other reply goes to ErrorChecker. The sign-up and
 * reset links open web pages. showPasswordReset builds a dialog that posts the entered email to
 * "user/lostpassword".
 */
package com.obsavel.watchair.android.mobile.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager.BadTokenException;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.obsavel.watchair.android.mobile.ASetup;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.db.MyData;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.net.WebApi.ApiCallBack;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.DisplayUtils;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyToast;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.view.QuestrialEditText;
import com.obsavel.watchair.android.mobile.xml.web.ErrorChecker;
import com.obsavel.watchair.android.mobile.xml.web.UserLoginOk;
import com.obsavel.watchair.android.mobile.xml.web.UserLoginParam;
import com.obsavel.watchair.android.mobile.xml.web.UserLostPasswordParam;
import com.obsavel.watchair.android.mobile.xml.web.UserRegisterOk;

import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class FLogin extends Fragment implements OnClickListener
{
	/**
	 * Bound in initUI and read in onClick; the email field also gets focus back when a message
	 * dialog closes and is refilled from onActivityResult.
	 */
	private QuestrialEditText mEmail = null;
	private QuestrialEditText mPassword = null;
	/**
	 * Looked up again on each setBodySize call, so it always refers to the current view.
	 */
	private LinearLayout mLayout = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) 
	{
		// A null parent means the root's layout_ attributes are not resolved against the
		// container; the width is set afterwards by setBodySize instead.
		return inflater.inflate(R.layout.f_login, null);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		
		// initUI reads getView(), so it can only run here, once the view exists.
		initUI();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		// Recomputes the body width, because the screen width and ratio change with orientation.
		setBodySize();
	}
	
	private void initUI()
	{
		setBodySize();
		
		mEmail = (QuestrialEditText) getView().findViewById(R.id.email);
		mPassword = (QuestrialEditText) getView().findViewById(R.id.password);
		
		// Prefills the address that login saves under "email" after a successful sign-in, or
		// leaves the field empty if none was saved.
		String email = MyPref.getInstance(getActivity()).getString("email", "");
		mEmail.setText(email);
		
		getView().findViewById(R.id.sign_in).setOnClickListener(this);
		getView().findViewById(R.id.forgot_your_password).setOnClickListener(this);
		getView().findViewById(R.id.login).setOnClickListener(this);
	}
	
	/**
	 * Sets the body to the screen width minus one ratio-th of it. For example, portrait 1080 gives
	 * 1080 - 1080/5 = 864, and landscape 1920 gives 1920 - 1920/3 = 1280. Any other orientation
	 * keeps ratio 5. The existing LayoutParams object is changed in place.
	 */
	private void setBodySize()
	{
		int ratio = 5;
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			ratio = 3;
		}
		else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			ratio = 5;
		}
		
		mLayout = (LinearLayout) getView().findViewById(R.id.layout);
		int width = DisplayUtils.getSystemWidth(getActivity());
		LayoutParams p = mLayout.getLayoutParams();
		p.width = width - (width / ratio);
	}
	
	@Override
	public void onClick(View v) 
	{
		if(v.getId() == R.id.login)
		{
			String email = mEmail.getText().toString();
			
			// Both an empty and a badly formed address lead to the same warning dialog.
			if(!TextUtils.isEmpty(email) && MyUtils.isValidEmail(email))
			{
				String password = mPassword.getText().toString();
				
				if(TextUtils.isEmpty(password))
				{
					show(R.string.registration_issue_03_title, R.string.registration_issue_03_desc);
				}
				else
				{
					// The reset and the table wipe run before the server answers, so previous data
					// is cleared even when the login is then rejected.
					ApplicationHelper.getInstance().factoryReset();
					
					try
					{
						// A SecurityException here is only printed, and the login request is still
						// sent.
						MyData.getInstance().deleteAllTable();
					}
					catch (SecurityException e)
					{
						e.printStackTrace();
					}
					
					login(email, password);
				}
			}
			else
			{
				show(R.string.warning, R.string.registration_issue_02_desc);
			}
		}
		else if(v.getId() == R.id.sign_in)
		{
			MyUtils.goToWebPage(v.getContext(), Configs.WATCH_AIR_WEB_PAGE + "signup/");
		}
		else if(v.getId() == R.id.forgot_your_password)
		{
			MyUtils.goToWebPage(v.getContext(), Configs.WATCH_AIR_WEB_PAGE + "resetpassword/");
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful result that carries data replaces the email field; requestCode is not
		// checked, so any such result applies.
		if(resultCode == Activity.RESULT_OK && data != null)
		{
			String email = data.getStringExtra("email");
			mEmail.setText(email);
		}
	}
	
	/**
	 * The OK handler keeps the dialog open and shows a toast when the address is empty or invalid.
	 * A valid address is sent to "user/lostpassword" and the dialog closes at once, without
	 * waiting for the reply.
	 */
	private void showPasswordReset()
	{
		final NeoDialog dialog = new NeoDialog(getView().getContext());
		dialog.setTitle(R.string.password_reset);
		dialog.setDesc(R.string.password_reset_desc);
		final QuestrialEditText input = dialog.setInputMode();
		input.setHint(R.string.email_);
		input.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.bg_3));
		
		dialog.addButton(R.string.ok, new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						final String email = input.getText().toString();
						
						if(TextUtils.isEmpty(email) || !MyUtils.isValidEmail(email))
						{
							MyToast.show(getActivity(), R.string.please_check_your_email);
						}
						else
						{
							UserLostPasswordParam param = new UserLostPasswordParam();
							param.nameOrEmail = email;
							
							WebApi.getInstance().callApi(getActivity(), "user/lostpassword", param, new ApiCallBack()
									{
										@Override
										public void onResponse(String response) 
										{
											Serializer s = new Persister();
											
											// A plain substring test picks the branch: any reply
											// containing "apiError" goes to ErrorChecker, and
											// anything else is parsed as UserRegisterOk.
											if(response.contains("apiError"))
											{
												try 
												{
													ErrorChecker err = new ErrorChecker(getActivity(), response);
													err.check();
												} 
												catch (Exception e) 
												{
													e.printStackTrace();
												}
											}
											else
											{
												try 
												{
													final UserRegisterOk ok = s.read(UserRegisterOk.class, response);
													
													if(ok != null)
													{
														// This second dialog reports the result, because the
														// input dialog is dismissed as soon as the request
														// is queued.
														final NeoDialog dialog = new NeoDialog(getActivity());
														dialog.setTitle(R.string.password_reset_successful);
														dialog.setDesc(R.string.password_reset_successful_desc);
														dialog.addButton(R.string.ok, new OnClickListener()
																{
																	@Override
																	public void onClick(View v)
																	{
																		dialog.dismiss();
																	}
																});
														
														try
														{
															dialog.show();
														}
														catch (BadTokenException e)
														{
															e.printStackTrace();
														}
														catch (Exception e)
														{
															e.printStackTrace();
														}
													}
												} 
												catch (Exception e) 
												{
													e.printStackTrace();
												}
											}
										}

										@Override
										public void onError(String message, VolleyError err, Map<String, String> params, ApiCallBack callBack) 
										{
										}
									});
							
							// Runs right after the request is queued, before onResponse.
							dialog.dismiss();
						}
					}
				});
		
		// Showing can throw BadTokenException once the activity's window is gone; here, as with
		// any other exception, it is only printed.
		try
		{
			dialog.show();
		}
		catch (BadTokenException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Message dialog with one OK button; closing it returns focus to the email field, because both
	 * callers report an email or password problem.
	 */
	private void show(int titleId, int descId)
	{
		final NeoDialog dialog = new NeoDialog(getView().getContext());
		dialog.setTitle(titleId);
		dialog.setDesc(descId);
		dialog.addButton(R.string.ok, new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						mEmail.requestFocus();
					}
				});
		
		try
		{
			dialog.show();
		}
		catch (BadTokenException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void login(final String email, String password)
	{
		UserLoginParam param = new UserLoginParam();
		param.email = email;
		// Only the MD5 hash of the typed password is put in the request; the email is sent as
		// entered.
		param.password = MyUtils.md5(password);
		
		WebApi.getInstance().callApi(getActivity(), "user/login", param, new ApiCallBack()
				{
					@Override
					public void onResponse(String response) 
					{
						Serializer s = new Persister();
						
						try 
						{
							// Any parse failure, or a missing field when the values are unboxed
							// below, throws into the catch, which treats the reply as an error
							// body.
							UserLoginOk ok = s.read(UserLoginOk.class, response);
							
							MyPref.getInstance(getActivity()).putString("email", email);
							MyPref.getInstance(getActivity()).putLong("myUserId", ok.myUserId);
							MyPref.getInstance(getActivity()).putString("token", ok.token);
							MyPref.getInstance(getActivity()).putString("tokenExpTime", ok.tokenExpTime);
							MyPref.getInstance(getActivity()).putInt("tokenDuration", ok.tokenDuration);
							MyPref.getInstance(getActivity()).putLong("defaultProfileId", ok.defaultProfileId);
							// tokenUpdate is now plus tokenDuration in the units of
							// DateUtils.now(). For example, now 1000 and duration 3600 store 4600.
							// After the keys are saved, the activity is cast to ASetup and
							// switched to FProfile.
							MyPref.getInstance(getActivity()).putLong("tokenUpdate", DateUtils.now() + ok.tokenDuration.intValue());
							
							((ASetup)getActivity()).switchFragment(new FProfile());
						}
						catch (Exception e) 
						{
							try 
							{
								// The fallback for any reply that is not a login success; if
								// ErrorChecker also throws, the failure is only printed.
								ErrorChecker err = new ErrorChecker(getActivity(), response);
								err.check();
							}
							catch (Exception e1) 
							{
								e1.printStackTrace();
							}
						}
					}

					@Override
					public void onError(String message, VolleyError err, Map<String, String> params, ApiCallBack callBack) 
					{
					}
				});
	}
	
	@Override
	public void onLowMemory() 
	{
		// Only asks the VM for a collection before the usual handling.
		System.gc();
		super.onLowMemory();
	}
	
	@Override
	public void onDestroy() 
	{
		System.gc();
		super.onDestroy();
	}
}
