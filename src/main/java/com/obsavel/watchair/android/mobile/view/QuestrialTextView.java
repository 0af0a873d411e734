/*
 * Routes each of the three TextView constructors through init, which swaps in the Questrial
 * typeface loaded from assets through MyFontUtils.
 */
package com.obsavel.watchair.android.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obsavel.watchair.android.mobile.utils.MyFontUtils;

/**
 * A TextView in the app font (Questrial), for layouts and code alike.
 */
public class QuestrialTextView extends TextView {

    public QuestrialTextView(Context context) {
        super(context);
        init(context);
    }

    public QuestrialTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QuestrialTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // isInEditMode is true in the layout editor's preview, where loading asset fonts is
        // skipped and the default typeface is drawn.
        if (isInEditMode()) {
            return;
        }
        // Applied after the superclass has read its attributes, so this font wins over one set in
        // XML.
        setTypeface(MyFontUtils.getQuestrialFont(context.getAssets()));
    }
}
