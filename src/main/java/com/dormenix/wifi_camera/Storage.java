/*
 * Returns the path of the device's primary shared external storage directory as a string.
 */
package com.dormenix.wifi_camera;

import android.os.Environment;

/**
 * Where the app keeps its files: the phone's shared storage, under which MyApp makes WIFI-FPV.
 */
public class Storage {

	public static String getNormalSDCardPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}
}
