/*
 * Builds a dimmed dialog that lets the user pick the postal code stored under
 * "current_postal_code" in MyPref. The constructor sizes the sheet to the screen and then calls
 * getPostalCode, which reverse-geocodes the stored "lat"/"lng" and fills mLayout with a button for
 * the first result's postal code. If that call reports anything but success, the list is replaced
 * by one button that opens showEnterZipCode, a second dialog for typing a code. Choosing or
 * entering a code writes it to MyPref and dismisses this dialog.
 */
package com.obsavel.watchair.android.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyToast;
import com.obsavel.watchair.android.mobile.view.QuestrialEditText;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class NeoDialogPostalCode extends Dialog implements View.OnClickListener{
	/**
	 * Return codes of getPostalCode; the constructor only tests for the success value, so the
	 * error and empty-result codes lead to the same manual-entry fallback.
	 */
	private final static int GET_POSTAL_CODE_API_ERROR = 1;
    private final static int GET_POSTAL_CODE_EMPTY_RESULT = 2;
    private final static int GET_POSTAL_CODE_SUCESS = 3;
    
	private final static String TAG = "NeoDialogPostalCode";
	
    /**
     * Holds the postal code buttons; each geocoded button carries its code as the view tag, which
     * the highlight loop reads back.
     */
    private LinearLayout mLayout = null;
	private Activity mActivity = null;
    
    public NeoDialogPostalCode(Activity context) {
		super(context,R.style.NeoDialog);
		mActivity = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.7f; // dim 0~1f; 
		getWindow().setAttributes(lp);
		
		setContentView(R.layout.dialog_postal_code);
		findViewById(R.id.outside).setOnClickListener(this);
		mLayout = (LinearLayout) findViewById(R.id.layout);
		
		findViewById(R.id.postal_code).setOnClickListener(this);
		
		// main is registered with this listener but onClick has no branch for it, so a tap on the
		// sheet does nothing.
		View main = findViewById(R.id.main);
		main.setOnClickListener(this);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// The sheet keeps 4/5 of the screen width in portrait and 2/3 in landscape: 1080 px minus
		// 1080/5 gives 864 px, and 1920 px minus 1920/3 gives 1280 px.
		int sheetWidth = dm.widthPixels;
		
		int type = context.getResources().getConfiguration().orientation;
		if(type == Configuration.ORIENTATION_LANDSCAPE){
			sheetWidth = sheetWidth - sheetWidth / 3;
		} else if(type == Configuration.ORIENTATION_PORTRAIT){
			sheetWidth = sheetWidth - sheetWidth / 5;
		} else {
			sheetWidth = sheetWidth - sheetWidth / 5;
		}
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) main.getLayoutParams();
		layoutParams.width = sheetWidth;
		
		// No postal code from the last known location: offer manual entry instead
		int postal_result = getPostalCode();
		if(postal_result != GET_POSTAL_CODE_SUCESS){
			LibDebug.e(TAG, "postal_result != GET_POSTAL_CODE_SUCESS");
			mLayout.removeAllViews();
			QuestrialTextView button = (QuestrialTextView) mActivity.getLayoutInflater().inflate(R.layout.item_postal_code, null);
			button.setText(R.string.enter_zip_code);
			
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showEnterZipCode();
				}
			});
			mLayout.addView(button);
		}
	}
    
	/**
	 * Clears the list first, so each call starts from an empty container; a null activity reports
	 * an API error before any preference or geocoder access.
	 */
	private int getPostalCode() {
		mLayout.removeAllViews();
		
		if(mActivity == null){
			return GET_POSTAL_CODE_API_ERROR;
		}
		
		// Missing coordinates default to 0, so the geocoder is then queried for 0,0 rather than
		// skipped.
		double lat = MyPref.getInstance(mActivity).getDouble("lat", 0d);
		double lng = MyPref.getInstance(mActivity).getDouble("lng", 0d);
		String current_postal_code = MyPref.getInstance(mActivity).getString("current_postal_code", "90001");
		
		Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
		List<Address> addresses = null;
		try {
			// Asks for up to 4 addresses but only the first is used; an IOException from the
			// geocoder maps to the API error code.
			addresses = geocoder.getFromLocation(lat, lng, 4);
		} catch (IOException e) {
			e.printStackTrace();
			return GET_POSTAL_CODE_API_ERROR;
		}
		if(addresses == null || addresses.size() == 0){
			return GET_POSTAL_CODE_EMPTY_RESULT;
		}
		
		// A null postal code adds no button and falls through to the success return with the list
		// left empty.
		String address_postal_code = addresses.get(0).getPostalCode();
		if(address_postal_code  != null){
			LibDebug.e(TAG, address_postal_code);
			
			QuestrialTextView button = (QuestrialTextView) mActivity.getLayoutInflater().inflate(R.layout.item_postal_code, null);
			button.setText(addresses.get(0).getPostalCode());
			button.setTag(addresses.get(0).getPostalCode());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String postal_code = (String)v.getTag();
					if(TextUtils.isEmpty(postal_code)){
						// An empty tag resets the stored code to the default string and leaves the
						// dialog open; only setZipcode dismisses it.
						MyPref.getInstance(mActivity).putString("current_postal_code", "90001");
					} else {
						setZipcode(postal_code);
					}
				}
			});
			mLayout.addView(button);
		}
		
		// Mark the entry matching the currently stored postal code
		for(int i = 0; i < mLayout.getChildCount(); i++){
			String postal_code = (String) mLayout.getChildAt(i).getTag();
			if(!TextUtils.isEmpty(postal_code) && current_postal_code.equals(postal_code)){
				mLayout.getChildAt(i).setPressed(true);
				break;
			}
		}
		return GET_POSTAL_CODE_SUCESS;
	}

	/**
	 * Stores a non-empty code and closes this dialog; an empty code only shows a toast, so nothing
	 * is written.
	 */
	private void setZipcode(String postal_code) {
		if(TextUtils.isEmpty(postal_code)){
			MyToast.show(mActivity, R.string.please_check_your_zip_code);
		}else{
			MyPref.getInstance(mActivity).putString("current_postal_code", postal_code);
			this.dismiss();
		}
	}

	private boolean isIn(String string) {
		for(int i = 0; i < mLayout.getChildCount(); i++){
			String postal_code = (String) mLayout.getChildAt(i).getTag();
			if(string.equals(postal_code)){
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.outside){
			this.dismiss();
		}else if(v.getId()==R.id.postal_code){
			showEnterZipCode();
		}
	}
	
	/**
	 * Opens a separate NeoDialog with a text field; OK stores the typed text as-is when it is
	 * non-empty and closes both dialogs, while Cancel closes only the input dialog.
	 */
	private void showEnterZipCode() {
		final NeoDialog dialog = new NeoDialog(getContext());
		dialog.setTitle(R.string.input_your_zip_code);
		final QuestrialEditText input = dialog.setInputMode();
		dialog.addButton(R.string.title_cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.addButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String postal_code = input.getText().toString();
				if(TextUtils.isEmpty(postal_code)){
					MyToast.show(getContext(), R.string.please_check_your_zip_code);
				}else{
					MyPref.getInstance(getContext()).putString("current_postal_code", postal_code);
					NeoDialogPostalCode.this.dismiss();
					dialog.dismiss();
				}
			}
		});
		// show can throw BadTokenException when the owning window is no longer valid; that and any
		// other exception are printed, and the input dialog does not appear.
		try{
			dialog.show();
		} catch (WindowManager.BadTokenException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
