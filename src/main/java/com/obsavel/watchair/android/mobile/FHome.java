/*
 * Builds the home screen of program airings in four horizontal sections, plus a search grid and a
 * banner for the selected airing. AvailableThread rebuilds the four lists from the local store
 * under the shared GNAiringDownload lock, then posts the list refill, the banner choice and the
 * section visibility to the UI thread. refreshGN re-downloads lineups, channels and programs on a
 * worker thread and then calls setUI. Player results arrive through the event bus and the
 * WeakRefHandler, and each restarts the AGNRefresh thread over the same mListNow object. The TVoIP
 * row's visibility follows the banner's reports and the antennameta web calls.
 */
package com.obsavel.watchair.android.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.activeandroid.query.Select;
import com.android.volley.VolleyError;
import com.obsavel.watchair.android.mobile.adapter.AdapterAiring;
import com.obsavel.watchair.android.mobile.common.ActivityResultEvent;
import com.obsavel.watchair.android.mobile.common.EventBus;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.Channel;
import com.obsavel.watchair.android.mobile.db.Lineup;
import com.obsavel.watchair.android.mobile.db.MyData;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.gracenote.GNAiringDownload;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.task.ChannelTask;
import com.obsavel.watchair.android.mobile.task.LineupTask;
import com.obsavel.watchair.android.mobile.task.ProgramTask;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.DisplayUtils;
import com.obsavel.watchair.android.mobile.utils.GridSpacingItemDecoration;
import com.obsavel.watchair.android.mobile.utils.IOnHandlerMessage;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.LogFunc;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.utils.WeakRefHandler;
import com.obsavel.watchair.android.mobile.view.BannerViewNew;
import com.obsavel.watchair.android.mobile.view.IBannerView;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaGetOK;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaGetParam;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaNewOK;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaNewParam;
import com.obsavel.watchair.android.mobile.xml.web.Antennameta;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Serves as the click target for the see-all toggles, search back and TVoIP row, and as the
 * message sink for the WeakRefHandler created in initUI.
 */
public class FHome extends FragmentBase implements View.OnClickListener, IOnHandlerMessage {
	private static final String TAG = "FHome";

	/**
	 * Search keyword for the current tab. showSearch resets it to an empty string when the search
	 * finds nothing.
	 */
	private String mKeyword = null;
	private Context mContext = null;
	private View _view = null;
	private Activity mActivity = null;

	private QuestrialTextView mTonight = null;

	private LinearLayout mContainerSearch = null;
	private QuestrialTextView mSearchKeyword = null;
	private QuestrialTextView mSearchBack = null;
	private AdapterAiring mAdapterSearch = null;
	private List<Airing> mListSearch = null;
	private RecyclerView mRecyclerSearch = null;

	private LinearLayout mContainerNow = null;
	private QuestrialTextView mSeeAllNow = null;
	private AdapterAiring mAdapterNow = null;
	private List<Airing> mListNow = null;
	private RecyclerView mRecyclerNow = null;

	private LinearLayout mContainerSoon = null;
	private QuestrialTextView mSeeAllSoon = null;
	private AdapterAiring mAdapterSoon = null;
	private List<Airing> mListSoon = null;
	private RecyclerView mRecyclerSoon = null;

	private LinearLayout mContainerTonight = null;
	private QuestrialTextView mSeeAllTonight = null;
	private AdapterAiring mAdapterTonight = null;
	private List<Airing> mListTonight = null;
	private RecyclerView mRecyclerTonight = null;

	private LinearLayout mContainerMore = null;
	private QuestrialTextView mSeeAllMore = null;
	private AdapterAiring mAdapterMore = null;
	private List<Airing> mListMore = null;
	private RecyclerView mRecyclerMore = null;

	/**
	 * Recycler that is shown alone, either the search grid or an expanded section; null while all
	 * sections are shown. onConfigurationChanged uses it to re-expand with the new column count.
	 */
	private RecyclerView mCurrentRecycler = null;

	private LinearLayout mTvoIP = null;
	private LinearLayout mBannerContainer = null;
	private IBannerView mBannerView = null;

    /**
     * Tab passed to MyData when building airings; null or empty makes AvailableThread pass null
     * instead.
     */
    private String mCurrentTab = null;

	/**
	 * Refresh thread started after a player result or a rebuild. It is held so
	 * onGNRefreshThreadStop can interrupt it before a new one starts.
	 */
	private AGNRefresh mGNRefresh = null;

	/**
	 * When true, the next AvailableThread run keeps the banner on the airing with the same
	 * serviceInformationId as mCurrentAiring instead of the default first airing. Each run resets
	 * it to false.
	 */
	private boolean mIsCurrentAiring = false;
	/**
	 * Airing currently in the banner. It is also the reference that the next rebuild looks up
	 * again when mIsCurrentAiring is set.
	 */
	private Airing mCurrentAiring = null;

    /**
     * Created once in initUI and reused, so delayed messages from onActivityResult reach
     * handleMessage.
     */
    private WeakRefHandler handler = null;
	/**
	 * While false, each AvailableThread run shows the loading overlay first.
	 */
	private boolean mRefresh = false;

	/**
	 * Latest rebuild thread. setUI waits for the previous one before replacing it, and the thread
	 * checks this field to decide whether it is still current.
	 */
	private AvailableThread mAvailableThread = null;

	/**
	 * Used by the search, soon, tonight and more lists: a tap only moves the banner to that
	 * airing.
	 */
	private  AdapterAiring.OnAiringClickListener mOnAiringClickListener = new AdapterAiring.OnAiringClickListener() {
		@Override
		public void onClick(Airing item) {
			if( item != null ) {
				FHome.this.setBanner(item);
			}
		}
	};

	/**
	 * Used only by the now list. It also records the tapped airing as mCurrentAiring, so a later
	 * rebuild with mIsCurrentAiring set can find it again, and it shows the streaming-start
	 * banner.
	 */
	private  AdapterAiring.OnAiringClickListener mOnAvailableNowClickListener = new AdapterAiring.OnAiringClickListener() {
		@Override
		public void onClick(Airing item) {
			if( item != null ) {
				FHome.this.mCurrentAiring = item;
				FHome.this.setBannerForStartStreaming(item);
			}
		}
	};

