/*
 * Builds and runs the connection settings panel, with a live-TV-over-IP switch, a streaming
 * quality spinner and buttons for disconnect, reconnect and IP address. Shared state lives in
 * MyPref keys (tvoverip, portstatus, the address and port strings, current_watch_air_name) and in
 * the ApplicationHelper singleton, which holds the bitrate, device IP and protocol manager. The
 * constructor fills the labels through refresh and then calls getAntennametaInfo, which reads the
 * server's antennameta record into those keys and restyles the switch and buttons. Touching the
 * switch starts setTvoIpRunnable on a worker thread; it calls the protocol and, on success,
 * setAntennaMataInfo posts the new state to antennameta/new and applies the reply. Reconnect
 * checks the network, then connects, disconnects, clears the stored names and chains two extra
 * requests before opening AConnect.
 */
package com.obsavel.watchair.android.mobile.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.android.volley.VolleyError;
import com.obsavel.watchair.android.mobile.AConnect;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.BaseActivity;
import com.obsavel.watchair.android.mobile.CheckNetwork;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaGetOK;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaGetParam;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaNewOK;
import com.obsavel.watchair.android.mobile.xml.web.AntennaMetaNewParam;
import com.obsavel.watchair.android.mobile.xml.web.Antennameta;
import com.obsavel.watchair.android.mobile.xml.web.Extra;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetMultipleOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraGetMultipleParam;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetMultipleOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetMultipleParam;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetParam;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Owns the inflated panel and the views it binds; the host takes the root from getView, and
 * refresh can be called again to re-read the stored names into the labels.
 */
public class ConnectView implements OnClickListener {
	private static final String TAG = "ConnectView";

	/**
	 * Serves as the context for prefs, web calls and dialogs, and as the target of runOnUiThread
	 * from worker threads; reconnect casts it to BaseActivity to show the connect dialog, so a
	 * connect or disconnect error needs an activity of that type.
	 */
	private Activity activity = null;
	/**
	 * Root of the inflated layout; its resources and context are used for colors, drawables and
	 * every NeoDialog.
	 */
	private View mView = null;
	private QuestrialTextView mDisconnectDesc = null;
	private QuestrialTextView mReconnectDesc = null;
	private QuestrialTextView mIPAddressDesc = null;
	/**
	 * These three buttons are restyled together: grey text with a disable background while
	 * tvoverip is on, bg_1 text with an accent background while it is off. Only the look changes,
	 * because onClick reads the pref on its own.
	 */
	private QuestrialTextView mDisconnect = null;
	private QuestrialTextView mReconnect = null;
	private QuestrialTextView mIPAddress = null;
	private AppCompatSpinner mStreamingQuality = null;
	/**
	 * Both protocol fields are rebuilt from the manager with the stored email and nickname at
	 * several points, including on worker threads, so each request uses a protocol made from the
	 * current prefs.
	 */
	private ProtocolManager mProtocolManager = null;
	private Protocol mProtocol = null;
	private SwitchCompat mLiveTvEnable = null;
	/**
	 * Guards reconnect against a second start; it is written from worker threads as well as from
	 * UI callbacks.
	 */
	private boolean isConnectViewStart = false;

