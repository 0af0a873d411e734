/*
 * Keeps a home-network running marker file in step with the screen: when the screen turns off the
 * receiver writes "1" to the file, and when it turns on it deletes the file. Both branches read
 * the file first, and a first line of "2" leaves it untouched. If the file cannot be read, screen
 * off still writes it, while screen on does nothing.
 */
package com.obsavel.watchair.android.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.LibFileIO;

public class ScreenReceiver extends BroadcastReceiver{
	private static final String TAG = "ScreenReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) { 
			
			LibDebug.e(TAG, "====== Intent.ACTION_SCREEN_OFF ======");
			
			String[] data = LibFileIO.readLineFile(LibFileIO.getHomeNetworkRunningFilePath(context));
			
			if (data != null) {
				if (!data[0].equals("2")) {
					setFile(ApplicationHelper.getInstance().getContext());
				}
			} else {
				setFile(ApplicationHelper.getInstance().getContext());
			}

		}else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) { 
			
			LibDebug.e(TAG, "====== Intent.ACTION_SCREEN_ON ======");
			
			String[] data = LibFileIO.readLineFile(LibFileIO.getHomeNetworkRunningFilePath(context));
			
			if (data != null) {
				if (!data[0].equals("2")) {
					deleteFile(ApplicationHelper.getInstance().getContext());
				}
			}
		}
	}
	
	/**
	 * Overwrites the marker with "1" (append is false) and returns LibFileIO.write's result, or -1
	 * when context is null.
	 */
	public int setFile(Context context) {
		int ret = -1;
		if (context == null) {
			LibDebug.e(TAG, "setFile(), context is null...");
			return ret;
		}

		String line = "1";

		if (null != line && line.length() > 0) {

			LibDebug.d(TAG, "setFile(), line : [" + line + "]");
			ret = LibFileIO.write(LibFileIO.getHomeNetworkRunningFilePath(context), line, false);
		} else {
			if (LibFileIO.isFileExist(LibFileIO.getHomeNetworkRunningFilePath(context))) {
				LibDebug.e(TAG, "setFile(), remove file...");
				LibFileIO.deleteFile(LibFileIO.getHomeNetworkRunningFilePath(context));
			}
		}

		return ret;
	}
	
	/**
	 * Checks that the file exists before deleting, so calling this when there is no marker file
	 * does nothing.
	 */
	public void deleteFile(Context context) {
		if (LibFileIO.isFileExist(LibFileIO.getHomeNetworkRunningFilePath(context))) {
			LibDebug.e(TAG, "setFile(), remove file...");
			LibFileIO.deleteFile(LibFileIO.getHomeNetworkRunningFilePath(context));
		}
	}
}
