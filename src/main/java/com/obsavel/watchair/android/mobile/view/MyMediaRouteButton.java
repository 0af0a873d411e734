/*
 * A media route button that swaps the stock route indicator for the dummy_trans drawable and uses
 * the cast_connected background instead. Every constructor passes to the superclass and then calls
 * init(). init() also gives the button square LinearLayout parameters whose side is the banner
 * icon dimension after conversion by DisplayUtils.pxFromDp.
 */
package com.obsavel.watchair.android.mobile.view;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.utils.DisplayUtils;

public class MyMediaRouteButton extends MediaRouteButton {

    public MyMediaRouteButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public MyMediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public MyMediaRouteButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
    	setRemoteIndicatorDrawable(getResources().getDrawable(R.drawable.dummy_trans));
    	setBackgroundResource(R.drawable.cast_connected);
    	// Width and height start at 0 and are both replaced by h below.
    	LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, 0);
    	int h = DisplayUtils.pxFromDp(getContext(),getResources().getDimension(R.dimen.banner_ic_size));
    	param.height = h;
    	param.width = h;
    	setLayoutParams(param);
    }
}
