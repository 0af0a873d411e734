/*
 * Shows a dimmed dialog asking the user to choose between the current Airing and an existing
 * XMLScheduleItem that clash, and reports the choice through OnSelectListener. The text names the
 * existing item's profile and the program title parsed from its UserParams JSON, with "-" for any
 * part that cannot be filled. Each of the two buttons calls one listener method with both objects
 * and then dismisses the dialog.
 */
package com.obsavel.watchair.android.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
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

public class NeoNewConflict extends Dialog implements View.OnClickListener {
	QuestrialTextView mDesc = null;
	Airing mCurrent = null;
	XMLScheduleItem mExisting = null;
	OnSelectListener mListener = null;

	public interface OnSelectListener {
		void onSelectCurrent(Airing current, XMLScheduleItem existing);

		void onSelectExisting(Airing current, XMLScheduleItem existing);
	}

	public NeoNewConflict(Context context, Airing current,
			XMLScheduleItem existing, OnSelectListener listener) {
		super(context, R.style.NeoDialog);
		mListener = listener;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mCurrent = current;
		mExisting = existing;
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.7f; // dim 0~1f;
		getWindow().setAttributes(lp);
		
		setContentView(R.layout.dialog_new_confilct);
		findViewById(R.id.outside).setOnClickListener(this);

		findViewById(R.id.the_previous_one).setOnClickListener(this);
		findViewById(R.id.my_request).setOnClickListener(this);

		// UserParams must be a JSON array whose first element is a channel object; a JSONException
		// skips the text update, so the layout's default text stays.
		try {
			JSONArray userparams = new JSONArray(existing.UserParams);
			JSONObject json = userparams.getJSONObject(0);
			GNChannel channel = new GNChannel();
			channel.parse(json);
			// Placeholder text with "-" in both slots, kept when the parsed channel has no airings
			// or its first airing has no program.
			String existing_desc = String.format(context.getString(R.string.resolving_conflict_desc),"-","-");
			if(channel != null && channel.airings != null && !channel.airings.isEmpty() && channel.airings.get(0).program != null){
				// A null or empty UserProfile is shown as "-"; in this branch the second slot
				// always takes the first airing's program title.
				if(TextUtils.isEmpty(existing.UserProfile)){
					existing_desc = String.format(context.getString(R.string.resolving_conflict_desc), "-", channel.airings.get(0).program.title);
				}else{
					existing_desc = String.format(context.getString(R.string.resolving_conflict_desc), existing.UserProfile, channel.airings.get(0).program.title);
				}
			}
			QuestrialTextView textView = (QuestrialTextView) findViewById(R.id.resolving_conflict_desc);
			textView.setText(existing_desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		View main = this.findViewById(R.id.main);

		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

		int sheetWidth = dm.widthPixels;
		int sheetHeight = dm.heightPixels;

		int type = context.getResources().getConfiguration().orientation;

		// In landscape, 1920 px keeps 1920 - 640 = 1280 px for the sheet width.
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

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) main.getLayoutParams();
		layoutParams.width = sheetWidth;
	}

	@Override
	public void onClick(View v) {
		// the_previous_one reports onSelectCurrent and my_request reports onSelectExisting;
		// outside is registered but has no branch here, so tapping it does not dismiss.
		if (v.getId() == R.id.the_previous_one) {
			mListener.onSelectCurrent(mCurrent, mExisting);
			dismiss();
		} else if (v.getId() == R.id.my_request) {
			mListener.onSelectExisting(mCurrent, mExisting);
			dismiss();
		}
	}
}
