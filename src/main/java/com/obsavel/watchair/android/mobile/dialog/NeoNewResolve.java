/*
 * Shows a dimmed, untitled notice whose message is the request_cancellation_desc string formatted
 * with the given who value; the ok button is its only action and just dismisses the dialog. The
 * sheet width is scaled to the screen by the same orientation rule as the other dialogs.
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
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;

public class NeoNewResolve extends Dialog implements View.OnClickListener {
	public NeoNewResolve(Context context, String who) {
		super(context, R.style.NeoDialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.7f; // dim 0~1f;
		getWindow().setAttributes(lp);
		
		setContentView(R.layout.dialog_request_cancel);
		
		findViewById(R.id.ok).setOnClickListener(this);
		
		QuestrialTextView text = (QuestrialTextView) this.findViewById(R.id.request_cancellation_desc);
		// The string resource must hold a format slot for who; String.format throws if the pattern
		// needs more arguments than this one.
		text.setText(String.format(context.getString(R.string.request_cancellation_desc), who));
		
		View main = this.findViewById(R.id.main);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int sheetWidth = dm.widthPixels;
		int sheetHeight = dm.heightPixels;

		int type = context.getResources().getConfiguration().orientation;

		// Portrait keeps 4/5 of the width, so 1080 px gives 864 px; landscape keeps 2/3.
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
		// No other view is registered, so among the dialog's own views only ok closes it.
		if(v.getId() == R.id.ok){
			dismiss();
		}
	}
}
