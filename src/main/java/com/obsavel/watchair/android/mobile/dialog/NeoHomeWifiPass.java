/*
 * Builds a dimmed form dialog whose callers fill in the title, reveal a password field and append
 * action buttons. The wpa checkbox shows or hides the user field row, and setPassword can add a
 * show-password toggle. Callers read the typed values through the QuestrialEditText references
 * that setPassword and setWPA return; the dialog itself dismisses only on a tap outside.
 */
package com.obsavel.watchair.android.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.view.QuestrialEditText;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;

public class NeoHomeWifiPass extends Dialog implements View.OnClickListener {

	private QuestrialTextView title = null;
	
	/**
	 * Row that addButton appends to, in call order.
	 */
	private LinearLayout buttons = null;

	public NeoHomeWifiPass(Activity context) {
		super(context, R.style.NeoDialog);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.7f; // dim 0~1f;
		getWindow().setAttributes(lp);
		
		setContentView(R.layout.dialog_home_wifi);
		
		View main = this.findViewById(R.id.main);
		main.setOnClickListener(this);
		findViewById(R.id.outside).setOnClickListener(this);

		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int sheetWidth = dm.widthPixels;

		int type = context.getResources().getConfiguration().orientation;

		if (type == Configuration.ORIENTATION_LANDSCAPE) {
			sheetWidth = sheetWidth - sheetWidth / 3;
		} else if (type == Configuration.ORIENTATION_PORTRAIT) {
			sheetWidth = sheetWidth - sheetWidth / 5;
		} else {
			sheetWidth = sheetWidth - sheetWidth / 5;
		}
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) main
				.getLayoutParams();
		layoutParams.width = sheetWidth;
		
		title = (QuestrialTextView) findViewById(R.id.enter_home_wifi);
		buttons = (LinearLayout) findViewById(R.id.buttons);
		
		// The wpa checkbox starts unchecked, and every toggle clears the user field, so switching
		// it off and on never keeps an earlier entry.
		final View user = findViewById(R.id.user_layout);
		final CheckBox checkBox = (CheckBox) findViewById(R.id.wpa);
		checkBox.setChecked(false);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(isChecked){
					user.setVisibility(View.VISIBLE);
					((QuestrialEditText)findViewById(R.id.user)).setText("");
				}else{
					user.setVisibility(View.GONE);
					((QuestrialEditText)findViewById(R.id.user)).setText("");
				}
			}
		});
	}
	
	/**
	 * String arguments bind to this overload rather than Dialog.setTitle(CharSequence), so the
	 * text goes to the layout's own title view.
	 */
	public void setTitle(String msg){
		title.setText(msg);
	}

	public void addButton(int id, View.OnClickListener listener) {
		addButton(getContext().getString(id), listener);
	}
		
	/**
	 * Makes the password field's parent row visible and returns the field. With wpa true it also
	 * shows the show-password row and wires its checkbox to switch between plain and masked text;
	 * each switch puts the cursor back at the end of the text.
	 */
	public QuestrialEditText setPassword(boolean wpa) {
		final QuestrialEditText input = (QuestrialEditText) findViewById(R.id.password);
		ViewGroup viewGroup = (ViewGroup) input.getParent();
		viewGroup.setVisibility(View.VISIBLE);
		if(wpa){
			findViewById(R.id.show_password).setVisibility(View.VISIBLE);
			CheckBox c = (CheckBox) findViewById(R.id.is_show_password);
	  	    c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					if (isChecked) {
						input.setInputType(InputType.TYPE_CLASS_TEXT);
						input.setSelection(input.getText().length());
					} else {
						input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						input.setSelection(input.getText().length());
					}
				}
			});
	  	    // Checked after the listener is attached, so if the box was unchecked the listener
	  	    // fires and the password starts out visible.
	  	    c.setChecked(true);
		}
		return input;
	}
	
	public QuestrialEditText setWPA(){
		return (QuestrialEditText) findViewById(R.id.user);
	}

	public void addButton(String title, View.OnClickListener listener) {
		
		// Inflated without a parent, so the root of neo_button gets its layout params from addView
		// rather than from its own layout attributes.
		View v = LayoutInflater.from(getContext()).inflate(R.layout.neo_button, null);
		QuestrialTextView button = (QuestrialTextView) v.findViewById(R.id.button);
		button.setText(title);
		button.setOnClickListener(listener);
		buttons.addView(v);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.outside) {
			dismiss();
		}
	}

}
