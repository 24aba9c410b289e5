/*
 * A plain holder of public fields that list and download code set and read directly; it has no
 * behaviour of its own.
 */
package com.dormenix.wifi_camera;

import android.graphics.Bitmap;

/**
 * One file of a browse list: a phone file, or a file on the camera's SD card (TYPE_Remote) with
 * its link, local copy, download status and progress.
 */
public class MyNode {

	// The browse types with bit 0x02 clear (0, 1) are the phone's own files.
	public static final int TYPE_Remote = 2;

	public int nType;
	public String sText;
	public String sUrl;
	public String sPath;
	// 0 not downloaded, 1 downloading, 2 downloaded (Grid_View_Ex's Status_*)
	public int nStatus;
	// download progress in tenths of a percent
	public int nPre;
	public Bitmap bitmap;
	public int nPostion;
	public int nGetType;
	public long bytesWritten;
	public long totalSize;

	public MyNode() {
	}

	/**
	 * Every other field keeps its default: null strings and bitmap, status 0 (not downloaded) and
	 * progress 0.
	 */
	public MyNode(int nType) {
		this.nType = nType;
	}
}
