/*
 * Guides the user to point the device toward a target compass bearing over a live camera preview.
 * A location update stores the position, saves it to preferences and asks the server for the
 * optimal bearing. The reply sets mCorrectAzimuth and starts a handler loop that, every 300 ms,
 * turns the latest accelerometer and magnetometer readings into an azimuth, rotates the compass
 * image and updates the bottom button. The button's tag, set by setUIStatus, decides whether a
 * click finishes with RESULT_OK. Sensors are registered in onResume, and onPause unregisters them
 * and stops the loop.
 */
package com.obsavel.watchair.android.mobile.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.google.android.gms.location.LocationListener;
import com.obsavel.watchair.android.mobile.ApplicationHelper;
import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.net.WebApi;
import com.obsavel.watchair.android.mobile.utils.DisplayUtils;
import com.obsavel.watchair.android.mobile.utils.LocationSupport;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.view.MySurfaceView;
import com.obsavel.watchair.android.mobile.view.QuestrialTextView;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetMultipleOk;
import com.obsavel.watchair.android.mobile.xml.web.ExtraSetParam;
import com.obsavel.watchair.android.mobile.xml.web.TransOptimalOk;
import com.obsavel.watchair.android.mobile.xml.web.TransOptimalParam;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ASmartInstall extends Activity implements View.OnClickListener,
		SensorEventListener {

	private LocationSupport mLocationSupport = null;
	private Location mCurrentLocation = null;
	private double mCorrectAzimuth;
	private ImageView mCompass = null;
	private ImageView mCompassBack = null;
	private QuestrialTextView mBottomStatus = null;

	private MySurfaceView mPreview;
	private ViewGroup mLayout = null;

	private SensorManager mSensorManager;
	private float[] mGravity;
	private float[] mMagnetic;
	private Sensor mAccelerometer;
	private Sensor mField;

	/**
	 * Each fix replaces mCurrentLocation, which find() reads, so the field is set before find()
	 * runs; every update sends a new server request.
	 */
	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mCurrentLocation = location;
			MyPref.getInstance(ASmartInstall.this).putDouble("lat",
					location.getLatitude());
			MyPref.getInstance(ASmartInstall.this).putDouble("lng",
					location.getLongitude());
			find();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_smart_install);
		initUI();
		// LocationSupport receives the listener; activity results are forwarded to it and it is
		// cleared in onDestroy.
		mLocationSupport = new LocationSupport(this, mLocationListener);
	}

	/**
	 * Requires mCurrentLocation to be non-null. The reply is XML read with SimpleXML, and a
	 * missing bearing falls back to 90. A parse error or network error leaves mCorrectAzimuth
	 * unchanged and sends no message 0, so that call starts no polling loop.
	 */
	private void find() {
		TransOptimalParam params = new TransOptimalParam();
		params.clientLatitude = mCurrentLocation.getLatitude();
		params.clientLongitude = mCurrentLocation.getLongitude();
		WebApi.getInstance().callApi(this, "trans/optimal", params,
				new WebApi.ApiCallBack() {
					@Override
					public void onResponse(String response) {
						Serializer serializer = new Persister();
						TransOptimalOk ok;
						try {
							ok = serializer
									.read(TransOptimalOk.class, response);
							if (ok != null && ok.optimalBearing != null)
								mCorrectAzimuth = ok.optimalBearing;
							else
								mCorrectAzimuth = 90;
							// Message 0 starts the 300 ms direction loop in mHandler.
							mHandler.sendEmptyMessage(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(String url, VolleyError error,
							Map<String, String> params, WebApi.ApiCallBack cb) {
					}
				});
	}

	/**
	 * Returns the initial great-circle bearing from P1 to P2 in degrees clockwise from north. The
	 * angular distance comes from the spherical law of cosines. acos then gives an angle in 0..π,
	 * so the sign of the longitude difference chooses between that eastward angle and 360 minus it
	 * for the west. Example: from (0,0) to (0,90) the distance is acos(cos(-π/2)) = π/2 and the
	 * bearing is acos(0/1) = 90°; to (0,-90) the sine is negative, which gives 270.
	 */
	public double bearingP1toP2(double P1_latitude, double P1_longitude,
			double P2_latitude, double P2_longitude) {
		// 현재 위치 : 위도나 경도는 지구 중심을 기반으로 하는 각도이기 때문에 라디안 각도로 변환한다.
		double Cur_Lat_radian = P1_latitude * (3.141592 / 180);
		double Cur_Lon_radian = P1_longitude * (3.141592 / 180);

		// 목표 위치 : 위도나 경도는 지구 중심을 기반으로 하는 각도이기 때문에 라디안 각도로 변환한다.
		double Dest_Lat_radian = P2_latitude * (3.141592 / 180);
		double Dest_Lon_radian = P2_longitude * (3.141592 / 180);

		// radian distance
		double radian_distance = 0;
		radian_distance = Math
				.acos(Math.sin(Cur_Lat_radian) * Math.sin(Dest_Lat_radian)
						+ Math.cos(Cur_Lat_radian) * Math.cos(Dest_Lat_radian)
						* Math.cos(Cur_Lon_radian - Dest_Lon_radian));

		// 목적지 이동 방향을 구한다.(현재 좌표에서 다음 좌표로 이동하기 위해서는 방향을 설정해야 한다. 라디안값이다.
		double radian_bearing = Math
				.acos((Math.sin(Dest_Lat_radian) - Math.sin(Cur_Lat_radian)
						* Math.cos(radian_distance))
						/ (Math.cos(Cur_Lat_radian) * Math
								.sin(radian_distance)));// acos의 인수로 주어지는 x는
														// -1 과 1사이의 값이어야
														// 한다.

		// 라디안 각도를 북쪽기준 0˚의 방위각으로 변환한다.
		double true_bearing = 0;
		if (Math.sin(Dest_Lon_radian - Cur_Lon_radian) < 0) {
			true_bearing = radian_bearing * (180 / 3.141592);
			true_bearing = 360 - true_bearing;
		} else {
			true_bearing = radian_bearing * (180 / 3.141592);
		}

		return true_bearing;
	}

	public void onLowMemory() {
		System.gc();
		super.onLowMemory();
	}

	protected void onDestroy() {
		mLocationSupport.clear();
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mLocationSupport != null)
			mLocationSupport.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setBodySize();
	}

	/**
	 * Camera.open() opens the first back-facing camera and returns null if there is none; any
	 * exception, such as the camera being busy, also yields null here.
	 */
	private static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {
		}
		return c;
	}

	private void initUI() {
		try {
			Camera c = getCameraInstance();
			if (c != null)
				mPreview = new MySurfaceView(this, c);
		} catch (RuntimeException e) {
			e.printStackTrace();
			finish();
		}

		if (mPreview != null) {
			RelativeLayout container = (RelativeLayout) findViewById(R.id.container);
			container.addView(mPreview);
		}

		mLayout = (ViewGroup) findViewById(R.id.layout);
		mCompass = (ImageView) findViewById(R.id.compass);
		mCompassBack = (ImageView) findViewById(R.id.compass_back);
		mBottomStatus = (QuestrialTextView) findViewById(R.id.next);
		// onClick unboxes this tag, so it must hold a Boolean before any click; false keeps clicks
		// ignored until the device is aligned.
		mBottomStatus.setTag(false);
		mBottomStatus.setOnClickListener(this);

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// getDefaultSensor returns null on devices that lack that sensor.
		mField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		setBodySize();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSensorManager.registerListener(this, mAccelerometer,
				SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(this, mField,
				SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing message 0 stops the direction loop. onResume does not restart it, so it resumes
		// only when another bearing reply arrives.
		mSensorManager.unregisterListener(this);
		mHandler.removeMessages(0);
	}

	/**
	 * Sizes mLayout as a square using DisplayUtils, editing the existing LayoutParams object in
	 * place; it runs again on configuration changes.
	 */
	private void setBodySize() {
		ViewGroup.LayoutParams param = mLayout.getLayoutParams();
		int w = DisplayUtils.getSystemWidth(ASmartInstall.this);
		int size = DisplayUtils.getCodi(
				DisplayUtils.dpFromPx(this, 1280), 148, w);
		param.width = size;
		param.height = size;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next:
			// True only after setUIStatus saw the compass within the target window.
			boolean isOkay = (Boolean) mBottomStatus.getTag();
			if (isOkay) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
	}

	/**
	 * Marks setup as installed in preferences before anything else, so the flag is saved even if
	 * the request fails. With no stored watch name it finishes at once. Otherwise it sends the
	 * device's extra info to extra/set as URL-encoded JSON.
	 */
	private void saveSmartInstalled() {
		MyUtils.showLoading(ASmartInstall.this);
		ExtraSetParam es = new ExtraSetParam();
		es.key = MyPref.getInstance(ASmartInstall.this).getString(
				"current_watch_air_name", "");
		MyPref.getInstance(ASmartInstall.this).putString("smart_installed", "1");

		if (TextUtils.isEmpty(es.key)) {
			setResult(RESULT_OK);
			finish();
		} else {
			String ip = ApplicationHelper.getInstance().getNeoIp();
			String zip = MyPref.getInstance(ASmartInstall.this).getString(
					"current_postal_code", "90001");
			String ssid = MyPref.getInstance(ASmartInstall.this).getString(
					"connected_wifi_router", "");
			String installed = "1";
			String serviceCreated = MyPref.getInstance(ASmartInstall.this)
					.getString("service_list_created", "0");

			JSONObject extra = MyUtils.makeExtraString(ip, zip, ssid,
					installed, serviceCreated);
			es.value = URLEncoder.encode(extra.toString());
			WebApi.getInstance().callApi(ASmartInstall.this, "extra/set", es,
					new WebApi.ApiCallBack() {
						@Override
						public void onResponse(String response) {
							MyUtils.hideLoading();
							Serializer serializer = new Persister();
							ExtraSetMultipleOk ok;
							try {
								ok = serializer.read(ExtraSetMultipleOk.class,
										response);
								// The parsed reply is not inspected. Any successful parse finishes
								// the activity 200 ms later, while a parse failure leaves it open.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										setResult(RESULT_OK);
										finish();
									}
								}, 200);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onError(String url, VolleyError error,
								Map<String, String> params, WebApi.ApiCallBack cb) {
							// Errors only hide the loading indicator; the activity stays open.
							MyUtils.hideLoading();
						}
					});
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Keeps a reference to the event's array; updateDirection reads the most recent pair.
			mGravity = event.values;
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mMagnetic = event.values;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views. Each message
	 * reschedules itself, which keeps one update every 300 ms until onPause removes it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateDirection();
			mHandler.sendEmptyMessageDelayed(0, 300);
		}
	};

	private void updateDirection() {
		// Skip until both sensors have delivered at least one reading.
		if (mGravity == null || mMagnetic == null)
			return;
		float[] R = new float[9];
		float[] I = new float[9];
		boolean success = SensorManager.getRotationMatrix(R, I, mGravity,
				mMagnetic);
		// getRotationMatrix returns false when the readings cannot define an orientation, for
		// example in free fall; the UI is then left unchanged.
		if (success) {
			float[] orientation = new float[3];
			SensorManager.getOrientation(R, orientation);
			// orientation[0] is the azimuth in radians.
			boolean result = updateCompassUI(orientation[0]);
			setUIStatus(result);
		}
	}

	/**
	 * Converts the azimuth from getOrientation (radians, -π to π) into degrees, shifts it by 90,
	 * subtracts the target bearing, then adds 360 until the result is not negative. Returns true only for
	 * results in (0, 10] or (350, 360], about 10° either side of the target. Example: azimuth 5°,
	 * target 90: 5 + 90 - 90 = 5, accepted.
	 */
	private boolean updateCompassUI(float currentValue) {
		float currentDegree = (float) Math.toDegrees(currentValue);
		currentDegree += 90;
		currentDegree -= (float) mCorrectAzimuth;
		while (currentDegree < 0)
			currentDegree += 360;
		mCompass.setRotation(-currentDegree);
		return ((currentDegree > 0 && currentDegree <= 10) || (currentDegree > 350 && currentDegree <= 360));
	}

	/**
	 * Shows the accurate or the searching compass and text, and stores the state in the tag that
	 * onClick reads.
	 */
	private void setUIStatus(boolean isCorrect) {
		if (isCorrect) {
			mCompassBack.setImageResource(R.drawable.accurate_compass);
			mBottomStatus.setText(R.string.i_got_it);
			mBottomStatus.setTag(true);
		} else {
			mCompassBack.setImageResource(R.drawable.searching_compass);
			mBottomStatus.setText(R.string.scanning_);
			mBottomStatus.setTag(false);
		}
	}
}
