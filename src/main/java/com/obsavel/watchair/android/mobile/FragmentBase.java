package com.obsavel.watchair.android.mobile;

import android.support.v4.app.Fragment;

import com.obsavel.watchair.android.mobile.utils.MyPref;

/**
 * Base fragment that receives tab and keyword changes.
 */
public abstract class FragmentBase extends Fragment {
	//region [Abstract]
	public abstract void onTabChanged(String tab);
	/**
	 * Subclasses receive tab and keyword changes, possibly before their view exists.
	 */
	public abstract void onKeywordChanged(String keyword);
	//endregion

	//region [Life cycle]
	@Override
	public void onDestroy() {
		// Only requests a collection, which the VM may ignore.
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		System.gc();
		super.onLowMemory();
	}
	//endregion

	//region [General]
	public MyPref getPref() {
		return MyPref.getInstance(getActivity());
	}
	//endregion
}
