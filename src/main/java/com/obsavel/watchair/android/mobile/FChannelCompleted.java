/*
 * Dialog shown once channel scanning is complete; it displays status text and reports user actions
 * to an IDialogInterface callback. onCreate sets the layout and runs init(), which binds the back
 * area and the next button. The next button starts invisible until setGoToNextVisible(true).
 * Lifecycle is mirrored to the callback: onStart reports ready, onStop reports destroy, and both
 * back routes call onDialogBackPressed.
 */
package com.obsavel.watchair.android.mobile;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.obsavel.watchair.android.mobile.view.QuestrialTextView;

public class FChannelCompleted extends Dialog implements View.OnClickListener {
	
	public static final String TAG = "FChannelCompleted";

	/** DO NOT MODIFY ************************************************************************/
	private IDialogInterface _cb = null;
	
	private Context mContext = null;
	/*****************************************************************************************/
	
	// layout
	private QuestrialTextView go_next_sec = null;
	private QuestrialTextView channel_info_downloading = null;
	private LinearLayout action_bar_back_press = null;

	public FChannelCompleted(Context context, IDialogInterface interface_callback) {
		super(context, R.style.NeoDialog);
		mContext = context;
		_cb = interface_callback;
	}
	
	/**
	 * Views are looked up only while their field is null, so calling this again rebinds listeners
	 * without fresh lookups.
	 */
	public void init() {
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		if(action_bar_back_press == null) {
			action_bar_back_press = (LinearLayout) findViewById(R.id.action_bar_back_press);
		}
		
		if(go_next_sec == null) {
			go_next_sec = (QuestrialTextView) findViewById(R.id.go_next_sec);
		}
		
		if (channel_info_downloading == null){
			channel_info_downloading = (QuestrialTextView)findViewById(R.id.channel_info_downloading);
		}

		if(action_bar_back_press != null) {
			action_bar_back_press.setOnClickListener(this);
		}
		
		if(go_next_sec != null) {
			go_next_sec.setOnClickListener(this);
			// INVISIBLE keeps the button's layout space, so showing it later does not shift the
			// other views.
			go_next_sec.setVisibility(View.INVISIBLE);
		}	
	}
	
	/**
	 * After this the callback is null, so clicks, back presses and lifecycle events are no longer
	 * reported, and the text setters do nothing.
	 */
	public void deInit() {
		go_next_sec = null;
		channel_info_downloading = null;
		action_bar_back_press = null;
		_cb = null;
		mContext = null;
	}

	/**
	 * Does nothing before init() has found the view, that is, before onCreate has run.
	 */
	public void setChannelInfoStatusTxt(String msg) {
		if (channel_info_downloading != null){
			channel_info_downloading.setText(msg);
		}
	}
	
	public void setGoToNextVisible(boolean visible) {
		if(go_next_sec != null) {
			if(visible)	go_next_sec.setVisibility(View.VISIBLE);
			else go_next_sec.setVisibility(View.INVISIBLE);
		}
		
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		Log.i(TAG, "onClick(), [id:"+id+"]");

		switch (id) {
			case R.id.action_bar_back_press:
				if (_cb != null) { _cb.onDialogBackPressed(); }
				break;
	        	
			case R.id.go_next_sec:
				// The callback receives the fixed code 2 for this button.
				if (_cb != null) { _cb.onDialogBtnEvent(2); }
				break;

			default:
				break;
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.f_scanned_channel_completed);

		init();
	}

	@Override
	public void dismiss() {
		Log.i(TAG, "dismiss()");
		super.dismiss();
	}

	@Override
	public void onStart() {
		Log.i(TAG, "onStart()");
		// The callback hears about readiness before the base class starts the dialog.
		if (_cb != null) { _cb.onDialogReady(); } 
		super.onStart();
	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop()");
		if (_cb != null) { _cb.onDialogDestroy(); }
		super.onStop();
	}

	@Override
	public void cancel() {
		Log.i(TAG, "cancel()");
		super.cancel();
	}

	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed()");
		if (_cb != null) { _cb.onDialogBackPressed(); }
	}

	@Override
	public void create() {
		Log.i(TAG, "create()");
		super.create();
	}

	@Override
	public void show() {
		Log.i(TAG, "show()");
		super.show();
	}

	@Override
	public void hide() {
		Log.i(TAG, "hide()");
		super.hide();
	}
	
	
}