	public ConnectView(Activity activity) {
		this.activity = activity;

		isConnectViewStart = false;
		// Inflating with a null parent means the root's layout_ attributes take effect only when
		// the host attaches the view.
		mView = this.activity.getLayoutInflater().inflate(R.layout.f_settings_connect, null);

		mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
		String userId = MyPref.getInstance(activity).getString("email", "");
		String profileId = MyPref.getInstance(activity).getString("nickname", "");
		// Missing prefs give empty strings for both ids, and the protocol is still created with
		// them.
		mProtocol = mProtocolManager.createProtocol(userId, profileId);

		mLiveTvEnable = (SwitchCompat) mView.findViewById(R.id.enable);
		mReconnectDesc = (QuestrialTextView) mView.findViewById(R.id.reconnect_desc);
		mIPAddressDesc = (QuestrialTextView) mView.findViewById(R.id.ip_address_desc);
		mReconnect = (QuestrialTextView) mView.findViewById(R.id.reconnect);
		mIPAddress = (QuestrialTextView) mView.findViewById(R.id.ip_address);
		mDisconnect = (QuestrialTextView) mView.findViewById(R.id.disconnect);
		// While the account is expired no touch listener is set, so the switch keeps
		// SwitchCompat's default handling and no TV-over-IP request is sent from here.
		if(false == MyUtils.isExpired(activity)) {
			mLiveTvEnable.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only ACTION_UP triggers work, but the handler returns true for every event,
					// so the switch never flips itself; its checked state changes only through
					// setChecked after a server reply.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// This flag holds the check box value from the explanation dialog. While
						// it is false (the default), the touch goes through showLiveTVEverywhere,
						// which may show that dialog first.
						boolean showAgain = MyPref.getInstance(activity).getBoolean("show_again_tv_over_ip", false);
						if (showAgain) {
							MyUtils.showLoading(activity);

							// The requested state is the opposite of the switch's current state
							boolean onoff = mLiveTvEnable.isChecked();
							// Example: the switch shows checked, so onoff becomes false and the
							// runnable gets 0, a request to turn the feature off.
							if (false == onoff) {
								onoff = true;
							} else {
								onoff = false;
							}

							mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
							String userId = MyPref.getInstance(activity).getString("email", "");
							String profileId = MyPref.getInstance(activity).getString("nickname", "");
							mProtocol = mProtocolManager.createProtocol(userId, profileId);
							// The protocol call runs off the UI thread. Success goes on to
							// setAntennaMataInfo, which hides the loading indicator when its reply
							// arrives; failure hides it through runOnUiThread.
							Thread t = new Thread(new setTvoIpRunnable((onoff)? 1 : 0));
							t.start();

							LibDebug.e(TAG, "onTouch:: event.getAction()=" + event.getAction() + ", TvoIp onoff=" + onoff);
						} else {
							showLiveTVEverywhere();
						}
					}
					return true;
				}
			});
		}

		mReconnectDesc = (QuestrialTextView) mView.findViewById(R.id.reconnect_desc);
		mIPAddressDesc = (QuestrialTextView) mView.findViewById(R.id.ip_address_desc);

		mStreamingQuality = (AppCompatSpinner) mView.findViewById(R.id.streaming_quality);
		// Every non-UP event is consumed, so the spinner's own press handling never starts and
		// opening the list depends on the explicit performClick. When show-again is set, the UP
		// event also returns false and reaches the spinner.
		mStreamingQuality.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean consumed = false;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					boolean showAgain = MyPref.getInstance(activity).getBoolean("show_again_streaming_quality", false);
					if (showAgain) {
						mStreamingQuality.performClick();
					} else {
						showStreamingQuality();
						consumed = true;
					}
				} else {
					consumed = true;
				}
				return consumed;
			}
		});

		// Positions 0, 1 and 2 of this list are tied below to bitrates 1000000, 3000000 and
		// 5000000.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.my_spinner);
		adapter.addAll(activity.getResources().getStringArray(R.array.streaming_quality));
		mStreamingQuality.setAdapter(adapter);
		// A stored bitrate outside the three values sets no selection, so the spinner stays at
		// position 0 and the stored bitrate is left as it was until the user picks an entry.
		String bitrate = ApplicationHelper.getInstance().getSetupVideoBitrate();
		if ("1000000".equals(bitrate)) mStreamingQuality.setSelection(0);
		else if ("3000000".equals(bitrate)) mStreamingQuality.setSelection(1);
		else if ("5000000".equals(bitrate)) mStreamingQuality.setSelection(2);

		// The listener is attached after setSelection. Android also reports the spinner's
		// initial selection to it after layout; the position kept in the tag lets the listener
		// skip that report, so only a changed choice is saved.
		mStreamingQuality.setTag(mStreamingQuality.getSelectedItemPosition());
		// Example: the stored bitrate is "3000000", so the tag holds 1. The initial callback at
		// position 1 matches and returns. If the user then picks position 0, the tag becomes 0,
		// the bitrate "1000000" and the server value "1".
		mStreamingQuality.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				Object shown = adapterView.getTag();
				if (shown instanceof Integer && (Integer) shown == position) {
					return;
				}
				adapterView.setTag(position);
				if (position == 0) {
					ApplicationHelper.getInstance().setSetupVideoBitrate("1000000");
					// The local bitrate is set before the request, so it changes even if saving to
					// the server fails; the server gets the figure in megabits as text.
					saveStreamingQuality("1");
				} else if (position == 1) {
					ApplicationHelper.getInstance().setSetupVideoBitrate("3000000");
					saveStreamingQuality("3");
				} else if (position == 2) {
					ApplicationHelper.getInstance().setSetupVideoBitrate("5000000");
					saveStreamingQuality("5");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		// Disconnect gets its listener in refresh, which runs just below.
		mView.findViewById(R.id.reconnect).setOnClickListener(this);
		mView.findViewById(R.id.ip_address).setOnClickListener(this);

		// The labels are filled from stored prefs first; the server reply from getAntennametaInfo
		// arrives later and updates the switch and button styles asynchronously.
		refresh();

		getAntennametaInfo();
	}

	/**
	 * Swaps in an eleven-entry list from 0.5 to 10 megabits. Its listener has no tag check, so
	 * each selection callback writes the bitrate and calls saveStreamingQuality.
	 */
	private void setForTestVideoBitrate() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.my_spinner);
		adapter.addAll(activity.getResources().getStringArray(R.array.bitrate_test_streaming_quality));
		mStreamingQuality.setAdapter(adapter);
		String bitrate = ApplicationHelper.getInstance().getSetupVideoBitrate();
		if ("500000".equals(bitrate)) mStreamingQuality.setSelection(0);
		else if ("1000000".equals(bitrate)) mStreamingQuality.setSelection(1);
		else if ("2000000".equals(bitrate)) mStreamingQuality.setSelection(2);
		else if ("3000000".equals(bitrate)) mStreamingQuality.setSelection(3);
		else if ("4000000".equals(bitrate)) mStreamingQuality.setSelection(4);
		else if ("5000000".equals(bitrate)) mStreamingQuality.setSelection(5);
		else if ("6000000".equals(bitrate)) mStreamingQuality.setSelection(6);
		else if ("7000000".equals(bitrate)) mStreamingQuality.setSelection(7);
		else if ("8000000".equals(bitrate)) mStreamingQuality.setSelection(8);
		else if ("9000000".equals(bitrate)) mStreamingQuality.setSelection(9);
		else if ("10000000".equals(bitrate)) mStreamingQuality.setSelection(10);

		mStreamingQuality.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Position 0 maps to 500000 and "0.5". From position 1 up, the bitrate is position
				// times 1000000 and the server value is the position as text; for example,
				// position 4 gives "4000000" and "4".
				if (position == 0) {
					ApplicationHelper.getInstance().setSetupVideoBitrate("500000");
					saveStreamingQuality("0.5");
				} else if (position == 1) {
					ApplicationHelper.getInstance().setSetupVideoBitrate("1000000");
					saveStreamingQuality("1");
				} else if (position == 2) {
					ApplicationHelper.getInstance().setSetupVideoBitrate("2000000");
					saveStreamingQuality("2");
				} else if (position == 3) {
					ApplicationHelper.getInstance().setSetupVideoBitrate("3000000");
					saveStreamingQuality("3");
				} else if (position == 4) {
					ApplicationHelper.getInstance().setSetupVideoBitrate("4000000");
					saveStreamingQuality("4");
				} else if (position == 5) {
					ApplicationHelper.getInstance().setSetupVideoBitrate("5000000");
					saveStreamingQuality("5");
				} else if (position == 6) {
					ApplicationHelper.getInstance().setSetupVideoBitrate("6000000");
					saveStreamingQuality("6");
				} else if (position == 7) {
					ApplicationHelper.getInstance().setSetupVideoBitrate("7000000");
					saveStreamingQuality("7");
				} else if (position == 8) {
					ApplicationHelper.getInstance().setSetupVideoBitrate("8000000");
					saveStreamingQuality("8");
				} else if (position == 9) {
					ApplicationHelper.getInstance().setSetupVideoBitrate("9000000");
					saveStreamingQuality("9");
				} else if (position == 10) {
					ApplicationHelper.getInstance().setSetupVideoBitrate("10000000");
					saveStreamingQuality("10");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

	}

	/**
	 * Sends the requested on/off state together with the stored port status, ports and IPs to
	 * antennameta/new, then applies the returned record to prefs and views. It is called from the
	 * worker thread in setTvoIpRunnable after setTvoIp succeeds.
	 */
	private void setAntennaMataInfo(boolean onoff)
	{
		// Stored codes run from 1 to 4: 1 NotSupport, 2 Direct, 3 SingleNAT, 4 DoubleNAT. A
		// missing key defaults to 1, and any other code is also sent as NotSupport. Example: 3 is
		// sent as "SingleNAT".
		int port_status = MyPref.getInstance(activity).getInt("portstatus",1);
		String s_port_status = "NotSupport";

		if(port_status == 1)
			s_port_status = "NotSupport";
		else if(port_status == 2)
			s_port_status = "Direct";
		else if(port_status == 3)
			s_port_status = "SingleNAT";
		else if(port_status == 4)
			s_port_status = "DoubleNAT";
		else
			s_port_status = "NotSupport";

		final AntennaMetaNewParam param = new AntennaMetaNewParam();
		// The antenna is identified by the stored watch-air name; if none is stored, the empty
		// default is sent.
		param.antennaSSID = MyPref.getInstance(activity).getString("current_watch_air_name","");
		if(onoff)
			param.tvoverip = "on";
		else
			param.tvoverip="off";
		param.portstatus = s_port_status;
		param.sysport = MyPref.getInstance(activity).getString("sysport","");
		param.ctrlport = MyPref.getInstance(activity).getString("ctrlport","");
		param.strmport = MyPref.getInstance(activity).getString("strmport","");
		param.privateip = MyPref.getInstance(activity).getString("privateip","");
		param.publicip = MyPref.getInstance(activity).getString("publicip","");

		WebApi.getInstance().callApi(activity, "antennameta/new", param, new WebApi.ApiCallBack() {

			@Override
			public void onResponse(String response) {
				// Hides the loading indicator shown by the switch handler or dialog before any
				// parsing, so a reply always clears it.
				MyUtils.hideLoading();
				boolean showDig = false;
				LibDebug.e(TAG, "=====> Antennameta/set response");
				if (response != null) {
					LibDebug.e(TAG, "\t\t" + response);
				}

				Serializer serializer = new Persister();
				try {
					// A malformed or null reply makes read throw. The catch below hides loading
					// and shows the failure dialog, as it does for any exception in the handling
					// that follows.
					AntennaMetaNewOK ook = serializer.read(AntennaMetaNewOK.class, response);
					// The reply is applied only when its ssid matches the stored name; a mismatch
					// changes nothing and shows no dialog, while a null ssid throws into the
					// catch.
					if(ook.ssid.equals(MyPref.getInstance(activity).getString("current_watch_air_name","")))
					{

						// An empty tvoverip counts as off. Values other than "on" or "off" leave
						// the pref and the views as they were.
						if(TextUtils.isEmpty(ook.tvoverip))
						{
							MyPref.getInstance(activity).putBoolean("tvoverip", false);
							if (mLiveTvEnable != null) {
								mLiveTvEnable.setChecked(false);
							}
							if (mReconnect != null) {
								mReconnect.setTextColor(mView.getResources().getColor(R.color.bg_1));
								mReconnect.setBackground(mView.getResources().getDrawable(R.drawable.button_background_accent));
							}
							if (mDisconnect != null) {
								mDisconnect.setTextColor(mView.getResources().getColor(R.color.bg_1));
								mDisconnect.setBackground(mView.getResources().getDrawable(R.drawable.button_background_accent));
							}
							if (mIPAddress != null) {
								mIPAddress.setTextColor(mView.getResources().getColor(R.color.bg_1));
								mIPAddress.setBackground(mView.getResources().getDrawable(R.drawable.button_background_accent));
							}
						}
						else
						{
							if(ook.tvoverip.equals("on"))
							{
								MyPref.getInstance(activity).putBoolean("tvoverip", true);
								if (mLiveTvEnable != null) {
									mLiveTvEnable.setChecked(true);
								}
								if (mReconnect != null) {
									mReconnect.setTextColor(mView.getResources().getColor(R.color.spinner_disable));
									mReconnect.setBackground(mView.getResources().getDrawable(R.drawable.button_background_disable));
								}
								if (mDisconnect != null) {
									mDisconnect.setTextColor(mView.getResources().getColor(R.color.spinner_disable));
									mDisconnect.setBackground(mView.getResources().getDrawable(R.drawable.button_background_disable));
								}
								if (mIPAddress != null) {
									mIPAddress.setTextColor(mView.getResources().getColor(R.color.spinner_disable));
									mIPAddress.setBackground(mView.getResources().getDrawable(R.drawable.button_background_disable));
								}
							}
							if(ook.tvoverip.equals("off"))
							{
								MyPref.getInstance(activity).putBoolean("tvoverip", false);
								if (mLiveTvEnable != null) {
									mLiveTvEnable.setChecked(false);
								}
								if (mReconnect != null) {
									mReconnect.setTextColor(mView.getResources().getColor(R.color.bg_1));
									mReconnect.setBackground(mView.getResources().getDrawable(R.drawable.button_background_accent));
								}
								if (mDisconnect != null) {
									mDisconnect.setTextColor(mView.getResources().getColor(R.color.bg_1));
									mDisconnect.setBackground(mView.getResources().getDrawable(R.drawable.button_background_accent));
								}
								if (mIPAddress != null) {
									mIPAddress.setTextColor(mView.getResources().getColor(R.color.bg_1));
									mIPAddress.setBackground(mView.getResources().getDrawable(R.drawable.button_background_accent));
								}
							}
						}

						// showDig is set for an empty status, NotSupport or DoubleNAT, and the
						// failure dialog appears once all prefs are written. Direct and SingleNAT
						// show nothing.
						if(TextUtils.isEmpty(ook.portstatus))
						{
							showDig = true;
							MyPref.getInstance(activity).putInt("portstatus", 1);
						}
						else
						{
							// The reset to 1 means an unknown, non-empty status is stored as 1
							// without setting showDig. Example: "DoubleNAT" ends as 4 and shows
							// the dialog.
							MyPref.getInstance(activity).putInt("portstatus", 1);
							if(ook.portstatus.equals("NotSupport")) {
								showDig = true;
								MyPref.getInstance(activity).putInt("portstatus", 1);
							}
							if(ook.portstatus.equals("Direct"))
								MyPref.getInstance(activity).putInt("portstatus", 2);
							if(ook.portstatus.equals("SingleNAT"))
								MyPref.getInstance(activity).putInt("portstatus", 3);
							if(ook.portstatus.equals("DoubleNAT"))
							{
								showDig = true;
								MyPref.getInstance(activity).putInt("portstatus", 4);
							}
						}

						// TextUtils.isEmpty also covers null, so a missing address or port is
						// stored as an empty string rather than null.
						if(TextUtils.isEmpty(ook.privateip))
							MyPref.getInstance(activity).putString("privateip", "");
						else
							MyPref.getInstance(activity).putString("privateip", ook.privateip);

						if(TextUtils.isEmpty(ook.publicip))
							MyPref.getInstance(activity).putString("publicip", "");
						else
							MyPref.getInstance(activity).putString("publicip", ook.publicip);

						if(TextUtils.isEmpty(ook.ctrlport))
							MyPref.getInstance(activity).putString("ctrlport", "");
						else
							MyPref.getInstance(activity).putString("ctrlport", ook.ctrlport);

						if(TextUtils.isEmpty(ook.sysport))
							MyPref.getInstance(activity).putString("sysport", "");
						else
							MyPref.getInstance(activity).putString("sysport", ook.sysport);

						if(TextUtils.isEmpty(ook.strmport))
							MyPref.getInstance(activity).putString("strmport", "");
						else
							MyPref.getInstance(activity).putString("strmport", ook.strmport);

						LibDebug.e(TAG, "===================================================");
						LibDebug.e(TAG, "\tONOFF: " + MyPref.getInstance(activity).getBoolean("tvoverip", false));
						LibDebug.e(TAG, "\tPort Status: " + MyPref.getInstance(activity).getInt("portstatus", 1));
						LibDebug.e(TAG, "\tWatchAir: " + MyPref.getInstance(activity).getString("current_watch_air_name",""));
						LibDebug.e(TAG, "\tPrivate IP: " + MyPref.getInstance(activity).getString("privateip",""));
						LibDebug.e(TAG, "\tPublic IP: " + MyPref.getInstance(activity).getString("publicip",""));
						LibDebug.e(TAG, "\tCtrl port: " + MyPref.getInstance(activity).getString("ctrlport",""));
						LibDebug.e(TAG, "\tSys port: " + MyPref.getInstance(activity).getString("sysport",""));
						LibDebug.e(TAG, "\tStrm port: " + MyPref.getInstance(activity).getString("strmport",""));
						LibDebug.e(TAG, "===================================================");

						if(showDig)
							showLiveTVEverywhereFail();
						// The protocol is rebuilt after the prefs change, so later calls use the
						// current email and nickname.
						mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
						String userId = MyPref.getInstance(activity).getString("email", "");
						String profileId = MyPref.getInstance(activity).getString("nickname", "");
						mProtocol = mProtocolManager.createProtocol(userId, profileId);
					}

				} catch (Exception e) {
					// A failure here hides loading again; hiding twice is the same as hiding once
					// from the user's view.
					MyUtils.hideLoading();
					showLiveTVEverywhereFail();
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String url, VolleyError error, Map<String, String> parameters, WebApi.ApiCallBack callBack) {
				MyUtils.hideLoading();
				LibDebug.e(TAG, "=====> Antennameta/get onError");
				LibDebug.e(TAG, "\t\tURL: " + url);
				LibDebug.e(TAG, "\t\terror: " + error.getMessage());
				showLiveTVEverywhereFail();
			}
		});
	}

	/**
	 * Reads the server's antennameta list on construction and copies the entry matching the stored
	 * name into prefs and views. Unlike setAntennaMataInfo, it shows no loading indicator and no
	 * dialogs, and errors are only logged.
	 */
	private void getAntennametaInfo()
	{
		final AntennaMetaGetParam param = new AntennaMetaGetParam();
		param.antennaSSID = MyPref.getInstance(activity).getString("current_watch_air_name","");
		LibDebug.e(TAG,"Antenna SSID :: " + MyPref.getInstance(activity).getString("current_watch_air_name",""));
		WebApi.getInstance().callApi(activity, "antennameta/get", param, new WebApi.ApiCallBack() {

			@Override
			public void onResponse(String response) {
				LibDebug.e(TAG, "=====> Antennameta/get response");
				LibDebug.e(TAG, "\t\t" + response);

				Serializer serializer = new Persister();
				try {
					AntennaMetaGetOK ook = serializer.read(AntennaMetaGetOK.class, response);
					// A reply without the list throws into the catch. If several entries share the
					// stored ssid, each one is applied in turn and the last one wins.
					for(Antennameta ant : ook.antennameta)
					{
						if(ant.ssid.equals(MyPref.getInstance(activity).getString("current_watch_air_name","")))
						{
							if(TextUtils.isEmpty(ant.tvoverip))
							{
								MyPref.getInstance(activity).putBoolean("tvoverip", false);
							}
							else
							{
								if(ant.tvoverip.equals("on"))
									MyPref.getInstance(activity).putBoolean("tvoverip", true);
								if(ant.tvoverip.equals("off"))
									MyPref.getInstance(activity).putBoolean("tvoverip", false);
							}

							if(TextUtils.isEmpty(ant.portstatus))
								MyPref.getInstance(activity).putInt("portstatus", 1);
							else
							{
								// As in setAntennaMataInfo, an unknown status string ends up
								// stored as 1.
								MyPref.getInstance(activity).putInt("portstatus", 1);
								if(ant.portstatus.equals("NotSupport"))
									MyPref.getInstance(activity).putInt("portstatus", 1);
								if(ant.portstatus.equals("Direct"))
									MyPref.getInstance(activity).putInt("portstatus", 2);
								if(ant.portstatus.equals("SingleNAT"))
									MyPref.getInstance(activity).putInt("portstatus", 3);
								if(ant.portstatus.equals("DoubleNAT"))
									MyPref.getInstance(activity).putInt("portstatus", 4);
							}

							if(TextUtils.isEmpty(ant.privateip))
								MyPref.getInstance(activity).putString("privateip", "");
							else
								MyPref.getInstance(activity).putString("privateip", ant.privateip);

							if(TextUtils.isEmpty(ant.publicip))
								MyPref.getInstance(activity).putString("publicip", "");
							else
								MyPref.getInstance(activity).putString("publicip", ant.publicip);

							if(TextUtils.isEmpty(ant.ctrlport))
								MyPref.getInstance(activity).putString("ctrlport", "");
							else
								MyPref.getInstance(activity).putString("ctrlport", ant.ctrlport);

							if(TextUtils.isEmpty(ant.sysport))
								MyPref.getInstance(activity).putString("sysport", "");
							else
								MyPref.getInstance(activity).putString("sysport", ant.sysport);

							if(TextUtils.isEmpty(ant.strmport))
								MyPref.getInstance(activity).putString("strmport", "");
							else
								MyPref.getInstance(activity).putString("strmport", ant.strmport);
							// The switch and button styles follow the pref just written, and are
							// skipped if the switch was never bound.
							if (mLiveTvEnable != null) {
								mLiveTvEnable.setChecked(MyPref.getInstance(activity).getBoolean("tvoverip", false));

								if(MyPref.getInstance(activity).getBoolean("tvoverip", false) == true)
								{
									if (mReconnect != null) {
										mReconnect.setTextColor(mView.getResources().getColor(R.color.spinner_disable));
										mReconnect.setBackground(mView.getResources().getDrawable(R.drawable.button_background_disable));
									}
									if (mDisconnect != null) {
										mDisconnect.setTextColor(mView.getResources().getColor(R.color.spinner_disable));
										mDisconnect.setBackground(mView.getResources().getDrawable(R.drawable.button_background_disable));
									}
									if (mIPAddress != null) {
										mIPAddress.setTextColor(mView.getResources().getColor(R.color.spinner_disable));
										mIPAddress.setBackground(mView.getResources().getDrawable(R.drawable.button_background_disable));
									}
								}
								else
								{
									if (mReconnect != null) {
										mReconnect.setTextColor(mView.getResources().getColor(R.color.bg_1));
										mReconnect.setBackground(mView.getResources().getDrawable(R.drawable.button_background_accent));
									}
									if (mDisconnect != null) {
										mDisconnect.setTextColor(mView.getResources().getColor(R.color.bg_1));
										mDisconnect.setBackground(mView.getResources().getDrawable(R.drawable.button_background_accent));
									}
									if (mIPAddress != null) {
										mIPAddress.setTextColor(mView.getResources().getColor(R.color.bg_1));
										mIPAddress.setBackground(mView.getResources().getDrawable(R.drawable.button_background_accent));
									}
								}
							}
							LibDebug.e(TAG, "===================================================");
							LibDebug.e(TAG, "\tONOFF: " + MyPref.getInstance(activity).getBoolean("tvoverip", false));
							LibDebug.e(TAG, "\tPort Status: " + MyPref.getInstance(activity).getInt("portstatus", 1));
							LibDebug.e(TAG, "\tWatchAir: " + MyPref.getInstance(activity).getString("current_watch_air_name",""));
							LibDebug.e(TAG, "\tPrivate IP: " + MyPref.getInstance(activity).getString("privateip",""));
							LibDebug.e(TAG, "\tPublic IP: " + MyPref.getInstance(activity).getString("publicip",""));
							LibDebug.e(TAG, "\tCtrl port: " + MyPref.getInstance(activity).getString("ctrlport",""));
							LibDebug.e(TAG, "\tSys port: " + MyPref.getInstance(activity).getString("sysport",""));
							LibDebug.e(TAG, "\tStrm port: " + MyPref.getInstance(activity).getString("strmport",""));
							LibDebug.e(TAG, "===================================================");
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String url, VolleyError error, Map<String, String> parameters, WebApi.ApiCallBack callBack) {
				LibDebug.e(TAG, "=====> Antennameta/get onError");
				LibDebug.e(TAG, "\t\tURL: " + url);
				LibDebug.e(TAG, "\t\terror: " + error.getMessage());
			}
		});
	}

	/**
	 * Acts on the state opposite to the switch. Turning off sends the request at once. Turning on
	 * first shows an explanation dialog whose check box fills show_again_tv_over_ip, and the
	 * request is sent only from its OK button.
	 */
	private void showLiveTVEverywhere() {
		boolean onoff = mLiveTvEnable.isChecked();
		if (false == onoff) {
			onoff = true;
		} else {
			onoff = false;
		}
		if (false == onoff) {
			MyUtils.showLoading(activity);
			Thread t = new Thread(new setTvoIpRunnable((onoff)? 1 : 0));
			t.start();
		} else {

			final NeoDialog dialog = new NeoDialog(mView.getContext());
			dialog.setTitle(R.string.tv_over_ip_title);
			dialog.setDesc(R.string.tv_over_ip_desc);
			final CheckBox check = dialog.setIsShowAgain();
			dialog.addButton(R.string.title_ok, new OnClickListener() {
				@Override
				public void onClick(View v) {
					MyPref.getInstance(mView.getContext()).putBoolean("show_again_tv_over_ip", check.isChecked());
					dialog.dismiss();
					MyUtils.showLoading(activity);

					// The switch is read again when OK is pressed. Touches are consumed, so it is
					// normally still unchanged; example: unchecked gives 1, which turns the
					// feature on.
					boolean onoff = mLiveTvEnable.isChecked();
					if (false == onoff) {
						onoff = true;
					} else {
						onoff = false;
					}

					Thread t = new Thread(new setTvoIpRunnable((onoff)? 1 : 0));
					t.start();
				}
			});
			// show throws BadTokenException when the activity window is no longer valid; both
			// catches log the error so the panel keeps running.
			try {
				dialog.show();
			} catch (WindowManager.BadTokenException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shown when setTvoIp fails, when the antennameta/new call fails or cannot be parsed, and when
	 * the port status cannot be used. It has a single OK button that only dismisses it.
	 */
	private void showLiveTVEverywhereFail() {
		final NeoDialog dialog = new NeoDialog(mView.getContext());
		dialog.setTitle(R.string.tv_over_ip_title);
		dialog.setDesc(R.string.tv_over_ip_fail_desc);
		dialog.addButton(R.string.title_ok, new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests the liveTvAnywhere extra. Its raw, still URL-encoded value is stored under
	 * live_tv_anywhere, then decoded as JSON to read "enabled".
	 */
	private void getExtra() {
		final ExtraGetMultipleParam param = new ExtraGetMultipleParam();
		ArrayList<String> keys = new ArrayList<>();
		keys.add("liveTvAnywhere");
		param.key = keys;
		WebApi.getInstance().callApi(activity, "extra/getmultiple", param, new WebApi.ApiCallBack() {

			@Override
			public void onResponse(String response) {
				Serializer serializer = new Persister();
				try {
					MyPref pref = MyPref.getInstance(activity);
					ExtraGetMultipleOk ok = serializer.read(ExtraGetMultipleOk.class, response);
					for (Extra extra : ok.extra) {
						if (TextUtils.isEmpty(extra.key) == false && extra.key.equals("liveTvAnywhere")) {
							if (TextUtils.isEmpty(extra.value) == false) {
								pref.putString("live_tv_anywhere", extra.value);
								// The one-argument URLDecoder.decode uses the platform default
								// charset. A value that is not JSON, or has no "enabled" key,
								// throws into the catch after the raw value has already been
								// stored.
								JSONObject json = new JSONObject(URLDecoder.decode(extra.value));
								String type = json.getString("enabled");
								if (TextUtils.isEmpty(type) == false && type.equals("1")) {

								}
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String url, VolleyError error, Map<String, String> parameters, WebApi.ApiCallBack callBack) {
			}
		});
	}

	/**
	 * Writes a liveTvAnywhere extra whose value is a URL-encoded JSON object carrying the given
	 * enabled flag, using extra/setmultiple.
	 */
	private void setExtra(String type) {


		try {
			JSONObject json = new JSONObject();
			json.put("enabled", type);
			json.put("ip", "stun.tvoip.example");
			json.put("control_port", "stun.tvoip.example");

			Collection<Extra> extras = new ArrayList<>();
			Extra extra = new Extra();
			extra.key = "liveTvAnywhere";
			extra.value = URLEncoder.encode(json.toString());
			extras.add(extra);

			final ExtraSetMultipleParam param = new ExtraSetMultipleParam();
			param.extra = extras;
			WebApi.getInstance().callApi(activity, "extra/setmultiple", param, new WebApi.ApiCallBack() {

				@Override
				public void onResponse(String response) {
					Serializer serializer = new Persister();
					try {
						ExtraSetMultipleOk ok = serializer.read(ExtraSetMultipleOk.class, response);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onError(String url, VolleyError error, Map<String, String> parameters, WebApi.ApiCallBack callBack) {
					MyUtils.hideLoading();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the same root view built in the constructor on every call.
	 */
	public View getView() {
		return mView;
	}

	@SuppressWarnings("deprecation")
	public void refresh() {
		String desc = String.format(activity.getString(R.string.ip_address), ApplicationHelper.getInstance().getNeoIp());
		mIPAddressDesc.setText(desc);
		QuestrialTextView disconnect = (QuestrialTextView) mView.findViewById(R.id.disconnect);
		disconnect.setText(MyPref.getInstance(activity).getString("current_watch_air_name", ""));
		// Disconnect gets its click listener only here; the constructor calls refresh, so it is
		// set before the panel is shown.
		disconnect.setOnClickListener(this);

		String watchAir = MyPref.getInstance(activity).getString("connected_wifi_router", "");
		mReconnectDesc.setText(String.format(activity.getString(R.string.connected_wifi_router), watchAir));

		watchAir = MyPref.getInstance(activity).getString("current_watch_air_name", "");
		QuestrialTextView ip_address = (QuestrialTextView) mView.findViewById(R.id.ip_address);
		ip_address.setText(watchAir);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id. Disconnect and IP address open AConnect only while tvoverip is
		// off, and reconnect runs a network check first.
		if (v.getId() == R.id.disconnect) {

			if(!MyPref.getInstance(activity).getBoolean("tvoverip", false)) {//If TvoverIP on, disable disconnect button
				activity.startActivity(new Intent(activity, AConnect.class));
			}



		} else if (v.getId() == R.id.reconnect) {

			// Prevents a second reconnect while one is running. reconnect() sets the flag. It is
			// cleared on a failed connect, disconnect or extra/set, or in setInstalledWAInit once
			// its request ends.
			if(!isConnectViewStart) {
				MyUtils.showLoading(activity);
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						// The check runs on this worker thread; views are touched only inside the
						// runOnUiThread blocks.
						if (CheckNetwork.onCheckNetwork(activity, mProtocol)) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									MyUtils.hideLoading();
									// tvoverip is read again after the check, so a change made
									// while the check ran is respected.
									if(!MyPref.getInstance(activity).getBoolean("tvoverip", false)) //If TvoverIP on, disable reconnect button
										reconnect();
								}
							});
						} else {
							// Network check failed: reconnect is not possible, so only hide the loading indicator.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									MyUtils.hideLoading();
								}
							});
						}
					}
				});
				t.start();
			}
		} else if (v.getId() == R.id.ip_address) {

			if(!MyPref.getInstance(activity).getBoolean("tvoverip", false)) //If TV OverIP On, disable IPAddress button
				activity.startActivity(new Intent(activity, AConnect.class));
		}
	}

	private void show() {
	}

	/**
	 * Starts a chain of three writes: installed_wa through extra/setmultiple, then
	 * saveInstalledWa, then saveExtraSingle. Each step shows loading and hides it in its callback,
	 * and a step runs only if the previous reply parsed.
	 */
	private void saveExtra() {
		MyUtils.showLoading(activity);
		Collection<Extra> extras = new ArrayList<>();
		Extra extra = new Extra();
		extra.key = "installed_wa";
		// The one-argument URLEncoder.encode uses the platform default charset; an empty name
		// encodes to an empty value.
		extra.value = URLEncoder.encode(MyPref.getInstance(activity).getString("current_watch_air_name", ""));
		extras.add(extra);

		final ExtraSetMultipleParam param = new ExtraSetMultipleParam();
		param.extra = extras;
		WebApi.getInstance().callApi(activity, "extra/setmultiple", param, new WebApi.ApiCallBack() {

			@Override
			public void onResponse(String response) {
				MyUtils.hideLoading();

				Serializer serializer = new Persister();
				try {
					ExtraSetMultipleOk ok = serializer.read(ExtraSetMultipleOk.class, response);

					saveInstalledWa();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String url, VolleyError error, Map<String, String> parameters, WebApi.ApiCallBack callBack) {
				MyUtils.hideLoading();
			}
		});
	}

	/**
	 * Writes an extra keyed by the watch-air name itself, with a URL-encoded JSON value built from
	 * the device IP, postal code, router name and two setup flags. The defaults "90001", "1" and
	 * "0" apply when those prefs are missing.
	 */
	private void saveExtraSingle() {
		MyUtils.showLoading(activity);

		ExtraSetParam es = new ExtraSetParam();
		es.key = MyPref.getInstance(activity).getString("current_watch_air_name", "");


		String ip = ApplicationHelper.getInstance().getNeoIp();
		String zip = MyPref.getInstance(activity).getString("current_postal_code", "90001");
		String ssid = MyPref.getInstance(activity).getString("connected_wifi_router", "");
		String installed = MyPref.getInstance(activity).getString("smart_installed", "1");
		String serviceCreated = MyPref.getInstance(activity).getString("service_list_created", "0");
		JSONObject obj = MyUtils.makeExtraString(ip, zip, ssid, installed, serviceCreated);


		es.value = URLEncoder.encode(obj.toString());


		WebApi.getInstance().callApi(activity, "extra/set", es, new WebApi.ApiCallBack() {

			@Override
			public void onResponse(String response) {
				MyUtils.hideLoading();

				Serializer serializer = new Persister();
				try {
					ExtraSetOk ok = serializer.read(ExtraSetOk.class, response);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String url, VolleyError error, Map<String, String> parameters, WebApi.ApiCallBack callBack) {
				MyUtils.hideLoading();
			}
		});
	}

	/**
	 * Writes installed_wa again through the single-key extra/set and, once the reply parses,
	 * continues with saveExtraSingle.
	 */
	private void saveInstalledWa() {
		MyUtils.showLoading(activity);

		ExtraSetParam es = new ExtraSetParam();
		es.key = "installed_wa";
		es.value = URLEncoder.encode(MyPref.getInstance(activity).getString("current_watch_air_name", ""));

		WebApi.getInstance().callApi(activity, "extra/set", es, new WebApi.ApiCallBack() {

			@Override
			public void onResponse(String response) {
				MyUtils.hideLoading();

				Serializer serializer = new Persister();
				try {
					ExtraSetOk ok = serializer.read(ExtraSetOk.class, response);

					saveExtraSingle();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String url, VolleyError error, Map<String, String> parameters, WebApi.ApiCallBack callBack) {
				MyUtils.hideLoading();
			}
		});
	}
	
	/**
	 * Explains the streaming quality choice before the list opens. The check box value is stored
	 * as show_again_streaming_quality, so once it is true the spinner's touch handler skips this
	 * dialog, and OK opens the list.
	 */
	private void showStreamingQuality() {
		final NeoDialog dialog = new NeoDialog(mView.getContext());
		dialog.setTitle(R.string.streaming_quality);
		dialog.setDesc(R.string.streaming_quality_desc);
		final CheckBox check = dialog.setIsShowAgain();
		dialog.addButton(R.string.title_ok, new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyPref.getInstance(mView.getContext()).putBoolean("show_again_streaming_quality", check.isChecked());
				dialog.dismiss();
				if (mStreamingQuality != null) {
					mStreamingQuality.performClick();
				}
			}
		});
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the chosen quality as the streamingQuality extra, sent as given without URL-encoding,
	 * for example "3". Loading stays shown until either callback, and parse errors are only
	 * logged.
	 */
	private void saveStreamingQuality(String quality) {
		MyUtils.showLoading(activity);
		Collection<Extra> extras = new ArrayList<>();
		Extra extra = new Extra();
		extra.key = "streamingQuality";
		extra.value = quality;
		extras.add(extra);

		final ExtraSetMultipleParam param = new ExtraSetMultipleParam();
		param.extra = extras;
		WebApi.getInstance().callApi(activity, "extra/setmultiple", param, new WebApi.ApiCallBack() {

			@Override
			public void onResponse(String response) {
				MyUtils.hideLoading();
				Serializer serializer = new Persister();
				try {
					ExtraSetMultipleOk ok = serializer.read(ExtraSetMultipleOk.class, response);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String url, VolleyError error, Map<String, String> parameters, WebApi.ApiCallBack callBack) {
				MyUtils.hideLoading();
			}
		});
	}

	/**
	 * Connects, removes all networks, disconnects, clears the stored IP, watch-air name and
	 * router, refreshes the labels, then clears installed_wa on the server and hands off to
	 * setInstalledWAInit. Every failing step clears the guard and hides loading, and the
	 * E_API_CONNECT and E_API_DISCONNECT codes also show the activity's connect dialog.
	 */
	private void reconnect() {
		isConnectViewStart = true;
		MyUtils.showLoading(activity);
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				// The code treats 0 as success; any other value is an error code checked against
				// the Protocol constants.
				int result = mProtocol.connect(ApplicationHelper.getInstance().getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
				if (result != 0) {
					isConnectViewStart = false;
					if (result == Protocol.E_API_CONNECT) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								LibDebug.e(TAG, "ConnectError 705 Line");
								MyUtils.hideLoading();
								((BaseActivity)activity).showConnectDialog();
							}
						});
					} else {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyUtils.hideLoading();
							}
						});
					}
				} else {
					// The return value of removeAllNetworks is ignored; only the disconnect result
					// decides the path.
					mProtocol.removeAllNetworks(mProtocol.get_session_id());
					result = mProtocol.disconnect(mProtocol.get_session_id());
					if (result != 0) {
						isConnectViewStart = false;
						if (result == Protocol.E_API_DISCONNECT) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									LibDebug.e(TAG, "ConnectError 727 Line");
									MyUtils.hideLoading();
									((BaseActivity)activity).showConnectDialog();
								}
							});
						} else {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									MyUtils.hideLoading();
								}
							});
						}
					} else {
						// The stored values are cleared before the UI update, so refresh shows
						// empty names and an IP description formatted with an empty string.
						ApplicationHelper.getInstance().setNeoIp("");
						MyPref.getInstance(activity).putString("current_watch_air_name", "");
						MyPref.getInstance(activity).putString("connected_wifi_router", "");

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refresh();
								String desc = String.format(activity.getString(R.string.ip_address), ApplicationHelper.getInstance().getNeoIp());
								mIPAddressDesc.setText(desc);
								String watchAir = MyPref.getInstance(activity).getString("current_watch_air_name", "");
								mReconnectDesc.setText(String.format(activity.getString(R.string.connected_wifi_router), watchAir));

								// The loading indicator shown at the start stays up through this
								// request and setInstalledWAInit, until an error path or the
								// delayed step hides it.
								ExtraSetParam es = new ExtraSetParam();
								es.key = "installed_wa";
								es.value = "";

								WebApi.getInstance().callApi(activity, "extra/set", es, new WebApi.ApiCallBack() {
									@Override
									public void onResponse(String response) {
										Serializer serializer = new Persister();
										try {
											ExtraSetOk ok = serializer.read(ExtraSetOk.class, response);
											setInstalledWAInit();
										} catch (Exception e) {
											isConnectViewStart = false;
											MyUtils.hideLoading();
											e.printStackTrace();
										}
									}

									@Override
									public void onError(String url, VolleyError error, Map<String, String> parameters, WebApi.ApiCallBack callBack) {
										isConnectViewStart = false;
										MyUtils.hideLoading();
									}
								});

							}
						});
					}
				}
			}
		});
		th.start();
	}

	/**
	 * Clears installed_wa once more through extra/setmultiple. After a parsed reply it waits 3000
	 * ms before hiding loading and opening AConnect, so the connect screen opens three seconds
	 * after the server confirms.
	 */
	private void setInstalledWAInit() {
		Collection<Extra> extras = new ArrayList<>();
		Extra extra = new Extra();
		extra.key = "installed_wa";
		extra.value = "";
		extras.add(extra);

		final ExtraSetMultipleParam param = new ExtraSetMultipleParam();
		param.extra = extras;
		WebApi.getInstance().callApi(activity, "extra/setmultiple", param, new WebApi.ApiCallBack() {

			@Override
			public void onResponse(String response) {
				Serializer serializer = new Persister();
				try {
					ExtraSetMultipleOk ok = serializer.read(ExtraSetMultipleOk.class, response);
					// The flag is cleared when a response arrives, parsed or not, and when the
					// request fails.
					isConnectViewStart = false;
					// new Handler() binds to the calling thread's Looper, so this callback must
					// run on a thread that has one, such as the UI thread.
					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							MyUtils.hideLoading();
							activity.startActivity(new Intent(activity, AConnect.class));
						}
					}, 3000);
				} catch (Exception e) {
					isConnectViewStart = false;
					MyUtils.hideLoading();
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String url, VolleyError error, Map<String, String> parameters, WebApi.ApiCallBack callBack) {
				isConnectViewStart = false;
				MyUtils.hideLoading();
			}
		});
	}

	/**
	 * Asks for confirmation with the stored watch-air name in the text. OK opens AConnect and then
	 * dismisses, while Cancel only dismisses.
	 */
	private void showDisconnect() {
		final NeoDialog dialog = new NeoDialog(mView.getContext());
		dialog.setTitle(R.string.disconnect);
		String watchAir = MyPref.getInstance(mView.getContext()).getString("current_watch_air_name", "");
		dialog.setDesc(String.format(mView.getContext().getString(R.string.disconnect_your_watch), watchAir));
		dialog.addButton(R.string.title_cancel, new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.addButton(R.string.title_ok, new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, AConnect.class));
				dialog.dismiss();
			}
		});
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on a worker thread with _onoff set to 1 for on and 0 for off. It rebuilds the protocol
	 * from prefs and calls setTvoIp with the current session id. On 0 it hands the matching
	 * boolean to setAntennaMataInfo, whose reply hides loading; on any other result it shows the
	 * failure dialog on the UI thread.
	 */
	public class setTvoIpRunnable implements Runnable {
		private int _onoff = 0;
		public setTvoIpRunnable(int onoff)
		{
			_onoff = onoff;
		}

		@Override
		public void run() {
			mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
			String userId = MyPref.getInstance(activity).getString("email", "");
			String profileId = MyPref.getInstance(activity).getString("nickname", "");
			mProtocol = mProtocolManager.createProtocol(userId, profileId);
			// The result is final so the UI runnable can log it.
			final int result = mProtocol.setTvoIp(mProtocol.get_session_id(),_onoff);
			if(result == 0)
			{
				if(_onoff == 0)
				{
					setAntennaMataInfo(false);
				}
				else
				{
					setAntennaMataInfo(true);
				}
			}
			else
			{
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LibDebug.e(TAG, "=======> Set TVOverIP fail " + result);
						showLiveTVEverywhereFail();
						MyUtils.hideLoading();
					}
				});
			}

		}
	}
	
	/**
	 * Hides loading and shows a code and description dialog; it touches views, so it must run on
	 * the UI thread, for example through runOnUiThread.
	 */
	public class showMessageRunnable implements Runnable {

		private String _code = "";
		private String _description = "";

		public showMessageRunnable(String code, String description) {
			_code = code;
			_description = description;
		}

		@Override
		public void run() {
			MyUtils.hideLoading();
			showTvoipResultDialog(_code, _description);

		}
	}

	/**
	 * Uses literal strings rather than resources for the title and text; for example, code "12"
	 * with description "timeout" shows "ErrorCode=12, timeout".
	 */
	private void showTvoipResultDialog(String code, String description) {
		final NeoDialog dialog = new NeoDialog(mView.getContext());
		dialog.setTitle("set TVOIP");
		dialog.setDesc("ErrorCode=" + code + ", " + description);
		dialog.addButton(R.string.title_ok, new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
