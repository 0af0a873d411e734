/*
 * Turns Wi-Fi broadcasts into integer codes for one listener and answers whether the active
 * network is Wi-Fi. For a Wi-Fi state change, onReceive reads the current radio state from
 * WifiManager. For a network state change, it reads the Wi-Fi NetworkInfo from
 * ConnectivityManager. Either way it translates the state into one of the public constants. Radio
 * states map to 0–4 and connection states to 5–10, so a listener can tell the two kinds apart by
 * range alone. The two query methods apply the same test to the active network: one returns a
 * flag, the other the NetworkInfo itself.
 */
package com.obsavel.watchair.android.mobile.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WiFiMonitor extends BroadcastReceiver
{
	public interface OnChangeNetworkStatusListener
	{
		public void OnChanged(int _nState);
	}
	
	/**
	 * Radio codes passed to OnChanged; the switch in onReceive chooses them, so they do not depend
	 * on the numeric values of the WifiManager constants.
	 */
	public static final int WIFI_STATE_DISABLED 		= 0;
	public static final int WIFI_STATE_DISABLING 		= 1;
	public static final int WIFI_STATE_ENABLED 			= 2;
	public static final int WIFI_STATE_ENABLING 		= 3;
	public static final int WIFI_STATE_UNKNOWN 			= 4;
	
	/**
	 * Connection codes start at 5 so they never collide with the radio codes above.
	 */
	public static final int NETWORK_STATE_CONNECTED 	= 5;
	public static final int NETWORK_STATE_CONNECTING 	= 6;
	public static final int NETWORK_STATE_DISCONNECTED 	= 7;
	public static final int NETWORK_STATE_DISCONNECTING = 8;
	public static final int NETWORK_STATE_SUSPENDED 	= 9;
	public static final int NETWORK_STATE_UNKNOWN 		= 10;
	
	private Context mContext = null;
	private WifiManager m_WifiManager = null;
	private ConnectivityManager m_ConnManager = null;
	private OnChangeNetworkStatusListener m_OnChangeNetworkStatusListener = null;
	
	/**
	 * Both system services are looked up once here and reused by onReceive; the context is kept
	 * for the two query methods.
	 */
	public WiFiMonitor(Context context) {
		mContext = context;
		m_WifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		m_ConnManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	// Check if the active network is WiFi and is connected or connecting
	public boolean isWiFiConnected(){
		// A fresh ConnectivityManager is fetched on each call rather than reusing m_ConnManager;
		// if that service is unavailable the answer is false.
		ConnectivityManager connMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (connMgr != null)
		{
			NetworkInfo wifi = connMgr.getActiveNetworkInfo();
		
			return (wifi != null && wifi.isAvailable() && wifi.getType() ==ConnectivityManager.TYPE_WIFI && (wifi.getState()==NetworkInfo.State.CONNECTED || wifi.getState()==NetworkInfo.State.CONNECTING));
		}
		
		return false;
	}
	
	/**
	 * Returns the active network only when it passes the same test as isWiFiConnected; for
	 * example, an active mobile-data network gives null.
	 */
	public NetworkInfo getConnectedWiFiInfo(){
		ConnectivityManager connMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (connMgr != null)
		{
			NetworkInfo wifi = connMgr.getActiveNetworkInfo();
			if (wifi != null && wifi.isAvailable() && wifi.getType() ==ConnectivityManager.TYPE_WIFI && (wifi.getState()==NetworkInfo.State.CONNECTED || wifi.getState()==NetworkInfo.State.CONNECTING))
				return wifi;
		}
		
		return null;
	}
	
	public void setOnChangeNetworkStatusListener(OnChangeNetworkStatusListener _lsnr)
	{
		m_OnChangeNetworkStatusListener = _lsnr;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Without a listener every broadcast is ignored, so events that arrive before
		// setOnChangeNetworkStatusListener are lost, not queued.
		if (m_OnChangeNetworkStatusListener != null)
		{
			String strAction = intent.getAction();
			
			if (strAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
			{
				// The state is read from WifiManager at handling time, not from the intent extras;
				// for example, WifiManager.WIFI_STATE_ENABLED is reported as OnChanged(2).
				switch(m_WifiManager.getWifiState())
				{
					case WifiManager.WIFI_STATE_DISABLED:
						m_OnChangeNetworkStatusListener.OnChanged(WIFI_STATE_DISABLED);
						break;
					case WifiManager.WIFI_STATE_DISABLING:
						m_OnChangeNetworkStatusListener.OnChanged(WIFI_STATE_DISABLING);
						break;
					case WifiManager.WIFI_STATE_ENABLED:
						m_OnChangeNetworkStatusListener.OnChanged(WIFI_STATE_ENABLED);
						break;
					case WifiManager.WIFI_STATE_ENABLING:
						m_OnChangeNetworkStatusListener.OnChanged(WIFI_STATE_ENABLING);
						break;
					case WifiManager.WIFI_STATE_UNKNOWN:
						m_OnChangeNetworkStatusListener.OnChanged(WIFI_STATE_UNKNOWN);
						break;
				}
			}
			else if (strAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
			{				
				// The Wi-Fi network is checked whether or not it is the active one; when its info
				// is missing or it is not available, no callback fires.
				NetworkInfo networkInfo = m_ConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				
				if (networkInfo != null)
				{
					if (networkInfo.isAvailable())
					{
						if (networkInfo.getState() == NetworkInfo.State.CONNECTED)
						{
							m_OnChangeNetworkStatusListener.OnChanged(NETWORK_STATE_CONNECTED);							
						}
						else if (networkInfo.getState() == NetworkInfo.State.CONNECTING)
						{
							m_OnChangeNetworkStatusListener.OnChanged(NETWORK_STATE_CONNECTING);	
						}
						else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED)
						{
							m_OnChangeNetworkStatusListener.OnChanged(NETWORK_STATE_DISCONNECTED);	
						}
						else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTING)
						{
							m_OnChangeNetworkStatusListener.OnChanged(NETWORK_STATE_DISCONNECTING);	
						}
						else if (networkInfo.getState() == NetworkInfo.State.SUSPENDED)
						{
							m_OnChangeNetworkStatusListener.OnChanged(NETWORK_STATE_SUSPENDED);	
						}
						else if (networkInfo.getState() == NetworkInfo.State.UNKNOWN)
						{
							m_OnChangeNetworkStatusListener.OnChanged(NETWORK_STATE_UNKNOWN);	
						}
					}
				}
			}			
		}
	}
}
