/*
 * Watches, on its own thread, the programs behind a list of airings and tells a listener when they
 * need a refresh. The constructor looks up one Program per airing by airingId while holding the
 * GNAiringDownload lock, then marks the thread runnable. run checks the programs once a second. On
 * the first one that is null or has ended, it drops the list, calls the listener under the same
 * lock and interrupts itself. setIsRun(false) or an interrupt ends the loop.
 */
package com.obsavel.watchair.android.mobile;

import android.content.Context;
import android.util.Log;

import com.activeandroid.query.Select;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.Program;
import com.obsavel.watchair.android.mobile.gracenote.GNAiringDownload;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.view.IBannerView;

import java.util.ArrayList;
import java.util.List;

public class AGNRefresh extends Thread {
	private static final String			TAG = "AGNRefresh";
	
	/**
	 * volatile, so a setIsRun call from another thread is seen by the loop in run.
	 */
	private volatile boolean			isRun = false;
	
	private Context						mContext = null;
	private List<Airing>					mListNow = null;
	private List<Program>					mProgram = null;
	
	private IBannerView.OnChancedListener	mListener = null;
	
	public AGNRefresh(Context c, List<Airing> list_now, IBannerView.OnChancedListener listener){
		mContext = c;
		
		// This is the same lock that run holds while it calls the listener.
		synchronized(GNAiringDownload.getInstance(mContext).getLock()) {
			mListNow = list_now;
			mListener = listener;
			
			if(mProgram != null)
				mProgram = null;
			mProgram = new ArrayList<Program>();
			
			if(mListNow != null) {
				if(!mListNow.isEmpty()) {
					for(int i = 0; i < mListNow.size(); i++) {
						Select s = new Select();
						// Airings with no matching Program are skipped, so mProgram can be shorter
						// than mListNow and its indexes need not line up with it.
						Program program = s.from(Program.class).where("airingId = " 
								+ mListNow.get(i).getId())
								.executeSingle();
						if(program != null)
							mProgram.add(program);
					}
				}
			}
			
			// run exits at once unless this flag is true, so setting it here lets the thread start
			// working with no further call.
			isRun = true;
		}
	}
	
	public void setIsRun(boolean run) {
		isRun = run;
	}
	
	public void deInit() {
		if(mListNow != null)
			mListNow.clear();
		mListNow = null;
		
		if(mProgram != null)
			mProgram.clear();
		mProgram = null;
		
		mListener = null;
	}
	
	@Override
	public void run() {
		while(isRun && !isInterrupted()){
			try{
				if(mProgram == null) {
					Log.e(TAG, "mProgram is NULL...");
					break;
				}
				
				// An empty list ends the thread for good; the list is never filled again later.
				if(mProgram.isEmpty())
					break;
				
				if(mProgram.size() > 0) {
					for(int i = 0; i < mProgram.size(); i++) {
						if(mProgram.get(i) == null) {
							Log.d(TAG, "program expired! GO refresh!");
							if(mListener != null) {
								mProgram.clear();
								mProgram = null;
								synchronized(GNAiringDownload.getInstance(mContext).getLock()) {
									mListener.onExpiredForFirstIndex();
								}
								Thread.currentThread().interrupt();
							}
							else
								Log.e(TAG, "mListener is NULL...");
							break;
						}
						// A missing end time gets onExpiredForFirstIndex, whereas a past end time
						// gets onExpired.
						if(mProgram.get(i).endTime == null) {
							Log.d(TAG, "program expired! GO refresh!");
							if(mListener != null) {
								mProgram.clear();
								mProgram = null;
								synchronized(GNAiringDownload.getInstance(mContext).getLock()) {
									mListener.onExpiredForFirstIndex();
								}
								Thread.currentThread().interrupt();
							}
							else
								Log.e(TAG, "mListener is NULL...");
							break;
						}
						
						// A program counts as ended when its endTime is below the current
						// DateUtils.utc() value.
						if(mProgram.get(i).endTime < DateUtils.utc()) {
							Log.d(TAG, "program expired! GO refresh!");
							if(mListener != null) {
								mProgram.clear();
								mProgram = null;
								synchronized(GNAiringDownload.getInstance(mContext).getLock()) {
									mListener.onExpired();
								}
								// If mListener is null, the list is kept and the same check runs
								// again after the next sleep.
								Thread.currentThread().interrupt();
							}
							else
								Log.e(TAG, "mListener is NULL...");
							break;
						}
					}
				}
				
				// After a self-interrupt this sleep throws at once, so the thread ends without
				// waiting the full second.
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
				Log.e(TAG, e.toString());
				
				// sleep clears the interrupt flag before throwing, and restoring it here makes the
				// isInterrupted check stop the loop.
				Thread.currentThread().interrupt();
			}
		}
	}
}
