/*
 * Builds a reusable modal dialog with a title, an optional description, an optional text input
 * with a show-password toggle, an optional "show again" checkbox, and a row of buttons the caller
 * adds. All window setup, panel sizing and view binding happen in the constructor, so the setters
 * and addButton can be used right after construction and before show. Callers chain these calls
 * and then show the dialog; NeoDialogEditProfile does this for its validation messages. Tapping
 * the view with id outside dismisses it.
 */
package com.obsavel.watchair.android.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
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

/**
 * Plain Dialog version of the same layout that NeoConnectDialog hosts as an Activity.
 */
public class NeoDialog extends Dialog implements View.OnClickListener {
	private QuestrialTextView title = null;

	private QuestrialTextView desc = null;

	private LinearLayout buttons = null;

	/**
	 * Window features and flags are set before setContentView, which requestWindowFeature
	 * requires.
	 */
	public NeoDialog(final Context bContext) {
		super(bContext, R.style.NeoDialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.7f;
		getWindow().setAttributes(lp);

		setContentView(R.layout.neo_dialog);

		View v = findViewById(R.id.main);
		if (v != null)
			v.setOnClickListener(this);

		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

		int width = dm.widthPixels;

		int orientation = bContext.getResources().getConfiguration().orientation;

		// Panel width is reduced by a third in landscape and by a fifth otherwise. For example, a
		// 720 px portrait screen gives 720 - 144 = 576.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			width -= width / 3;
		else if (orientation == Configuration.ORIENTATION_PORTRAIT)
			width -= width / 5;
		else
			width -= width / 5;

		// The cast needs the panel's parent to be a RelativeLayout.
		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) v.getLayoutParams();
		lp2.width = width;

		// Binding these views last lets the public setters work as soon as the constructor
		// returns.
		title = (QuestrialTextView) findViewById(R.id.title);
		desc = (QuestrialTextView) findViewById(R.id.desc);
		buttons = (LinearLayout) findViewById(R.id.buttons);
	}

	public void setTitle(String title) {
		if (this.title != null) {
			this.title.setText(title);

		}
	}

	@Override
	public void setTitle(int title) {
		setTitle(getContext().getString(title));
	}

	/**
	 * Also makes the description view visible, so a dialog with no setDesc call shows only the
	 * title and buttons.
	 */
	public void setDesc(String desc) {
		if (this.desc != null) {
			this.desc.setVisibility(View.VISIBLE);
			this.desc.setText(desc);
		}
	}

	public void setDesc(int desc) {
		setDesc(getContext().getString(desc));
	}

	public void addButton(int text, View.OnClickListener click) {
		addButton(getContext().getString(text), click);
	}

	public QuestrialEditText setInputMode() {
		return setInputMode(false);
	}

	/**
	 * Shows the input row through the field's parent. With isShowPassword, a checkbox switches the
	 * field between plain text and password masking, keeping the caret at the end. The box is
	 * ticked at the end, which fires the listener, so the text starts visible.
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

			if (cb != null)
				cb.setChecked(true);
		}
		return input;
	}

	/**
	 * Reveals the "show again" row; the caller reads the returned checkbox when the dialog closes.
	 */
	public CheckBox setIsShowAgain() {
		findViewById(R.id.show_again).setVisibility(View.VISIBLE);
		return (CheckBox) findViewById(R.id.is_show_again);
	}

	/**
	 * Each call inflates a fresh neo_button into the buttons row, so buttons appear in the order
	 * they were added.
	 */
	public void addButton(String text, View.OnClickListener click) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.neo_button, null);
		QuestrialTextView button = (QuestrialTextView) view.findViewById(R.id.button);

		if (button != null) {
			button.setText(text);
			button.setOnClickListener(click);
		}

		buttons.addView(view);
	}

	@Override
	public void onClick(View v) {
		// The empty panel branch stops taps inside the panel from closing the dialog.
		if (v.getId() == R.id.main) {
		}
		else if (v.getId() == R.id.outside) {
			dismiss();
		}
	}

}
