/*
 * Builds a WifiConfiguration for an SSID and password, registers it with the system and asks to
 * connect to it.
 */
package com.quatetec.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Joins a Wi-Fi network through WifiManager: builds its configuration, adds it and connects.
 */
public class WifiAdmin {

	private static final int TYPE_WEP = 2;
	private static final int TYPE_WPA = 3;

	private WifiManager mWifiManager;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Type 1 is an open network, 2 WEP, 3 WPA/WPA2 with a pre-shared key.
	 */
	public WifiConfiguration CreateWifiInfo(String SSID, String Password, int Type) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiManager reads a quoted SSID or key as plain text.
		config.SSID = "\"" + SSID + "\"";
		if (Type == TYPE_WEP) {
			config.wepKeys[0] = "\"" + Password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (Type == TYPE_WPA) {
			config.preSharedKey = "\"" + Password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		return config;
	}

	public boolean addNetwork(WifiConfiguration config) {
		int netId = mWifiManager.addNetwork(config);
		// A result of -1 means the system refused the configuration. The true argument to
		// enableNetwork disables the other saved networks so that this one is chosen.
		return netId != -1 && mWifiManager.enableNetwork(netId, true);
	}
}
