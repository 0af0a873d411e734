/*
 * Shows the "cannot connect" warning as an Activity styled like a dialog, with the same look and
 * helpers as NeoDialog. onCreate makes the window transparent and dims what is behind it, sets the
 * layout, stores the application context, then calls init. init sizes the panel, binds the title,
 * description and button views, and fills them with a fixed warning. Its two buttons either close
 * the screen or open AConnect and close. The setters only reach their views after init has bound
 * the fields; before that, setTitle and setDesc do nothing.
 */
package com.obsavel.watchair.android.mobile.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

import com.activeandroid.Cache;
import com.obsavel.watchair.android.mobile.AConnect;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.view.QuestrialEditText;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;

/**
 * Activity that plays the part of NeoDialog, so it can be started with an Intent rather than built
 * and shown.
 */
public class NeoConnectDialog extends Activity implements View.OnClickListener {
	private QuestrialTextView title = null;

	private QuestrialTextView desc = null;

	private LinearLayout buttons = null;

	/**
	 * Application context, set in onCreate just before init; init reads the screen orientation
	 * from it.
	 */
	private Context context = null;

	/**
	 * Must run after setContentView, because every findViewById here depends on the inflated
	 * neo_connect_dialog layout.
	 */
	private void init() {

		View v = findViewById(R.id.main);
		if (v != null)
			v.setOnClickListener(this);

		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

		int width = dm.widthPixels;

		int orientation = context.getResources().getConfiguration().orientation;

		// The panel is narrowed to leave a margin: landscape keeps two thirds of the width, any
		// other orientation keeps four fifths. For example, 1080 px in portrait gives 1080 - 216 =
		// 864, and 1920 px in landscape gives 1920 - 640 = 1280.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			width -= width / 3;
		else if (orientation == Configuration.ORIENTATION_PORTRAIT)
			width -= width / 5;
		else
			width -= width / 5;

		// The cast needs the panel's parent to be a RelativeLayout; the new width is written into
		// the existing params object.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
		lp.width = width;

		// These three fields must be set before the setTitle, setDesc and addButton calls below,
		// or those calls find nothing to fill.
		title = (QuestrialTextView) findViewById(R.id.title);
		desc = (QuestrialTextView) findViewById(R.id.desc);
		buttons = (LinearLayout) findViewById(R.id.buttons);

		setTitle(R.string.warning);
		setDesc(R.string.can_not_connect_watch_air_desc);

		addButton(R.string.close, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Buttons appear in the order they are added, so Close comes before Connect.
		addButton(R.string.connect, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The Intent uses the context from ApplicationHelper, not this Activity.
				// FLAG_ACTIVITY_MULTIPLE_TASK goes with it, and the warning then finishes so it
				// does not stay under AConnect.
				startActivity(new Intent(ApplicationHelper.getInstance().getContext(), AConnect.class)
						.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
				finish();
			}
		});
	}

	public void setTitle(String title) {
		if (this.title != null) {
			this.title.setText(title);

		}
	}

	@Override
	public void setTitle(int title) {
		setTitle(Cache.getContext().getString(title));
	}

	public void setDesc(String desc) {
		if (this.desc != null) {
			// The description view is made visible here, which suggests it stays hidden until a
			// description is set.
			this.desc.setVisibility(View.VISIBLE);
			this.desc.setText(desc);
		}
	}

	public void setDesc(int desc) {
		setDesc(Cache.getContext().getString(desc));
	}

	public void addButton(int text, View.OnClickListener click) {
		addButton(Cache.getContext().getString(text), click);
	}

	public QuestrialEditText setInputMode() {
		return setInputMode(false);
	}

	/**
	 * Shows the input row by making the field's parent visible. With isShowPassword, it also shows
	 * a checkbox that switches between plain and masked text. Returns the field so the caller can
	 * read what was typed.
	 */
	public QuestrialEditText setInputMode(boolean isShowPassword) {
		final QuestrialEditText input = (QuestrialEditText) findViewById(R.id.input);
		ViewGroup vg = (ViewGroup) input.getParent();
		if (vg != null)
			vg.setVisibility(View.VISIBLE);

		if (isShowPassword) {
			findViewById(R.id.show_password).setVisibility(View.VISIBLE);
			CheckBox cb = (CheckBox) findViewById(R.id.is_show_password);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checked means plain TYPE_CLASS_TEXT and unchecked means the password
					// variation. After either change the caret is moved to the end of the text.
					if (isChecked) {
						if (input != null) {
							input.setInputType(InputType.TYPE_CLASS_TEXT);
							if (input.getText() != null)
								input.setSelection(input.getText().length());
						}
					}
					else {
						if (input != null) {
							input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							if (input.getText() != null)
								input.setSelection(input.getText().length());
						}
					}
				}
			});

			// Ticking the box after the listener is attached fires it once, so the field starts
			// out showing plain text.
			if (cb != null)
				cb.setChecked(true);
		}
		return input;
	}

	/**
	 * Reveals the "show again" row and returns its checkbox; the caller decides what its state
	 * means.
	 */
	public CheckBox setIsShowAgain() {
		findViewById(R.id.show_again).setVisibility(View.VISIBLE);
		return (CheckBox) findViewById(R.id.is_show_again);
	}

	public void addButton(String text, View.OnClickListener click) {
		// Each call inflates a new neo_button and appends it to the buttons row. Calling twice
		// with the same text gives two buttons.
		View view = LayoutInflater.from(Cache.getContext()).inflate(R.layout.neo_button, null);
		QuestrialTextView button = (QuestrialTextView) view.findViewById(R.id.button);

		if (button != null) {
			button.setText(text);
			button.setOnClickListener(click);
		}

		buttons.addView(view);
	}

	@Override
	public void onClick(View v) {
		// The panel branch is empty, so taps inside the panel are caught and do not close the
		// screen. A view with id outside finishes the Activity.
		if (v.getId() == R.id.main) {
		}
		else if (v.getId() == R.id.outside) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Asks the VM for a garbage collection before normal teardown.
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, which comes later in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// 0.7 is the dim strength, where 0.0 is no dimming and 1.0 is fully dark; the window
		// background itself is fully transparent.
		lp.dimAmount = 0.7f;
		getWindow().setAttributes(lp);

		setContentView(R.layout.neo_connect_dialog);
		context = getApplicationContext();
		init();
	}

}
