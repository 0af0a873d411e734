/*
 * Wraps a dimmed, untitled dialog showing the neo_loading layout; loadingDismiss closes it only
 * while it is showing and prints any IllegalArgumentException from dismiss, which Android throws
 * when the dialog's window is no longer attached.
 */
package com.obsavel.watchair.android.mobile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import com.obsavel.watchair.android.mobile.R;

public class NeoLoading extends Dialog {

	public NeoLoading(Context context) {
		super(context, R.style.NeoDialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.7f; // dim 0~1f;
		getWindow().setAttributes(lp);
		
		setContentView(R.layout.neo_loading);
	}
	
	public void loadingDismiss() {
		try {
			if (isShowing()) {
				dismiss();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
