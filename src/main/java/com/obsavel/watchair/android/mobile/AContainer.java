/*
 * Shows one settings fragment chosen by intent extras. onCreate reads a type code and the update
 * and quick flags into fields and finds the frame. switchFragment then builds the matching
 * fragment, gives it an argument bundle and puts it in the frame. The back listener finishes the
 * activity, view clicks do nothing and activity results are only logged.
 */
package com.obsavel.watchair.android.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;

import com.obsavel.watchair.android.mobile.settings.FAPSoftwareUpdate;
import com.obsavel.watchair.android.mobile.settings.FChannel;
import com.obsavel.watchair.android.mobile.settings.FSoftwareUpdate;
import com.obsavel.watchair.android.mobile.utils.LibDebug;

public class AContainer extends BaseActivity implements View.OnClickListener {
	private static final String			TAG = "AContainer";
	
	/**
	 * Intent extra keys read in onCreate: the type code goes under TYPE, and the booleans go under
	 * UPDATE and QUICK.
	 */
	public static final String			TYPE = "type";
	public static final String			UPDATE = "update";
	public static final String			QUICK = "quick";
	
	/**
	 * Values of the TYPE extra; switchFragment maps each one to its fragment class.
	 */
	public static final int				TYPE_CHANNEL = 0;
	public static final int				TYPE_SOFTWARE_UPDATE = 1;
	public static final int				TYPE_AP_SOFTWARE_UPDATE = 2;
	
	private FrameLayout					mFrame = null;	
	
	private int							mType = 0;
	private boolean						mUpdate = false;
	private boolean						mQuick = false;
	
	private void deInit() {
		mFrame = null;
	}
	
	@Override
	public View.OnClickListener getNavClickListener() {
		return null;
	}
	
	@Override
	public View.OnClickListener getBackClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
	}
	
	@Override
	public View.OnClickListener getSearchClickListener() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_container);
		
		// A missing TYPE extra falls back to TYPE_CHANNEL, and missing flags read as false.
		mType = getIntent().getIntExtra(TYPE, TYPE_CHANNEL);
		mUpdate = getIntent().getBooleanExtra(UPDATE, false);
		mQuick = getIntent().getBooleanExtra(QUICK, false);
		
		initUI();
		// initUI has to run first, because switchFragment reads mFrame.getId() without a null
		// check.
		switchFragment(mType);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	private void initUI() {
		mFrame = (FrameLayout) findViewById(R.id.frame);
	}
	
	@Override
	protected void onDestroy() {
		deInit();
		super.onDestroy();
	}
	
	/**
	 * A code outside the three cases leaves fragment null, so the frame stays empty. The bundle
	 * always holds progress=false, and it gets the update and quick keys only when they are true,
	 * so fragments see those keys as absent otherwise. For example, type 1 with update true gives
	 * FSoftwareUpdate with progress=false and update=true.
	 */
	private void switchFragment(int type) {
		Fragment fragment = null;
		
		switch(type) {
		case TYPE_CHANNEL:
			fragment = new FChannel();
			break;
		case TYPE_SOFTWARE_UPDATE:
			fragment = new FSoftwareUpdate();
			break;
		case TYPE_AP_SOFTWARE_UPDATE:
			fragment = new FAPSoftwareUpdate();
			break;
		}
		
		Bundle bundle = new Bundle();
		bundle.putBoolean("progress", false);
		if(mUpdate)
			bundle.putBoolean("update", true);
		if(mQuick)
			bundle.putBoolean("quick", true);

		if(fragment != null) {
			fragment.setArguments(bundle);
			
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction tr = fm.beginTransaction();
			// replace removes any fragment already in the frame before adding the new one.
			tr.replace(mFrame.getId(), fragment);
			tr.commit();
		}
	}
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		LibDebug.d(TAG, "onActivityResult resultCode " + String.valueOf(resultCode));
	}
}
