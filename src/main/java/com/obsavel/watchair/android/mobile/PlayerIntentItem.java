/*
 * Wraps the player request code carried in an Intent extra, with constants for the request and
 * result codes.
 */
package com.obsavel.watchair.android.mobile;

import android.content.Intent;

public class PlayerIntentItem {
	public static final String TAG = "PlayerIntentItem";
	
	public static final String PLAYER_REQUEST_INTENT = "PLAYER_REQUEST_INTENT";

	public static final int PLAYER_REQUEST_CODE_FROM_NONE = 0;
	public static final int PLAYER_REQUEST_CODE_START_LIVE = 1;
	public static final int PLAYER_REQUEST_CODE_START_RECORDING = 2;

	public static final String PLAYER_RESULT_SERVICE_ID_INTENT = "PLAYER_RESULT_SERVICE_ID_INTENT";
	
	/**
	 * Result codes start at 3, after the request codes 0 to 2.
	 */
	public static final int PLAYER_RESULT_CODE_CONT_NOT_CONNECT = 3;
	public static final int PLAYER_RESULT_CODE_SERVICE_ID_NULL = 4;
	public static final int PLAYER_RESULT_CODE_CHANNEL_DOWNLOAD = 5;

	private int requestCode = 0;
	
	public PlayerIntentItem() {
		
	}
	
	public PlayerIntentItem(int requestCode) {
		this.requestCode = requestCode;
	}
	
	public static final PlayerIntentItem make(Intent intent) {
		// A null intent yields null; otherwise an absent extra gives request code 0,
		// PLAYER_REQUEST_CODE_FROM_NONE.
		PlayerIntentItem object = intent == null ? null : new PlayerIntentItem();
		
		if(object != null)
			object.setRequestCode(intent.getIntExtra(PLAYER_REQUEST_INTENT, 0));
		
		return object;
	}
	
	/**
	 * Static shortcut that returns the same code without creating an item; a null intent gives 0.
	 */
	public static final int getRequestCode(Intent intent) {
		return intent == null ? 0 : intent.getIntExtra(PLAYER_REQUEST_INTENT, 0);
	}
	
	public int getRequestCode() {
		return this.requestCode;
	}
	
	public void setRequestCode(int code) {
		this.requestCode = code;
	}
}
