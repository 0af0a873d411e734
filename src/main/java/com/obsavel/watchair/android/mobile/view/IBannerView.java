/*
 * Declares the contract for a banner view that shows an Airing and exposes its View. Its listener
 * interface reports file removal, expiry, a VoIP toggle and player start.
 */
package com.obsavel.watchair.android.mobile.view;

import android.view.View;

import com.obsavel.watchair.android.mobile.db.Airing;

public abstract class IBannerView {

	public abstract void refresh();
	public abstract void setProgram(Airing program);
	public abstract void setProgramForBeforeSchedule(Airing program);
	public abstract View getView();
	public abstract void onSetStartStreamingData();
	
	public interface OnChancedListener {
		void onFileRemoved(Airing program);
		void onExpired();
		void onExpiredForFirstIndex();
		void onWatchAirTVoIPEnable(boolean enable);

		void onAPlayerStart();
	}
}
