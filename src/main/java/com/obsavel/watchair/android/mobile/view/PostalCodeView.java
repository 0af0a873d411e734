/*
 * A TextView styled once at construction. Every constructor calls init(), which applies the
 * Questrial font from MyFontUtils and sets black, single-line, 14sp text centred vertically. It
 * also applies the main menu background and 2 dp of horizontal padding converted to pixels. Layout
 * attributes and the style argument reach only the superclass, and init() does not read them.
 */
package com.obsavel.watchair.android.mobile.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.utils.DisplayUtils;
import com.obsavel.watchair.android.mobile.utils.MyFontUtils;

public class PostalCodeView extends TextView {
	private long mCurrentTime = 0;
	
	public PostalCodeView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public PostalCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PostalCodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
		Typeface font = MyFontUtils.getQuestrialFont(context.getAssets());
		setTypeface(font);
		setGravity(Gravity.CENTER_VERTICAL);
		setTextColor(Color.BLACK);
		setSingleLine();
		setTextSize(14);
		setBackgroundResource(R.drawable.main_menu_background);
		int p = DisplayUtils.pxFromDp(getContext(), 2);
		setPadding(p, 0, p, 0);
    }
    
}
