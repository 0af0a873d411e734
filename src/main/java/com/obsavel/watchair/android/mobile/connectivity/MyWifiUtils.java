/*
 * Connects the device to a given access point. connectToAP builds a WifiConfiguration from the
 * scan capability string and the password, and adds it to the system's configured networks unless
 * an entry already has the same quoted SSID. It then forces a switch to that SSID. The static
 * connectingTime is shared by all calls and throttles them to one accepted attempt per 8 seconds.
 * Before Lollipop the switch disconnects, enables the matching entry and reconnects; from Lollipop
 * on it enables the matching entry, disables every other listed entry, then reconnects.
 */
package com.obsavel.watchair.android.mobile.connectivity;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.LogFunc;

import java.util.ArrayList;
import java.util.List;

public class MyWifiUtils {

	/**
	 * Wall-clock milliseconds of the last accepted attempt, where 0 means none yet. Because it is
	 * public, any caller can set it back to 0 to allow an immediate retry.
	 */
	public static long connectingTime = 0;
	private static final String TAG = "MyWifiUtils";
	
	public static void connectToAP(Activity activity, String capabilities, String networkSSID, String networkPass) {
		// Skip if another connection attempt was started within the last 8 seconds
		boolean needConnected = true;
		long currentTime = System.currentTimeMillis();
		LogFunc.e("####    currentTime " + currentTime);
		LogFunc.e("#### connectingTime " + connectingTime);
		if (connectingTime != 0) {
			if (connectingTime >= currentTime - 8000) {
				needConnected = false;	
			}
		}
		
		if (needConnected) {
			// Stores currentTime, and the check above compares against currentTime - 8000.
			// A call at t=0 therefore blocks later calls until t=8000 (e.g. t=7000: 0 >=
			// -1000, skipped).
			connectingTime = currentTime;
			
			LogFunc.e("#### " + networkSSID);
			WifiConfiguration conf = new WifiConfiguration();
			// The platform reports configured SSIDs wrapped in double quotes, so the same quoted
			// form is built here and used in every comparison below.
			conf.SSID = "\"" + networkSSID + "\""; // Please note the quotes.

			conf.status = WifiConfiguration.Status.ENABLED;
			conf.priority = 40;

			// Checked in the order WEP, WPA, then open. A scan string such as [WPA2-PSK-CCMP][ESS]
			// contains WPA and so takes the second branch.
			if (capabilities.contains("WEP")) {
				
				LogFunc.e("####Configuring WEP");
				conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				
				if (TextUtils.isEmpty(networkPass)) {
					conf.wepKeys[0] = "";
				} else {
					// A key of 10, 26 or 58 hex digits is passed raw as a hex WEP key. Anything else is
					// quoted so it is read as ASCII.
					if (networkPass.matches("^([0-9a-fA-F]{10}|[0-9a-fA-F]{26}|[0-9a-fA-F]{58})$")) {
						conf.wepKeys[0] = networkPass;	
					} else {
						conf.wepKeys[0] = "\"".concat(networkPass).concat("\"");				
					}					
				}

				conf.wepTxKeyIndex = 0;

			} else if (capabilities.contains("WPA")) {

				LogFunc.e("####Configuring WPA");
				conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

				// Quoting marks the key as an ASCII passphrase. A null password becomes the quoted
				// text null, because string concatenation prints null.
				conf.preSharedKey = "\""+ networkPass +"\"";

			} else {

				LogFunc.e("####Configuring OPEN network");
				conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
				conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
				conf.allowedAuthAlgorithms.clear();
				conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			}

			WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			
			LibDebug.e(TAG, "getWifiState  " + wifiManager.getWifiState() + "");
			LibDebug.e(TAG, "getConnectionInfo "  + wifiManager.getConnectionInfo());
					
			LogFunc.e("connect to SSID: " + networkSSID);

			// getConfiguredNetworks can return null, for example with Wi-Fi off. An empty list
			// makes every loop below run zero times.
			List<WifiConfiguration> configuration = wifiManager.getConfiguredNetworks();
			if (configuration == null) {
				configuration = new ArrayList<WifiConfiguration>();
			}
			
			boolean exist = false;
			for (WifiConfiguration i : configuration) {
				if (i.SSID != null && i.SSID.equals("\"" + networkSSID + "\"")) {
					exist = true;
				}
			}
			
			// Adds and enables the network only when no configured entry has the same quoted SSID.
			if(!exist){
				// addNetwork returns -1 on failure, and then nothing is enabled here. Passing true
				// as the second argument disables the other networks while enabling this one.
				int netId = wifiManager.addNetwork(conf);
				if (netId != -1) {
					wifiManager.enableNetwork(netId, true);
				}
			}
			
		     // Both branches loop over the list read before addNetwork, so a network added just
		     // now is not in it. Before Lollipop the loop then finds no match, and only the enable
		     // above takes effect.
		     if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
		    	 for( WifiConfiguration i : configuration ) {
		 					if(i.SSID != null && i.SSID.equals("\"" + networkSSID + "\"")) {
		 						LogFunc.e("WifiConfiguration SSID " + i.SSID);
		 						boolean isDisconnected = wifiManager.disconnect();
		 						LogFunc.e("isDisconnected : " + isDisconnected);
		 						boolean isEnabled = wifiManager.enableNetwork(i.networkId, true);
		 						LogFunc.e("isEnabled : " + isEnabled);
		 						boolean isReconnected = wifiManager.reconnect();
		 						LogFunc.e("isReconnected : " + isReconnected);
		 						break;
		 					}
		     	}		    	    
		     }else{

		    // For a newly added network, every listed entry is disabled, leaving the new one as
		    // the only enabled network. For an existing network, only the matching entries stay
		    // enabled.
		    for( WifiConfiguration i : configuration ) {
		    	if(i.SSID != null && i.SSID.equals("\"" + networkSSID + "\"")) {
	 				LogFunc.e("" + i.toString());	 			
		 		}
		    	
				if(i.SSID != null && i.SSID.equals("\"" + networkSSID + "\"")) {
					// Enable network with networkId
					wifiManager.enableNetwork(i.networkId, true);
				}else{
					wifiManager.disableNetwork(i.networkId);
				}			
			}
		    
		    wifiManager.reconnect();

			}
     
			
		}
	}
}
