/*
 * Shows a dimmed, title-less dialog that lists discovered Bonjour services as tappable rows,
 * followed by one extra row for registering a new device. The constructor sets up the window and
 * sizes the main panel from the screen width and orientation. setBonjourItem rebuilds every row on
 * each call, tags each row with its service, and passes row clicks to the caller's listener. Only
 * a tap on the outside view closes the dialog.
 */
package com.obsavel.watchair.android.mobile.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.github.druk.rxdnssd.BonjourService;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public class NeoDialogHomeNetwork extends Dialog implements View.OnClickListener {
    private static final String TAG = "NeoDialogHomeNetwork";
    private LinearLayout mLayout = null;
    private Activity mActivity = null;
    public NeoDialogHomeNetwork(Activity context) {
        super(context, R.style.NeoDialog);
        mActivity = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.7f;
        getWindow().setAttributes(params);
        setContentView(R.layout.dialog_watchair);
        findViewById(R.id.outside).setOnClickListener(this);

        ((QuestrialTextView) findViewById(R.id.title)).setText(R.string.please_select_your_watch_air);
        mLayout = (LinearLayout) findViewById(R.id.layout);
        View main = findViewById(R.id.main);
        // Giving the main panel a listener makes it clickable, but onClick ignores its id, so
        // tapping the panel does nothing.
        main.setOnClickListener(this);


        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int mode = context.getResources().getConfiguration().orientation;

        // Integer division trims the width. A 1080 px portrait screen gives 1080 - 216 = 864. A
        // 1920 px landscape screen gives 1920 - 640 = 1280.
        if (mode == Configuration.ORIENTATION_LANDSCAPE) {
            width -= (width / 3);
        } else if (mode == Configuration.ORIENTATION_PORTRAIT) {
            width -= (width / 5);
        } else {
            width -= (width / 5);
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) main.getLayoutParams();
        lp.width = width;

    }

    /**
     * Clears the old rows, adds one row per service, then adds the register row. The caller's
     * listener tells rows apart by the R.id.id_object tag: a BonjourService for a device row, or
     * null for the register row.
     */
    public void setBonjourItem(ArrayList<BonjourService> bonjourItems, View.OnClickListener click) {
        mLayout.removeAllViews();
        QuestrialTextView tv;
        try {
            for (BonjourService item : bonjourItems) {
                LibDebug.e(TAG, "service found :: "+ item.getServiceName());
                tv = (QuestrialTextView) mActivity.getLayoutInflater().inflate(R.layout.item_watch_air_candidate, null);
                tv.setText(item.getServiceName().replace("WatchAir-", "") + " (" + item.getInet4Address().getHostAddress() + ")");
                tv.setTag(R.id.id_object, item);
                tv.setOnClickListener(click);
                mLayout.addView(tv);
            }
        } catch (ConcurrentModificationException e) {
            ThrowableExtension.printStackTrace(e);
        }
        // The register row is added even when the list is empty or the loop was cut short.
        tv = (QuestrialTextView) mActivity.getLayoutInflater().inflate(R.layout.item_watch_air_candidate, null);
        tv.setText(R.string.register_new_watchair);
        tv.setTag(R.id.id_object, null);
        tv.setOnClickListener(click);
        mLayout.addView(tv);

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.outside) {
            dismiss();
        }
    }
}
