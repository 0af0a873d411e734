/*
 * A settings screen fragment that shows one panel at a time inside a LinearLayout container and
 * swaps it when the tab changes. setUI empties the container, builds a fresh view object for the
 * requested tab and records the tab name in mCurrentTab. The lifecycle callbacks read mCurrentTab
 * to forward stop, resume or refresh calls to the panel on screen. On creation it asks for
 * location permission if it is missing and starts a LocationSupport whose listener saves a
 * received position to preferences.
 */
package com.obsavel.watchair.android.mobile;

import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.location.LocationListener;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.LocationSupport;
import com.obsavel.watchair.android.mobile.utils.MarshMallowPermission;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.view.AccountView;
import com.obsavel.watchair.android.mobile.view.ChannelView;
import com.obsavel.watchair.android.mobile.view.ConnectView;
import com.obsavel.watchair.android.mobile.view.GeneralView;
import com.obsavel.watchair.android.mobile.view.StorageView;
import com.obsavel.watchair.android.mobile.view.SupportView;

public class FSettings extends FragmentBase implements View.OnClickListener
{
	private static final String TAG = "FSettings";  
	
	private LinearLayout mContainer = null;
	
	private String mCurrentTab = "Account";
	
	private AccountView mAccountView = null;
	private GeneralView mGeneralView = null;
	private ChannelView mChannelView = null;
	private ConnectView mConnectView = null;
	private StorageView mStorageView = null;
	private SupportView mSupportView = null;
	
	private MarshMallowPermission mMarshMallowPermission = null;	
	private LocationSupport mLocationSupport = null;
	
	/**
	 * Saves a non-null fix under "lat" and "lng", then clears the location support whether or not
	 * a fix arrived.
	 */
	private LocationListener mLocationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location loc)
		{
			if(loc != null)
			{
				MyPref.getInstance(getActivity()).putDouble("lat", loc.getLatitude());
				MyPref.getInstance(getActivity()).putDouble("lng", loc.getLongitude());
			}
			
			if(mLocationSupport != null)
				mLocationSupport.clear();
		}
	};
	
	@Override
	public void onKeywordChanged(String keyword)
	{
	}

	@Override
	public void onTabChanged(String tabTag)
	{
		// Stop the outgoing Storage or Support view before switching, because setUI discards it and
		// creates a new one.
		if(mCurrentTab.equals("Storage") && mStorageView != null)
			mStorageView.onStop();
		else if(mCurrentTab.equals("Support") && mSupportView != null)
			mSupportView.onStop();
		
		// The tab is recorded even when no view exists yet, but initUI resets it to "Account" once
		// the view is created, so a tab chosen earlier is not kept.
		mCurrentTab = tabTag;
		
		if ((getActivity() != null) && (mContainer != null)) 
		{
			setUI(mCurrentTab);
		}
	}
		
	/**
	 * Needs a non-null mContainer. Each call drops the previous view object and makes a new one.
	 * An unknown tag leaves the container empty but is still stored in mCurrentTab.
	 */
	private void setUI(String tabTag)
	{
		if (mContainer.getChildCount() > 0)
		{
			mContainer.removeAllViews();
		}
		
		if (tabTag.equals("Account"))
		{
			mAccountView = null;
			mAccountView = new AccountView(getActivity());
			
			mContainer.addView(mAccountView.getView());			
		}
		else if (tabTag.equals("General"))
		{
			mGeneralView = null;
			mGeneralView = new GeneralView(getActivity());
			
			mContainer.addView(mGeneralView.getView());
		}
		else if (tabTag.equals("Channel"))
		{
			mChannelView = null;
			mChannelView = new ChannelView(getActivity());
			
			mContainer.addView(mChannelView.getView());
		}		
		else if (tabTag.equals("Connect"))
		{
			mConnectView = null;
			mConnectView = new ConnectView(getActivity());
			
			mContainer.addView(mConnectView.getView());			
		}
		else if (tabTag.equals("Storage"))
		{
			mStorageView = null;
			mStorageView = new StorageView(getActivity());
			
			mContainer.addView(mStorageView.getView());			
		}
		else if (tabTag.equals("Support"))
		{
			mSupportView = null;
			mSupportView = new SupportView(getActivity());
			
			mContainer.addView(mSupportView.getView());			
		}
		
		mCurrentTab = tabTag;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		mContainer = null;
		mAccountView = null;
		mGeneralView = null;
		mChannelView = null;
		mConnectView = null;
		mStorageView = null;
		mSupportView = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);

		// Check For Android 6 Location Permission
		mMarshMallowPermission = new MarshMallowPermission(getActivity());
		// The location permission is requested only when the check reports it missing.
		// LocationSupport is created either way.
		if (!mMarshMallowPermission.checkPermissionForLocation())
			mMarshMallowPermission.requestPermissionForLocation();

		mLocationSupport = new LocationSupport(getActivity(), mLocationListener);
		LibDebug.e(TAG, "Settings menu! onCreate()");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);		
		// Same as in onTabChanged: the Storage or Support panel is stopped because setUI below
		// replaces it with a new instance built for the new configuration.
		if(mCurrentTab.equals("Storage") && mStorageView != null)
			mStorageView.onStop();
		else if(mCurrentTab.equals("Support") && mSupportView != null)
			mSupportView.onStop();
		// A configuration change can arrive while no view exists, so the rebuild is skipped then.
		if (mContainer != null)
			setUI(mCurrentTab);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Panels are touched only when one is shown. Connect and Channel are refreshed, Storage
		// and Support are resumed, and Account and General get no call.
		if (mContainer.getChildCount() > 0) 
		{
			if(mCurrentTab.equals("Connect"))
			{
				mConnectView.refresh();
			}
			else if(mCurrentTab.equals("Channel"))
			{
				mChannelView.refresh();
			}
			else if (mCurrentTab.equals("Storage"))
			{
				if(mStorageView != null)
					mStorageView.onResume();
			}
			else if (mCurrentTab.equals("Support"))
			{
				if(mSupportView != null)
					mSupportView.onResume();
			}
		}		
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
	}
	
	@Override
	public void onStop() 
	{
		// Only the Storage and Support panels receive a stop, and it happens before the fragment's
		// own onStop.
		if (mCurrentTab.equals("Storage"))
		{
			if(mStorageView != null)
				mStorageView.onStop();
		}
		else if (mCurrentTab.equals("Support"))
		{
			if(mSupportView != null)
				mSupportView.onStop();
		}
		
		super.onStop();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		// Clears location support when the fragment is destroyed, matching the clear done in the
		// listener after a fix.
		if(mLocationSupport != null)
			mLocationSupport.clear();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Every activity result is passed to LocationSupport, whatever its request code.
		if(mLocationSupport != null)
			mLocationSupport.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {   
		// Inflated with a null parent, so the layout_ attributes on the layout's root element are
		// not applied.
		return inflater.inflate(R.layout.f_settings, null);
    }
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		
		LibDebug.e(TAG, "Settings menu! onViewCreated()");
		
		initUI();
	}
	
	private void initUI()
	{
		// Container
		mContainer = (LinearLayout)getView().findViewById(R.id.container);

		// Every new view starts on the Account tab.
		mCurrentTab = "Account";		
		setUI(mCurrentTab);
	}
	
	@Override
	public void onClick(View v) 
	{	
	}	
}
