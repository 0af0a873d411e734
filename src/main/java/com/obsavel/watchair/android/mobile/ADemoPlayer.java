/*
 * Plays a video full screen from the path given as an intent extra. onCreate sets the full-screen
 * window flags, hides the navigation bar on Ice Cream Sandwich and later, loads the path as a URI
 * into the VideoView and starts it. After that, touches on the video switch between pause and
 * play.
 */
package com.obsavel.watchair.android.mobile;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

public class ADemoPlayer extends FragmentActivity {
	private VideoView					mVideoView = null;
	
	private void deInit() {
		mVideoView = null;
	}
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		
		setContentView(R.layout.a_demo_player);
		
		// path is null when the caller did not put the extra.
		String path = getIntent().getStringExtra("path");
		
		mVideoView = (VideoView) findViewById(R.id.video);
		
		if(mVideoView != null) {
			mVideoView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(mVideoView.isPlaying()) {
						mVideoView.pause();
					}
					else {
						mVideoView.start();

						// The hide-navigation flag is cleared by user interaction, so it is set
						// again each time playback resumes.
						getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					}
					
					// Returning false leaves the touch event unconsumed, so later handlers still
					// receive it.
					return false;
				}
			});
			
			mVideoView.setVideoURI(Uri.parse(path));
			mVideoView.start();
		}
	}

	@Override
	protected void onDestroy() {
		deInit();
		super.onDestroy();
	}
}
