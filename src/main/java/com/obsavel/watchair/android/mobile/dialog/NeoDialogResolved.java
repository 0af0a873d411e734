/*
 * Shows a dimmed dialog describing a clash between the Airing the user chose and an existing
 * XMLScheduleItem, with two choices passed back through OnSelectListener. The description is built
 * from the current airing's title and the program title parsed from the existing item's UserParams
 * JSON. Each choice calls the listener with both objects and then dismisses the dialog.
 */
package com.obsavel.watchair.android.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.gracenote.GNChannel;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;
import com.obsavel.watchair.android.mobile.xml.XMLScheduleItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NeoDialogResolved extends Dialog implements
		View.OnClickListener {

	/**
	 * Kept from the constructor so onClick can hand both objects to the listener unchanged.
	 */
	Airing mCurrent = null;
	XMLScheduleItem mExisting = null;
	OnSelectListener mListener = null;

	/**
	 * Receiver of the user's choice; each button tap calls exactly one of these methods.
	 */
	public interface OnSelectListener {
		void onPartiallyExecute(Airing current, XMLScheduleItem existing);

		void onFullyDelete(Airing current, XMLScheduleItem existing);
	}

	public NeoDialogResolved(Context context, Airing current,
			XMLScheduleItem excisting, OnSelectListener callback) {
		super(context, R.style.NeoDialog);
		mCurrent = current;
		mExisting = excisting;
		mListener = callback;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.7f; // dim 0~1f;
		getWindow().setAttributes(lp);

		setContentView(R.layout.dialog_resolved);
		// outside is registered here, but onClick has no branch for it, so tapping it leaves the
		// dialog open.
		findViewById(R.id.outside).setOnClickListener(this);

		findViewById(R.id.partially_execute).setOnClickListener(this);
		findViewById(R.id.fully_delete).setOnClickListener(this);

		QuestrialTextView text = (QuestrialTextView) this
				.findViewById(R.id.reserved);

		try {
			// UserParams must be a JSON array whose first element parses into a GNChannel with at
			// least one airing; a JSONException is printed and leaves the layout's default text in
			// place.
			JSONArray userparams = new JSONArray(excisting.UserParams);
			JSONObject json = userparams.getJSONObject(0);
			GNChannel channel = new GNChannel();
			channel.parse(json);
			String desc = String
					.format(context.getString(R.string.the_request_of_is_fully_reserved),
							current.title, channel.airings.get(0).program.title);

			text.setText(desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		View main = this.findViewById(R.id.main);

		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Width keeps 4/5 of the screen in portrait and 2/3 in landscape, so 1080 px in portrait
		// becomes 864 px.
		int sheetWidth = dm.widthPixels;
		int sheetHeight = dm.heightPixels;

		int type = context.getResources().getConfiguration().orientation;

		if (type == Configuration.ORIENTATION_LANDSCAPE) {
			sheetWidth = sheetWidth - sheetWidth / 3;
			sheetHeight = sheetHeight - sheetHeight / 9;
		} else if (type == Configuration.ORIENTATION_PORTRAIT) {
			sheetWidth = sheetWidth - sheetWidth / 5;
			sheetHeight = sheetHeight - sheetHeight / 7;
		} else {
			sheetWidth = sheetWidth - sheetWidth / 5;
			sheetHeight = sheetHeight - sheetHeight / 9;
		}

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) main
				.getLayoutParams();
		layoutParams.width = sheetWidth;
	}

	@Override
	public void onClick(View v) {
		// The listener runs before dismiss, so it is called while the dialog is still showing.
		if (v.getId() == R.id.fully_delete) {
			mListener.onFullyDelete(mCurrent, mExisting);
			dismiss();
		} else if (v.getId() == R.id.partially_execute) {
			mListener.onPartiallyExecute(mCurrent, mExisting);
			dismiss();
		}
	}
}
