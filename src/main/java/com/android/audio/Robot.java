/*
 * Loads the native Robot library at class load and exposes its init, transfer and Close calls; a
 * load failure is only logged.
 */
package com.android.audio;

import android.util.Log;

public class Robot {
	public static native void Close();
	public static native void init(String imei,int Mode);
	public static native int transfer(short sample, int len, int outbufferSize, byte[] outBuffer);
	static {
		try {
			System.loadLibrary("Robot");
		} catch (UnsatisfiedLinkError ule) {
			Log.d("sharon","load voice lib fail !!");
		}
	}
}
