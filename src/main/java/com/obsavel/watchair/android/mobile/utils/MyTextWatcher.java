/*
 * Shows a warning toast whenever the text being edited encodes to more bytes than a set limit. It
 * only warns and does not trim or block the input.
 */
package com.obsavel.watchair.android.mobile.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import com.obsavel.watchair.android.mobile.R;

public class MyTextWatcher implements TextWatcher {

    private Context context = null;
    /**
     * The default of 20 is always replaced by the constructor argument.
     */
    private int maxByte = 20;

    public MyTextWatcher(Context context, int maxByte) {
        this.context = context;
        this.maxByte = maxByte;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // getBytes uses the platform charset, which is UTF-8 on Android, so one Korean syllable
        // counts 3 bytes; with maxByte 20, seven of them (21 bytes) trigger the toast on every
        // further change.
        int byteCount = s.toString().getBytes().length;
        if (byteCount > maxByte) {
            MyToast.show(context, context.getString(R.string.please_check_your_nick_name_desc));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
