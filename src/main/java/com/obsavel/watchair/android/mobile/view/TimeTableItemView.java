/*
 * A TextView preset for time table entries: every constructor routes to init, which applies the
 * Questrial font and black 11 sp text, centred vertically on the bg_1 colour, with a fixed
 * LinearLayout size of 90 by 16 dp converted to pixels.
 */
package com.obsavel.watchair.android.mobile.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.utils.DisplayUtils;
import com.obsavel.watchair.android.mobile.utils.MyFontUtils;

public class TimeTableItemView extends TextView {

    public TimeTableItemView(Context context) {
        super(context);
        init(context,null,0);
    }

    public TimeTableItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs,0);
    }

    public TimeTableItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context,attrs,defStyle);
    }

    /**
     * Runs after the superclass constructor has applied any XML attributes, so these values
     * replace the font, colours, size and gravity given there.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        Typeface font = MyFontUtils.getQuestrialFont(context.getAssets());
        setTypeface(font);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextColor(Color.BLACK);
        setTextSize(11);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bg_1));
        int width = DisplayUtils.pxFromDp(getContext(), 90.0f);
        int height = DisplayUtils.pxFromDp(getContext(), 16.0f);
        // The params are typed for a LinearLayout parent; a parent that adds the view with its own
        // params replaces this size.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, height);
        setLayoutParams(p);
    }
}
