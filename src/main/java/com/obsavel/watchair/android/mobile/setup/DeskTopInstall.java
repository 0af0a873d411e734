/*
 * Builds the desktop-installation setup page from the install_desktop layout and routes its two
 * buttons. The installed button reports to the listener passed in. The video button opens
 * ADemoPlayer with a fixed video address in the "path" extra. Callers take the inflated page from
 * getView and place it themselves.
 */
package com.obsavel.watchair.android.mobile.setup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

import com.obsavel.watchair.android.mobile.ADemoPlayer;
import com.obsavel.watchair.android.mobile.R;

public class DeskTopInstall extends SetupBase implements View.OnClickListener {

    public interface DesktopInstallStatusChangeListener {
        public void onInstalled();
        public void onWrong();
    }

    private View mView = null;
    private DesktopInstallStatusChangeListener mListener = null;

    public DeskTopInstall(Activity activity, DesktopInstallStatusChangeListener listener) {
        super(activity);
        mListener = listener;

        // Inflated with a null parent, so the view is not attached anywhere until the caller adds
        // what getView returns.
        mView = activity.getLayoutInflater().inflate(R.layout.install_desktop, null);

        mView.findViewById(R.id.installed).setOnClickListener(this);
        mView.findViewById(R.id.play_video).setOnClickListener(this);
    }

    public View getView() {
        return mView;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.installed) {
            mListener.onInstalled();
        } else if(v.getId() == R.id.play_video) {
            try {
                Intent i = new Intent(v.getContext(), ADemoPlayer.class);
                i.putExtra("path", "http://cdn.example/usr/videos/how_to_desktop_installation.mp4");
                v.getContext().startActivity(i);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