	/**
	 * Given to every banner view and refresh thread. Expiry callbacks trigger a rebuild, and TVoIP
	 * callbacks sync the TVoIP row with the saved server flag.
	 */
	private IBannerView.OnChancedListener mOnChancedListener = new IBannerView.OnChancedListener() {
		@Override
		public void onFileRemoved(Airing item) {
			// Same lock that the refill of mListNow takes, so a removal cannot interleave with
			// that refill.
			synchronized (GNAiringDownload.getInstance(mContext).getLock()) {
				// The empty check skips the notify when there is nothing to remove. remove uses
				// Airing equality, so an item not in the list leaves it unchanged.
				if (null != mListNow && !mListNow.isEmpty() && null != mAdapterNow) {
					mListNow.remove(item);
					mAdapterNow.notifyDataSetChanged();
				}
			}
		}

		@Override
		public void onExpired() {
			// Setting the flag before setUI makes the rebuild keep the same service in the banner
			// rather than jumping to the first airing.
			mIsCurrentAiring = true;
			setUI(mCurrentTab);
		}

		@Override
		public void onAPlayerStart() {
		}

		@Override
		public void onExpiredForFirstIndex() {
			// Clearing the flag makes the rebuild reset the banner to the default airing.
			mIsCurrentAiring = false;
			setUI(mCurrentTab);
		}

		// Compares the reported state with the saved "tvoverip" flag. When they agree, it only
		// shows or hides the row. When they differ, it fetches antenna metadata, which stores it
		// and posts the new state back. For example, on=true with the flag false calls
		// getAntennametaInfo(true), which ends in setAntennaMataInfo(true) and setTVoIP(true).
		@Override
		public void onWatchAirTVoIPEnable(boolean on) {
			LibDebug.e(TAG, "WatchAir TVoIP[" + String.valueOf(on) + "]");
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Read on the UI thread at the time of the callback, so it reflects the last
					// value written by getAntennametaInfo.
					final boolean serverTVoIP = MyPref.getInstance(mContext).getBoolean("tvoverip", false);
					if (on) {
						if (serverTVoIP) {
							if (mTvoIP != null) {
								mTvoIP.setVisibility(View.VISIBLE);
							}
						} else {
							getAntennametaInfo(on);
						}
					} else {
						if (serverTVoIP) {
							getAntennametaInfo(on);
						} else {
							if (mTvoIP != null) {
								mTvoIP.setVisibility(View.GONE);
							}
						}
					}
				}
			});
		}
	};

	/**
	 * Shared by refreshGN and setTvoIpRunnable, and each of them rebuilds it from the saved email
	 * and nickname before use.
	 */
	Protocol mProtocol;
	ProtocolManager mProtocolManager;

    /**
     * If a keyword is active and the new tab has no matches, showSearch clears the keyword and the
     * hide-then-show pair leaves the four sections visible. If there are matches, the search grid
     * is refreshed in place. Either way the sections are rebuilt for the new tab.
     */
    @Override
    public void onTabChanged(String tab) {
        mCurrentTab = tab;
        if( mActivity != null ) {
            if( !TextUtils.isEmpty(mKeyword) && !showSearch() ) {
                hide();
                show();
            }

            setUI(mCurrentTab);
        }
    }

    /**
     * Compares only the day of month of now and of the airing's local start time. Examples: today
     * 15, airing 16 gives true; today 31, airing 1 gives true; today 15, airing 14 gives false;
     * today 28, airing 3 gives false, because a smaller day counts only when it is the 1st.
     */
    private boolean isNextDay(Airing airing) {
    	Calendar cal = Calendar.getInstance();		// System Calendar
		Calendar cal1 = Calendar.getInstance();		// Program Calendar

		// The airing time is converted with DateUtils.toLocal before its day is read, so both days
		// are compared in local time.
		cal1.setTimeInMillis(DateUtils.toLocal(airing.startTime));

		int systemDay = cal.get(Calendar.DAY_OF_MONTH);
		int programDay = cal1.get(Calendar.DAY_OF_MONTH);

		LogFunc.e(systemDay + "  " + programDay);

		boolean th = false;
		if( systemDay != programDay ){
			if( systemDay < programDay ){
				th = true;
			}else if( systemDay > programDay ){
				// month rolled over to the 1st
				if( programDay == 1 ){
					th = true;
				}
			}
		}
		return th;
	}

	/**
	 * Runs the full guide download on a new thread and finishes on the UI thread with setUI and
	 * hiding the loading overlay. Every early exit also hides the overlay, so the overlay never
	 * stays up on those paths.
	 */
	private void refreshGN() {
    	Log.d(TAG, "player exit() => refreshGN()");
    	mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
    	String userId = MyPref.getInstance(mActivity).getString("email", "");
    	String profileId = MyPref.getInstance(mActivity).getString("nickname", "");
    	// The protocol is built on the calling thread. Its network calls happen only inside the
    	// worker thread below.
    	mProtocol = mProtocolManager.createProtocol(userId, profileId);

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// A cached service list in preferences skips the protocol request entirely.
				String serviceListJson = MyPref.getInstance(mActivity).getString("serviceList", "");
				List<ServiceInformation> tvInformations = new ArrayList<ServiceInformation>();

				// Without a cached list, the service list is fetched through the session. An empty
				// result or a channel count below 1 aborts before any table is cleared, so
				// existing data stays in place.
				if (TextUtils.isEmpty(serviceListJson)) {
					mProtocol.getServiceInformationList(mProtocol.get_session_id());
					tvInformations = mProtocol.get_service_info_list();

					if (tvInformations == null || tvInformations.isEmpty()) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyUtils.hideLoading();
							}
						});
						return;
					}
					if (MyData.getInstance().getChannelCount() < 1) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyUtils.hideLoading();
							}
						});
						return;
					}
				} else {
					// The cached JSON is parsed with MyUtils.getServiceListFromJson, and the
					// resulting list is handed to every ChannelTask below.
					tvInformations = MyUtils.getServiceListFromJson(serviceListJson);
				}

				// The saved postal code drives the lineup query. When none is saved, the default
				// shown here is used.
				String postalCode = MyPref.getInstance(mActivity).getString("current_postal_code", "90001");
				// All local tables are cleared before the tasks refill them, so the rows read
				// below come only from this download.
				MyData.getInstance().deleteAllTable();
				LineupTask lineupTask = new LineupTask("USA", postalCode);
				lineupTask.start();
				List<Lineup> list = new Select().from(Lineup.class).execute();
				// For each Lineup row read back, channels are fetched and then programs are
				// requested for that lineup's stations.
				for (Lineup lineup : list) {
					ChannelTask channelTask = new ChannelTask(lineup.lineupId, tvInformations);
					channelTask.start();

					// Reads this lineup's Channel rows. None skips the program task for this lineup.
					List<Channel> channels = new Select().from(Channel.class).where("lineupId = ?", lineup.lineupId).execute();
					if (null == channels || channels.isEmpty()) continue;

					// Joins station ids with commas and no trailing separator. For stations 11, 12
					// and 13 this gives "11,12,13".
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < channels.size(); i++) {
						if (i != 0) {
							sb.append(",");
						}

						sb.append("" + channels.get(i).stationId);
					}

					// The program window runs from DateUtils.getGNHourAgo() to
					// DateUtils.getGNNextDate(), with the "16x9" argument passed as given.
					ProgramTask programTask = new ProgramTask(lineup.lineupId, sb.toString(), DateUtils.getGNHourAgo(), DateUtils.getGNNextDate(), "16x9");
					programTask.start();
				}

				// Records when this download ran, and stores the window end in milliseconds as the
				// latest covered time.
				MyPref.getInstance(mActivity).putLong("last_gn_updated_time", DateUtils.now());
				MyPref.getInstance(mActivity).putLong("latest_gn_updated_time", DateUtils.dateToMs(DateUtils.getGNNextDate()));

				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Only logs whether the service is running; both branches go on to rebuild
						// the lists.
						if (!SUtils.isServiceRunningCheck(mActivity.getApplicationContext())) {
							LibDebug.e(TAG, "Application Context is Stop => goto start");
						} else {
							LibDebug.e(TAG, "Application Context service already start");
						}

						// Rebuilds the sections from the freshly filled tables, then queues the
						// overlay hide behind it on the UI thread.
						setUI(mCurrentTab);
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyUtils.hideLoading();
							}
						});
					}
				});
			}
		});
		t.start();
	}

	/**
	 * Blocks the caller until any running rebuild finishes, then starts a fresh AvailableThread,
	 * so at most one rebuild is running at any time.
	 */
	private void setUI(String tab) {
		if( mAvailableThread != null && mAvailableThread.isAlive() ) {
			try {
				mAvailableThread.join();
			} catch (InterruptedException e) {
				Log.e(TAG, e.toString());
			}
		}
		// The field always points at the thread started last, which is what AvailableThread
		// compares against before starting the refresh thread.
		mAvailableThread = null;
		mAvailableThread = new AvailableThread();

		mAvailableThread.start();
	}

	/**
	 * Refills the existing list object instead of assigning a new one, because the adapter and the
	 * refresh thread keep references to it. The lock keeps clear and addAll from interleaving with
	 * onFileRemoved or a rebuild.
	 */
	private void replaceItems(List<Airing> target, List<Airing> items, AdapterAiring adapter) {
		synchronized (GNAiringDownload.getInstance(mContext).getLock()) {
			target.clear();
			target.addAll(items);
		}
		// Notifying after the lock is released keeps the adapter callback outside the critical
		// section. A null adapter just skips the notify.
		if( adapter != null ) adapter.notifyDataSetChanged();
	}

    /**
     * An empty keyword returns to the sectioned view. A non-empty keyword is stored and switches
     * to the search container only when showSearch finds matches; otherwise the current view
     * stays.
     */
    @Override
    public void onKeywordChanged(String keyword) {
        if( TextUtils.isEmpty(keyword) ) {
            hide();
            show();
        } else {
            mKeyword = keyword;
            if( showSearch() ) {
                hide();
            }
        }
    }

    /**
     * Returns false and clears mKeyword when the tab's search result is an empty list. Otherwise
     * it loads the items into the search adapter, makes the search grid current and sets the
     * header text.
     */
    private boolean showSearch() {
        boolean b = true;
        List<Airing> list = MyData.getInstance().getAirings(mCurrentTab, mKeyword);
        // Only a non-null empty list counts as no result. A null list takes the other branch.
        if( null != list && list.isEmpty() ) {
            b = false;
            mKeyword = "";
        } else {
            mAdapterSearch.setItems(list);
            mCurrentRecycler = mRecyclerSearch;

            if (!mKeyword.isEmpty()) {
                // The format gets the match count and the keyword. For 4 results on "news" it is
                // called with "4" and "news".
                String txt = String.format(getString(R.string.search_result_programs_by), String.valueOf(list.size()), mKeyword);
                mSearchKeyword.setText(txt);
            }

            // The notify is posted to the UI thread, so it also works when this method runs from
            // another thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActivity != null) {
                        if (mAdapterSearch != null) {
                            mAdapterSearch.notifyDataSetChanged();
                        }
                    }
                }
            });
        }

        return b;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Refreshes the banner view, if one has been created, every time the fragment returns to the
     * foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        if( mBannerView != null ) mBannerView.refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

	/**
	 * Clears the field before interrupting, so any code that checks mGNRefresh after this sees no
	 * thread, even if the old one is still shutting down.
	 */
	private void onGNRefreshThreadStop() {
		if( mGNRefresh != null ) {
            // Keeps a local reference so the interrupt still reaches the old thread after the
            // field is nulled.
            Thread thread = mGNRefresh;
			mGNRefresh = null;
			thread.interrupt();
            LibDebug.e(TAG, "Grace Note Refresh Stop");
		}
	}

    /**
     * Hides the overlay first, so it does not stay up after the fragment is gone, then interrupts
     * the rebuild and refresh threads.
     */
    @Override
    public void onDestroy() {
    	MyUtils.hideLoading();
        if( mAvailableThread != null ) {
            mAvailableThread.interrupt();
            mAvailableThread = null;
        }
		onGNRefreshThreadStop();
        if( handler == null ) handler = null;
        super.onDestroy();
    }

    /**
     * Prefers the application context, which outlives the activity. The inflater's context is used
     * only when there is no activity. initUI does nothing unless both the view and the activity
     * are set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if( getActivity() != null ) {
            mContext = getActivity().getApplicationContext();
            mActivity = getActivity();
        }
        if( inflater != null ) {
            // Used only when getActivity() returned null above.
            if( mContext == null ) mContext = inflater.getContext();
            _view = inflater.inflate(R.layout.f_home, container, false);
        }

        initUI();

        return _view;
    }

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Re-expands only when a list is shown alone, so the grid picks up the column count for the
	 * new orientation.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if( mCurrentRecycler != null ) expandRecyclerView(mCurrentRecycler);
	}

	/**
	 * Switches a list to a grid and shows only the container of mCurrentRecycler. Callers must set
	 * mCurrentRecycler first, or every container ends up hidden.
	 */
	private void expandRecyclerView(RecyclerView recyclerView) {
		int orientation = getResources().getConfiguration().orientation;
		// Landscape and any undefined orientation use 5 columns; portrait uses 3.
		int displayCount = 5;
		if( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			displayCount = 5;
		} else if( orientation == Configuration.ORIENTATION_PORTRAIT ) {
			displayCount = 3;
		}

		GridLayoutManager gm = new GridLayoutManager(mActivity, displayCount);
		// A new spacing decoration is added on every call, on top of any already on the view.
		recyclerView.addItemDecoration(new GridSpacingItemDecoration(displayCount, 0, true));
		recyclerView.setLayoutManager(gm);
		int height = DisplayUtils.getSystemHeight(mActivity);
		// Keeps two thirds of the screen height. A 1920 px screen gives 1920 - 640 = 1280 px for
		// the grid.
		height -= height/3;
		recyclerView.getLayoutParams().height = height;

		// Hides every container, and the checks below show back only the one whose recycler is
		// current.
		mContainerSearch.setVisibility(View.GONE);
		mContainerNow.setVisibility(View.GONE);
		mContainerSoon.setVisibility(View.GONE);
		mContainerTonight.setVisibility(View.GONE);
		mContainerMore.setVisibility(View.GONE);

		if( mCurrentRecycler == mRecyclerSearch ) mContainerSearch.setVisibility(View.VISIBLE);
		if( mCurrentRecycler == mRecyclerNow ) mContainerNow.setVisibility(View.VISIBLE);
		if( mCurrentRecycler == mRecyclerSoon ) mContainerSoon.setVisibility(View.VISIBLE);
		if( mCurrentRecycler == mRecyclerTonight ) mContainerTonight.setVisibility(View.VISIBLE);
		if( mCurrentRecycler == mRecyclerMore ) mContainerMore.setVisibility(View.VISIBLE);

		// The scroll to the top is delayed 200 ms so it runs after the relayout caused by the size
		// and visibility changes.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				((NestedScrollView)_view.findViewById(R.id.scroll)).fullScroll(View.FOCUS_UP);
			}
		} , 200);
	}

	/**
	 * Returns a list to a single horizontal row sized to its content, then shows all four sections
	 * and hides search through show().
	 */
	private void unExpandRecyclerView(RecyclerView recyclerView) {
		LinearLayoutManager lm = new LinearLayoutManager(mActivity);
		lm.setOrientation(LinearLayoutManager.HORIZONTAL);
		recyclerView.setLayoutManager(lm);

		recyclerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// show() makes all four sections visible again, even ones AvailableThread had hidden for
		// being empty, until the next rebuild.
		show();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				((NestedScrollView)_view.findViewById(R.id.scroll)).fullScroll(View.FOCUS_UP);
			}
		} , 200);
	}

	/**
	 * Wires every section in the same way: container, see-all toggle, horizontal recycler and
	 * adapter. It ends by starting the first rebuild, which clears the loading overlay shown at
	 * the start.
	 */
	private void initUI() {
		// Loading만 보이게 하고 UI 비활성화
		if( _view != null && mActivity != null ) {
			MyUtils.showLoading(mActivity);
        	// The handler is kept across view recreation, so messages already queued still reach
        	// this fragment.
        	if( handler == null ) handler = new WeakRefHandler(this);

            // 배너
            mBannerContainer = (LinearLayout)_view.findViewById(R.id.banner);

			// TVoIP
			mTvoIP = (LinearLayout)_view.findViewById(R.id.tvoip);
			mTvoIP.setOnClickListener(this);
			mTvoIP.setVisibility(View.GONE);

            // 검색
            mContainerSearch = (LinearLayout)_view.findViewById(R.id.search_container);
            mSearchKeyword = (QuestrialTextView)_view.findViewById(R.id.search_keyword);

            mSearchBack = (QuestrialTextView)_view.findViewById(R.id.search_back);
            mRecyclerSearch = (RecyclerView)_view.findViewById(R.id.search_list);
			mTonight = (QuestrialTextView)_view.findViewById(R.id.tonight);

			LinearLayoutManager lm;
			lm = new LinearLayoutManager(mActivity);
			lm.setOrientation(LinearLayoutManager.HORIZONTAL);
			// The search grid uses the same column rule as expandRecyclerView: 3 in portrait,
			// otherwise 5.
			int orientation = getResources().getConfiguration().orientation;
			int displayCount = 5;
			if( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
				displayCount = 5;
			} else if( orientation == Configuration.ORIENTATION_PORTRAIT ) {
				displayCount = 3;
			}
			GridLayoutManager gm = new GridLayoutManager(mActivity, displayCount);
			mRecyclerSearch.addItemDecoration(new GridSpacingItemDecoration(displayCount, 0, true));
			mRecyclerSearch.setLayoutManager(gm);
			// Nested scrolling is off so the grid scrolls with the outer NestedScrollView.
			mRecyclerSearch.setNestedScrollingEnabled(false);

            // Lists and adapters are created once and survive view recreation. AvailableThread
            // refills these same list objects, so every refill needs a notifyDataSetChanged.
            if( mListSearch == null ) mListSearch = new ArrayList<Airing>();
            if( mAdapterSearch == null ) mAdapterSearch = new AdapterAiring(mActivity, mListSearch);
            mRecyclerSearch.setAdapter(mAdapterSearch);
            // Search results use the plain banner listener, not the streaming one.
            mAdapterSearch.setListener(mOnAiringClickListener);

            // 방영 중
            mContainerNow = (LinearLayout)_view.findViewById(R.id.available_now_container);
            mSeeAllNow = (QuestrialTextView)_view.findViewById(R.id.see_all_now);
            // The Boolean tag is the expanded state that onClick toggles; it must be set before
            // the first click because onClick casts it.
            mSeeAllNow.setTag(false);
            mSeeAllNow.setOnClickListener(this);

            mRecyclerNow = (RecyclerView)_view.findViewById(R.id.available_now_list);
			LinearLayoutManager lm1 = new LinearLayoutManager(mActivity);
			lm1.setOrientation(LinearLayoutManager.HORIZONTAL);
            mRecyclerNow.setLayoutManager(lm1);
            if( mListNow == null ) mListNow = new ArrayList<Airing>();
            if( mAdapterNow == null ) mAdapterNow = new AdapterAiring(mActivity, mListNow);
			mRecyclerNow.setAdapter(mAdapterNow);
            // Only the now list uses the streaming-start banner listener.
            mAdapterNow.setListener(mOnAvailableNowClickListener);

            // 방영 예정
            mContainerSoon = (LinearLayout)_view.findViewById(R.id.available_soon_container);
            mSeeAllSoon = (QuestrialTextView)_view.findViewById(R.id.see_all_soon);
            mSeeAllSoon.setTag(false);
            mSeeAllSoon.setOnClickListener(this);

            mRecyclerSoon = (RecyclerView)_view.findViewById(R.id.available_soon_list);
			LinearLayoutManager lm2 = new LinearLayoutManager(mActivity);
			lm2.setOrientation(LinearLayoutManager.HORIZONTAL);
            mRecyclerSoon.setLayoutManager(lm2);
            if( mListSoon == null ) mListSoon = new ArrayList<Airing>();
            if( mAdapterSoon == null ) mAdapterSoon = new AdapterAiring(mActivity, mListSoon);
			mRecyclerSoon.setAdapter(mAdapterSoon);
            mAdapterSoon.setListener(mOnAiringClickListener);

			// 금일 밤
			mContainerTonight = (LinearLayout)_view.findViewById(R.id.available_tonight_container);
			mSeeAllTonight = (QuestrialTextView)_view.findViewById(R.id.see_all_tonight);
			mSeeAllTonight.setTag(false);
			mSeeAllTonight.setOnClickListener(this);

			mRecyclerTonight = (RecyclerView)_view.findViewById(R.id.available_tonight_list);
			LinearLayoutManager lm3 = new LinearLayoutManager(mActivity);
			lm3.setOrientation(LinearLayoutManager.HORIZONTAL);
			mRecyclerTonight.setLayoutManager(lm3);
			if( mListTonight == null ) mListTonight = new ArrayList<Airing>();
			if( mAdapterTonight == null ) mAdapterTonight = new AdapterAiring(mActivity, mListTonight);
			mRecyclerTonight.setAdapter(mAdapterTonight);
			mAdapterTonight.setListener(mOnAiringClickListener);

			// 기타
			mContainerMore = (LinearLayout)_view.findViewById(R.id.more_container);
			mSeeAllMore = (QuestrialTextView)_view.findViewById(R.id.see_all_more);
			mSeeAllMore.setTag(false);
			mSeeAllMore.setOnClickListener(this);

			mRecyclerMore = (RecyclerView)_view.findViewById(R.id.more_list);
			LinearLayoutManager lm4 = new LinearLayoutManager(mActivity);
			lm4.setOrientation(LinearLayoutManager.HORIZONTAL);
			mRecyclerMore.setLayoutManager(lm4);
			if( mListMore == null ) mListMore = new ArrayList<Airing>();
			if( mAdapterMore == null ) mAdapterMore = new AdapterAiring(mActivity, mListMore);
			mRecyclerMore.setAdapter(mAdapterMore);
			mAdapterMore.setListener(mOnAiringClickListener);

			// The see-all listeners were already set above; setting them again replaces the same
			// listener with itself.
			mSearchBack.setOnClickListener(this);
			mSeeAllNow.setOnClickListener(this);

			mSeeAllSoon.setOnClickListener(this);
            mSeeAllTonight.setOnClickListener(this);
            mSeeAllMore.setOnClickListener(this);

			// Starts the first rebuild for the current tab, which is null until onTabChanged runs.
			setUI(mCurrentTab);
		}
	}

	/**
	 * Registers on the event bus once the activity exists, so activity results can reach this
	 * fragment.
	 */
	@Override
	public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		EventBus.getInstance().register(this);
	}

	/**
	 * Unregisters together with the view, mirroring the registration in onActivityCreated.
	 */
	@Override
	public void onDestroyView() {
		EventBus.getInstance().unregister(this);
		super.onDestroyView();
	}

	/**
	 * Forwards activity results published on the bus into onActivityResult, since the result may
	 * be delivered to the host activity.
	 */
	@Subscribe
	public void onActivityResultEvent(@NonNull final ActivityResultEvent event) {
		onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
	}

	/**
	 * Only results for the live-player request are handled. Each known result code is sent on to
	 * handleMessage with a 10 ms delay, and any other code is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        LibDebug.e(TAG, "requestCode[" + String.valueOf(requestCode) + "] resultCode[" + String.valueOf(resultCode) + "]");

        if (requestCode == PlayerIntentItem.PLAYER_REQUEST_CODE_START_LIVE) {
			switch(resultCode) {
                case 1: {
                    // The literal 1 is both the result code matched here and the message code
                    // handled in handleMessage.
                    WeakRefHandler.sendHandler(handler, 1, 0, 0, data, 10L);
                    break;
                }
                case PlayerIntentItem.PLAYER_RESULT_CODE_CONT_NOT_CONNECT: {
                    WeakRefHandler.sendHandler(handler, PlayerIntentItem.PLAYER_RESULT_CODE_CONT_NOT_CONNECT, 0, 0, null, 10L);
                    break;
                }
                case PlayerIntentItem.PLAYER_RESULT_CODE_SERVICE_ID_NULL: {
                    WeakRefHandler.sendHandler(handler, PlayerIntentItem.PLAYER_RESULT_CODE_SERVICE_ID_NULL, 0, 0, data, 10L);
                    break;
                }
                case PlayerIntentItem.PLAYER_RESULT_CODE_CHANNEL_DOWNLOAD: {
                    WeakRefHandler.sendHandler(handler, PlayerIntentItem.PLAYER_RESULT_CODE_CHANNEL_DOWNLOAD, 0, 0, data, 10L);
                    break;
                }
                default:
                    break;
            }
         }
    }

	/**
	 * Each known message restarts the refresh thread. Messages 1 and SERVICE_ID_NULL also hide the
	 * loading overlay first.
	 */
	@Override
	public void handleMessage(Message msg) {
		if (msg == null) {
			Log.e(TAG, "handleMessage - msg is null...");
			return;
		}

		int messageType = msg.what;
		Intent intent = (Intent) msg.obj;
		// A non-null Intent in the message sets the flag, so the next rebuild keeps the banner on
		// the same service. The CONT_NOT_CONNECT message carries none.
		if (intent != null) {
			mIsCurrentAiring = true;
		}

		switch (messageType) {
            case 1:
                MyUtils.hideLoading();
				onCreateGNRefreshThread();
                break;

            case PlayerIntentItem.PLAYER_RESULT_CODE_CONT_NOT_CONNECT:
				onCreateGNRefreshThread();
                break;

            case PlayerIntentItem.PLAYER_RESULT_CODE_SERVICE_ID_NULL:
                MyUtils.hideLoading();
				onCreateGNRefreshThread();
                break;

            case PlayerIntentItem.PLAYER_RESULT_CODE_CHANNEL_DOWNLOAD:
				onCreateGNRefreshThread();
                break;

            default:
                break;
        }
	}

	/**
	 * Stops the refresh thread before the full download, so the two do not run together.
	 */
	public void reDownloadGN() {
		onGNRefreshThreadStop();
		refreshGN();
	}

	/**
	 * Always stops the previous thread first, so at most one AGNRefresh is held at a time. The new
	 * thread gets the same mListNow object that the UI list shows.
	 */
	private void onCreateGNRefreshThread() {
		onGNRefreshThreadStop();
        LibDebug.e(TAG, "Grace Note Refresh Start");
		if( mContext == null ) mContext = mActivity.getApplicationContext();
		// Passing the shared list is why replaceItems and onFileRemoved change it in place under
		// the lock.
		mGNRefresh = new AGNRefresh(mContext, mListNow, mOnChancedListener);
		mGNRefresh.start();
	}

	// Banner Controlling
	private void setBanner(Airing item) {
		// Replaces the banner with a new view for the item, and keeps it in mBannerView so
		// onResume can refresh it.
		if( mBannerContainer != null ) mBannerContainer.removeAllViews();
		mBannerView = new BannerViewNew(mActivity, mOnChancedListener);
		mBannerContainer.addView(mBannerView.getView());
		mBannerView.setProgram(item);
		mBannerContainer.invalidate();
	}

	/**
	 * Same as setBanner but also starts the streaming data on the new view. A null item leaves the
	 * banner area empty.
	 */
	private void setBannerForStartStreaming(Airing item) {
		if( mBannerContainer != null ) mBannerContainer.removeAllViews();
		if( item != null ) {
			mBannerView = new BannerViewNew(mActivity, mOnChancedListener);
			mBannerContainer.addView(mBannerView.getView());
			mBannerView.setProgram(item);
			mBannerView.onSetStartStreamingData();
			mBannerContainer.invalidate();
		}
	}

	/**
	 * Fetches antenna metadata and saves the fields of every entry whose ssid matches the saved
	 * antenna name. Each match then sends the requested state back through setAntennaMataInfo.
	 */
	private void getAntennametaInfo(final boolean onoff) {
		LibDebug.e(TAG, "getAntennametaInfo()");
		AntennaMetaGetParam param = new AntennaMetaGetParam();

		// The antenna name from preferences is both the request key and the value matched against
		// each returned entry.
		param.antennaSSID = MyPref.getInstance(mActivity).getString("current_watch_air_name", "");

		LibDebug.e(TAG, "Antenna SSID :: "+MyPref.getInstance(mActivity).getString("current_watch_air_name", ""));
		// The XML reply is parsed with Simple XML's Persister. A parse failure is caught and only
		// printed, and a request error is only logged, so in those cases the TVoIP row is left
		// unchanged.
		WebApi.getInstance().callApi(mActivity, "antennameta/get", param, new WebApi.ApiCallBack() {
			@Override
			public void onResponse(String response) {
				Serializer serializer = new Persister();
				try {
					AntennaMetaGetOK ok = serializer.read(AntennaMetaGetOK.class, response);
					for (Antennameta meta : ok.antennameta) {
						if(meta.ssid.equals(MyPref.getInstance(mActivity).getString("current_watch_air_name",""))){
							// An empty value saves false, "on" saves true, and "off" saves false.
							// Any other value leaves the saved flag as it was.
							if(TextUtils.isEmpty(meta.tvoverip)){
								MyPref.getInstance(mActivity).putBoolean("tvoverip", false);
							}else{
								if (meta.tvoverip.equals("on")){
									MyPref.getInstance(mActivity).putBoolean("tvoverip", true);
								}
								if(meta.tvoverip.equals("off")){
									MyPref.getInstance(mActivity).putBoolean("tvoverip", false);
								}
							}

							// The status text becomes an int code: NotSupport, empty or unknown
							// values give 1, Direct 2, SingleNAT 3, DoubleNAT 4. The default of 1
							// is written first so unknown text ends up as 1.
							if(TextUtils.isEmpty(meta.portstatus)){
								MyPref.getInstance(mActivity).putInt("portstatus", 1);
							}else{
								MyPref.getInstance(mActivity).putInt("portstatus", 1);
								if(meta.portstatus.equals("NotSupport")){
									MyPref.getInstance(mActivity).putInt("portstatus", 1);
								}
								if(meta.portstatus.equals("Direct")){
									MyPref.getInstance(mActivity).putInt("portstatus", 2);
								}
								if(meta.portstatus.equals("SingleNAT")){
									MyPref.getInstance(mActivity).putInt("portstatus", 3);
								}
								if(meta.portstatus.equals("DoubleNAT")){
									MyPref.getInstance(mActivity).putInt("portstatus", 4);
								}
							}

							// Addresses and ports are copied as strings, with empty values saved
							// as empty strings, so setAntennaMataInfo can send them back
							// unchanged.
							if(TextUtils.isEmpty(meta.privateip)){
								MyPref.getInstance(mActivity).putString("privateip","");
							}else{
								MyPref.getInstance(mActivity).putString("privateip", meta.privateip);
							}

							if(TextUtils.isEmpty(meta.publicip)){
								MyPref.getInstance(mActivity).putString("publicip","");
							}else{
								MyPref.getInstance(mActivity).putString("publicip", meta.publicip);
							}

							if(TextUtils.isEmpty(meta.ctrlport)){
								MyPref.getInstance(mActivity).putString("ctrlport","");
							}else{
								MyPref.getInstance(mActivity).putString("ctrlport", meta.ctrlport);
							}

							if(TextUtils.isEmpty(meta.sysport)){
								MyPref.getInstance(mActivity).putString("sysport","");
							}else{
								MyPref.getInstance(mActivity).putString("sysport", meta.sysport);
							}

							if(TextUtils.isEmpty(meta.strmport)){
								MyPref.getInstance(mActivity).putString("strmport","");
							}else{
								MyPref.getInstance(mActivity).putString("strmport", meta.strmport);
							}
							// Called once per matching entry, after all of that entry's fields are
							// saved.
							setAntennaMataInfo(onoff);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
				LibDebug.e(TAG, "=====> Antennameta/get onError");
				LibDebug.e(TAG, "\t\tURL: " + url);
				LibDebug.e(TAG, "\t\terror: " + error.getMessage());
			}
		});
	}

	/**
	 * Sends the saved antenna metadata back with the requested TVoIP state, then shows or hides
	 * the TVoIP row to match that state.
	 */
	private void setAntennaMataInfo(final boolean onoff) {
		int port_status = MyPref.getInstance(mActivity).getInt("portstatus", 1);
		String s_port_status;

		// Reverses the code mapping from getAntennametaInfo. Any value outside 1 to 4 is sent as
		// "NotSupport".
		if(port_status == 1){
			s_port_status = "NotSupport";
		}else if(port_status == 2){
			s_port_status = "Direct";
		}else if(port_status == 3){
			s_port_status = "SingleNAT";
		}else if(port_status == 4){
			s_port_status = "DoubleNAT";
		}else{
			s_port_status = "NotSupport";
		}

		AntennaMetaNewParam param = new AntennaMetaNewParam();
		param.antennaSSID = MyPref.getInstance(mActivity).getString("current_watch_air_name", "");
		if(onoff){
			param.tvoverip = "on";
		}else{
			param.tvoverip = "off";
		}
		param.portstatus = s_port_status;
		param.sysport = MyPref.getInstance(mActivity).getString("sysport", "");
		param.ctrlport = MyPref.getInstance(mActivity).getString("ctrlport", "");
		param.strmport = MyPref.getInstance(mActivity).getString("strmport", "");
		param.privateip = MyPref.getInstance(mActivity).getString("privateip", "");
		param.publicip = MyPref.getInstance(mActivity).getString("publicip", "");

		// The reply is applied only when its ssid matches the current antenna name.
		WebApi.getInstance().callApi(mActivity, "antennameta/new", param, new WebApi.ApiCallBack() {
			@Override
			public void onResponse(String response) {
				Serializer serializer = new Persister();
				try {
					AntennaMetaNewOK ok = serializer.read(AntennaMetaNewOK.class, response);
					if (ok.ssid.equals(MyPref.getInstance(mActivity).getString("current_watch_air_name", ""))){
						setTVoIP(onoff);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// A failed request still applies the requested state to the row, so the UI follows the
			// request even without a server reply.
			@Override
			public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack cb) {
				setTVoIP(onoff);
			}
		});
	}

	/**
	 * Callable from network callbacks and worker threads, because the visibility change is always
	 * posted to the UI thread.
	 */
	private void setTVoIP(boolean onoff) {
		if(onoff){
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mTvoIP != null) {
						mTvoIP.setVisibility(View.VISIBLE);
					}
				}
			});
		}else{
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mTvoIP != null) {
						mTvoIP.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * Shows only the search container and hides the four sections.
	 */
	private void hide() {
		mContainerSearch.setVisibility(View.VISIBLE);
		mContainerNow.setVisibility(View.GONE);
		mContainerSoon.setVisibility(View.GONE);
		mContainerTonight.setVisibility(View.GONE);
		mContainerMore.setVisibility(View.GONE);
	}

	/**
	 * Inverse of hide(): shows all four sections and hides the search container.
	 */
	private void show() {
		mContainerSearch.setVisibility(View.GONE);
		mContainerNow.setVisibility(View.VISIBLE);
		mContainerSoon.setVisibility(View.VISIBLE);
		mContainerTonight.setVisibility(View.VISIBLE);
		mContainerMore.setVisibility(View.VISIBLE);
	}

    /**
     * Each see-all toggle reads and flips its Boolean tag. A tag of false expands that list into a
     * grid and changes its label to back; true collapses it and restores the see-all label.
     */
    @Override
    public void onClick(View v) {
        if( v.getId() == R.id.search_back ) {
            mCurrentRecycler = null;
            show();
        } else if( v.getId() == R.id.see_all_now ) {
            // The value read is the state before this click, because the tag is flipped right
            // after.
            boolean isExpand = (boolean)v.getTag();
            v.setTag(!isExpand);
            if( isExpand ) {
                mCurrentRecycler = null;
                mSeeAllNow.setText(R.string.see_all_);
                unExpandRecyclerView(mRecyclerNow);
            } else {
                mCurrentRecycler = mRecyclerNow;
                mSeeAllNow.setText(R.string.back_);
                expandRecyclerView(mCurrentRecycler);
				mContainerNow.setVisibility(View.VISIBLE);
            }
        } else if( v.getId() == R.id.see_all_soon ) {
            boolean isExpand = (boolean)v.getTag();
            v.setTag(!isExpand);
            if( isExpand ) {
                mCurrentRecycler = null;
                mSeeAllSoon.setText(R.string.see_all_);
                unExpandRecyclerView(mRecyclerSoon);
            } else {
                mCurrentRecycler = mRecyclerSoon;
                mSeeAllSoon.setText(R.string.back_);
                expandRecyclerView(mCurrentRecycler);
				mContainerSoon.setVisibility(View.VISIBLE);
            }
        } else if( v.getId() == R.id.see_all_tonight ) {
            boolean isExpand = (boolean)v.getTag();
            v.setTag(!isExpand);
            if( isExpand ) {
                mCurrentRecycler = null;
                mSeeAllTonight.setText(R.string.see_all_);
                unExpandRecyclerView(mRecyclerTonight);
            } else {
                mCurrentRecycler = mRecyclerTonight;
                mSeeAllTonight.setText(R.string.back_);
                expandRecyclerView(mCurrentRecycler);
				mContainerTonight.setVisibility(View.VISIBLE);
            }
        } else if( v.getId() == R.id.see_all_more ) {
			boolean isExpand = (boolean)v.getTag();
			v.setTag(!isExpand);
			if( isExpand ) {
				mCurrentRecycler = null;
				mSeeAllMore.setText(R.string.see_all_);
				unExpandRecyclerView(mRecyclerMore);
			} else {
				mCurrentRecycler = mRecyclerMore;
				mSeeAllMore.setText(R.string.back_);
				expandRecyclerView(mCurrentRecycler);
				mContainerMore.setVisibility(View.VISIBLE);
			}
		} else if( v.getId() == R.id.tvoip ) {
			// A tap on the TVoIP row only asks whether to disable it; nothing changes until the
			// user confirms.
			onDisableTVoIP();
		}
    }

	/**
	 * On confirmation it shows the loading overlay and runs setTvoIpRunnable on a new thread. The
	 * overlay is cleared by that runnable on both result paths.
	 */
	private void onDisableTVoIP() {
		LibDebug.e(TAG, "onDisableTVoIP()");
		final NeoDialog dialog = new NeoDialog(mActivity);
		dialog.setTitle(R.string.tv_over_ip_title);
		dialog.setDesc(R.string.tvoip_diable);

		dialog.addButton(R.string.no, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// The dialog is dismissed right after the worker starts; the worker does not wait for it.
		dialog.addButton(R.string.yes, new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				MyUtils.showLoading(mActivity);
				Thread t = new Thread(new setTvoIpRunnable(0));
				t.start();
				dialog.dismiss();
			}
		});

		// A BadTokenException from show() is caught, so showing the dialog after the window is
		// gone does not crash.
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the TVoIP change through the protocol on a worker thread and, on success, sends the off
	 * state to the metadata service.
	 */
	public class setTvoIpRunnable implements Runnable {
		private int _onoff = 0;

		public setTvoIpRunnable(int onoff) {
			this._onoff = onoff;
		}

		/**
		 * Rebuilds the shared protocol from the saved account, the same way refreshGN does, before
		 * using its session.
		 */
		@Override
		public void run() {
			mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
			String userId = MyPref.getInstance(mActivity).getString("email", "");
			String profileId = MyPref.getInstance(mActivity).getString("nickname", "");
			mProtocol = mProtocolManager.createProtocol(userId, profileId);

			// The call passes 0 as its state argument, and a result of 0 is the success path.
			int result = mProtocol.setTvoIp(mProtocol.get_session_id(), 0);
			// On success, setAntennaMataInfo(false) runs on this worker thread; it posts its own
			// visibility change to the UI thread.
			if (result == 0) {
				setAntennaMataInfo(false);
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MyUtils.hideLoading();
					}
				});
			} else {
				// The failure path logs and hides the overlay without changing the TVoIP row.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LibDebug.e(TAG, "=======> Set TVOverIP fail");
						MyUtils.hideLoading();
					}
				});
			}
		}
	}

	// 방영 예정, 방영 중, 금일 밤
	public class AvailableThread extends Thread {
        /**
         * Holds the GNAiringDownload lock while reading airings and posting three UI steps in
         * order: refill the lists and choose the banner, set section visibility and scroll
         * positions, then start the refresh thread.
         */
        @Override
        public void run() {
        	// Holding the lock keeps this read from overlapping with other holders of the same
        	// lock, such as replaceItems and onFileRemoved.
        	synchronized ( GNAiringDownload.getInstance(mContext).getLock() ) {
				LibDebug.e(TAG, "======================= LOCK ON ========================");

        		// The overlay is shown from the UI thread, as this method runs on a worker thread.
        		mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if( !mRefresh ) MyUtils.showLoading(mActivity);
					}
				});

					// The sections are filled into local lists first and copied into the adapter
					// lists only on the UI thread, so the adapters never see a half-built list.
					final List<Airing> listNow = new ArrayList<Airing>();
					final List<Airing> listSoon = new ArrayList<Airing>();
					final List<Airing> listTonight = new ArrayList<Airing>();
					final List<Airing> listMore = new ArrayList<Airing>();
					// An empty tab is passed as null.
					if( TextUtils.isEmpty(mCurrentTab) )
						MyData.getInstance().recreateAiring(mActivity, listNow, listSoon, listTonight, listMore, null);
					else
						MyData.getInstance().recreateAiring(mActivity, listNow, listSoon, listTonight, listMore, mCurrentTab);

					// The default banner is the first airing of the first non-empty section, in
					// now, soon, tonight, more order. With no airings at all,
					// MyData.getBannerForTemp supplies it.
					final Airing defaultAiring;
					if( !listNow.isEmpty() ) {	// 방영 중
						defaultAiring = listNow.get(0);
					} else if ( !listSoon.isEmpty() ) {	// 방영 예정
						defaultAiring = listSoon.get(0);
					} else if ( !listTonight.isEmpty() ) {
						defaultAiring = listTonight.get(0);
					} else if ( !listMore.isEmpty() ) {
						defaultAiring = listMore.get(0);
					} else {
						defaultAiring = MyData.getInstance().getBannerForTemp(mCurrentTab);
					}

					// replaceItems takes the same lock again on the UI thread, so list changes
					// stay serialized with onFileRemoved.
					mActivity.runOnUiThread(new Runnable() {
						@Override public void run() {
							replaceItems(mListNow, listNow, mAdapterNow);
							replaceItems(mListSoon, listSoon, mAdapterSoon);
							replaceItems(mListTonight, listTonight, mAdapterTonight);
							replaceItems(mListMore, listMore, mAdapterMore);
							if( mListNow != null ) {
								if( !mListNow.isEmpty() ) {
									// With the flag set, it searches the new now list for the same
									// serviceInformationId and switches mCurrentAiring to that
									// fresh object. Without a match, mCurrentAiring stays as it
									// was.
									if( mIsCurrentAiring ) {
										for( int i = 0 ; i < mListNow.size() ; i++ ) {
											if( mCurrentAiring == null ) break;
											// Matching by serviceInformationId rather than by
											// object is needed because the lists now hold new
											// Airing objects.
											if( mListNow.get(i).serviceInformationId.equals(mCurrentAiring.serviceInformationId)) {
												mCurrentAiring = mListNow.get(i);
												break;
											}
										}
									} else {
										mCurrentAiring = defaultAiring;
									}
								} else {
									mCurrentAiring = defaultAiring;
								}
							} else {
								mCurrentAiring = defaultAiring;
							}
							// The banner is rebuilt on every run, even when the airing did not
							// change.
							setBanner(mCurrentAiring);
							// Reset so that only the next expiry or player result asks to keep the
							// current service.
							mIsCurrentAiring = false;
							MyUtils.hideLoading();
						}
					});

					// Runs after the refill step because both are queued on the UI thread in
					// order, so the emptiness checks below see the new lists.
					mActivity.runOnUiThread(new Runnable() {
						@Override public void run() {
							if( mActivity == null ) {
								MyUtils.hideLoading();
								return;
							}

							// A section is hidden only when its list is empty; a null list leaves
							// it visible.
							if( mListMore != null && mListMore.isEmpty() )
								mContainerMore.setVisibility(View.GONE);
							else
								mContainerMore.setVisibility(View.VISIBLE);

							if( mListNow != null && mListNow.isEmpty() )
								mContainerNow.setVisibility(View.GONE);
							else
								mContainerNow.setVisibility(View.VISIBLE);

							if( mListSoon != null && mListSoon.isEmpty() )
								mContainerSoon.setVisibility(View.GONE);
							else
								mContainerSoon.setVisibility(View.VISIBLE);

							if( mListTonight != null && mListTonight.isEmpty() )
								mContainerTonight.setVisibility(View.GONE);
							else
								mContainerTonight.setVisibility(View.VISIBLE);

							if( mAdapterNow != null ){
								mAdapterNow.notifyDataSetChanged();
								mRecyclerNow.scrollToPosition(0);
							}

							if( mAdapterSoon != null ) {
								mAdapterSoon.notifyDataSetChanged();
								mRecyclerSoon.scrollToPosition(0);
							}

							// The tonight title is chosen from the first tonight airing: if it
							// falls on a later day, the tomorrow text is used instead.
							if( mAdapterTonight != null ) {
								if( mListTonight != null && !mListTonight.isEmpty() ) {
									if (isNextDay(mListTonight.get(0))) {
										mTonight.setText(R.string.available_tomorrow_tonight);
									} else {
										mTonight.setText(R.string.available_tonight);
									}
								}

								mAdapterTonight.notifyDataSetChanged();
								mRecyclerTonight.scrollToPosition(0);
							}

							if( mAdapterMore != null ) {
								mAdapterMore.notifyDataSetChanged();
								mRecyclerMore.scrollToPosition(0);
							}

							if( mAdapterSearch != null ) {
								mAdapterSearch.notifyDataSetChanged();
								mRecyclerSearch.scrollToPosition(0);
							}

							MyUtils.hideLoading();
						}
					});

					// Starting the refresh thread is the last queued step.
					mActivity.runOnUiThread(new Runnable() {
						@Override public void run() {
							// An older thread whose run finished after a newer setUI does not
							// start a refresh. Only the latest rebuild does, and only when the now
							// list has airings.
							if( mAvailableThread != AvailableThread.this ) return;
							if( mListNow != null && !mListNow.isEmpty() ) {
								onCreateGNRefreshThread();
							}
						}
					});
				LibDebug.e(TAG, "======================= LOCK OFF ========================");
			}	// End of synchronized
        }
    }
}
