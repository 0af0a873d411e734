/*
 * Shows one Channel as a fixed-size, centered label. Every constructor passes through init, which
 * sets the font, colors and a 72 by 36 dp size, and setItem stores the channel and writes its
 * number and call sign as the text.
 */
package com.obsavel.watchair.android.mobile.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.db.Channel;
import com.obsavel.watchair.android.mobile.utils.DisplayUtils;
import com.obsavel.watchair.android.mobile.utils.MyFontUtils;

public class ChannelItemView extends TextView {
    /**
     * The last Channel given to setItem, returned by getItem; it is null until setItem is called.
     */
    private Channel mItem;

    public ChannelItemView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ChannelItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ChannelItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * attrs and defStyle are not read. The dp sizes become pixels through DisplayUtils and are set
     * as LinearLayout.LayoutParams.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        Typeface font = MyFontUtils.getQuestrialFont(context.getAssets());
        setTypeface(font);
        setGravity(Gravity.CENTER);
        setTextColor(Color.parseColor("#32b4b4"));
        setBackgroundColor(ContextCompat.getColor(context, R.color.channel_back));

        int width = DisplayUtils.pxFromDp(getContext(), 72);
        int height = DisplayUtils.pxFromDp(getContext(), 36);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, height);
        setLayoutParams(p);
    }

    public Channel getItem() {
        return mItem;
    }

    /**
     * item must not be null, as its fields are read directly. Major "7", minor "1" and call sign
     * "KXXX" give "7-1" above "KXXX". Minor is dropped when major is empty, a call sign alone
     * gives text that starts with a line break, and all three empty give Unknown.
     */
    public void setItem(Channel item) {
        mItem = item;

        StringBuffer sb = new StringBuffer();
        if (!TextUtils.isEmpty(item.major_channel)) {
            sb.append(item.major_channel);
            if (!TextUtils.isEmpty(item.minor_channel)) {
                sb.append("-");
                sb.append(item.minor_channel);
            }
        }

        if (!TextUtils.isEmpty(item.callSign)) {
            sb.append("\n");
            sb.append(item.callSign);
        }

        if (TextUtils.isEmpty(sb.toString())) {
            setText("Unknown");
        } else {
            setText(sb.toString());
        }
    }
}
