/*
 * Shows one fragment in the activity's frame view. onCreate inflates the layout, finds the frame
 * and shows an FHomeNetwork fragment through switchFragment, which other code can also call to
 * replace what the frame shows. The back listener finishes the activity, and the nav and search
 * listeners are null.
 */
package com.obsavel.watchair.android.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;

import com.obsavel.watchair.android.mobile.settings.FHomeNetwork;

public class AConnect extends BaseActivity {
	private FrameLayout					mFrame = null;
	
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
		setContentView(R.layout.a_connect);
		
		initUI();
	}
	
	private void initUI() {
		mFrame = (FrameLayout) findViewById(R.id.frame);
		switchFragment(new FHomeNetwork());
	}
	
	@Override
	protected void onDestroy() {
		deInit();
		super.onDestroy();
	}
	
	/**
	 * The arguments bundle, with progress set to false, replaces the fragment's arguments even
	 * when no transaction follows. While mFrame is null, before initUI or after onDestroy, nothing
	 * is shown.
	 */
	public void switchFragment(Fragment fragment) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("progress", false);
		fragment.setArguments(bundle);
		
		if(mFrame != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction tr = fm.beginTransaction();
			tr.replace(mFrame.getId(), fragment);
			tr.commit();
		}
	}
}
