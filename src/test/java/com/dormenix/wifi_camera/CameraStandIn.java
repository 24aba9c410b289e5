/*
 * Test helpers shared by the player tests. start writes three solid-colour JPEG frames and hands
 * their folder, an SD card folder and a log to standin.Camera. openPlayer fakes a connected Wi-Fi
 * with a chosen address, grants storage and starts the player as MainActivity's Start button
 * would. waitFor and frameIn let tests wait for a camera frame to appear.
 */
package com.dormenix.wifi_camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ImageView;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Camera;

/** Starts the camera stand-in on frames made here and brings the app to its player. */
public class CameraStandIn {

	/** Width of the frames the camera sends: a shown bitmap of this width is one of them. */
	public static final int W = 96;

	/** The camera with three JPEG frames in dir/frames and its SD card at dir/sd. */
	public static Camera start(File dir, PrintStream log) throws Exception {
		File frames = new File(dir, "frames");
		frames.mkdirs();
		// Created empty here; the tests later look for the camera's photos and videos under it.
		new File(dir, "sd").mkdirs();
		Color[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		// Red, green and blue frames, each 96 by 64.
		for (int i = 0; i < colors.length; i++) {
			BufferedImage im = new BufferedImage(W, 64, BufferedImage.TYPE_INT_RGB);
			Graphics g = im.getGraphics();
			g.setColor(colors[i]);
			g.fillRect(0, 0, W, 64);
			ImageIO.write(im, "jpg", new File(frames, "f" + i + ".jpg"));
		}
		return Camera.start(frames, new File(dir, "sd"), log);
	}

	/** Joins the phone to the Wi-Fi at ip, grants storage, presses Start and opens the player it picks. */
	public static <T extends Activity> ActivityController<T> openPlayer(String ip, Class<T> player) throws Exception {
		joinWifi(ip);
		Application app = RuntimeEnvironment.getApplication();
		// The active network is reported as connected Wi-Fi, alongside the WifiInfo set by
		// joinWifi.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		// Granted so the app may write photos and videos to storage.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.CameraBtn).performClick();
		// MainActivity decides which activity to start; the caller names the class to build from
		// the intent MainActivity started.
		return Robolectric.buildActivity(player, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** Gives the phone the Wi-Fi address ip on the camera's network. */
	public static void joinWifi(String ip) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The address is the only value the tests vary; SSID, BSSID and signal strength are fixed.
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf(info).setSSID("FPV_CAM1");
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(info).setRssi(-50);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Runs the main looper, its clock keeping pace with real time, until done is true (at most 10 s). */
	public static boolean waitFor(Callable<Boolean> done) throws Exception {
		// 1000 rounds of 10 ms make about 10 s.
		for (int i = 0; i < 1000; i++) {
			if (done.call())
				return true;
			// Sleeping in real time lets background threads run, and idleFor moves the looper
			// clock by the same 10 ms so delayed main-thread work keeps pace.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// One last check after the final round.
		return done.call();
	}

	/** The bitmap an ImageView shows when it is one of the camera's frames, else null. */
	public static Bitmap frameIn(ImageView v) {
		Drawable d = v.getDrawable();
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		// Any other bitmap, such as one of a different width, gives null.
		return b != null && b.getWidth() == W ? b : null;
	}
}
