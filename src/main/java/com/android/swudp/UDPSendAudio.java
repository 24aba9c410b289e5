/*
 * Wraps the UDPSend native library to open a socket to a named host and port, send a buffer and
 * close it.
 */
package com.android.swudp;

import android.util.Log;

public class UDPSendAudio {

	static {
		try {
			System.loadLibrary("UDPSend");
		} catch (UnsatisfiedLinkError ule) {
			Log.d("UDPGetImage","load lib fail !!");
		}
	}
	public static native void CloseSocket();
	 public static native void NewSocket(String sName, int port);
	 public static native int SendData(byte[] recvbuf, int size);
}
