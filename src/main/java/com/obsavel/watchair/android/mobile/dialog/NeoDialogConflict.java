/*
 * Asks the user to choose between a new recording request and an existing scheduled one whose time
 * overlaps it. The constructor builds the whole dialog: it names both programs, puts their titles
 * on the two choice buttons, and shows the overlap in whole minutes. The existing program's title
 * is taken from JSON stored in the schedule item's UserParams. A click on either choice passes the
 * same current/existing pair to the OnSelectListener and then dismisses the dialog.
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

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.gracenote.GNChannel;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.LogFunc;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;
import com.obsavel.watchair.android.mobile.xml.XMLScheduleItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NeoDialogConflict extends Dialog implements View.OnClickListener {
	QuestrialTextView mCurrentButton = null;

	QuestrialTextView mExistingButton = null;

	QuestrialTextView mExistingRequest = null;

	QuestrialTextView mCurrentRequest = null;

	Airing mCurrent = null;

	XMLScheduleItem mExisting = null;

	OnSelectListener mListener = null;

	/**
	 * Callback for the user's choice; both methods receive the same two objects that were passed
	 * to the constructor.
	 */
	public static interface OnSelectListener {
		public void onSelectCurrent(Airing current, XMLScheduleItem existing);

		public void onSelectExisting(Airing current, XMLScheduleItem existing);
	}

	/**
	 * The listener must not be null, because onClick calls it without a check.
	 */
	public NeoDialogConflict(final Context bContext, Airing current, XMLScheduleItem existing, OnSelectListener l) {
		super(bContext, R.style.NeoDialog);
		mListener = l;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mCurrent = current;
		mExisting = existing;
		getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.7f;
		getWindow().setAttributes(lp);

		setContentView(R.layout.dialog_confilct);
		findViewById(R.id.outside).setOnClickListener(this);

		mCurrentButton = (QuestrialTextView) findViewById(R.id.current);
		mExistingButton = (QuestrialTextView) findViewById(R.id.existing);

		mCurrentButton.setOnClickListener(this);
		mExistingButton.setOnClickListener(this);

		// The current request is described by the Airing's title field.
		String currentDesc = String.format(bContext.getString(R.string.the_current_request_of), current.title);

		mCurrentRequest = (QuestrialTextView) findViewById(R.id.current_request);
		mExistingRequest = (QuestrialTextView) findViewById(R.id.existing_request);

		mCurrentRequest.setText(currentDesc);

		try {
			// UserParams holds a JSON array. Its first element is parsed as a GNChannel, and that
			// channel's first airing supplies the existing program's title.
			JSONArray jArr = new JSONArray(existing.UserParams);
			JSONObject jObj = jArr.getJSONObject(0);
			GNChannel channel = new GNChannel();
			channel.parse(jObj);

			String existingDesc = String.format(bContext.getString(R.string.the_existing_request_of),
					channel.airings.get(0).program.title);
			mExistingRequest.setText(existingDesc);
			mCurrentButton.setText(current.title);
			mExistingButton.setText(channel.airings.get(0).program.title);

			QuestrialTextView conflict_between = (QuestrialTextView) findViewById(R.id.conflict_between);

			// The existing item's start and stop times are strings in seconds and are converted to
			// milliseconds here, to match current.startTime and endTime, which are logged as
			// milliseconds.
			long b_s = Long.parseLong(existing.StartUTCTime);
			long b_e = Long.parseLong(existing.StopUTCTime);

			b_s *= 1000L;
			b_e *= 1000L;

			LogFunc.e("NAME A : " + channel.airings.get(0).program.title);
			LogFunc.e("NAME A start : " + DateUtils.msToDate(b_s) + "  end :" + DateUtils.msToDate(b_e));

			LogFunc.e("NAME B : " + current.title);
			LogFunc.e("NAME B start : " + DateUtils.msToDate(current.startTime.longValue()) + "  end :"
					+ DateUtils.msToDate(current.endTime.longValue()));

			// The value returned for the two intervals is in milliseconds. It is divided by 1000
			// and then by 60 using integer division, so the label shows whole minutes, rounded
			// down. For example, 1,830,000 ms becomes 1830 s and then "30".
			long time = DateUtils.getBetween(b_s, b_e, current.startTime, current.endTime);

			LogFunc.e("A between : " + time);

			time /= 1000L;
			LogFunc.e("B between : " + time);

			String desc = String.format(bContext.getString(R.string.a_mins_long_conflict_between), "" + (time / 60));

			conflict_between.setText(desc);

		} catch (JSONException e) {
			ThrowableExtension.printStackTrace(e);
		}

		View v = findViewById(R.id.main);

		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

		int width = dm.widthPixels;
		int height = dm.heightPixels;

		int orientation = bContext.getResources().getConfiguration().orientation;

		// Only the width is applied to the panel: two thirds of the screen in landscape, four
		// fifths otherwise.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			width -= width / 3;
			height -= height / 9;
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			width -= width / 5;

			height -= height / 7;
		} else {
			width -= width / 5;
			height -= height / 9;
		}

		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) v.getLayoutParams();
		lp2.width = width;

	}

	@Override
	public void onClick(View v) {
		// The listener is called before dismiss, so it runs while the dialog is still showing.
		if (v.getId() == R.id.current) {
			mListener.onSelectCurrent(mCurrent, mExisting);
			dismiss();
		} else if (v.getId() == R.id.existing) {
			mListener.onSelectExisting(mCurrent, mExisting);
			dismiss();
		}
	}

}
