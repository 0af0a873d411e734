/*
 * Plays a live tuner channel or a recorded file as an HLS stream, either locally with ExoPlayer or
 * on a Cast receiver. onCreate calls getServiceInformation. For a live channel, it asks the device
 * through mProtocol for the channel's service information, starts streaming, stores the returned
 * URI in mUrl, and then builds the local player or loads the stream remotely. A recording's URL
 * comes straight from the intent. Once the local player reaches READY on a live channel,
 * mStatusHandler polls the device every 4 s on fresh threads to update the recording icon and
 * signal display and to notice a different service being streamed. Several main-thread Handlers
 * share mCastState, mPlaybackState and mIsResume, and setResultIntent is the exit path that
 * detaches Cast listeners, releases everything and finishes with the service id in the result.
 */
package com.obsavel.watchair.android.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obsavel.watchair.android.mobile.db.Airing;
import com.obsavel.watchair.android.mobile.db.PreferredImage;
import com.obsavel.watchair.android.mobile.db.Program;
import com.obsavel.watchair.android.mobile.db.TServiceInformation;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.exoplayer.EventLogger;
import com.obsavel.watchair.android.mobile.exoplayer.IOnPlayerStateChanged;
import com.obsavel.watchair.android.mobile.gracenote.GNChannel;
import com.obsavel.watchair.android.mobile.gracenote.GNUtils;
import com.obsavel.watchair.android.mobile.net.MyClient;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.convert.ProtocolUtils;
import com.obsavel.watchair.android.mobile.protocol.mml10.RequestTag;
import com.obsavel.watchair.android.mobile.protocol.storage.MediaDevice;
import com.obsavel.watchair.android.mobile.protocol.storage.RecInfo;
import com.obsavel.watchair.android.mobile.protocol.storage.RecordingStatus;
import com.obsavel.watchair.android.mobile.protocol.storage.ServiceInformation;
import com.obsavel.watchair.android.mobile.protocol.storage.SignalStatistics;
import com.obsavel.watchair.android.mobile.protocol.storage.StatusAll;
import com.obsavel.watchair.android.mobile.protocol.storage.StreamingStatus;
import com.obsavel.watchair.android.mobile.protocol.storage.StreamingStatusServiceInformation;
import com.obsavel.watchair.android.mobile.utils.DateUtils;
import com.obsavel.watchair.android.mobile.utils.IOnHandlerMessage;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.LogFunc;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyToast;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.utils.StopWatch;
import com.obsavel.watchair.android.mobile.utils.Utils;
import com.obsavel.watchair.android.mobile.utils.WeakRefHandler;
import com.obsavel.watchair.android.mobile.view.MyMediaRouteButton;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;
import com.obsavel.watchair.android.mobile.xml.XMLRecInfo;
import com.obsavel.watchair.android.mobile.xml.XMLStatusAll;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class APlayer extends FragmentActivity implements ExoPlayer.EventListener, PlaybackControlView.VisibilityListener, View.OnClickListener, AudioCapabilitiesReceiver.Listener,IOnPlayerStateChanged,IOnHandlerMessage {

    public static final String DRM_SCHEME_UUID_EXTRA = "drm_scheme_uuid";
    public static final String DRM_LICENSE_URL = "drm_license_url";
    public static final String DRM_KEY_REQUEST_PROPERTIES = "drm_key_request_properties";
    public static final String PREFER_EXTENSION_DECODERS = "prefer_extension_decoders";

    public static final String ACTION_VIEW_LIST =
            "com.obsavel.watchair.android.VIEW_LIST";
    public static final String URI_LIST_EXTRA = "uri_list";
    public static final String EXTENSION_LIST_EXTRA = "extension_list";
    public static final String CONTENT_ID_EXTRA = "content_id";
    public static final String CONTENT_TYPE_EXTRA = "content_type";
    private static final String CONTENT_EXT_EXTRA = "type";
    public static final String PROVIDER_EXTRA = "provider";
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    private static final String TAG = "PlayerActivity";
    /**
     * Shared cookie store for java.net HTTP connections. The static block limits it to cookies
     * from the server that set them, and onCreate installs it as the process default handler.
     */
    private static final CookieManager defaultCookieManager;
    /**
     * A constant switch. With true, onCreate creates mPlayerStopWatch, and the streaming start,
     * player build and state callbacks log lap times from it. Every use checks for null, so false
     * simply turns that logging off.
     */
    private static final boolean USE_PLAYER_STOPWATCH = true;
    /**
     * Message codes are only unique per receiving Handler. SHOW_CONTROLLER goes to
     * mControllerHandler and SHOW_VOLUME to mVolumeHandler. PROGRESS_UPDATE goes to mH and also to
     * mVolumeHandler. BUFFERING_CHECKER goes to mBufferingChecker. All four are 0, so read a code
     * in terms of the Handler that receives it.
     */
    private static final int SHOW_CONTROLLER = 0;
    private static final int SHOW_VOLUME = 0;
    private static final int HIDE_VOLUME = 1;
    /**
     * Poll trigger for mStatusHandler. Most senders first remove any pending copy before queueing
     * a new one, which keeps a single delayed poll in the queue.
     */
    private static final int STATUS_UPDATE = 9;
    /**
     * PROGRESS_UPDATE equals SHOW_VOLUME and PROGRESS_UPDATE_PVR equals HIDE_VOLUME. So when the
     * volume seek bar's listener sends these two to mVolumeHandler, they act as show-now and
     * hide-after-3-seconds.
     */
    private static final int PROGRESS_UPDATE = 0;
    private static final int PROGRESS_UPDATE_PVR = 1;
    /**
     * Sent to the WeakRefHandler with a Boolean payload: true when the device is recording this
     * airing's station, false when it is not.
     */
    private static final int HANDLER_MSG_MAIN_RECORDING_STATUS_UI_CHANGE = 1;
    /**
     * Watchdog delay in milliseconds. If a live channel is still BUFFERING 10 s after entering
     * that state, mBufferingChecker releases and rebuilds the player.
     */
    private static final int BUFFERING_TIMEOUT = 10000;
    private static final int BUFFERING_CHECKER = 0;
    /**
     * Delay in milliseconds before the low-buffer warning dialog appears. It counts from a live
     * BUFFERING state, or from a status poll that finds the buffer at or below
     * EXOPLAYER_VIDEO_BUFFER_PERSENTAGE.
     */
    private static final int EXOPLAYER_VIDEO_BUFFER_TIMER = 20000;
    /**
     * Threshold on player.getBufferedPercentage(). A poll reading 50 or less arms the warning
     * timer; anything higher cancels it.
     */
    private static final int EXOPLAYER_VIDEO_BUFFER_PERSENTAGE = 50;
    private static final int MENU_GROUP_TRACKS = 1;
    private static final int ID_OFFSET = 2;
    /**
     * onLoadingChanged counts loading stops on a live channel. Counts 1 and 2 rebuild the player.
     * Count 3, the first above 2, resets the counter and shows the weak-signal dialog. Reaching
     * READY resets the counter to 0.
     */
    public static final int MAX_PLAYER_LOADING = 2;

    private static final int SIGNAL_WEAK = 0;
    private static final int SIGNAL_GOOD = 1;
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;

    /**
     * One-shot timer and task for the low-buffer warning. Both are non-null only while a warning
     * is pending, which tRunning also tracks.
     */
    TimerTask mPlayerBufferTask;
    Timer mPlayerBufferTimer;
    private DataSource.Factory mediaDataSourceFactory;
    private SimpleExoPlayer player;
    private SimpleExoPlayerView simpleExoPlayerView;
    private DefaultTrackSelector trackSelector;
    private TrackGroupArray lastSeenTrackGroupArray;
    private View debugRootView;
    private TextView debugTextView;
    private TextView playerStateTextView;
    private Button retryButton;

    private Button videoButton;
    private Button audioButton;
    private Button textButton;
    private View shutterView;

    // Internal
    private EventLogger eventLogger;
    /**
     * Main-thread Handler passed to HlsMediaSource for its event callbacks to eventLogger.
     * buildMediaSource refuses to build a source while it is null.
     */
    private Handler mainHandler;

    private boolean needRetrySource;

    /**
     * Applied to the player before prepare and reset to true by releasePlayer. initializePlayer
     * then overrides it with its own playWhenReady argument.
     */
    private boolean shouldAutoPlay;
    /**
     * True from onResume until onPause or deInit. mH, onLoadingChanged and the delayed signal and
     * channel-change UI updates check it, so nothing is polled or shown while the activity is in
     * the background.
     */
    private boolean mIsResume = false;
    private BandwidthMeter bandwidthMeter;
    private SurfaceView surfaceView;
    private MediaController mediaController;

    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;

    private boolean enableBackgroundAudio;
    private Uri contentUri;
    private int contentType;
    private String contentId;
    private String provider;

    private int resumeWindow;
    private long resumePosition;
    private AspectRatioFrameLayout videoFrame;
    private IntentFilter filter;
    /**
     * Unique id of the live channel. A non-empty value selects live mode: device tuning, status
     * polling, the buffering watchdog and a hidden play/pause button. When empty, the activity
     * plays the recorded file at mUrl with a seekable progress bar.
     */
    private String mServiceInformationId;
    /**
     * Row ids of the current Airing and Program, read from the intent with -1 as the default. The
     * live progress loop and setOtherChannel move them to a later airing, and recording-state
     * checks compare against this airing's station.
     */
    private Long mAiringId;
    private Long mProgramId;
    /**
     * HLS URL handed to the player and to Cast. For file playback it is the recording's URL from
     * the intent; for a live channel it is the URI returned after startStreamingData.
     */
    private String mUrl;
    /**
     * A non-empty recording title marks file playback. The seek bar becomes interactive, Cast
     * loads a buffered rather than a live stream, the ENDED state closes the activity, and
     * onLoadingChanged skips its retry counting.
     */
    private String mPvrTitle;
    private String mPvrImage;
    /**
     * Metadata for the Cast media description and the casting banner. The live progress loop
     * replaces the title and description whenever the current Program's title differs.
     */
    private String mPvrChromeTitle;
    private String mPvrChromeDesc;
    private String mPvrChromeChannelName;
    private String mPvrChromeChannelMajor;
    private String mPvrChromeChannelMinor;

    private ProtocolManager mProtocolManager;
    private Protocol mProtocol;
    /**
     * Force flag sent to startStreamingData. It starts as "0", becomes "1" once the user confirms
     * taking the device over in the already-in-use dialog, and stays "1" for later calls.
     */
    private String mForce = "0";
    /**
     * Worker threads kept so deInit can interrupt them. Each new setup or poll run overwrites the
     * reference, so only the latest thread of each kind is interrupted.
     */
    private Thread getServiceInformaion_t = null;
    private Thread getStatusAll_t = null;
    private AppCompatSeekBar seekBar;
    private QuestrialTextView startTime;
    private QuestrialTextView endTime;
    private ImageView mSignalView;
    /**
     * Force flag for startRecording. It is set to "1" after a start fails with
     * E_WATCHAIR_ALREADY_PAIRED, so the user's next tap on the record button sends it.
     */
    private String mRecordingForce = "0";
    /**
     * Last state reported to onPlayerStateChanged. It is stored before the casting check, so it
     * stays current while casting; mBufferingChecker reads it when its delayed message fires.
     */
    private int mPlaybackState = ExoPlayer.STATE_IDLE;
    private View mContentView;
    private View mVolumeLayout;
    private ImageView mPlayPause;
    private ImageView mIsRecording;
    private MyMediaRouteButton mMediaRouteButton;

    // CHROMECAST
    private CastContext mCastContext;
    private CastSession mCastSession;
    private PlaybackLocation mLocation;
    private CastStateListener mCastStateListener;
    private MediaInfo mSelectedMedia;
    /**
     * CastState value, -1 until the framework reports one. mCastStateListener updates it, and it
     * is also set to CONNECTED directly when a remote media client is found. initializePlayer,
     * startPlayer and non-forced releasePlayer do nothing while it is CONNECTED or CONNECTING.
     */
    private int mCastState = -1;
    private ImageView mChromecastConnectImage;
    private FrameLayout mChromecastLinearLayout;
    private TextView mChromecastTextView;
    private TextView mChromecastDescTextView;
    private TextView mSignalTextView = null;
    /**
     * Buffered percentage sampled from the player during a status poll. It drives the low-buffer
     * timer and the debug text.
     */
    private int mPlayerBuffer = 0;
    /**
     * Loading-stop counter for onLoadingChanged; see MAX_PLAYER_LOADING for how the counts are
     * used.
     */
    private int playerLoading = 0;

    private StopWatch mPlayerStopWatch = null;
    private String mLocalSSID = null;
    /**
     * Last known recording state of this channel. The record button stops a recording when this is
     * true and starts one otherwise. It is written both on worker threads and on the main thread.
     */
    private boolean mRecordingStarted = false;

    /**
     * Created in onCreate around this activity. sendHandler queues recording-status messages to it
     * from worker threads, and handleMessage is this activity's IOnHandlerMessage callback for
     * them.
     */
    private WeakRefHandler handler = null;

    /**
     * Low-buffer warning dialog, built once on first use and reused. setVideoBufferQualityTimer
     * arms no new timer while this dialog is showing.
     */
    public NeoDialog qualityAdjustDialog = null;

    private GestureDetector mGestureDetector = null;

    /**
     * True while a low-buffer timer is pending. It is cleared whenever the timer is cancelled,
     * including by the fired task itself.
     */
    private boolean tRunning = false;
    /**
     * Arms at most one pending warning. A call while one is pending, or while the dialog is
     * showing, does nothing. For example, polls every 4 s that keep finding a low buffer arm a
     * single timer. The dialog then appears 20 s after the first of those polls, unless a poll
     * with a buffer above 50 cancels the timer first.
     */
    private void setVideoBufferQualityTimer(int millis) {
        if(!tRunning && (qualityAdjustDialog == null || !qualityAdjustDialog.isShowing())) {
            mPlayerBufferTask = new TimerTask() {
                @Override
                public void run() {
                    // A TimerTask runs on the Timer's own thread, so building and showing the
                    // dialog is moved onto the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (qualityAdjustDialog == null) {
                                qualityAdjustDialog = new NeoDialog(APlayer.this);
                                qualityAdjustDialog.setTitle(R.string.warning);
                                qualityAdjustDialog.setDesc(R.string.video_buffer_quality_warning);
                                qualityAdjustDialog.addButton(R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        qualityAdjustDialog.dismiss();
                                    }
                                });
                            }
                            // Clearing the timer state first lets a later low-buffer report arm a
                            // fresh timer once this dialog is closed. show() can throw
                            // BadTokenException if the activity's window is already gone; both
                            // catches log the error and drop the warning.
                            try {
                                onVideoBufferQualityTimerCancel();
                                if (!qualityAdjustDialog.isShowing()) qualityAdjustDialog.show();
                            } catch (WindowManager.BadTokenException e) {
                                ThrowableExtension.printStackTrace(e);
                            } catch (Exception e) {
                                LibDebug.e(TAG, "setVideoBufferQualityTimer:: Dialog NG!!");
                                ThrowableExtension.printStackTrace(e);
                            }

                        }
                    });
                }
            };
            if (mPlayerBufferTask != null) {
                // A cancelled java.util.Timer cannot schedule again, so each arming creates a new
                // Timer, with its own thread.
                mPlayerBufferTimer = new Timer();
                mPlayerBufferTimer.schedule(mPlayerBufferTask, millis);
                tRunning = true;
            }
        }
    }

    /**
     * Cancels a pending warning timer and resets the fields; with nothing pending it does nothing.
     * A dialog that is already visible stays open.
     */
    private void onVideoBufferQualityTimerCancel() {
        if(tRunning && mPlayerBufferTimer != null && tRunning) {
            mPlayerBufferTimer.cancel();
            mPlayerBufferTimer = null;
            mPlayerBufferTask = null;
            tRunning = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LibDebug.e(TAG, "onCreate()");
        // SSID stored in preferences under "connected_wifi_router". getWiFiIPAddress overwrites it
        // with the current connection's SSID during each signal poll.
        mLocalSSID = MyPref.getInstance(this).getString("connected_wifi_router", "");

        // Forces full screen. hideController later adds immersive system-UI flags on top of this.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (USE_PLAYER_STOPWATCH) mPlayerStopWatch = new StopWatch();

        // Registers the volume receiver once. A non-null filter marks it as registered, and deInit
        // and onDestroy use that to unregister it at most once.
        if (filter == null) {
            filter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
            registerReceiver(mVolumeReceiver, filter);
        }

        // The handler must exist before getStatusAllForInit, further down in onCreate, starts a
        // thread that posts to it.
        if (handler == null) {
            handler = new WeakRefHandler(this);
        }

        mainHandler = new Handler();

        // Launch extras: a service id for a live channel, or pvr_* values for a recorded file. The
        // airing and program ids default to -1 when absent.
        mServiceInformationId = getIntent().getStringExtra("service_information_id");
        mProgramId = getIntent().getLongExtra("program_id", -1);
        mAiringId = getIntent().getLongExtra("airing_id", -1);
        mUrl = getIntent().getStringExtra("pvr_url");
        mPvrTitle = getIntent().getStringExtra("pvr_title");
        mPvrImage = getIntent().getStringExtra("pvr_image");
        mPvrChromeDesc = getIntent().getStringExtra("pvr_chrome_desc");
        mPvrChromeTitle = getIntent().getStringExtra("pvr_chrome_title");
        mPvrChromeChannelName = getIntent().getStringExtra("pvr_channel");
        mPvrChromeChannelMajor = getIntent().getStringExtra("pvr_major_channel");
        mPvrChromeChannelMinor = getIntent().getStringExtra("pvr_minor_channel");

        // Flags the airing being watched with fav = true in the local database.
        if (mAiringId != null) {
            Airing airing = new Select().from(Airing.class).where("ID = " + mAiringId).executeSingle();

            if (airing != null) {
                airing.fav = true;
                airing.save();
            }
        }

        shouldAutoPlay = true;
        // This meter is shared. It receives the transfer events of mediaDataSourceFactory, built
        // at the end of onCreate, and it feeds AdaptiveTrackSelection in initializePlayer.
        bandwidthMeter = new DefaultBandwidthMeter();

        // Every device request in this activity goes through mProtocol, created from the saved
        // email and nickname.
        mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();

        String id = MyPref.getInstance(this).getString("email", "");
        String profile = MyPref.getInstance(this).getString("nickname", "");
        mProtocol = mProtocolManager.createProtocol(id, profile);

        setContentView(R.layout.a_player);

        mVolumeLayout = findViewById(R.id.volume_layout);
        mChromecastConnectImage = (ImageView) findViewById(R.id.banner_image);
        mChromecastLinearLayout = (FrameLayout) findViewById(R.id.chromecast_linearlayout);
        mChromecastTextView = (TextView) findViewById(R.id.chromecast_title_text);
        mChromecastDescTextView = (TextView) findViewById(R.id.chromecast_desc_text);
        mCurrentVolume = (QuestrialTextView) findViewById(R.id.current_volume);
        mVolumeController = (AppCompatSeekBar) findViewById(R.id.volume_controller);

        // Hardware volume keys then act on the music stream, which the seek bar and the drag
        // gesture below also control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Shown as the current volume over the maximum, for example "7 / 15".
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mCurrentVolume.setText(currentVolume + " / " + maxVolume);
        mVolumeController.setProgress(currentVolume);
        mVolumeController.setMax(maxVolume);

        LinearLayout signalTextLayout = (LinearLayout) findViewById(R.id.watchair_signals_status_layout);
        mSignalTextView = (TextView) findViewById(R.id.watchair_signals_status_text);

        // The signal debug text is shown only when the debug marker file exists
        if (SUtils.isFileExist(Environment.getExternalStorageDirectory() + "/WatchAirDebug/setdebug")) {
            Log.d("SUtils", "mSignalTextView exist");
            mSignalTextView.setVisibility(View.VISIBLE);
            signalTextLayout.setVisibility(View.VISIBLE);
        } else {
            Log.d("SUtils", "mSignalTextView not exist");
            mSignalTextView.setVisibility(View.INVISIBLE);
            signalTextLayout.setVisibility(View.INVISIBLE);
        }

        // Moving the bar sets the music volume directly. The listener does not check the fromUser
        // flag, so mVolumeReceiver's own setProgress also lands here and sets the same value
        // again.
        mVolumeController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);

                int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                mCurrentVolume.setText(currentVolume + " / " + maxVolume);

                // Removing before sending restarts the timing on every move. Through the shared
                // code values, this shows the volume layout now and hides it 3 s after the last
                // change.
                mVolumeHandler.removeMessages(PROGRESS_UPDATE);
                mVolumeHandler.removeMessages(PROGRESS_UPDATE_PVR);

                mVolumeHandler.sendEmptyMessage(PROGRESS_UPDATE);
                mVolumeHandler.sendEmptyMessageDelayed(PROGRESS_UPDATE_PVR, 3000);

                showController();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mPlayPause = (ImageView) (findViewById(R.id.play_pause));
        mPlayPause.setOnClickListener(this);

        mIsRecording = (ImageView) (findViewById(R.id.recording));
        mIsRecording.setOnClickListener(this);

        mSignalView = (ImageView) (findViewById(R.id.signal));

        // A recording URL means file playback: no record button and no signal icon, but a
        // play/pause button. Otherwise this is a live channel, where recording is possible.
        if (!TextUtils.isEmpty(mUrl)) {
            mIsRecording.setVisibility(View.GONE);

            mPlayPause.setVisibility(View.VISIBLE);
            mSignalView.setVisibility(View.GONE);

        } else {
            // Live mode. The record icon's starting image comes from getStatusAllForInit, which
            // queries the device on a worker thread.
            mIsRecording.setVisibility(View.VISIBLE);
            mPlayPause.setVisibility(View.GONE);
            Log.e(TAG, "mUrl is not null... wait connecting.. [mPlayPause.setVisibility(View.GONE);]");
            // RECORDING BUTTON INIT
            getStatusAllForInit();
        }

        // The Cast route button. A tap on it also runs setUpMediaRouteButton again through
        // onClick.
        mMediaRouteButton = (MyMediaRouteButton) findViewById(R.id.cast);
        mMediaRouteButton.setOnClickListener(this);
        setUpMediaRouteButton();

        mContentView = findViewById(R.id.root);
        // A tap toggles the controls. A tap while both the volume layout and the nav bar are
        // visible queues SHOW_CONTROLLER 200 ms later, which mControllerHandler treats as hide. A
        // tap while both are hidden shows them. Returning false leaves the event to the view's
        // other handlers.
        mContentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mVolumeLayout.getVisibility() == View.VISIBLE && nav.getVisibility() == View.VISIBLE) {
                        mControllerHandler.removeMessages(SHOW_CONTROLLER);
                        mControllerHandler.sendEmptyMessageDelayed(SHOW_CONTROLLER, 200);
                    } else if (mVolumeLayout.getVisibility() == View.GONE && nav.getVisibility() == View.GONE) {
                        showController();
                    } else if (mVolumeLayout.getVisibility() == View.VISIBLE) {
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Calls performClick on ACTION_UP, as Android expects from a touch listener
                    // that handles taps, so accessibility services see the click.
                    view.performClick();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                }

                return false;
            }
        });

        // Vertical drags change the music volume by one step at a time. changedTime limits this to
        // one step per 60 ms.
        mGestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            long changedTime = System.currentTimeMillis();

            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent e2, float v, float v1) {
                // Positive y means the finger moved down from where the gesture started. Drags of
                // 100 px or less are ignored.
                float y = e2.getY() - motionEvent.getY();

                if (Math.abs(y) > 100) {
                    if (changedTime <= System.currentTimeMillis()) {
                        changedTime = System.currentTimeMillis() + 60;

                        // Dragging down lowers the volume and dragging up raises it, clamped to 0
                        // and to the stream maximum.
                        if (y > 0) {
                            int cur = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            cur -= 1;
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, cur < 0 ? 0 : cur, 0);
                        } else {
                            int cur = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            cur += 1;
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, cur <= max ? cur : max, 0);
                        }
                    }
                }

                return true;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent e2, float v, float v1) {
                LogFunc.e("onFling");
                return false;
            }
        });

        debugRootView = findViewById(R.id.controls_root);
        nav = findViewById(R.id.nav);
        name = (QuestrialTextView) findViewById(R.id.name);

        // Recording title line: the major number, then ".minor ", then the Cast title, or the
        // plain title if there is none. For example, major "7", minor "1" and title "News" give
        // "7.1 News".
        if (!TextUtils.isEmpty(mPvrTitle)) {
            String title = "";

            if (mPvrChromeChannelMajor != null)
                title += mPvrChromeChannelMajor;

            if (mPvrChromeChannelMinor != null)
                title += "." + mPvrChromeChannelMinor + " ";

            if (mPvrChromeTitle != null)
                title += mPvrChromeTitle;
            else
                title += mPvrTitle;

            name.setText(title);
        }

        findViewById(R.id.exit).setOnClickListener(this);

        status = findViewById(R.id.status);
        startTime = (QuestrialTextView) findViewById(R.id.start_time);
        endTime = (QuestrialTextView) findViewById(R.id.end_time);

        seekBar = (AppCompatSeekBar) findViewById(R.id.progress);
        debugTextView = (TextView) findViewById(R.id.debug_text_view);
        playerStateTextView = (TextView) findViewById(R.id.player_state_view);
        retryButton = (Button) findViewById(R.id.retry_button);
        retryButton.setOnClickListener(this);
        videoButton = (Button) findViewById(R.id.video_controls);
        audioButton = (Button) findViewById(R.id.audio_controls);
        textButton = (Button) findViewById(R.id.text_controls);
        // Installs the shared cookie manager unless it is already the default.
        CookieHandler currentHandler = CookieHandler.getDefault();
        if (currentHandler != defaultCookieManager) {
            CookieHandler.setDefault(defaultCookieManager);
        }

        // Registered once. Its callback, onAudioCapabilitiesChanged, rebuilds the player; deInit
        // or onDestroy unregister it.
        if (audioCapabilitiesReceiver == null) {
            audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(this, this);
            audioCapabilitiesReceiver.register();
        }

        // No player yet. initializePlayer builds one only when this field is null.
        player = null;

        if (simpleExoPlayerView == null) {
            simpleExoPlayerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
        }


        // Picks up a Cast session that is already running when the activity opens.
        mCastContext = CastContext.getSharedInstance(this);
        mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
        // Keeps mCastState current. That value gates local playback throughout the class.
        mCastStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int i) {
                LibDebug.e(TAG, "   onCastStateChanged() :: " + i);
                mCastState = i;
            }
        };

        // For a recording, the Cast media description can be built now. For a live channel it is
        // built once the streaming URI is known.
        if (mUrl != null) {
            mSelectedMedia = getMediaInfo();
        }

        // The session listener switches between local and remote playback as Cast sessions start
        // and end.
        if (mCastContext != null) {
            mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
            mCastContext.addCastStateListener(mCastStateListener);
        }

        // An existing session with a media client counts as connected at once, so the local player
        // is not started over a running cast.
        if (mCastSession != null) {
            RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();

            if (remoteMediaClient != null) {
                mCastState = CastState.CONNECTED;
            }
        }

        // Data sources report their transfers to bandwidthMeter, so the adaptive track selection
        // built in initializePlayer sees the measured throughput.
        mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Sample Player"), (TransferListener) bandwidthMeter);
        // Starts playback. A live channel first tunes the device on a worker thread; a recording
        // starts playing directly.
        getServiceInformation(true);
        playerLoading = 0;
    }

    /**
     * Queues obj on the WeakRefHandler under messageType after delay ms. It first drops any
     * pending message of that type, so only the newest state is delivered. The return value is
     * always 1.
     */
    private int sendHandler(int messageType, Object obj, long delay) {
        if (handler != null) {
            handler.removeMessages(messageType);
            Message message = Message.obtain(handler, messageType, obj);
            handler.sendMessageDelayed(message, delay);
        }
        return 1;
    }

    /**
     * Drops pending recording-status UI messages and returns 1.
     */
    private int handlerClear() {
        if (handler != null) {
            handler.removeMessages(HANDLER_MSG_MAIN_RECORDING_STATUS_UI_CHANGE);
        }
        return 1;
    }

    /**
     * Handles the recording-status messages on the main thread. A message without a payload is
     * ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg == null) {
            LibDebug.e(TAG, "handleMessage - msg is null...");
            return;
        }

        int messageType = msg.what;

        switch (messageType) {
            case HANDLER_MSG_MAIN_RECORDING_STATUS_UI_CHANGE:
                // The payload sets both the flag and the icon, so onClick's choice between start
                // and stop matches what the user sees.
                if (msg.obj != null) {
                    boolean isRecording = (Boolean) msg.obj;
                    if (isRecording) {
                        mRecordingStarted = true;
                        mIsRecording.setImageResource(R.drawable.recording);
                    } else {
                        mRecordingStarted = false;
                        mIsRecording.setImageResource(R.drawable.recordable);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    /**
     * Only replaces the stored intent. onShown reads it later, but the fields set in onCreate keep
     * the first launch's values.
     */
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    // Activity lifecycle

    @Override
    public void onStart() {
        super.onStart();

        // From API 24 onShown runs here; on API 23 and below, onResume runs it instead. onStop's
        // call to onHidden follows the same split.
        if (Util.SDK_INT > 23) {
            onShown();
        }
    }

    @Override
    public void onResume() {
        LibDebug.e(TAG, "onResume()");
        mLocation = PlaybackLocation.REMOTE;
        mIsResume = true;
        super.onResume();
        // On newer APIs, onShown also runs here when no player exists yet.
        if (Util.SDK_INT <= 23 || player == null) {
            onShown();
        }

        // Resumes a player paused in onPause, or rebuilds one released in onStop. Neither does
        // anything while casting.
        if (player != null) {
            startPlayer();
        } else if (!TextUtils.isEmpty(mUrl)) {
            // For a live channel, mUrl holds the last streaming URI, so this reopens that URI
            // without tuning the device again. On the first resume of a live channel mUrl is still
            // empty, so the setup thread started in onCreate builds the player instead.
            initializePlayer(true);
        }
    }

    /**
     * Drives the progress bar once a second. PROGRESS_UPDATE follows the airing's schedule for
     * live channels; PROGRESS_UPDATE_PVR follows the player position for recordings. Each message
     * posts itself again, so returning without a new post ends that loop.
     */
    private Handler mH = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // While paused, nothing is updated and nothing is posted again. initializePlayer or a
            // READY state start the loops again.
            if (!mIsResume) {
                return true;
            }

            if (message.what == PROGRESS_UPDATE) {
                // Locally paused and not casting: keep the loop alive without touching the
                // database.
                if (player != null && player.getPlayWhenReady() == false && mCastState != CastState.CONNECTED) {
                    mH.removeMessages(PROGRESS_UPDATE);
                    mH.sendEmptyMessageDelayed(PROGRESS_UPDATE, 1_000);
                    return true;
                }

                // These database queries run on the main thread, once per second.
                Airing airing = new Select().from(Airing.class).where("ID = " + mAiringId).executeSingle();
                Program program = new Select().from(Program.class).where("ID = " + mProgramId).executeSingle();
                PreferredImage preferredImage = new Select().from(PreferredImage.class).where("programId = " + mProgramId).executeSingle();

                // If either row is missing, the loop ends here.
                if (airing == null || program == null) {
                    return true;
                }

                String title = "";

                // Semicolons in the channel list become spaces in front of the title, or are
                // dropped when there is no title. For example, "7;1;" and "News" give "7 1 News".
                if (!TextUtils.isEmpty(airing.channels) && !TextUtils.isEmpty(program.title))
                    title = airing.channels.replace(";", " ") + program.title;
                else if (!TextUtils.isEmpty(program.title))
                    title = program.title;
                else if (!TextUtils.isEmpty(airing.channels))
                    title = airing.channels.replace(";", "");

                if (name != null && title != null) {
                    name.setText(title);
                }

                // The airing has moved to a different programme, so refresh the Cast banner's
                // title, description and image.
                if (!mPvrChromeTitle.equals(program.title)) {
                    LibDebug.e(TAG, "Program Change");
                    mPvrChromeTitle = program.title;
                    mPvrChromeDesc = program.shortDescription;

                    if (preferredImage != null) {
                        mPvrImage = preferredImage.uri;

                        if (mPvrImage != null) {
                            Glide.with(getApplication())
                                    .load(GNUtils.getImage(mPvrImage))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .bitmapTransform(new CenterCrop(getApplication()))
                                    .into(mChromecastConnectImage);
                            mChromecastConnectImage.invalidate();
                        }
                    }

                    if (mPvrChromeTitle != null)
                        mChromecastTextView.setText(mPvrChromeTitle);

                    if (mPvrChromeDesc != null)
                        mChromecastDescTextView.setText(mPvrChromeDesc);
                }

                // Times are compared in whole seconds. For example, start 3600, end 7200 and now
                // 5400 give a total of 3600 and progress of 3600 - 1800 = 1800, a half-full bar.
                int start = (int) (airing.startTime / 1000);
                int end = (int) (airing.endTime / 1000);
                int current = (int) (DateUtils.utc() / 1000);

                int total = end - start;
                int progressTime = total - (end - current);

                seekBar.setMax(total);
                seekBar.setProgress(progressTime);

                // The airing has ended. Switch to the first airing on the same service that starts
                // at or after its end, and keep looping. If none is found, the loop stops.
                if (progressTime >= total) {
                    airing = new Select().from(Airing.class)
                            .where("serviceInformationId = '" + airing.serviceInformationId + "' AND startTime >= " + airing.endTime)
                            .orderBy("startTime ASC").executeSingle();

                    if (airing != null) {
                        mAiringId = airing.getId();
                        program = new Select().from(Program.class).where("airingId = " + mAiringId).executeSingle();
                        if (program != null)
                            mProgramId = program.getId();
                        mH.sendEmptyMessageDelayed(PROGRESS_UPDATE, 1_000);
                    }
                } else {
                    // Schedule times are shown in local time, for example "9:30 PM".
                    endTime.setText(DateUtils.msToDate(DateUtils.toLocal(airing.endTime), "h:mm aa"));
                    startTime.setText(DateUtils.msToDate(DateUtils.toLocal(airing.startTime), "h:mm aa"));
                    mH.sendEmptyMessageDelayed(PROGRESS_UPDATE, 1_000);
                }
                return true;
            } else if (message.what == PROGRESS_UPDATE_PVR) {
                if (player == null)
                    return true;

                // Player duration and position in whole seconds, the same unit that the seek bar's
                // maximum was given on READY.
                long duration = player.getDuration() / 1000;
                long current = player.getCurrentPosition() / 1000;

                // While casting, the receiver's approximate position replaces the idle local
                // player's position.
                if (mCastState == CastState.CONNECTED) {
                    if (mCastSession != null) {
                        RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
                        if (remoteMediaClient != null) {
                            current = remoteMediaClient.getApproximateStreamPosition() / 1000;
                        }
                    }

                }

                if (seekBar != null) {
                    seekBar.setProgress((int) current);
                }

                // Splits seconds into hours, minutes and seconds. For example, 3725 s gives h = 1,
                // m = (3725 - 3600) / 60 = 2 and s = 3725 - 3600 - 120 = 5, shown as "01:02:05".
                long h = TimeUnit.SECONDS.toHours(duration);
                long m = duration - TimeUnit.HOURS.toSeconds(h);
                m = TimeUnit.SECONDS.toMinutes(m);
                long s = duration - TimeUnit.HOURS.toSeconds(h) - TimeUnit.MINUTES.toSeconds(m);
                s = TimeUnit.SECONDS.toSeconds(s);

                String date = String.format("%02d:%02d:%02d", h, m, s);
                endTime.setText(date);

                h = TimeUnit.SECONDS.toHours(current);
                m = current - TimeUnit.HOURS.toSeconds(h);
                m = TimeUnit.SECONDS.toMinutes(m);
                s = current - TimeUnit.HOURS.toSeconds(h) - TimeUnit.MINUTES.toSeconds(m);
                s = TimeUnit.SECONDS.toSeconds(s);

                date = String.format("%02d:%02d:%02d", h, m, s);
                startTime.setText(date);

                mH.sendEmptyMessageDelayed(PROGRESS_UPDATE_PVR, 1_000);
            }

            // Other codes fall through to the Handler's own handleMessage.
            return false;
        }
    });

    // Restarts the player when it has been buffering for too long
    private Handler mBufferingChecker = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (isFinishing())
                return true;

            // Acts only if nothing is casting and the player is still BUFFERING when the delay
            // ends. Reaching READY removes this message earlier.
            if (mCastState != CastState.CONNECTING && mCastState != CastState.CONNECTED
                    && msg.what == BUFFERING_CHECKER && mPlaybackState == ExoPlayer.STATE_BUFFERING) {
                // The rebuild opens the same mUrl again with a fresh player and autoplay.
                releasePlayer(false);

                if (!isFinishing()) {
                    initializePlayer(true);
                }
            }
            return true;
        }
    });

    /**
     * Installed on the progress bar only when a recording reaches READY. Progress is in seconds,
     * so seeks use progress * 1000 ms.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && player != null) {
                player.seekTo(progress * 1000);
            }

            // While casting a recording, the local player is paused and the receiver seeks to the
            // same position.
            if (fromUser && mCastState == CastState.CONNECTED && !TextUtils.isEmpty(mPvrTitle)) {
                if (player != null)
                    player.setPlayWhenReady(false);

                if (mCastSession != null) {
                    RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
                    if (remoteMediaClient != null) {
                        LibDebug.e(TAG, "position " + progress + fromUser);
                        remoteMediaClient.seek(progress * 1000);
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Stored before the casting check, so mBufferingChecker sees the current state even during
        // a cast.
        mPlaybackState = playbackState;

        // While casting, the local player's state changes drive no UI updates and no timers.
        if (mCastState == CastState.CONNECTED || mCastState == CastState.CONNECTING) {
            return;
        }

        LibDebug.e(TAG, "###onStateChanged : playWhenReady " + playWhenReady + " playbackState " + playbackState);

        // A recording that plays to its end closes the activity with result 1.
        if (playbackState == ExoPlayer.STATE_ENDED && playWhenReady && !TextUtils.isEmpty(mPvrTitle)) {
            setResultIntent(1);
            return;
        }

        // A live channel entering BUFFERING arms the 10 s rebuild watchdog and the 20 s low-buffer
        // warning.
        if (playbackState == ExoPlayer.STATE_BUFFERING && !TextUtils.isEmpty(mServiceInformationId)) {
            mBufferingChecker.sendEmptyMessageDelayed(BUFFERING_CHECKER, BUFFERING_TIMEOUT);
            setVideoBufferQualityTimer(EXOPLAYER_VIDEO_BUFFER_TIMER);
        }

        // READY cancels the pending watchdog.
        if (playbackState == ExoPlayer.STATE_READY && !TextUtils.isEmpty(mServiceInformationId)) {
            mBufferingChecker.removeMessages(BUFFERING_CHECKER);
        }

        // For a recording, READY sizes the seek bar in seconds, enables seeking and starts the
        // once-a-second position loop.
        if (playbackState == ExoPlayer.STATE_READY && seekBar != null && TextUtils.isEmpty(mServiceInformationId)) {
            seekBar.setMax((int) (player.getDuration() / 1000));
            seekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
            mH.sendEmptyMessage(PROGRESS_UPDATE_PVR);
        }

        // READY resets the loading-stop counter. For a live channel it also removes any pending
        // poll and starts the status poll 4 s later.
        if (playbackState == ExoPlayer.STATE_READY) {
            Log.e("Dev_Debug", "STATE READY");
            playerLoading = 0;

            if (!TextUtils.isEmpty(mServiceInformationId)) {
                mStatusHandler.removeMessages(STATUS_UPDATE);
                mStatusHandler.sendEmptyMessageDelayed(STATUS_UPDATE, 4000);
            }
        }

        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
        // IDLE and ENDED show the play icon and BUFFERING shows pause. READY shows pause when
        // playWhenReady is set and play otherwise. The text goes to the debug state view.
        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:
                text += "idle";
                mPlayPause.setImageResource(R.drawable.play);
                break;
            case ExoPlayer.STATE_BUFFERING:
                text += "buffering";
                mPlayPause.setImageResource(R.drawable.pause);
                break;
            case ExoPlayer.STATE_READY:
                text += "ready";
                mPlayPause.setImageResource(playWhenReady ? R.drawable.pause : R.drawable.play);
                break;
            case ExoPlayer.STATE_ENDED:
                text += "ended";
                mPlayPause.setImageResource(R.drawable.play);
                break;
            default:
                text += "unknown";
                break;
        }

        // Lap time since the stopwatch was started just before startStreamingData.
        if (mPlayerStopWatch != null) {
            Utils.LOGI("PlayerActivity", "onStateChanged:: player state[PREPARING], lap Time=" + mPlayerStopWatch.lapTime() + " milis");
        }

        playerStateTextView.setText(text);
    }

    /**
     * Sets the record icon's starting state on a worker thread. A failed query, status 0 or an
     * empty recording list post false. Otherwise each recording's user params are matched against
     * this airing's station, and a match posts true. With no match, or no recording status at all,
     * nothing is posted and the icon keeps its current image.
     */
    private void getStatusAllForInit() {

        Thread getStatusAll = new Thread(new Runnable() {
            @Override
            public void run() {
                int result = mProtocol.getStatusAll(mProtocol.get_session_id());

                if (result == 0) {
                    StatusAll statusAll = mProtocol.get_status_all();

                    if (statusAll != null && statusAll.getRecordingtatus() != null) {

                        if (statusAll.getRecordingtatus().getStatus() == 0) {
                            handler.removeMessages(HANDLER_MSG_MAIN_RECORDING_STATUS_UI_CHANGE);
                            sendHandler(HANDLER_MSG_MAIN_RECORDING_STATUS_UI_CHANGE, false, 0);
                        } else {
                            ArrayList<RecInfo> recInfoList = statusAll.getRecordingtatus().getRecInfoList();
                            if (recInfoList != null && !recInfoList.isEmpty()) {
                                for (int i = 0; i < recInfoList.size(); i++) {
                                    RecInfo recInfo = recInfoList.get(i);
                                    String userParam = recInfo.getUserParams();

                                    if (!TextUtils.isEmpty(userParam)) {
                                        GNChannel channel = new GNChannel();

                                        try {
                                            // User params hold a JSON array whose first object is
                                            // parsed as a GNChannel.
                                            JSONArray array = new JSONArray(userParam);
                                            JSONObject job = array.getJSONObject(0);
                                            channel.parse(job);

                                            Airing airing = new Select().from(Airing.class).where("ID = " + mAiringId).executeSingle();
                                            long parse = airing.stationId;
                                            long parse1 = 0;
                                            // A non-numeric station id counts as 0, which matches
                                            // only an airing whose station is also 0.
                                            if (SUtils.isStringLong(channel.stationId)) {
                                                parse1 = Long.valueOf(channel.stationId);
                                            }
                                            if (parse == parse1) {
                                                handler.removeMessages(HANDLER_MSG_MAIN_RECORDING_STATUS_UI_CHANGE);
                                                sendHandler(HANDLER_MSG_MAIN_RECORDING_STATUS_UI_CHANGE, true, 0);
                                            }
                                        } catch (NullPointerException e) {
                                            ThrowableExtension.printStackTrace(e);
                                        } catch (JSONException e) {
                                            ThrowableExtension.printStackTrace(e);
                                        }
                                    }
                                }
                            } else {
                                handler.removeMessages(HANDLER_MSG_MAIN_RECORDING_STATUS_UI_CHANGE);
                                sendHandler(HANDLER_MSG_MAIN_RECORDING_STATUS_UI_CHANGE, false, 0);
                            }
                        }

                    }
                } else {
                    handler.removeMessages(HANDLER_MSG_MAIN_RECORDING_STATUS_UI_CHANGE);
                    sendHandler(HANDLER_MSG_MAIN_RECORDING_STATUS_UI_CHANGE, false, 0);
                }
            }
        });
        getStatusAll.start();
    }

    /**
     * Requires a non-null player; all callers check for one. Pausing keeps the player and its
     * buffer for startPlayer.
     */
    private void pausePlayer() {
        if (player.getPlayWhenReady() == true)
            player.setPlayWhenReady(false);
        player.getPlaybackState();
    }

    /**
     * Does nothing while casting or connecting. Otherwise it requires a non-null player, which
     * onResume and onClick ensure.
     */
    private void startPlayer() {
        if (mCastState == CastState.CONNECTED || mCastState == CastState.CONNECTING) {
            return;
        }

        if (player.getPlayWhenReady() == false)
            player.setPlayWhenReady(true);
        player.getPlaybackState();
    }

    /**
     * Copies the data URI, content id and provider from the current intent. It is called from
     * onStart or onResume, depending on the API level.
     */
    private void onShown() {
        Intent intent = getIntent();
        contentUri = intent.getData();

        contentId = intent.getStringExtra(CONTENT_ID_EXTRA);
        provider = intent.getStringExtra(PROVIDER_EXTRA);
    }

    @Override
    public void onPause() {
        LibDebug.e(TAG, "onPause()");
        mIsResume = false;

        // Pauses rather than releases, so onResume can continue from the same buffer. On API 24
        // and up, onStop still releases the player.
        if (player != null) {
            pausePlayer();
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        LibDebug.e(TAG, "onStop()");
        if (Util.SDK_INT > 23) {
            onHidden();
        }
    }

    /**
     * Releases the player unless enableBackgroundAudio is set. The release is forced, so it
     * happens even while casting. The shutter view, if any, covers the video.
     */
    private void onHidden() {
        if (!enableBackgroundAudio) {
            releasePlayer(true);
        }

        if (shutterView != null) {
            shutterView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLowMemory() {
        System.gc();
        super.onLowMemory();
    }

    /**
     * Tear-down used by setResultIntent before finishing. It interrupts the worker threads,
     * releases the player without forcing, unregisters both receivers and clears the ids and URLs.
     */
    private void deInit() {
        mIsResume = false;

        MyUtils.hideLoading();

        // An interrupt throws at a thread's next Thread.sleep, where the setup and poll threads
        // stop without posting more work. Work already running before that sleep still completes.
        onThreadStop(getServiceInformaion_t);
        onThreadStop(getStatusAll_t);

        releasePlayer(false);

        // Unregistering throws IllegalArgumentException if the receiver is not registered; both
        // catches ignore it.
        try {
            unregisterReceiver(mVolumeReceiver);
        } catch (IllegalArgumentException e) {
        } catch (Exception e) {
        }

        // A null filter tells onDestroy the receiver is already unregistered.
        filter = null;

        try {
            if (audioCapabilitiesReceiver != null)
                audioCapabilitiesReceiver.unregister();
        } catch (IllegalArgumentException e) {
        } catch (Exception e) {
        }

        audioCapabilitiesReceiver = null;
        contentId = null;
        provider = null;

        mServiceInformationId = null;
        mAiringId = null;
        mProgramId = null;
        mUrl = null;
        mPvrTitle = null;
        mPvrImage = null;
        mPvrChromeTitle = null;
        mPvrChromeDesc = null;

        mLocalSSID = null;
    }

    /**
     * Interrupts the thread if one was started; null means none ran.
     */
    private void onThreadStop(Thread t) {
        if (t != null) {
            t.interrupt();
        }
    }

    @Override
    public void onBackPressed() {
        // Returns result 1 with the service id and finishes through setResultIntent.
        setResultIntent(1);

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        SUtils.unbindReferences(mContentView);
        SUtils.unbindReferences(mVolumeLayout);
        SUtils.unbindReferences(mPlayPause);
        SUtils.unbindReferences(mIsRecording);
        SUtils.unbindReferences(debugRootView);
        SUtils.unbindReferences(nav);
        SUtils.unbindReferences(status);
        SUtils.unbindReferences(shutterView);

        name = null;

        videoFrame = null;
        surfaceView = null;
        debugTextView = null;
        playerStateTextView = null;

        videoButton = null;
        audioButton = null;
        textButton = null;
        retryButton = null;

        mSignalTextView = null;
        mSelectedMedia = null;
        seekBar = null;
        startTime = null;
        endTime = null;
        mediaController = null;
        mSignalView = null;
        mMediaRouteButton = null;
        bandwidthMeter = null;
        mPlayerStopWatch = null;
        contentUri = null;

        // Listeners are removed again here for exits that did not go through setResultIntent.
        if (mCastContext != null) {
            mCastContext.removeCastStateListener(mCastStateListener);
            mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
        }

        if (mCastSession != null && mCastSession.getRemoteMediaClient() != null) {
            mCastSession.getRemoteMediaClient().removeListener(remoteMediaClientListener);
        }

        // Only runs if deInit has not already unregistered the receiver.
        if (filter != null) {
            unregisterReceiver(mVolumeReceiver);
            filter = null;
        }

        if (audioCapabilitiesReceiver != null) {
            audioCapabilitiesReceiver.unregister();
            audioCapabilitiesReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // An empty or denied permission result closes the player with result 1.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            setResultIntent(1);
        }
    }

    // OnClickListener methods
    @Override
    public void onClick(View view) {
        // Retry runs the whole setup again, tuning the device anew for a live channel. Exit closes
        // with result 1. The record button stops or starts depending on mRecordingStarted.
        // Play/pause goes to the receiver while casting and to the local player otherwise.
        if (view == retryButton) {
            getServiceInformation(true);
        } else if (view.getId() == R.id.exit) {
            setResultIntent(1);
            return;
        } else if (view.getId() == R.id.recording) {
            if (mRecordingStarted) {
                stopRecording();
            } else {
                startRecording();
            }

            return;
        } else if (view.getId() == R.id.cast) {
            LibDebug.e(TAG, "cast button click");
            setUpMediaRouteButton();
            return;
        } else if (view.getId() == R.id.play_pause) {
            if (mCastState == CastState.CONNECTED || mCastState == CastState.CONNECTING) {
                if (mCastSession != null) {
                    RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
                    if (remoteMediaClient != null)
                        remoteMediaClient.togglePlayback();
                }
            } else {
                if (player != null) {
                    if (player.getPlayWhenReady()) {
                        pausePlayer();
                    } else {
                        startPlayer();
                    }
                }
            }

            return;
        }
    }

    /**
     * Closes the activity with resultcode and an intent carrying the service id. Cast listeners
     * are detached first, so session callbacks cannot rebuild the player during tear-down. The id
     * is put into the intent before deInit clears it.
     */
    private void setResultIntent(int resultcode) {
        LibDebug.e(TAG, "setResultIntent()");

        if (mCastContext != null) {
            mCastContext.removeCastStateListener(mCastStateListener);
            mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
        }

        if (mCastSession != null) {
            RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();

            if (remoteMediaClient != null) {
                remoteMediaClient.removeListener(remoteMediaClientListener);
            }
        }

        Intent intent = getIntent();
        intent.putExtra(PlayerIntentItem.PLAYER_RESULT_SERVICE_ID_INTENT, mServiceInformationId);

        // Forced, so the local player goes even while casting. deInit's own non-forced release
        // then finds no player left.
        releasePlayer(true);
        deInit();
        setResult(resultcode, intent);
        System.gc();
        finish();
    }

    /**
     * Starts a device recording of the current airing on a worker thread. The loading indicator
     * stays up until an outcome is posted back to the UI thread.
     */
    private void startRecording() {
        MyUtils.showLoading(APlayer.this);

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // Requires the airing row, because the file name and the user params are derived
                // from it.
                final Airing airing = new Select().from(Airing.class).where("ID = " + mAiringId).executeSingle();
                String filename = airing.title + "_";
                filename = MyUtils.removeSpecialCharacters(filename);

                // Names longer than 10 characters are cut to 10 and given "...". For example, a
                // 15-character cleaned name becomes 13 characters before URL encoding.
                if (filename.length() > 10) {
                    filename = filename.substring(0, 10);
                    filename += "...";
                }

                filename = URLEncoder.encode(filename);

                // The airing is sent as JSON user params with the recording. Status polls later
                // parse these params back to match the station.
                String userParam = ProtocolUtils.toJson(airing);

                userParam = URLEncoder.encode(userParam);

                // Recording length in minutes, computed by DateUtils from the airing's start and
                // end times.
                int duration = DateUtils.getRecordingDurationMin(airing.startTime, airing.endTime);

                // Target storage path: the auto-managed path when that option is on, otherwise the
                // default recording device. Both fall back to "data".
                boolean auto_storage = MyPref.getInstance(APlayer.this).getBoolean("auto_storage_manage_check", false);
                String path = null;

                if (auto_storage) {
                    path = MyPref.getInstance(APlayer.this).getString("auto_storage_manage", "data");
                } else {
                    path = MyPref.getInstance(APlayer.this).getString("default_recording_device", "data");
                }

                boolean found_storage = false;

                // Refreshes the device's media list; recording then requires an exact match with
                // the chosen path.
                mProtocol.getMediaPaths(mProtocol.get_session_id());

                List<MediaDevice> mediaDevices = mProtocol.getMediaDevices();

                for (MediaDevice md : mediaDevices) {
                    LibDebug.e(TAG, "\tfound storage path :: " + md.get_path());

                    if (md.get_path().equals(path)) {
                        found_storage = true;
                        break;
                    }
                }

                // Unknown path: nothing is sent to the device, and the user gets a dialog about
                // the storage path.
                if (!found_storage) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRecordingStarted = false;

                            MyUtils.hideLoading();

                            final NeoDialog dialog = new NeoDialog(APlayer.this);
                            dialog.setTitle(R.string.record_dialog_title);
                            dialog.setDesc(R.string.record_invalid_storage_path);
                            dialog.addButton(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                            try {
                                dialog.show();
                            } catch (WindowManager.BadTokenException e) {
                                ThrowableExtension.printStackTrace(e);
                            } catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                    });

                } else {
                    int result = mProtocol.startRecording(mProtocol.get_session_id(), path, filename, duration, mRecordingForce, userParam);

                    if (result != 0) {
                        // The device reports this recording as already finished; the UI is set to
                        // the recording state.
                        if (mProtocol.get_error_code() == Protocol.E_REC_ALREADY_FINISHED) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mIsRecording.setImageResource(R.drawable.recording);
                                    mRecordingStarted = true;

                                    MyUtils.hideLoading();
                                }
                            });
                            return;
                        }

                        // Another client holds the device. The next attempt will force the start,
                        // and the user is told now.
                        if (mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED) {
                            mRecordingForce = "1";

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MyUtils.hideLoading();
                                    MyToast.show(APlayer.this, "Recording fail [Already paired to another client]");
                                }
                            });
                            return;
                        }

                        // If the activity is finishing, everything is skipped, including hiding
                        // the loading indicator.
                        if (mProtocol.get_error_code() == Protocol.E_NOT_ENOUGH_SPACE) {
                            if (isFinishing())
                                return;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing())
                                        return;

                                    mIsRecording.setImageResource(R.drawable.recordable);
                                    mRecordingStarted = false;

                                    MyUtils.hideLoading();

                                    final NeoDialog dialog = new NeoDialog(APlayer.this);
                                    dialog.setTitle(R.string.warning);
                                    dialog.setDesc(R.string.there_is_not_enough_storage_space);
                                    dialog.addButton(R.string.close, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    try {
                                        dialog.show();
                                    } catch (WindowManager.BadTokenException e) {
                                        ThrowableExtension.printStackTrace(e);
                                    } catch (Exception e) {
                                        ThrowableExtension.printStackTrace(e);
                                    }
                                }
                            });
                            return;
                        }

                        // Any other error resets the button to recordable.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mIsRecording.setImageResource(R.drawable.recordable);
                                mRecordingStarted = false;

                                MyUtils.hideLoading();
                                MyToast.show(APlayer.this, "Recording fail");
                            }
                        });
                        return;
                    }

                    // Set on this worker thread; the icon follows on the UI thread.
                    mRecordingStarted = true;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                            mIsRecording.setImageResource(R.drawable.recording);
                        }
                    });
                }
            }
        });
        th.start();
    }

    /**
     * Stops the current recording on a worker thread. The force value "1" is sent only after the
     * user confirms in the already-in-use dialog.
     */
    private void stopRecording(String force) {
        MyUtils.showLoading(APlayer.this);

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                int result = mProtocol.stopRecording(mProtocol.get_session_id(), force, mServiceInformationId);

                if (result != 0) {
                    // The device says no recording is running, so the button returns to
                    // recordable.
                    if (mProtocol.get_error_code() == Protocol.E_REC_NOT_STARTED) {
                        mRecordingStarted = false;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                                mIsRecording.setImageResource(R.drawable.recordable);
                            }
                        });
                    } else if (mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED) {
                        if (isFinishing())
                            return;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();

                                if (isFinishing())
                                    return;

                                // Profile saved by the status poll, used to name the other client
                                // in the dialog.
                                String userProfile = MyPref.getInstance(APlayer.this).getString("user_profile", "");
                                final NeoDialog dialog = new NeoDialog(APlayer.this);
                                dialog.setTitle(R.string.warning);

                                if (TextUtils.isEmpty(userProfile)) {
                                    dialog.setDesc(R.string.there_is_already_another_channel_desc);
                                } else {
                                    String desc = String.format(getString(R.string.your_watchair_is_currently_used_by), userProfile);
                                    dialog.setDesc(desc);
                                }

                                // Cancel leaves the recording running and the icon showing
                                // recording.
                                dialog.addButton(R.string.title_cancel, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        mIsRecording.setImageResource(R.drawable.recording);
                                    }
                                });

                                // OK repeats the stop with force "1" on a new worker thread.
                                dialog.addButton(R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        stopRecording("1");
                                        dialog.dismiss();
                                    }
                                });

                                try {
                                    dialog.show();
                                } catch (WindowManager.BadTokenException e) {
                                    ThrowableExtension.printStackTrace(e);
                                } catch (Exception e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                        });
                    } else {
                        // Other errors only hide the loading indicator; the recording state and
                        // icon stay as they were.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyUtils.hideLoading();
                            }
                        });
                    }
                } else {
                    mRecordingStarted = false;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyUtils.hideLoading();
                            mIsRecording.setImageResource(R.drawable.recordable);
                        }
                    });
                }
            }
        });
        th.start();
    }

    private void stopRecording() {
        stopRecording("0");
    }

    /**
     * Builds and prepares a player for mUrl when none exists, then applies playWhenReady and
     * starts the schedule loop in mH. Does nothing while casting or connecting.
     */
    private void initializePlayer(boolean playWhenReady) {
        if (mCastState == CastState.CONNECTED || mCastState == CastState.CONNECTING) {
            return;
        }

        LibDebug.e(TAG, "initializePlayer()");
        // A fresh factory and load control are made on each call, but they are used only when a
        // new player is built below.
        TrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        LoadControl defaultLoadControl = new DefaultLoadControl();

        // An existing player is kept as it is; only its playWhenReady changes.
        if (player == null) {
            trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
            lastSeenTrackGroupArray = null;
            eventLogger = new EventLogger(trackSelector);

            player = ExoPlayerFactory.newSimpleInstance(this, trackSelector, defaultLoadControl);
            player.addListener(this);
            player.addListener(eventLogger);
            player.setAudioDebugListener(eventLogger);
            player.setVideoDebugListener(eventLogger);
            player.setMetadataOutput(eventLogger);

            // releasePlayer clears this field, so the view is looked up again after each release.
            if (simpleExoPlayerView == null) {
                simpleExoPlayerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
            }

            simpleExoPlayerView.setPlayer(player);

            boolean haveResumePosition = resumeWindow != C.INDEX_UNSET;

            player.setPlayWhenReady(shouldAutoPlay);

            // buildMediaSource needs eventLogger, created just above. It returns null if a
            // dependency is missing, and then the player is not prepared.
            MediaSource mediaSource = buildMediaSource(Uri.parse(mUrl));

            if (haveResumePosition) {
                player.seekTo(resumeWindow, resumePosition);
            }

            if (mediaSource != null) {
                player.prepare(mediaSource);
            }
        }

        // Overrides shouldAutoPlay. Only onAudioCapabilitiesChanged can pass false, to keep a
        // paused player paused across a rebuild.
        player.setPlayWhenReady(playWhenReady);

        if (mPlayerStopWatch != null) {
            Utils.LOGI("PlayerActivity", "preparePlayer:: player is initialized,  lap Time=" + mPlayerStopWatch.lapTime() + " milis");
        }

        // Starts the once-a-second schedule loop in mH.
        mH.sendEmptyMessageDelayed(PROGRESS_UPDATE, 1_000);
    }

    /**
     * Stops and drops the player. Unless force is set, it does nothing while casting or
     * connecting.
     */
    private void releasePlayer(boolean force) {
        if (!force && (mCastState == CastState.CONNECTED || mCastState == CastState.CONNECTING)) {
            return;
        }

        LibDebug.e(TAG, "releasePlayer()");

        // All pending handler messages are removed first, so no delayed callback reaches a
        // released player. Progress, controller, signal and watchdog timers stop here; READY or
        // initializePlayer start them again.
        mWeakSignalHandler.removeMessages(SIGNAL_GOOD);
        mWeakSignalHandler.removeMessages(SIGNAL_WEAK);
        mControllerHandler.removeMessages(SHOW_CONTROLLER);
        mStatusHandler.removeMessages(STATUS_UPDATE);

        mH.removeMessages(PROGRESS_UPDATE);
        mH.removeMessages(PROGRESS_UPDATE_PVR);

        mVolumeHandler.removeMessages(SHOW_VOLUME);
        mVolumeHandler.removeMessages(HIDE_VOLUME);

        mBufferingChecker.removeMessages(BUFFERING_CHECKER);

        if (player != null) {
            if (player.getPlayWhenReady() == true)
                player.setPlayWhenReady(false);

            // The next build autoplays.
            shouldAutoPlay = true;


            // Listeners are detached before stop, so the state change that stop causes is not
            // handled by this activity or logged.
            player.removeListener(this);
            player.removeListener(eventLogger);
            player.stop();
            player.release();
            player = null;
            trackSelector = null;
            eventLogger = null;
            // initializePlayer looks the view up again and attaches the new player to it.
            simpleExoPlayerView = null;
        }
    }

    /**
     * Delayed auto-hide for the controls: any message hides them if the nav bar is visible.
     * SHOW_CONTROLLER is the only code sent here, always removed before it is sent again, so each
     * send restarts the countdown.
     */
    private Handler mControllerHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            if (isFinishing())
                return true;

            if (nav.getVisibility() == View.VISIBLE) {
                hideController();
            }
            return true;
        }
    });

    private Handler mWeakSignalHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            if (isFinishing())
                return true;

            // A weak signal shows the banner and keeps the controls up by cancelling the
            // auto-hide.
            if (message.what == SIGNAL_WEAK) {
                findViewById(R.id.weak_signal).setVisibility(View.VISIBLE);
                mControllerHandler.removeMessages(SHOW_CONTROLLER);
                nav.setVisibility(View.VISIBLE);
                status.setVisibility(View.VISIBLE);
            } else if (message.what == SIGNAL_GOOD) {
                // A good signal hides the banner and arms the 3 s auto-hide again.
                findViewById(R.id.weak_signal).setVisibility(View.GONE);
                mControllerHandler.removeMessages(SHOW_CONTROLLER);
                mControllerHandler.sendEmptyMessageDelayed(SHOW_CONTROLLER, 3000);
            }
            return true;
        }
    });

    private AppCompatSeekBar mVolumeController;
    private AudioManager mAudioManager;
    private QuestrialTextView mCurrentVolume;
    private View nav;
    private QuestrialTextView name;

    private View status;

    /**
     * On a system volume change, this syncs the seek bar and shows the volume layout for 3 s.
     * setProgress also fires the seek bar's listener, which sets the volume again and shows the
     * controls.
     */
    private BroadcastReceiver mVolumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
                int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                mVolumeController.setProgress(currentVolume);

                mVolumeHandler.removeMessages(SHOW_VOLUME);
                mVolumeHandler.removeMessages(HIDE_VOLUME);

                mVolumeHandler.sendEmptyMessage(SHOW_VOLUME);
                mVolumeHandler.sendEmptyMessageDelayed(HIDE_VOLUME, 3000);
            }
        }
    };

    /**
     * Shows or hides the volume layout; other codes are ignored.
     */
    private Handler mVolumeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (isFinishing())
                return true;

            if (msg.what == HIDE_VOLUME) {
                mVolumeLayout.setVisibility(View.GONE);
            } else if (msg.what == SHOW_VOLUME) {
                mVolumeLayout.setVisibility(View.VISIBLE);
            }

            return true;
        }
    });


    /**
     * Each STATUS_UPDATE starts one device status poll on a new thread. The thread queues the next
     * STATUS_UPDATE 4 s after it finishes. The chain ends when a different service is found
     * streaming or when the thread is interrupted.
     */
    private Handler mStatusHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (isFinishing())
                return true;

            getStatusAll_t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Blocking protocol call, run on this worker thread.
                        int result = mProtocol.getStatusAll(mProtocol.get_session_id());

                        if (result == 0) {
                            StatusAll statusAll = mProtocol.get_status_all();
                            // Recording state is matched as in getStatusAllForInit. Status 0 or an
                            // empty list posts false; a recording whose user params name this
                            // airing's station posts true.
                            RecordingStatus recordingStatus = statusAll.getRecordingtatus();

                            if (recordingStatus != null) {
                                if (recordingStatus.getStatus() == 0) {
                                    handler.removeMessages(HANDLER_MSG_MAIN_RECORDING_STATUS_UI_CHANGE);
                                    sendHandler(HANDLER_MSG_MAIN_RECORDING_STATUS_UI_CHANGE, false, 0);
                                } else {
                                    ArrayList<RecInfo> recInfoList = recordingStatus.getRecInfoList();

                                    if (recInfoList != null && !recInfoList.isEmpty()) {
                                        for (int i = 0; i < recInfoList.size(); i++) {
                                            RecInfo recInfo = recInfoList.get(i);
                                            String userParam = recInfo.getUserParams();

                                            if (userParam != null && !TextUtils.isEmpty(userParam)) {
                                                GNChannel channel = new GNChannel();

                                                try {
                                                    JSONArray array = new JSONArray(userParam);
                                                    JSONObject job = array.getJSONObject(0);
                                                    channel.parse(job);

                                                    Airing airing = new Select().from(Airing.class).where("ID = " + mAiringId).executeSingle();
                                                    long parse = airing.stationId;
                                                    long parse1 = 0;
                                                    if (SUtils.isStringLong(channel.stationId)) {
                                                        parse1 = Long.valueOf(channel.stationId);
                                                    }

                                                    if (parse == parse1) {
                                                        handler.removeMessages(HANDLER_MSG_MAIN_RECORDING_STATUS_UI_CHANGE);
                                                        sendHandler(HANDLER_MSG_MAIN_RECORDING_STATUS_UI_CHANGE, true, 0);
                                                    }
                                                } catch (NullPointerException e) {
                                                    ThrowableExtension.printStackTrace(e);
                                                } catch (JSONException e) {
                                                    ThrowableExtension.printStackTrace(e);
                                                }
                                            }
                                        }
                                    } else {
                                        handler.removeMessages(HANDLER_MSG_MAIN_RECORDING_STATUS_UI_CHANGE);
                                        sendHandler(HANDLER_MSG_MAIN_RECORDING_STATUS_UI_CHANGE, false, 0);
                                    }
                                }
                            }

                            // Signal values arrive as strings. A value that fails to parse skips
                            // this poll's whole signal update through the catch below.
                            SignalStatistics signalStatistics = statusAll.getSignalStatistics();

                            if (signalStatistics != null && signalStatistics.get_quality() != null) {
                                try {
                                    int quality = Integer.parseInt(signalStatistics.get_quality());
                                    int frequency = Integer.parseInt(signalStatistics.get_frequency());
                                    int strength = Integer.parseInt(signalStatistics.get_strength());
                                    int pwr = Integer.parseInt(signalStatistics.get_pwr());
                                    double snr = Double.parseDouble(signalStatistics.get_snr());
                                    final int ber = Integer.parseInt(signalStatistics.get_ber());
                                    final int per = Integer.parseInt(signalStatistics.get_per());
                                    final int mse = Integer.parseInt(signalStatistics.get_mse());
                                    // Pings the gateway here on the worker thread, because
                                    // executeCmd blocks until ping exits.
                                    final String ping = executeCmd();

                                    // The signal icon, buffer check and debug text are applied on
                                    // the UI thread a further 1 s later, and only if the activity
                                    // is still resumed.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mIsResume) {
                                                        String text;

                                                        // The WAConfig thresholds pick one of four icons. At
                                                        // or below QUALITY_WEAK shows weak, at or below
                                                        // QUALITY_GOOD shows good, at or below
                                                        // QUALITY_STRONG shows strong, and anything above
                                                        // shows excellent.
                                                        if (quality <= WAConfig.QUALITY_WEAK) {
                                                            if (mSignalView != null) {
                                                                mSignalView.setImageResource(R.drawable.signal_weak);
                                                            }
                                                        } else if (quality <= WAConfig.QUALITY_GOOD) {
                                                            if (mSignalView != null) {
                                                                mSignalView.setImageResource(R.drawable.signal_good);
                                                            }
                                                        } else if (quality <= WAConfig.QUALITY_STRONG) {
                                                            if (mSignalView != null) {
                                                                mSignalView.setImageResource(R.drawable.signal_strong);
                                                            }
                                                        } else {
                                                            if (mSignalView != null) {
                                                                mSignalView.setImageResource(R.drawable.signal_excellent);
                                                            }
                                                        }

                                                        if (player != null)
                                                            mPlayerBuffer = player.getBufferedPercentage();

                                                        // A low buffer arms the 20 s warning timer; a buffer
                                                        // above 50 percent cancels it.
                                                        if (mPlayerBuffer <= EXOPLAYER_VIDEO_BUFFER_PERSENTAGE) {
                                                            setVideoBufferQualityTimer(EXOPLAYER_VIDEO_BUFFER_TIMER);
                                                        } else {
                                                            onVideoBufferQualityTimerCancel();
                                                        }

                                                        text = "[Frequency:" + String.valueOf(frequency) + "]\n"
                                                                + "[Quality:" + String.valueOf(quality) + "]\n"
                                                                + "[Strength:" + String.valueOf(strength) + "]\n"
                                                                + "[dBm, PWR:" + String.valueOf(pwr) + "]" + " "
                                                                + "[SNR:" + String.valueOf(snr) + "]"
                                                                + "[BER:" + String.valueOf(ber) + "]\n"
                                                                + "[PER:" + String.valueOf(per) + "]" + " "
                                                                + "[MSE:" + String.valueOf(mse) + "]\n"
                                                                + "[Buffering:" + String.valueOf(mPlayerBuffer) + "]\n"
                                                                + "[PING:" + ping + "]";

                                                        // The debug text is written only when the debug
                                                        // marker file made the view visible.
                                                        if (mSignalTextView != null && mSignalTextView.getVisibility() == View.VISIBLE) {
                                                            mSignalTextView.setText(text);
                                                        }
                                                    }
                                                }
                                            }, 1000);
                                        }
                                    });

                                    // Banner changes wait 3 s. A report arms its own message only
                                    // if none is pending, and cancels the opposite message. For
                                    // example, a weak report arms SIGNAL_WEAK; a good report
                                    // within 3 s cancels it, so the banner never appears.
                                    if (quality <= WAConfig.QUALITY_WEAK) {
                                        if (mWeakSignalHandler != null) {
                                            mWeakSignalHandler.removeMessages(SIGNAL_GOOD);

                                            if (!mWeakSignalHandler.hasMessages(SIGNAL_WEAK)) {
                                                mWeakSignalHandler.sendEmptyMessageDelayed(SIGNAL_WEAK, 3000);
                                            }
                                        }
                                    } else {
                                        if (mWeakSignalHandler != null) {
                                            mWeakSignalHandler.removeMessages(SIGNAL_WEAK);

                                            if (!mWeakSignalHandler.hasMessages(SIGNAL_GOOD)) {
                                                mWeakSignalHandler.sendEmptyMessageDelayed(SIGNAL_GOOD, 3000);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }

                            // Checks who owns the stream: the device's current service id and the
                            // user holding it.
                            StreamingStatusServiceInformation serviceInformation = statusAll.getServiceInformation();
                            StreamingStatus streamingStatus = statusAll.getStreamingtatus();

                            if (serviceInformation != null && streamingStatus != null) {
                                String serviceId = serviceInformation.get_uniqueId();
                                String userId = streamingStatus.getUserId();
                                String userProfile = streamingStatus.getUserProfile();

                                // Saved for the already-in-use dialogs in stopRecording and
                                // getServiceInformation.
                                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userProfile)) {
                                    MyPref.getInstance(APlayer.this).putString("user_id", userId);
                                    MyPref.getInstance(APlayer.this).putString("user_profile", userProfile);
                                }

                                // The device is streaming a different service. Polling stops, and
                                // if the activity is resumed, a dialog offers to follow that
                                // channel through setOtherChannel.
                                if (!mServiceInformationId.equals(serviceId)) {
                                    Log.e("Dev_Debug", "Start Streaming Data UniqueID(serviceId) :: " + serviceId);
                                    if (mStatusHandler != null)
                                        mStatusHandler.removeMessages(STATUS_UPDATE);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mIsResume) {
                                                final NeoDialog dialog = new NeoDialog(APlayer.this);
                                                dialog.setTitle(R.string.warning);

                                                if (!TextUtils.isEmpty(userProfile)) {
                                                    String desc = String.format(getString(R.string.your_access_from_this_device_is_stopped), userProfile);
                                                    dialog.setDesc(desc);
                                                } else {
                                                    dialog.setDesc(R.string.request_from_another_device);
                                                }

                                                dialog.addButton(R.string.ok, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                        setOtherChannel(serviceId);
                                                    }
                                                });

                                                try {
                                                    dialog.show();
                                                } catch (WindowManager.BadTokenException e) {
                                                    ThrowableExtension.printStackTrace(e);
                                                } catch (Exception e) {
                                                    ThrowableExtension.printStackTrace(e);
                                                }
                                            }
                                        }
                                    });

                                    // Returns without queueing another poll, so the chain ends
                                    // here.
                                    return;
                                }
                            }
                        }

                        // Gives a pending interrupt a place to surface: an interrupted thread
                        // throws here and skips queueing the next poll.
                        Thread.sleep(10);
                        mStatusHandler.removeMessages(STATUS_UPDATE);
                        mStatusHandler.sendEmptyMessageDelayed(STATUS_UPDATE, 4000);

                    } catch (InterruptedException e) {
                        // Interrupted by deInit: stop polling and restore the thread's interrupt
                        // flag.
                        LibDebug.e(TAG, "get service information thread interrupt!");
                        ThrowableExtension.printStackTrace(e);
                        mStatusHandler.removeMessages(STATUS_UPDATE);
                        Thread.currentThread().interrupt();
                    }
                }
            });
            getStatusAll_t.start();

            return true;
        }
    });

    /**
     * Alternative status poll. It fetches getstatusall over HTTP through MyClient, parses the XML
     * with Simple XML into XMLStatusAll, and then applies the same recording, signal and
     * stream-owner checks. Its follow-up poll is posted to mStatusHandler, not to itself.
     */
    private Handler mStatusHandler_2 = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (isFinishing())
                return true;

            getStatusAll_t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Request URL: host address + "/mml.do?cmd=getstatusall&sessionid=" + the
                        // session id.
                        StringBuffer buf = new StringBuffer();
                        buf.append(mProtocolManager.get_host_addr());
                        buf.append("/mml.do?cmd=getstatusall");
                        buf.append("&" + "sessionid=" + mProtocol.get_session_id());

                        String response = MyClient.getInstance().requestSync(buf.toString(), RequestTag.REQUEST_TAG_GET_STATUS_ALL);
                        Serializer serializer = new Persister();
                        XMLStatusAll ok;

                        try {
                            ok = serializer.read(XMLStatusAll.class, response);

                            // An empty parse result ends this thread without queueing the next
                            // poll.
                            if (ok == null || ok.body == null) {
                                Log.d("TEST LOG", "XML Null...");
                                return;
                            }

                            LibDebug.e(TAG, "ok.body.RecordingStatus.status :: " + ok.body.RecordingStatus.status);

                            // Here the UI is updated through runOnUiThread rather than the
                            // WeakRefHandler. With status 0, the icon changes only if the flag
                            // still says recording.
                            if (ok.body.RecordingStatus.status == 0) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mRecordingStarted) {
                                            mRecordingStarted = false;
                                            mIsRecording.setImageResource(R.drawable.recordable);
                                        }
                                    }
                                });
                            } else {
                                ArrayList<XMLRecInfo> recInfoList = ok.body.RecordingStatus.recInfoList;

                                if (recInfoList != null && !recInfoList.isEmpty()) {
                                    for (int i = 0; i < recInfoList.size(); i++) {
                                        XMLRecInfo recInfo = recInfoList.get(i);
                                        String userParam = recInfo.UserParams;

                                        if (userParam != null && !TextUtils.isEmpty(userParam)) {
                                            GNChannel channel = new GNChannel();

                                            try {
                                                JSONArray array = new JSONArray(userParam);
                                                JSONObject job = array.getJSONObject(0);
                                                channel.parse(job);

                                                Airing airing = new Select().from(Airing.class).where("ID = " + mAiringId).executeSingle();
                                                long parse = airing.stationId;
                                                long parse1 = 0;
                                                if (SUtils.isStringLong(channel.stationId)) {
                                                    parse1 = Long.valueOf(channel.stationId);
                                                }

                                                // The first matching recording sets the recording
                                                // state and ends this thread, before the signal
                                                // checks and the follow-up poll.
                                                if (parse == parse1) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mRecordingStarted = true;
                                                            mIsRecording.setImageResource(R.drawable.recording);
                                                        }
                                                    });
                                                    return;
                                                }
                                            } catch (NullPointerException e) {
                                                ThrowableExtension.printStackTrace(e);
                                            } catch (JSONException e) {
                                                ThrowableExtension.printStackTrace(e);
                                            }
                                        }
                                    }
                                } else {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mRecordingStarted = false;
                                            mIsRecording.setImageResource(R.drawable.recordable);
                                        }
                                    });
                                }
                            }

                            // In the XML model the signal fields are already numbers, so no string
                            // parsing is needed here.
                            if (ok.body.SignalStatistics != null && ok.body.SignalStatistics.Quality != null) {
                                try {
                                    int quality = ok.body.SignalStatistics.Quality;
                                    int frequency = ok.body.SignalStatistics.Frequency;
                                    int strength = ok.body.SignalStatistics.Strength;
                                    int pwr = ok.body.SignalStatistics.pwr;
                                    double snr = ok.body.SignalStatistics.snr;
                                    final int ber = ok.body.SignalStatistics.ber;
                                    final int per = ok.body.SignalStatistics.per;
                                    final int mse = ok.body.SignalStatistics.mse;
                                    final String ping = executeCmd();

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mIsResume) {
                                                        String text;
                                                        if (quality <= WAConfig.QUALITY_WEAK) {
                                                            if (mSignalView != null) {
                                                                mSignalView.setImageResource(R.drawable.signal_weak);
                                                            }
                                                        } else if (quality <= WAConfig.QUALITY_GOOD) {
                                                            if (mSignalView != null) {
                                                                mSignalView.setImageResource(R.drawable.signal_good);
                                                            }
                                                        } else if (quality <= WAConfig.QUALITY_STRONG) {
                                                            if (mSignalView != null) {
                                                                mSignalView.setImageResource(R.drawable.signal_strong);
                                                            }
                                                        } else {
                                                            if (mSignalView != null) {
                                                                mSignalView.setImageResource(R.drawable.signal_excellent);
                                                            }
                                                        }

                                                        text = "[Frequency:" + String.valueOf(frequency) + "]\n"
                                                                + "[Quality:" + String.valueOf(quality) + "]\n"
                                                                + "[Strength:" + String.valueOf(strength) + "]\n"
                                                                + "[dBm, PWR:" + String.valueOf(pwr) + "]" + " "
                                                                + "[SNR:" + String.valueOf(snr) + "]"
                                                                + "[BER:" + String.valueOf(ber) + "]\n"
                                                                + "[PER:" + String.valueOf(per) + "]" + " "
                                                                + "[MSE:" + String.valueOf(mse) + "]\n"
                                                                + "[PING:" + ping + "]";

                                                        if (mSignalTextView != null && mSignalTextView.getVisibility() == View.VISIBLE) {
                                                            mSignalTextView.setText(text);

                                                            // With the debug marker present, quality, strength
                                                            // and ping are also appended to the debug file.
                                                            SUtils.addDebugFile("Quality:" + String.valueOf(quality) + ", Strength:" + String.valueOf(strength));
                                                            SUtils.addDebugFile("PING:" + ping);
                                                        }
                                                    }
                                                }
                                            }, 1000);
                                        }
                                    });

                                    if (quality <= WAConfig.QUALITY_WEAK) {
                                        if (mWeakSignalHandler != null) {
                                            mWeakSignalHandler.removeMessages(SIGNAL_GOOD);

                                            if (!mWeakSignalHandler.hasMessages(SIGNAL_WEAK)) {
                                                mWeakSignalHandler.sendEmptyMessageDelayed(SIGNAL_WEAK, 3000);
                                            }
                                        }
                                    } else {
                                        if (mWeakSignalHandler != null) {
                                            mWeakSignalHandler.removeMessages(SIGNAL_WEAK);

                                            if (!mWeakSignalHandler.hasMessages(SIGNAL_GOOD)) {
                                                mWeakSignalHandler.sendEmptyMessageDelayed(SIGNAL_GOOD, 3000);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }

                            // Same stream-owner check as in mStatusHandler.
                            if (ok.body.StreamingStatus != null && ok.body.StreamingStatus.ServiceInformation != null) {
                                String serviceId = ok.body.StreamingStatus.ServiceInformation.UniqueId;
                                String userId = ok.body.StreamingStatus.UserId;
                                String userProfile = ok.body.StreamingStatus.UserProfile;

                                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userProfile)) {
                                    MyPref.getInstance(APlayer.this).putString("user_id", userId);
                                    MyPref.getInstance(APlayer.this).putString("user_profile", userProfile);
                                }

                                if (!mServiceInformationId.equals(serviceId)) {
                                    Log.e("Dev_Debug", "Start Streaming Data UniqueID(serviceId) :: " + serviceId);
                                    if (mStatusHandler != null)
                                        mStatusHandler.removeMessages(STATUS_UPDATE);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mIsResume) {
                                                final NeoDialog dialog = new NeoDialog(APlayer.this);
                                                dialog.setTitle(R.string.warning);

                                                if (!TextUtils.isEmpty(userProfile)) {
                                                    String desc = String.format(getString(R.string.your_access_from_this_device_is_stopped), userProfile);
                                                    dialog.setDesc(desc);
                                                } else {
                                                    dialog.setDesc(R.string.request_from_another_device);
                                                }

                                                dialog.addButton(R.string.ok, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                        setOtherChannel(serviceId);
                                                    }
                                                });

                                                try {
                                                    dialog.show();
                                                } catch (WindowManager.BadTokenException e) {
                                                    ThrowableExtension.printStackTrace(e);
                                                } catch (Exception e) {
                                                    ThrowableExtension.printStackTrace(e);
                                                }
                                            }
                                        }
                                    });

                                    return;
                                }
                            }
                        } catch (Exception e) {
                            // Parse and request failures are logged, and the poll is still queued
                            // again below.
                            ThrowableExtension.printStackTrace(e);
                        }

                        Thread.sleep(10);
                        mStatusHandler.removeMessages(STATUS_UPDATE);
                        mStatusHandler.sendEmptyMessageDelayed(STATUS_UPDATE, 4000);

                    } catch (InterruptedException e) {
                        LibDebug.e(TAG, "get service information thread interrupt!");
                        ThrowableExtension.printStackTrace(e);
                        mStatusHandler.removeMessages(STATUS_UPDATE);
                        Thread.currentThread().interrupt();
                    }
                }
            });

            getStatusAll_t.start();

            return true;
        }
    });

    /**
     * Hides the status, nav and volume views and the play/pause button in both modes, then puts
     * the window into sticky immersive mode.
     */
    private void hideController() {
        status.setVisibility(View.GONE);
        nav.setVisibility(View.GONE);
        mVolumeLayout.setVisibility(View.GONE);

        if (TextUtils.isEmpty(mServiceInformationId)) {
            mPlayPause.setVisibility(View.GONE);
        } else {
            mPlayPause.setVisibility(View.GONE);
        }

        // Set the content to appear under the system bars so that the
        // content doesn't resize when the system bars hide and show.
        mContentView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Returns the Wi-Fi DHCP gateway as a dotted IPv4 string and, as a side effect, records the
     * connected SSID in mLocalSSID.
     */
    public String getWiFiIPAddress() {
        WifiManager wifimanager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifimanager.getConnectionInfo();
        mLocalSSID = wifiInfo.getSSID();

        DhcpInfo d = wifimanager.getDhcpInfo();
        // DhcpInfo holds the address as an int; Formatter turns it into dotted form.
        return Formatter.formatIpAddress(d.gateway);
    }

    /**
     * Pings the gateway once and blocks until ping exits. Returns the second output line, which
     * skips the ping header, or "" when there is none or on an IO error or interrupt.
     */
    public String executeCmd() {
        Process p = null;
        BufferedReader stdInput = null;
        try {
            // A single ping to the gateway of the current Wi-Fi DHCP lease.
            p = Runtime.getRuntime().exec("ping -c 1 " + getWiFiIPAddress());

            stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String s = "";
            String res = "";
            // Reading all output before waitFor keeps ping from blocking on a full output pipe.
            while ((s = stdInput.readLine()) != null) {
                res += s + "\n";
            }
            p.waitFor();
            String[] lines = res.split("\\r?\\n");
            res = lines.length > 1 ? lines[1] : "";
            return res;
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
            Log.e(TAG, e.toString());
        } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
            Log.e(TAG, e.toString());
        } finally {
            if (stdInput != null) {
                try {
                    stdInput.close();
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
        return "";
    }

    /**
     * Shows the controls for 3 s. Play/pause appears only for recordings, volume only when not
     * casting, and the system bars may show again.
     */
    private void showController() {
        if (TextUtils.isEmpty(mServiceInformationId)) {
            mPlayPause.setVisibility(View.VISIBLE);
        } else {
            mPlayPause.setVisibility(View.GONE);
        }

        status.setVisibility(View.VISIBLE);
        nav.setVisibility(View.VISIBLE);

        if (mCastState != CastState.CONNECTED) {
            mVolumeLayout.setVisibility(View.VISIBLE);
        }

        // These layout flags keep the content full size while the system bars are visible.
        mContentView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        mControllerHandler.removeMessages(SHOW_CONTROLLER);
        mControllerHandler.sendEmptyMessageDelayed(SHOW_CONTROLLER, 3000);
    }

    private void showControls() {
        mediaController.show(0);
        debugRootView.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the Cast media description into the receiver at position ms, with autoplay. Without a
     * session or a media client it only logs.
     */
    private void loadRemoteMedia(int position, boolean autoPlay) {
        if (mCastSession == null) {
            LibDebug.e(TAG, "mCastSession is null");
            return;
        }
        final RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            LibDebug.e(TAG, "remoteMediaClient is null");
            return;
        }
        // Removing before adding keeps exactly one registration of the listener.
        remoteMediaClient.removeListener(remoteMediaClientListener);
        remoteMediaClient.addListener(remoteMediaClientListener);

        MediaLoadOptions option = new MediaLoadOptions.Builder()
                .setAutoplay(autoPlay)
                .setPlayPosition(position)
                .build();
        // The media description is built fresh from the current fields, not taken from
        // mSelectedMedia.
        remoteMediaClient.load(getMediaInfo(), option).setResultCallback(new ResultCallbacks<RemoteMediaClient.MediaChannelResult>() {

            @Override
            public void onSuccess(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                LibDebug.e(TAG, "remoteMediaClient load onSuccess()");
            }

            @Override
            public void onFailure(@NonNull Status status) {
                LibDebug.e(TAG, "remoteMediaClient load onFailure() " + status.toString());
                // On failure the remote playback is stopped, the session is ended with casting
                // stopped, and local playback is started again.
                if (mCastSession != null) {
                    if (mCastState == CastState.CONNECTED || mCastState == CastState.CONNECTING) {
                        mCastSession.getRemoteMediaClient().stop();
                    }
                }

                if (mCastContext != null)
                    mCastContext.getSessionManager().endCurrentSession(true);

                initializePlayer(true);
            }
        });
    }

    /**
     * Only status updates are acted on, keeping the play/pause icon in step with the receiver; the
     * other callbacks just log.
     */
    RemoteMediaClient.Listener remoteMediaClientListener = new RemoteMediaClient.Listener() {
        @Override
        public void onStatusUpdated() {
            LibDebug.e(TAG, "onStatusUpdated()");
            getStatusChangeEvent();
        }

        @Override
        public void onMetadataUpdated() {
            LibDebug.e(TAG, "onMetadataUpdated()");
        }

        @Override
        public void onQueueStatusUpdated() {
            LibDebug.e(TAG, "onQueueStatusUpdated()");
        }

        @Override
        public void onPreloadStatusUpdated() {
            LibDebug.e(TAG, "onPreloadStatusUpdated()");
        }

        @Override
        public void onSendingRemoteMediaRequest() {
            LibDebug.e(TAG, "onSendingRemoteMediaRequest()");
        }

        @Override
        public void onAdBreakStatusUpdated() {
            LibDebug.e(TAG, "onAdBreakStatusUpdated()");
        }
    };

    /**
     * Mirrors the receiver's state on the play/pause icon: playing shows pause, paused shows play,
     * and buffering is only logged.
     */
    private void getStatusChangeEvent() {
        if (mCastSession.getRemoteMediaClient().isPlaying()) {
            LibDebug.e(TAG, "       isPlaying() true");
            mPlayPause.setImageResource(R.drawable.pause);
        } else {
            LibDebug.e(TAG, "       isPlaying() false");
        }

        if (mCastSession.getRemoteMediaClient().isPaused()) {
            LibDebug.e(TAG, "       isPaused() true");
            mPlayPause.setImageResource(R.drawable.play);
        } else {
            LibDebug.e(TAG, "       isPaused() false");
        }

        if (mCastSession.getRemoteMediaClient().isBuffering()) {
            LibDebug.e(TAG, "       isBuffering() true");
        } else {
            LibDebug.e(TAG, "       isBuffering() false");
        }
    }

    public enum PlaybackState {
        PLAYING, PAUSED, BUFFERING, IDLE
    }

    public enum PlaybackLocation {
        LOCAL, REMOTE
    }

    /**
     * Binds the Cast route button to the shared CastContext.
     */
    private void setUpMediaRouteButton() {
        if (mMediaRouteButton != null) {
            CastButtonFactory.setUpMediaRouteButton(this, mMediaRouteButton);
        }
    }

    private SessionManagerListener<CastSession> mSessionManagerListener = new MySessionManagerListener();

    /**
     * Switches playback between the local player and the Cast receiver as sessions start, fail and
     * end. The loading indicator covers the session start.
     */
    private class MySessionManagerListener implements SessionManagerListener<CastSession> {
        @Override
        public void onSessionStarting(CastSession castSession) {
            LibDebug.e(TAG, "onSessionStarting()");
            MyUtils.showLoading(APlayer.this);
        }

        @Override
        public void onSessionStarted(CastSession castSession, String sessionId) {
            LibDebug.e(TAG, "onSessionStarted()");

            // The casting banner is shown while casting.
            invalidateOptionsMenu();
            showChromecastUI();

            mCastSession = castSession;
            // Local playback is paused, not released.
            if (player != null)
                pausePlayer();

            // A recording continues from the seek bar position, converted from seconds to ms; a
            // live stream starts at 0.
            if (!TextUtils.isEmpty(mPvrTitle)) {
                loadRemoteMedia(seekBar.getProgress() * 1000, true);
            } else {
                loadRemoteMedia(0, true);
            }

            MyUtils.hideLoading();
        }

        @Override
        public void onSessionStartFailed(CastSession castSession, int error) {
            LibDebug.e(TAG, "onSessionStartFailed()");

            // A failed start returns to local playback and hides the banner.
            initializePlayer(true);

            mChromecastLinearLayout.setVisibility(View.INVISIBLE);

            MyUtils.hideLoading();

            invalidateOptionsMenu();
        }

        @Override
        public void onSessionEnding(CastSession castSession) {
            LibDebug.e(TAG, "onSessionEnding()");
        }

        @Override
        public void onSessionEnded(CastSession castSession, int error) {
            LibDebug.e(TAG, "onSessionEnded()");
            // Clears the session only if it is the one this activity was using.
            if (castSession == mCastSession) {
                mCastSession = null;
            }

            // Local playback restarts through initializePlayer, which reuses a kept player.
            initializePlayer(true);

            invalidateOptionsMenu();
            mChromecastLinearLayout.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onSessionResuming(CastSession castSession, String sessionId) {
            LibDebug.e(TAG, "onSessionResuming()");
        }

        @Override
        public void onSessionResumed(CastSession castSession, boolean wasSuspended) {
            LibDebug.e(TAG, "onSessionResumed()");
            // A resumed session is adopted, but nothing is loaded here.
            mCastSession = castSession;
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionResumeFailed(CastSession castSession, int error) {
            LibDebug.e(TAG, "onSessionResumeFailed()");
            invalidateOptionsMenu();
        }

        @Override
        public void onSessionSuspended(CastSession castSession, int reason) {
            LibDebug.e(TAG, "onSessionSuspended()");
        }
    }

    /**
     * Sets up playback. For a live channel, a worker thread looks the channel up on the device,
     * starts streaming with its tuning parameters and stores the returned URI in mUrl. On the UI
     * thread it then plays the URI locally or on the Cast receiver, and each failure ends in a
     * dialog. For a recording it switches to playback at once.
     */
    private void getServiceInformation(final boolean conn) {
        MyUtils.showLoading(APlayer.this);

        final boolean isConnect = conn;

        if (!TextUtils.isEmpty(mServiceInformationId)) {
            Log.e(TAG, "mServiceInformationId is not null [getServiceInformation]");
            getServiceInformaion_t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int result = 0;
                        if (isConnect) {
                        }
                        // Fills mProtocol's service info for this id; the result is read back
                        // through get_service_info below.
                        result = mProtocol.getServiceInformation(mProtocol.get_session_id(), mServiceInformationId);

                        if (result != 0) {
                            // For error code 119 or E_UNIQUE_ID_NOT_EXIST, a channel-information
                            // dialog appears. Close returns PLAYER_RESULT_CODE_SERVICE_ID_NULL; OK
                            // opens AContainer with type 0 and returns
                            // PLAYER_RESULT_CODE_CHANNEL_DOWNLOAD. Other errors continue below.
                            if (mProtocol.get_error_code() == 119 || mProtocol.get_error_code() == Protocol.E_UNIQUE_ID_NOT_EXIST) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyUtils.hideLoading();

                                        final NeoDialog dialog = new NeoDialog(APlayer.this);
                                        dialog.setTitle(R.string.warning);
                                        dialog.setDesc(R.string.can_not_find_channel_information_desc);

                                        dialog.addButton(R.string.close, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                                setResultIntent(PlayerIntentItem.PLAYER_RESULT_CODE_SERVICE_ID_NULL);
                                            }
                                        });

                                        dialog.addButton(R.string.ok, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(v.getContext(), AContainer.class);
                                                intent.putExtra("type", 0);
                                                v.getContext().startActivity(intent);
                                                dialog.dismiss();
                                                setResultIntent(PlayerIntentItem.PLAYER_RESULT_CODE_CHANNEL_DOWNLOAD);
                                            }
                                        });

                                        try {
                                            dialog.show();
                                        } catch (WindowManager.BadTokenException e) {
                                            ThrowableExtension.printStackTrace(e);
                                        } catch (Exception e) {
                                            ThrowableExtension.printStackTrace(e);
                                        }
                                    }
                                });
                                return;
                            }
                        }

                        // Missing service info offers a retry or close.
                        ServiceInformation si = mProtocol.get_service_info();

                        if (si == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MyUtils.hideLoading();

                                    final NeoDialog dialog = new NeoDialog(APlayer.this);
                                    dialog.setTitle(R.string.try_again_);
                                    dialog.setDesc(R.string.the_signal_is_weak_try_again);
                                    dialog.addButton(R.string.try_again, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            MyUtils.showLoading(APlayer.this);

                                            getServiceInformation(true);
                                            dialog.dismiss();
                                        }
                                    });

                                    dialog.addButton(R.string.close, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                            setResultIntent(1);
                                        }
                                    });
                                    try {
                                        dialog.show();
                                    } catch (WindowManager.BadTokenException e) {
                                        ThrowableExtension.printStackTrace(e);
                                    } catch (Exception e) {
                                        ThrowableExtension.printStackTrace(e);
                                    }
                                }
                            });
                            return;
                        }

                        // Tuning parameters as strings. The second audio PID is sent only when the
                        // channel has more than one audio track, and "0" otherwise.
                        String freq = String.valueOf(si.get_frequency());
                        String channeltsid = String.valueOf(si.get_channel_ts_id());
                        String sourceId = String.valueOf(si.get_source_id());
                        String vpid = String.valueOf(si.get_video_pid());
                        String apid = String.valueOf(si.get_audio_pid_main());
                        String apid2 = "0";

                        if (si.get_audio_track_count() > 1) {
                            apid2 = String.valueOf(si.get_audio_pid_sub());
                        }

                        // Video bitrate from the app's setup value, parsed as an integer.
                        int videoBitrate = Integer.valueOf(ApplicationHelper.getInstance().getSetupVideoBitrate());
                        // Restarts the stopwatch, so later lap times measure from the streaming
                        // request.
                        if (mPlayerStopWatch != null)
                            mPlayerStopWatch.start();

                        Utils.LOGI("PlayerActivity", "startStreamingData start, reset the stopwatch");
                        // mForce is "0" unless the user has confirmed taking over the device.
                        int erroCode = mProtocol.startStreamingData(mProtocol.get_session_id(), mForce, freq, channeltsid, sourceId,
                                si.get_unique_id(), vpid, apid, apid2, videoBitrate, "0");

                        if (mPlayerStopWatch != null)
                            Utils.LOGI("PlayerActivity", "startStreamingData Finished, erroCode=" + erroCode + ", elapsed=" + mPlayerStopWatch.lapTime() + " milis");

                        if (erroCode != 0) {
                            // Device in use elsewhere or out of resources: offer to take over. OK
                            // sets mForce to "1" and runs the setup again; cancel closes with
                            // result 1.
                            if (mProtocol.get_error_code() == Protocol.E_WATCHAIR_ALREADY_PAIRED || mProtocol.get_error_code() == Protocol.E_NO_RESOURCES) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyUtils.hideLoading();

                                        // Names the other user when a status poll has saved their
                                        // profile.
                                        String userProfile = MyPref.getInstance(APlayer.this).getString("user_profile", "");

                                        final NeoDialog dialog = new NeoDialog(APlayer.this);
                                        dialog.setTitle(R.string.warning);

                                        if (TextUtils.isEmpty(userProfile)) {
                                            dialog.setDesc(R.string.there_is_already_another_channel_desc);
                                        } else {
                                            String desc = String.format(getString(R.string.your_watchair_is_currently_used_by), userProfile);
                                            dialog.setDesc(desc);
                                        }

                                        dialog.addButton(R.string.title_cancel, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                dialog.dismiss();
                                                setResultIntent(1);
                                            }
                                        });

                                        dialog.addButton(R.string.ok, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                mForce = "1";
                                                getServiceInformation(true);
                                                dialog.dismiss();
                                            }
                                        });
                                        try {
                                            dialog.show();
                                        } catch (WindowManager.BadTokenException e) {
                                            ThrowableExtension.printStackTrace(e);
                                        } catch (Exception e) {
                                            ThrowableExtension.printStackTrace(e);
                                        }
                                    }
                                });

                            } else {
                                // Error 104 and any other error offer the same retry or close
                                // choice as a weak signal, without hiding the loading indicator first.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final NeoDialog dialog = new NeoDialog(APlayer.this);
                                        dialog.setTitle(R.string.try_again_);
                                        dialog.setDesc(R.string.the_signal_is_weak_try_again);
                                        dialog.addButton(R.string.try_again, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                MyUtils.showLoading(APlayer.this);

                                                getServiceInformation(true);
                                                dialog.dismiss();
                                            }
                                        });

                                        dialog.addButton(R.string.close, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                dialog.dismiss();
                                                setResultIntent(1);
                                            }
                                        });
                                        try {
                                            dialog.show();
                                        } catch (WindowManager.BadTokenException e) {
                                            ThrowableExtension.printStackTrace(e);
                                        } catch (Exception e) {
                                            ThrowableExtension.printStackTrace(e);
                                        }
                                    }
                                });
                            }
                            return;
                        }

                        // The streaming URI becomes the player's source; an empty one gets the
                        // retry dialog.
                        mUrl = mProtocol.get_streaming_uri();
                        Log.e("Dev_Debug", "get streaming uri => " + mUrl);
                        if (TextUtils.isEmpty(mUrl)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MyUtils.hideLoading();

                                    final NeoDialog dialog = new NeoDialog(APlayer.this);
                                    dialog.setTitle(R.string.try_again_);
                                    dialog.setDesc(R.string.the_signal_is_weak_try_again);
                                    dialog.addButton(R.string.try_again, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            MyUtils.showLoading(APlayer.this);

                                            getServiceInformation(true);
                                            dialog.dismiss();
                                        }
                                    });

                                    dialog.addButton(R.string.close, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();

                                            setResultIntent(1);
                                        }
                                    });

                                    try {
                                        dialog.show();
                                    } catch (WindowManager.BadTokenException e) {
                                        ThrowableExtension.printStackTrace(e);
                                    } catch (Exception e) {
                                        ThrowableExtension.printStackTrace(e);
                                    }
                                }
                            });

                            return;
                        }

                        // Builds the title line from the database, as in the progress loop, and
                        // the Cast media description for the new URI.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Airing airing = new Select().from(Airing.class).where("ID = " + mAiringId).executeSingle();
                                Program program = new Select().from(Program.class).where("ID = " + mProgramId).executeSingle();

                                if (airing != null && program != null) {
                                    String title = "";

                                    if (!TextUtils.isEmpty(airing.channels) && !TextUtils.isEmpty(program.title))
                                        title = airing.channels.replace(";", " ") + program.title;
                                    else if (!TextUtils.isEmpty(program.title))
                                        title = program.title;
                                    else if (!TextUtils.isEmpty(airing.channels))
                                        title = airing.channels.replace(";", "");

                                    if (title != null)
                                        name.setText(title);
                                }

                                mSelectedMedia = getMediaInfo();
                            }
                        });

                        LibDebug.e(TAG, "sleep start");
                        // When a cast session is connected, this thread waits 8 s before the
                        // switch below.
                        if (mCastState == CastState.CONNECTED) {
                            Thread.sleep(8_000);
                        }
                        // The switch runs on the UI thread, and releasePlayer is not forced, so
                        // while casting the local player stays. With a media client the stream
                        // goes to the receiver. Without a session it plays locally. With a session
                        // but no client, nothing starts.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LibDebug.e(TAG, "sleep end");
                                releasePlayer(false);

                                if (mCastSession != null) {
                                    RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();

                                    if (remoteMediaClient != null) {
                                        remoteMediaClient.removeListener(remoteMediaClientListener);
                                        remoteMediaClient.addListener(remoteMediaClientListener);

                                        showChromecastUI();
                                        LibDebug.e(TAG, "REMOTE CLIENT IS NOT NULL");
                                        // Marks casting as connected, so the local-player methods
                                        // stay idle.
                                        mCastState = CastState.CONNECTED;
                                        loadRemoteMedia(0, true);
                                        // Cast mode starts the poll here, because
                                        // onPlayerStateChanged returns early while casting and so
                                        // does not start it.
                                        mStatusHandler.sendEmptyMessageDelayed(STATUS_UPDATE, 4_000);
                                    } else {
                                        LibDebug.e(TAG, "REMOTE CLIENT IS NULL");
                                    }
                                } else {
                                    LibDebug.e(TAG, "CAST SESSION IS NULL");
                                    initializePlayer(true);
                                }

                                Log.e("Dev_Debug", "##### getService " + mUrl);
                                MyUtils.hideLoading();
                                // The controls auto-hide 3 s after playback starts.
                                mControllerHandler.removeMessages(SHOW_CONTROLLER);
                                mControllerHandler.sendEmptyMessageDelayed(SHOW_CONTROLLER, 3000);
                            }
                        });

                        // Interrupt point before the thread ends.
                        Thread.sleep(10);

                    } catch (InterruptedException e) {
                        LibDebug.e(TAG, "get service information thread interrupt!");
                        ThrowableExtension.printStackTrace(e);
                        Thread.currentThread().interrupt();
                    }
                }
            });

            getServiceInformaion_t.start();
        } else if (!TextUtils.isEmpty(mUrl)) {
            // Recording: no device setup, so play locally or cast at once, casting from the seek
            // bar position.
            Log.e(TAG, "mUrl is not null... wait connecting..");
            MyUtils.hideLoading();
            releasePlayer(false);

            if (mCastSession != null) {
                RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    showChromecastUI();
                    mCastState = CastState.CONNECTED;
                    // Seek bar progress is in seconds, converted here to ms.
                    loadRemoteMedia(seekBar.getProgress() * 1000, true);
                } else {
                    LibDebug.e(TAG, "REMOTE CLIENT IS NULL");
                }
            } else {
                LibDebug.e(TAG, "CAST SESSION IS NULL");
                initializePlayer(true);
            }
            mControllerHandler.removeMessages(SHOW_CONTROLLER);
            mControllerHandler.sendEmptyMessageDelayed(SHOW_CONTROLLER, 3000);
        }
    }

    /**
     * Shows the casting banner with the programme image, title and description when they are
     * known.
     */
    private void showChromecastUI() {
        mChromecastLinearLayout.setVisibility(View.VISIBLE);
        if (mPvrImage != null) {
            Glide.with(getApplication())
                    .load(GNUtils.getImage(mPvrImage))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .bitmapTransform(new CenterCrop(getApplication()))
                    .into(mChromecastConnectImage);
            mChromecastConnectImage.invalidate();
        }

        if (mPvrChromeTitle != null)
            mChromecastTextView.setText(mPvrChromeTitle);

        if (mPvrChromeDesc != null)
            mChromecastDescTextView.setText(mPvrChromeDesc);
    }

    /**
     * Describes the stream for Cast. For a recording, the title is "major.minor name" (for example
     * "7.1 News" from 7, 1 and News) and the subtitle is the programme. For a live channel, the
     * title is the channel name or, without one, the Cast title, and the subtitle is a blank.
     * Recordings are sent as buffered streams and live channels as live, both as HLS.
     */
    private MediaInfo getMediaInfo() {
        String title = "";
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        if (!TextUtils.isEmpty(mPvrTitle)) {
            if (mPvrChromeChannelMajor != null) {
                title += mPvrChromeChannelMajor;
            }

            if (mPvrChromeChannelMinor != null) {
                title += "." + mPvrChromeChannelMinor;
            }

            if (mPvrChromeChannelName != null) {
                title += " " + mPvrChromeChannelName;
            }

            movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
            if (mPvrChromeTitle != null)
                title = mPvrChromeTitle;
            else
                title = mPvrTitle;
            movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, title);
        } else {
            if (mPvrChromeChannelName == null) {
                movieMetadata.putString(MediaMetadata.KEY_TITLE, mPvrChromeTitle);
                movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, " ");
            } else {
                movieMetadata.putString(MediaMetadata.KEY_TITLE, mPvrChromeChannelName);
                movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, " ");
            }
        }

        LibDebug.e(TAG, mUrl);
        if (mPvrImage != null) {
            movieMetadata.addImage(new WebImage(Uri.parse(GNUtils.getImage(mPvrImage))));
        }

        if (!TextUtils.isEmpty(mPvrTitle))
            return new MediaInfo.Builder(mUrl)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType("application/x-mpegurl")
                    .setMetadata(movieMetadata)
                    .build();
        else
            return new MediaInfo.Builder(mUrl)
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .setContentType("application/x-mpegurl")
                    .setMetadata(movieMetadata)
                    .build();
    }

    /**
     * Follows the channel now streaming on the device. It looks the channel up by unique id, moves
     * the airing and program ids to its first airing starting at or after now, and runs the whole
     * setup again. An empty or unknown id closes with PLAYER_RESULT_CODE_SERVICE_ID_NULL.
     */
    private void setOtherChannel(String serviceId) {
        if (TextUtils.isEmpty(serviceId)) {
            setResultIntent(PlayerIntentItem.PLAYER_RESULT_CODE_SERVICE_ID_NULL);
        } else {
            // The id is passed as a bound query argument.
            TServiceInformation serviceInformation = new Select().from(TServiceInformation.class).where("unique_id = ?", serviceId).executeSingle();

            if (serviceInformation == null) {
                setResultIntent(PlayerIntentItem.PLAYER_RESULT_CODE_SERVICE_ID_NULL);
            } else {
                Airing airing = new Select().from(Airing.class)
                        .where("serviceInformationId = '" + serviceInformation.unique_id + "' AND startTime >= " + DateUtils.utc())
                        .orderBy("startTime ASC")
                        .executeSingle();

                // If no airing on that channel starts from now on, the old ids stay.
                if (airing != null) {
                    mAiringId = airing.getId();
                    Program program = new Select().from(Program.class).where("airingId = " + mAiringId).executeSingle();
                    if (program != null)
                        mProgramId = program.getId();
                }

                mServiceInformationId = serviceInformation.unique_id;
                Log.e("Dev_Debug", "Set Other Channel UniqueID(mServiceInformationId) :: " + mServiceInformationId);
                // A non-forced release, then the device is tuned again with the new service id.
                releasePlayer(false);
                getServiceInformation(true);
            }
        }
    }

    // Internal methods

    private MediaSource buildMediaSource(Uri uri) {
        // Builds an HLS source for uri. Each missing dependency is logged. The source is built
        // only when the data source factory, mainHandler and eventLogger all exist; otherwise null
        // is returned.
        if (uri == null) {
            LibDebug.e(TAG, "uri null");
        }

        if (mediaDataSourceFactory == null) {
            LibDebug.e(TAG, "mediaDataSourceFactory null");
        }

        if (mainHandler == null) {
            LibDebug.e(TAG, "mainHandler null");
        }

        if (eventLogger == null) {
            LibDebug.e(TAG, "eventLogger null");
        }

        MediaSource mediaSource = null;

        if (mediaDataSourceFactory != null && mainHandler != null && eventLogger != null) {
            mediaSource = new HlsMediaSource(uri, mediaDataSourceFactory, mainHandler, eventLogger);
        } else {
            LibDebug.e(TAG, "buildMediaSource() is null");
        }

        return mediaSource;
    }

    /**
     * Counts loading stops for a live channel while resumed. The first two rebuild the player; the
     * third shows the weak-signal dialog and resets the count. Recordings are not counted.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.e("Dev_Debug", "onLoadingChanged " + isLoading);
        if (mIsResume) {
            if (!TextUtils.isEmpty(mPvrTitle)) {
                Log.e("Dev_Debug", "play() => recording file");
            } else {
                if (isLoading == false) {
                    playerLoading++;
                    if (playerLoading > MAX_PLAYER_LOADING) {
                        playerLoading = 0;
                        MyUtils.hideLoading();

                        if (!isFinishing()) {
                            final NeoDialog dialog = new NeoDialog(APlayer.this);
                            dialog.setTitle(R.string.try_again_);
                            dialog.setDesc(R.string.the_signal_is_weak_try_again);
                            dialog.addButton(R.string.try_again, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    MyUtils.showLoading(APlayer.this);
                                    getServiceInformation(true);
                                    dialog.dismiss();
                                }
                            });

                            dialog.addButton(R.string.close, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    setResultIntent(1);
                                }
                            });
                            try {
                                dialog.show();
                            } catch (WindowManager.BadTokenException e) {
                                ThrowableExtension.printStackTrace(e);
                            } catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }

                    } else {
                        releasePlayer(false);
                        initializePlayer(true);
                    }
                } else {
                    // When loading starts during a cast, the local player is kept paused.
                    if (mCastState == CastState.CONNECTED || mCastState == CastState.CONNECTING) {
                        if (player != null)
                            player.setPlayWhenReady(false);
                    }
                }
            }
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {}

    @Override
    public void onPositionDiscontinuity(int reason) {}

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

    /**
     * Errors are ignored while casting. Otherwise only a stream that fell behind the live window
     * is handled, by rebuilding the player, which opens the stream again. Other errors leave the
     * player as it is.
     */
    @Override
    public void onPlayerError(ExoPlaybackException e) {
        if (mCastState == CastState.CONNECTED || mCastState == CastState.CONNECTING) {
            return;
        }

        needRetrySource = true;

        if (isBehindLiveWindow(e)) {
            if (isFinishing()) {

            } else {
                releasePlayer(false);
                initializePlayer(true);
            }
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        if (trackGroups != lastSeenTrackGroupArray) {
        }
    }

    @Override
    public void onVisibilityChange(int visibility) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onSeekProcessed() {

    }

    private void showToast(int messageId) {
        showToast(getString(messageId));
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    // Utility methods

    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        // Walks the source exception's cause chain and returns true if any link is a
        // BehindLiveWindowException. Errors that are not source errors return false at once.
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Rebuilds the local player with its current playWhenReady when the audio output's
     * capabilities change, unless the activity is finishing or casting.
     */
    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        Log.e("Dev_Debug", "onAudioCapabilitiesChanged()");
        if (!isFinishing()) {
            if (mCastState != CastState.CONNECTED && mCastState != CastState.CONNECTING) {
                if (player != null) {
                    boolean playWhenReady = player.getPlayWhenReady();
                    releasePlayer(false);
                    initializePlayer(playWhenReady);
                }
            }
        }
    }

    static {
        // Cookie policy: accept only cookies from the server that sent the response.
        defaultCookieManager = new CookieManager();
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

}
