/*
 * Wraps the UDPListen native library to open a socket on a port, read into a caller buffer and
 * close it.
 */
package com.android.swudp;

import android.util.Log;

public class UDPGetImage {

	static {
		try {
			System.loadLibrary("UDPListen");
		} catch (UnsatisfiedLinkError ule) {
		Log.d("UDPGetImage", "load lib fail !!");
		}
    }

	public static native void CloseSocket();
	public static native void NewSocket(int port);
	public static native int ReadData(byte[] buf);
}
