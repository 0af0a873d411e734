/*
 * Shared base for the app's screens. It installs a custom action bar whose left and search buttons
 * are wired from three listeners each subclass supplies. It also keeps a loading indicator and a
 * reusable connection-warning dialog, and closes both in onDestroy. Because onCreate builds the
 * action bar, the subclass getters run during super.onCreate and must not rely on fields the
 * subclass assigns later.
 */
package com.obsavel.watchair.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.utils.MyPref;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    public Activity getActivity() {
        return this;
    }

    public MyPref getPref() {
        return MyPref.getInstance(this);
    }

    private ContentLoadingProgressBar mLoading = null;
    private NeoDialog mConnectDialog = null;
    private ImageView mMenu = null;
    private ImageView mSearch = null;

    /**
     * Any of these may return null; initActionBar chooses the left button's role from which ones
     * are non-null, and each may be called twice, so it should return the same value each time.
     */
    public abstract View.OnClickListener getBackClickListener();
    public abstract View.OnClickListener getSearchClickListener();
    public abstract View.OnClickListener getNavClickListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        mLoading = new ContentLoadingProgressBar(getActivity());
    }

    /**
     * Order of precedence for the left button: a nav listener gives the menu icon, otherwise a
     * back listener gives the left arrow, otherwise the button keeps its layout look and just
     * finishes the activity. Search is shown only with a search listener and is hidden otherwise.
     */
    public void initActionBar() {
        View popup = getLayoutInflater().inflate(R.layout.action_bar, null);
        // Requires a theme that provides a support action bar; otherwise getSupportActionBar()
        // returns null and the next line throws.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(popup);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setElevation(0);
        mMenu = (ImageView) popup.findViewById(R.id.menu);
        mSearch = (ImageView) popup.findViewById(R.id.search);
        if (getNavClickListener() != null) {
            if (mMenu != null) {
                mMenu.setVisibility(View.VISIBLE);
                mMenu.setImageResource(R.drawable.ic_menu);
                mMenu.setOnClickListener(getNavClickListener());
            }
        } else {
            if (getBackClickListener() != null) {
                if (mMenu != null) {
                    mMenu.setVisibility(View.VISIBLE);
                    mMenu.setImageResource(R.drawable.ic_arrow_left);
                    mMenu.setOnClickListener(getBackClickListener());
                }
            } else {
                if (mMenu != null) {
                    mMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                }
            }
        }
        if (getSearchClickListener() != null) {
            if (mSearch != null) {
                mSearch.setVisibility(View.VISIBLE);
                mSearch.setOnClickListener(getSearchClickListener());
            }
        } else {
            if (mSearch != null) mSearch.setVisibility(View.GONE);
        }
    }

    public void setActionBarTitle(String title) {
        // Finds the title inside the custom view set by initActionBar, so it works only after
        // onCreate has run.
        TextView v = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
        if (v != null) v.setText(title);
    }

    public void setActionBarTitle(int resId) {
        setActionBarTitle(getString(resId));
    }

    public View getActionMenu() { return mMenu; }
    public View getActionSearch() { return mSearch; }

    @Override
    public void finish() {
        super.finish();
    }

	@Override
	protected void onDestroy() {
        dismissLoading();
        // Dismissing a showing dialog here keeps it from outliving the activity's window.
        if (mConnectDialog != null && mConnectDialog.isShowing()) mConnectDialog.dismiss();
        System.gc();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		System.gc();
		super.onLowMemory();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

    public void showLoading() {
        if (mLoading != null) mLoading.show();
    }

    public void hideLoading() {
        if (mLoading != null) mLoading.hide();
    }

    public void dismissLoading() {
        if (mLoading != null) mLoading.hide();
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * The dialog is built once and reused. Close just dismisses it, while connect opens AConnect
     * first.
     */
    public void showConnectDialog() {
		if(getActivity() != null) {
			if(mConnectDialog == null) {
				mConnectDialog = new NeoDialog(getActivity());
				mConnectDialog.setTitle(R.string.warning);
				mConnectDialog.setDesc(R.string.can_not_connect_watch_air_desc);
				mConnectDialog.addButton(R.string.close, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mConnectDialog.dismiss();
					}
				});
				mConnectDialog.addButton(R.string.connect, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getActivity(), AConnect.class));
						mConnectDialog.dismiss();
					}
				});
			}
			// A dialog already on screen is hidden and then shown again, so repeated calls never
			// stack copies.
			if(mConnectDialog != null && mConnectDialog.isShowing()) {
				mConnectDialog.hide();
			}
			// BadTokenException comes when the activity's window is gone; the call then quietly
			// shows nothing.
			try {
				if(mConnectDialog != null) mConnectDialog.show();					
			} catch (WindowManager.BadTokenException w) {
				// window token no longer valid; dialog is not shown
			}
		}
	}
}
