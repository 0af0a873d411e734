/*
 * Builds the general settings screen. It inflates a layout with three spinners (available-soon
 * window, available-tonight hour, recording reminder), fills them from string-array resources and
 * preselects each one from values kept in MyPref. When the user picks a different item, the shared
 * listener writes the matching local preference and sends the equivalent value to the server
 * through save(). save() posts a single key/value Extra to "extra/setmultiple" and shows a loading
 * indicator until the call answers. Each spinner's tag holds its last handled position, so the
 * listener can tell a real change from a repeat, and the host gets the layout from getView().
 */
package com.obsavel.watchair.android.mobile.view;

import android.app.Activity;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.android.volley.VolleyError;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.protocol.ProtocolManager;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.xml.web.Extra;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetMultipleOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetMultipleParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class GeneralView implements View.OnClickListener {
	private ProtocolManager mProtocolManager = null;
	private Protocol mProtocol = null; 
	private View mView = null;
	private AppCompatSpinner mAvaSoonSpinner = null;
	private AppCompatSpinner mAvaTonightSpinner = null;
	private AppCompatSpinner mAvaReminderSpinner = null;
	/**
	 * Labels for the three spinners; their order must match the position-to-value tables in the
	 * constructor and in mSelectListener.
	 */
	private String [] mAvaSoonItems = null;
	private String [] mAvaTonightItems = null;
	private String [] mRecordingReminderItems = null;
	
	private MyPref mPref = null;

	private Activity mActivity = null;
	public GeneralView(Activity activity) {
		mActivity = activity;
		mProtocolManager = ApplicationHelper.getInstance().getProtocolMgr();
		String email = MyPref.getInstance(activity).getString("email", "");
		String nick = MyPref.getInstance(activity).getString("nickname", "");
		mProtocol = mProtocolManager.createProtocol(email, nick);
		

		mPref = MyPref.getInstance(activity);
		// Inflated without a parent; the host attaches it itself through getView().
		mView = activity.getLayoutInflater().inflate(R.layout.f_settings_general, null);
		mAvaSoonItems = activity.getResources().getStringArray(R.array.ava_soon);
		mAvaTonightItems = activity.getResources().getStringArray(R.array.ava_tonight);
		mRecordingReminderItems = activity.getResources().getStringArray(R.array.recording_reminder);

		mView.findViewById(R.id.change).setOnClickListener(this);
		
		mAvaSoonSpinner = (AppCompatSpinner)mView.findViewById(R.id.ava_soon);
		mAvaTonightSpinner = (AppCompatSpinner)mView.findViewById(R.id.ava_tonight);
		mAvaReminderSpinner = (AppCompatSpinner)mView.findViewById(R.id.ava_reminder);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.my_spinner);
		adapter.addAll(mAvaSoonItems);
		mAvaSoonSpinner.setAdapter(adapter);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(activity, R.layout.my_spinner);
		adapter2.addAll(mAvaTonightItems);
		mAvaTonightSpinner.setAdapter(adapter2);
		ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(activity, R.layout.my_spinner);
		adapter3.addAll(mRecordingReminderItems);
		mAvaReminderSpinner.setAdapter(adapter3);

		// Positions 0/1/2 of the "available soon" spinner map to 1/2/3 hours.
		long availableSoon = mPref.getLong("ava_soon", 7200000L);
		// Any stored value below two hours selects position 0 and any value above it selects
		// position 2, so 3600000 (1 h) shows position 0 and 10800000 (3 h) shows position 2.
		if(availableSoon==7200000L) {
			mAvaSoonSpinner.setSelection(1);
		}else if(availableSoon>7200000L) {
			mAvaSoonSpinner.setSelection(2);
		}else if(availableSoon<7200000L) {
			mAvaSoonSpinner.setSelection(0);
		}
		// Stored as an hour of day in 24-hour form, defaulting to 22; values below 18 match no
		// branch and leave the spinner's current selection in place.
		int availableTonight = mPref.getInt("ava_tonight", 22);
		if(availableTonight==18) {
			mAvaTonightSpinner.setSelection(0);
		}else if(availableTonight==19) {
			mAvaTonightSpinner.setSelection(1);
		}else if(availableTonight==20) {
			mAvaTonightSpinner.setSelection(2);
		}else if(availableTonight==21) {
			mAvaTonightSpinner.setSelection(3);
		}else if(availableTonight>=22) {
			// Anything later than 22 is clamped to 22 and written back, so a stored 23 becomes 22
			// and selects the last item.
			availableTonight=22;
			mPref.putInt("ava_tonight", availableTonight);
			mAvaTonightSpinner.setSelection(4);
		}
		long recordingReminder = mPref.getLong("recording_reminder", 
				300000L);
		// Milliseconds: 300000 is 5 minutes, so 180000 (3 min) lands on position 0 and 600000 (10
		// min) lands on position 2.
		if(recordingReminder==300000L) {
			mAvaReminderSpinner.setSelection(1);
		}else if(recordingReminder<300000L) {
			mAvaReminderSpinner.setSelection(0);
		}else if(recordingReminder>300000L) {
			mAvaReminderSpinner.setSelection(2);
		}
		// The tag records the position just chosen, and the listener is attached only afterwards,
		// so the selection callback the spinner then delivers for that position is ignored instead
		// of being saved again.
		mAvaSoonSpinner.setTag(mAvaSoonSpinner.getSelectedItemPosition());
		mAvaTonightSpinner.setTag(mAvaTonightSpinner.getSelectedItemPosition());
		mAvaReminderSpinner.setTag(mAvaReminderSpinner.getSelectedItemPosition());
		mAvaSoonSpinner.setOnItemSelectedListener(mSelectListener);
		mAvaTonightSpinner.setOnItemSelectedListener(mSelectListener);
		mAvaReminderSpinner.setOnItemSelectedListener(mSelectListener);
	}
	
	/**
	 * Sends one key/value pair as a single-element Extra collection; either callback hides the
	 * loading indicator, and an error does nothing else.
	 */
	private void save(String key, String val) {
		MyUtils.showLoading(mActivity);
		Collection<Extra> extra = new ArrayList<Extra>();
		Extra ex = new Extra();
		ex.key = key;
		ex.value = val;
		extra.add(ex);
		ExtraSetMultipleParam param = new ExtraSetMultipleParam();
		param.extra = extra;
		WebApi.getInstance().callApi(mActivity, "extra/setmultiple", param, new WebApi.ApiCallBack() {
			@Override
			public void onResponse(String content) {
				MyUtils.hideLoading();
				Serializer serializer = new Persister();
				try {
					// The reply is parsed as ExtraSetMultipleOk; a parse failure is only printed.
					ExtraSetMultipleOk setMultipleOk = serializer.read(ExtraSetMultipleOk.class, content);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String url, VolleyError error, Map<String, String> params, WebApi.ApiCallBack callback) {
				MyUtils.hideLoading();
			}
		});
	}
	private AdapterView.OnItemSelectedListener mSelectListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View itemView, int position, long id) {
			// A tag equal to the position means this selection was already handled, either by the
			// constructor or by an earlier callback, so nothing is stored or sent.
			Object shown = adapterView.getTag();
			if(shown instanceof Integer && (Integer)shown == position) {
				return;
			}
			// Recorded before saving, so a repeated callback for the same position is skipped.
			adapterView.setTag(position);
			if(adapterView.getId()==R.id.ava_soon) {
				if(position==0) {
					mPref.putLong("ava_soon", 3600000L);
					// The local value is in milliseconds and the server value in hours: position 0
					// stores 3600000 and sends "1".
					save("availableSoonStarting", ""+1);
				}else if(position==1) {
					mPref.putLong("ava_soon", 7200000L);
					save("availableSoonStarting", ""+2);
				}else if(position==2) {
					mPref.putLong("ava_soon", 10800000L);
					save("availableSoonStarting", ""+3);
				}
			}else if(adapterView.getId()==R.id.ava_tonight) { 
				if(position==0) {
					mPref.putInt("ava_tonight", 18);
					// The server gets the hour minus 12: position 3 stores 21 locally and sends
					// "9".
					save("availableTonightStarting", ""+6);
				}else if(position==1) {
					mPref.putInt("ava_tonight", 19);
					save("availableTonightStarting", ""+7);
				}else if(position==2) {
					mPref.putInt("ava_tonight", 20);
					save("availableTonightStarting", ""+8);
				}else if(position==3) {
					mPref.putInt("ava_tonight", 21);
					save("availableTonightStarting", ""+9);
				}else if(position==4) {
					mPref.putInt("ava_tonight", 22);
					save("availableTonightStarting", ""+10);
				}
			}else if(adapterView.getId()==R.id.ava_reminder) {
				if(position==0) {
					mPref.putLong("recording_reminder", 180000L);
					// The local value is in milliseconds and the server value in minutes: position
					// 1 stores 300000 and sends "5".
					save("reminderMinutes", ""+3);
				}else if(position==1) {
					mPref.putLong("recording_reminder", 300000L);
					save("reminderMinutes", ""+5);
				}else if(position==2) {
					mPref.putLong("recording_reminder", 600000L);
					save("reminderMinutes", ""+10);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
		
	};

	/**
	 * Returns the single layout built in the constructor; every call returns the same instance.
	 */
	public View getView(){
		return mView;
	}
	
	@Override
	public void onClick(View v) {
	}
	
}
