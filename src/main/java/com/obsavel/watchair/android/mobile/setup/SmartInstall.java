/*
 * Builds the first smart-installation page from the install_smart_1 layout. The ready button calls
 * onPositive on the shared StatusChangeListener. The video button opens ADemoPlayer with a fixed
 * video address in the "path" extra and prints the stack trace if no activity can take it. Nothing
 * in this class calls onNegative.
 */
package com.obsavel.watchair.android.mobile.setup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import com.obsavel.watchair.android.mobile.ADemoPlayer;
import com.obsavel.watchair.android.mobile.R;

public class SmartInstall extends SetupBase implements View.OnClickListener {

    private View mView = null;
    private StatusChangeListener mListener = null;

    public SmartInstall(Activity activity, StatusChangeListener listener) {
        super(activity);
        mListener = listener;

        mView = activity.getLayoutInflater().inflate(R.layout.install_smart_1, null);

        mView.findViewById(R.id.ready).setOnClickListener(this);
        mView.findViewById(R.id.play_video).setOnClickListener(this);
    }

    public View getView() {
        return mView;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ready) {
            mListener.onPositive();
        } else if (v.getId() == R.id.play_video) {
            try {
                Intent i = new Intent(v.getContext(), ADemoPlayer.class);
                i.putExtra("path", "http://cdn.example/usr/videos/how_to_smart_installation.mp4");
                v.getContext().startActivity(i);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
