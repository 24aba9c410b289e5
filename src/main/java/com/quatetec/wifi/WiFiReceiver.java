/*
 * Tracks joining a given WiFi network. connect() either reports at once that the device is already
 * on the target SSID, or asks WifiAdmin to add a configuration for it. The inner Receiver then
 * watches connectivity and supplicant broadcasts to report the outcome. Results go out twice: as
 * app broadcasts BROADCAST_WIFI_CONNECT_SUCCESS, _FAIL or _ERROR, and as 1001 or 1002 on the
 * EventBus tag "MSG_TYPE_STATUS_CODE". gl_strTargetSSID and gl_bConnecting are the state that
 * connect() leaves for the receiver. The receiver is registered by the constructor and stays
 * registered until close().
 */
package com.quatetec.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import org.simple.eventbus.EventBus;

//====================================================================================
public class WiFiReceiver{
	int MSG_TYPE_STATUS_CODE = 101;
	int MSG_TYPE_STATUS_SUCCESS = 1001;
	int MSG_TYPE_STATUS_FAIL = 1002;
	
	Context gl_context;
	Receiver gl_receiver;
    WifiAdmin gl_WiFiAdmin;
    String gl_strTargetSSID = "";
    boolean gl_bConnecting = false;

	//------------------------------------------------------------------------------------
	public WiFiReceiver(Context ctx)
	{
		// initial
		gl_context = ctx;
		gl_receiver = new Receiver();
	    gl_WiFiAdmin = new WifiAdmin(gl_context);

		// register receiver
	    IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
	    gl_context.registerReceiver(gl_receiver,mFilter);		
	}
	//------------------------------------------------------------------------------------
	public WiFiReceiver(Context ctx,Handler handler)
	{
		// initial
		gl_context = ctx;
		gl_receiver = new Receiver();
		gl_WiFiAdmin = new WifiAdmin(gl_context);
		
		// register receiver
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		gl_context.registerReceiver(gl_receiver,mFilter);		
				
	}
	//------------------------------------------------------------------------------------
	public void close()
	{
		// Call this once when done, because unregistering a receiver that is not registered
		// throws.
		gl_context.unregisterReceiver(gl_receiver);
	}
	
	//------------------------------------------------------------------------------------
	public void connect(String targetSSID,String targetPWD,int targetAuthType)
	{
		gl_strTargetSSID = targetSSID;
		
		WifiManager mWifiManager = (WifiManager)gl_context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
		String strSSID = mWifiInfo.getSSID();

		if(strSSID!=null && (!strSSID.equals("")))
		{
			// getSSID() wraps a name in double quotes when it decodes as UTF-8, so "\"Cam\""
			// becomes Cam before it is compared with the target. Unquoted names are left as they
			// are.
			if(strSSID.substring(0, 1).equals("\""))
				strSSID = strSSID.substring(1, strSSID.length() - 1);

			if(strSSID.equals(gl_strTargetSSID))
			{
				// wifi already connected --> target
				Intent mIntent = new Intent("BROADCAST_WIFI_CONNECT_SUCCESS");  
				gl_context.sendBroadcast(mIntent);
				EventBus.getDefault().post(MSG_TYPE_STATUS_SUCCESS,"MSG_TYPE_STATUS_CODE"); 

				return;
			}			
		}

		// Set before addNetwork so that the receiver treats the next connectivity change on the
		// target SSID as this attempt's result.
		gl_bConnecting = true;
		WifiConfiguration mWifiConfiguration = gl_WiFiAdmin.CreateWifiInfo(gl_strTargetSSID,targetPWD,targetAuthType);

		// connect to target SSID
		gl_WiFiAdmin.addNetwork(mWifiConfiguration);
	}
	//====================================================================================
	class Receiver extends BroadcastReceiver{
		@Override
	    public void onReceive(Context context, Intent intent){
	        // This is checked for every intent, so a wrong password reported by the supplicant
	        // gives BROADCAST_WIFI_CONNECT_ERROR even with no attempt pending. Intents without
	        // this extra read as 0.
	        if(intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0) == WifiManager.ERROR_AUTHENTICATING){// password incorrect
	        		Intent mIntent = new Intent("BROADCAST_WIFI_CONNECT_ERROR");  
	        		gl_context.sendBroadcast(mIntent);
	      	}

	        if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
	        {
	    		WifiManager mWifiManager = (WifiManager)gl_context.getSystemService(Context.WIFI_SERVICE);
	    		WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
	    		String strSSID = mWifiInfo.getSSID();
			
	    		if(strSSID!=null && (!strSSID.equals("")))
	    		{
	    			if(strSSID.substring(0, 1).equals("\""))
	    				strSSID = strSSID.substring(1, strSSID.length() - 1);

	    			// Changes on other networks, or while no attempt is pending, are ignored.
	    			if(gl_bConnecting==true && strSSID.equals(gl_strTargetSSID))
	    			{	
	    				ConnectivityManager mConnectivityManager = (ConnectivityManager)gl_context.getSystemService(Context.CONNECTIVITY_SERVICE);	
	    				NetworkInfo mNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					
	    				if(mNetworkInfo.isConnected()){
	    					Intent mIntent = new Intent("BROADCAST_WIFI_CONNECT_SUCCESS"); 
	    					gl_context.sendBroadcast(mIntent); 
	    					EventBus.getDefault().post(MSG_TYPE_STATUS_SUCCESS,"MSG_TYPE_STATUS_CODE"); 
	    					// Clearing the flag stops later connectivity events from reporting
	    					// success again for the same attempt.
	    					gl_bConnecting = false;
	    				}
	    				else{
	    					// The flag stays set here, so a later event with the network connected
	    					// can still report success.
	    					Intent mIntent = new Intent("BROADCAST_WIFI_CONNECT_FAIL");  
	    					gl_context.sendBroadcast(mIntent);
	    					EventBus.getDefault().post(MSG_TYPE_STATUS_FAIL,"MSG_TYPE_STATUS_CODE"); 
	    				}
				
	    			}
	    		}
	        }

		}
	}
}
