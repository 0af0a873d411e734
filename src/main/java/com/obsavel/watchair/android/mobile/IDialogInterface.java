/*
 * Declares the callbacks a dialog reports through, with button event codes 1 to 4 passed to
 * onDialogBtnEvent; every callback returns an int.
 */
package com.obsavel.watchair.android.mobile;

public interface IDialogInterface {	
	public static final int BTN_EVENT_CANCEL = 0x01;
	public static final int BTN_EVENT_COMPLETE = 0x02;
	public static final int BTN_EVENT_OK = 0x03;
	public static final int BTN_EVENT_RETRY = 0x04;
	
	public int onDialogResult(int resultCode);
	public int onDialogBackPressed();
	public int onDialogBtnEvent(int btnEvent);
	public int onDialogCancelPressed();
	
	public int onDialogReady();
	public int onDialogDestroy();
}
