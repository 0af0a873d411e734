/*
 * Lets the user choose the postal code to attach to the device during setup. It reverse-geocodes
 * the stored "lat"/"lng" preferences, lists the first result's postal code above a manual-entry
 * row, and marks the row that matches the stored current code. setZipcode sends the chosen code in
 * two requests. One is "extra/set", whose URL-encoded JSON carries the IP, zip, SSID and flags,
 * keyed by the stored device name. The other is "extra/setmultiple", with a single "zip" entry.
 * Only a success from "extra/set" stores the code and moves the ASetup activity to FChannel. The
 * skip button submits the detected code, or the stored or default one.
 */
package com.obsavel.watchair.android.mobile.settings;

import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.obsavel.watchair.android.mobile.ASetup;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.net.WebApi.ApiCallBack;
import com.obsavel.watchair.android.mobile.utils.DisplayUtils;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyToast;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.view.QuestrialEditText;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;
import com.obsavel.watchair.android.mobile.xml.web.Extra;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetMultipleOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetMultipleParam;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetParam;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class FZipCode extends Fragment implements OnClickListener
{
	/**
	 * Return codes of getPostalCode; only GET_POSTAL_CODE_SUCESS means getPostalCode built the
	 * list itself.
	 */
	private final static int GET_POSTAL_CODE_API_ERROR = 1;
	private final static int GET_POSTAL_CODE_EMPTY_RESULT = 2;
	private final static int GET_POSTAL_CODE_SUCESS = 3;
	
	private LinearLayout mLayout = null;
	/**
	 * First postal code the geocoder found, or null if none was found; onClick uses it for skip
	 * before falling back to preferences.
	 */
	private String defaulPostalCode = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) 
	{
		// Inflated without a parent, so the root's layout_ attributes are not resolved against the
		// container.
		return inflater.inflate(R.layout.f_zip_code, null);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		
		initUI();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}
	
	private void initUI()
	{
		mLayout = (LinearLayout) getView().findViewById(R.id.layout);
		
		getView().findViewById(R.id.skip).setOnClickListener(this);
		
		// Cleared before the lookup, because getPostalCode only assigns it while it is null.
		defaulPostalCode = null;
		
		// On an API error or an empty result, getPostalCode leaves the layout alone. This branch
		// then replaces the layout's children with just the manual-entry row.
		if(getPostalCode() != GET_POSTAL_CODE_SUCESS)
		{
			mLayout.removeAllViews();
			
			//if failed to fetch postal code
			QuestrialTextView item = (QuestrialTextView) getActivity().getLayoutInflater().inflate(R.layout.item_postal_code, null);
			item.setText(R.string.enter_zip_code);
			item.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0) 
				{
					show();
				}
			});
			mLayout.addView(item);
		}
	}
	
	private int getPostalCode()
	{
		// With no stored location, both default to 0.0, and the geocoder is queried at that point.
		double latitude = MyPref.getInstance(getActivity()).getDouble("lat", 0.0);
		double longitude = MyPref.getInstance(getActivity()).getDouble("lng", 0.0);
		// "90001" is the default when no code has been stored; it only decides which row is
		// highlighted.
		String current = MyPref.getInstance(getActivity()).getString("current_postal_code", "90001");
		
		// getFromLocation runs synchronously, so initUI waits for the geocoder before the list
		// appears.
		Geocoder gcd = new Geocoder(getContext(), Locale.getDefault());
		List<Address> addresses;
		
		try
		{
			// Up to four addresses are requested, but only the first is used below.
			addresses = gcd.getFromLocation(latitude, longitude, 4);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return GET_POSTAL_CODE_API_ERROR;
		}
		
		if(addresses == null || addresses.size() == 0)
		{
			return GET_POSTAL_CODE_EMPTY_RESULT;
		}
		else
		{
			// Runs only when there is at least one address. If that address has no postal code,
			// only the manual row is added, and the result still counts as success.
			mLayout.removeAllViews();
			String postalCode = addresses.get(0).getPostalCode();
			
			if(postalCode != null)
			{
				if(defaulPostalCode == null)
				{
					defaulPostalCode = postalCode;
				}
				
				QuestrialTextView postalItem1 = (QuestrialTextView) getActivity().getLayoutInflater().inflate(R.layout.item_postal_code, null);
				postalItem1.setText(addresses.get(0).getPostalCode());
				// The code is also kept as the row's tag, so the click handler and the highlight
				// loop below read it from the view.
				postalItem1.setTag(addresses.get(0).getPostalCode());
				postalItem1.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						String postalCode = (String) v.getTag();
						// An empty tag does not submit anything; it only resets the stored current
						// code to "90001".
						if(!TextUtils.isEmpty(postalCode))
						{
							setZipcode(postalCode);
						}
						else
						{
							MyPref.getInstance(getActivity()).putString("current_postal_code", "90001");
						}
					}
				});
				mLayout.addView(postalItem1);
			}
			
			QuestrialTextView item = (QuestrialTextView) getActivity().getLayoutInflater().inflate(R.layout.item_postal_code, null);
			item.setText(R.string.enter_zip_code);
			item.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0) 
				{
					show();
				}
			});
			mLayout.addView(item);
			
			// Marks the first tagged row whose code equals the stored one. The manual row has no
			// tag and is skipped. For example, if current is "90001" and the geocoder returned
			// "90001", that row is shown pressed.
			for(int i = 0; i < mLayout.getChildCount(); i++)
			{
				String tag = (String) mLayout.getChildAt(i).getTag();
				
				if(!TextUtils.isEmpty(tag))
				{
					if(current.equals(tag))
					{
						mLayout.getChildAt(i).setPressed(true);
						break;
					}
				}
			}
			// Returned even when no postal-code row was added, so initUI keeps this layout.
			return GET_POSTAL_CODE_SUCESS;
		}
	}
	
	/**
	 * Dialog for typing a code: Cancel just closes it, an empty entry shows a toast and keeps it
	 * open, and any other text is submitted as typed before the dialog closes.
	 */
	private void show()
	{
		final NeoDialog dialog = new NeoDialog(getActivity());
		dialog.setTitle(R.string.input_your_zip_code);
		
		final QuestrialEditText input = dialog.setInputMode();
		
		dialog.addButton(R.string.title_cancel, new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						dialog.dismiss();
					}
				});
		
		dialog.addButton(R.string.ok, new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						String zipcode = input.getText().toString();
						
						if(TextUtils.isEmpty(zipcode))
						{
							MyToast.show(getActivity(), R.string.please_check_your_zip_code);
						}
						else
						{
							setZipcode(zipcode);
							dialog.dismiss();
						}
					}
				});
		
		dialog.show();
	}
	
	private void setZipcode(final String zipcode)
	{
		// Repeats the empty check so every caller gets the same toast.
		if(TextUtils.isEmpty(zipcode))
		{
			MyToast.show(getActivity(), R.string.please_check_your_zip_code);
		}
		else
		{
			// Both requests below hide the loading indicator in both callbacks, so whichever
			// finishes first hides it.
			MyUtils.showLoading(getActivity());
			
			ExtraSetParam es = new ExtraSetParam();
			// The stored device name is the key of the extra; it is empty if no name was saved.
			es.key = MyPref.getInstance(getActivity()).getString("current_watch_air_name", "");
			
			String ip = ApplicationHelper.getInstance().getNeoIp();
			String zip = zipcode;
			String ssid = MyPref.getInstance(getActivity()).getString("connected_wifi_router", "");
			// When nothing is stored, installed defaults to "1" and serviceCreated to "0".
			String installed = MyPref.getInstance(getActivity()).getString("smart_installed", "1");
			String serviceCreated = MyPref.getInstance(getActivity()).getString("service_list_created", "0");
			
			JSONObject jo = MyUtils.makeExtraString(ip, zip, ssid, installed, serviceCreated);
			LibDebug.e("ZIPCODE", jo.toString());
			
			// Percent-encodes the JSON text, for example "{" becomes %7B and a quote becomes %22,
			// using the platform default charset of the one-argument overload.
			es.value = URLEncoder.encode(jo.toString());
			
			WebApi.getInstance().callApi(getActivity(), "extra/set", es, new ApiCallBack()
					{
						@Override
						public void onResponse(String response) 
						{
							MyUtils.hideLoading();
							
							Serializer s = new Persister();
							
							try 
							{
								ExtraSetOk ok = s.read(ExtraSetOk.class, response);
								
								// Only a parsed reply with a non-empty key counts as success.
								// Otherwise, or on a parse exception, the screen stays as it is
								// and the stored code is unchanged.
								if(ok != null && !TextUtils.isEmpty(ok.key))
								{
									MyPref.getInstance(getActivity()).putString("current_postal_code", zipcode);
									((ASetup)getActivity()).switchFragment(new FChannel());
								}
							} 
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}

						@Override
						public void onError(String message, VolleyError err, Map<String, String> params, ApiCallBack callBack) 
						{
							MyUtils.hideLoading();
						}
					});
			
			// The second request is sent independently of the first. Its reply is only parsed, and
			// a parse failure is printed, so it never decides whether the screen advances.
			Collection<Extra> list = new ArrayList<Extra>();
			Extra extra = new Extra();
			extra.key = "zip";
			extra.value = zip;
			list.add(extra);
			
			ExtraSetMultipleParam esmp = new ExtraSetMultipleParam();
			esmp.extra = list;
			
			LibDebug.e("ZIPCODE", esmp.extra.toString());
			
			WebApi.getInstance().callApi(getActivity(), "extra/setmultiple", esmp, new ApiCallBack()
					{
						@Override
						public void onResponse(String response) 
						{
							MyUtils.hideLoading();
							
							Serializer s = new Persister();
							
							try 
							{
								ExtraSetMultipleOk ok = s.read(ExtraSetMultipleOk.class, response);
							} 
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}

						@Override
						public void onError(String message, VolleyError err, Map<String, String> params, ApiCallBack callBack) 
						{
							MyUtils.hideLoading();
						}
					});
		}
	}
	
	/**
	 * Returns true when any row's tag equals postalCode; the argument must not be null, since
	 * equals is called on it.
	 */
	private boolean isIn(String postalCode)
	{
		for(int i = 0; i < mLayout.getChildCount(); i++)
		{
			String tag = (String) mLayout.getChildAt(i).getTag();
			
			if(postalCode.equals(tag))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Same rule as the login screen: width minus width/ratio, with ratio 3 in landscape and 5
	 * otherwise. For example, 1080 gives 864. mLayout must already be set by initUI.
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
		
		int width = DisplayUtils.getSystemWidth(getActivity());
		LayoutParams p = mLayout.getLayoutParams();
		p.width = width - (width / ratio);
	}
	
	@Override
	public void onClick(View v) 
	{
		if(v.getId() == R.id.skip)
		{
			//default 90001
			if(defaulPostalCode == null)
			{
				setZipcode(MyPref.getInstance(getActivity()).getString("current_postal_code", "90001"));
			}
			else
			{
				setZipcode(defaulPostalCode);
			}
		}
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
