/*
 * Decides whether the phone can reach the device and shows a popup when it cannot. A current Wi-Fi
 * SSID equal to the stored router name passes at once. Otherwise, with Wi-Fi enabled or mobile
 * data connected, it connects through the given protocol and asks for the full status, passing
 * only if TVoIP is reported enabled. Every popup is posted to the UI thread, so the blocking check
 * can run on a worker thread.
 */
package com.obsavel.watchair.android.mobile;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.WindowManager;

import com.obsavel.watchair.android.mobile.configs.Configs;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;
import com.obsavel.watchair.android.mobile.protocol.base.Protocol;
import com.obsavel.watchair.android.mobile.protocol.storage.StatusAll;
import com.obsavel.watchair.android.mobile.utils.LibDebug;
import com.obsavel.watchair.android.mobile.utils.MyPref;
import com.obsavel.watchair.android.mobile.utils.MyUtils;
import com.obsavel.watchair.android.mobile.utils.Utils;

public class CheckNetwork {
	
    private static final String TAG = "CheckNetwork";
    
    /**
     * Returns true only on an SSID match or a TVoIP-enabled status. The activity must be a
     * BaseActivity whenever connect can fail with E_API_CONNECT, because it is cast to show the
     * connect dialog.
     */
    public static boolean onCheckNetwork(final Activity activity, final Protocol protocol) {
        boolean temp_return = false;
        String watchAir_AP = MyPref.getInstance(activity).getString("connected_wifi_router", "");

        /* wifi manager */
        WifiManager wifimanager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        /* wifi info manager 객체 */
        WifiInfo wifiInfo = wifimanager.getConnectionInfo();
        /* 연결된 ssid 이름 얻어오기 */
        String sSSID = wifiInfo.getSSID();
        // Android reports the SSID wrapped in double quotes, so "\"Home\"" becomes "Home" before
        // it is compared with the stored name.
        sSSID = sSSID.replace("\"","");
        
        boolean flag_wifi_enable = wifimanager.isWifiEnabled();
        
        // to check current mobile data status
        ApplicationHelper applicationHelper = ApplicationHelper.getInstance();
        Context context = applicationHelper.getContext();
        ConnectivityManager dataManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null on devices without a mobile network type, which leaves
        // flag_mobile false.
        NetworkInfo dataMobile = dataManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean flag_mobile = false;
        if (dataMobile != null)
        	flag_mobile = dataMobile.isConnected();
        
        // Only whether Wi-Fi is switched on is tested here; a mismatched SSID on enabled Wi-Fi
        // still goes through the protocol check.
        if (flag_wifi_enable) {
            if (watchAir_AP.equals(sSSID)) {
                String temp_desc = "WIFI AP Name : OK";
                Utils.LOGD(TAG, temp_desc);
                temp_return = true; 
            } else {
            	if(protocol != null) {
            		// Any nonzero result fails the check. Only E_API_CONNECT also offers the
            		// connect dialog; other codes return false without any popup.
            		int result = protocol.connect(applicationHelper.getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
	            	if(result != 0) {
	            		if(result == Protocol.E_API_CONNECT) {
		            		activity.runOnUiThread(new Runnable() {
		    	    			@Override
		    	    			public void run() {
		    	    				MyUtils.hideLoading();
		    	    				((BaseActivity) activity).showConnectDialog();
		    	    			}
		    	    		});
	            		}
	            		return false;
	            	}
            	}
            	
            	// With a null protocol the connect step is skipped and statusAll stays null, so
            	// the error popup is shown.
            	StatusAll statusAll = null;
            	if(protocol != null) {
            		protocol.getStatusAll(protocol.get_session_id());
            		statusAll = protocol.get_status_all();
            	}

            	if(statusAll != null) {
                	if(statusAll.getTVoIPOnOffEnable()) {
                		String temp_title = "TVoIP On";
                		Utils.LOGD(TAG, temp_title);
                		/* TVoIPOnOffEnable 상태에서 Status All 확인할 때 */ 
                		temp_return = true; 
                	} else {
                		String temp_title = activity.getString(R.string.network_title);
                		String temp_desc = String.format(activity.getString(R.string.network_connect_wifi_error), watchAir_AP);
                        Utils.LOGD(TAG, temp_desc);
                        onShowPopupDialog(activity,temp_title,temp_desc);
                	}
                } else {
            		String temp_title = activity.getString(R.string.network_title);
                    String temp_desc = String.format(activity.getString(R.string.network_connect_wifi_error), watchAir_AP);
                    Utils.LOGD(TAG, temp_desc);
                    onShowPopupDialog(activity,temp_title,temp_desc);
                }
            }
        } else {
            // With Wi-Fi off but mobile data connected, the same connect-and-status check runs as
            // in the Wi-Fi branch.
            if (flag_mobile) {
            	if(protocol != null) {
            		int result = protocol.connect(applicationHelper.getDeviceID(), 1, Configs.PROTOCOL_TIMEOUT);
	            	if(result != 0) {
	            		if(result == Protocol.E_API_CONNECT) {
		            		activity.runOnUiThread(new Runnable() {
		    	    			@Override
		    	    			public void run() {
		    	    				MyUtils.hideLoading();
		    	    				((BaseActivity) activity).showConnectDialog();
		    	    			}
		    	    		});
	            		}
            			return false;
            		}
            	}
            	StatusAll statusAll = null;
            	if(protocol != null) {
            		protocol.getStatusAll(protocol.get_session_id());
            		statusAll = protocol.get_status_all();
            	}
            	
            	if(statusAll != null) {
                	if(statusAll.getTVoIPOnOffEnable()) {
                		String temp_title = "TVoIP On";
                		LibDebug.d(TAG, temp_title);

                		/* TVoIPOnOffEnable 상태에서 Status All 확인할 때 */		
                		temp_return = true;
                	} else {
                		String temp_title = activity.getString(R.string.network_title);
                		String temp_desc = String.format(activity.getString(R.string.network_connect_wifi_error), watchAir_AP);
                        Utils.LOGD(TAG, temp_desc);
                        onShowPopupDialog(activity,temp_title,temp_desc);
                	}
            	} else {
            		String temp_title = activity.getString(R.string.network_title);
                    String temp_desc = String.format(activity.getString(R.string.network_connect_wifi_error), watchAir_AP);
                    Utils.LOGD(TAG, temp_desc);
                    onShowPopupDialog(activity,temp_title,temp_desc);
            	}
            } else {
                // Both Wi-Fi and mobile data are off, so a different message is shown and no
                // connection is attempted.
                String temp_title = activity.getString(R.string.network_title);
                String temp_desc = String.format(activity.getString(R.string.network_wifi_lte_off_error), watchAir_AP);
                Utils.LOGD(TAG, temp_desc);
                onShowPopupDialog(activity,temp_title,temp_desc);
            }
        }

        return temp_return;
    }

    /**
     * Callable from any thread. Loading is hidden first, and any exception from show(), such as
     * BadTokenException when the activity is gone, is printed instead of thrown.
     */
    public static void onShowPopupDialog(final Activity activity, final String title, final String desc) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	MyUtils.hideLoading();
                final NeoDialog dialog = new NeoDialog(activity);
                dialog.setTitle(title);
                dialog.setDesc(desc);
                dialog.addButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                try {
                	dialog.show();
                } catch(WindowManager.BadTokenException e) {
                	e.printStackTrace();
                } catch(Exception e) {
                	e.printStackTrace();
                }
                
            }
        });
    }
}
