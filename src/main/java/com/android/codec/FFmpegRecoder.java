/*
 * Loads the android-codec native library at class load and declares static calls to start, feed
 * and close a recorder; a failed load is only logged.
 */
package com.android.codec;

import android.util.Log;

import java.nio.ByteBuffer;

public class FFmpegRecoder {

	static {
		try {
			System.loadLibrary("android-codec");
		} catch (UnsatisfiedLinkError ule) {
			Log.d("steven","load lib fail !!");
		}
	}
	public static native boolean initRecoder(String path, int size);
	public static native void recordData(ByteBuffer pcm, int Size);
	public static native boolean closeRecoder();
}
