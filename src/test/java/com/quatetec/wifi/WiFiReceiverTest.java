/*
 * Checks the receiver that joins the camera's Wi-Fi, and the activity that goes back to the main
 * screen. The first test registers this instance on the default event bus, so onStatusCode()
 * collects every code posted under MSG_TYPE_STATUS_CODE. It then fakes a connected Wi-Fi through
 * Robolectric's shadows and broadcasts the change. The main looper must be idled for a broadcast
 * to be delivered.
 */
package com.quatetec.wifi;

import static com.dormenix.wifi_camera.CameraStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.dormenix.wifi_camera.MainActivity;
import com.dormenix.wifi_camera.TestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import java.util.ArrayList;
import java.util.List;

/** Joining the camera's Wi-Fi through WiFiReceiver and WifiAdmin; TestActivity. */
@RunWith(RobolectricTestRunner.class)
public class WiFiReceiverTest {

	/**
	 * Codes posted while this instance is registered, kept in order of arrival.
	 */
	private final List<Integer> codes = new ArrayList<Integer>();

	@Subscriber(tag = "MSG_TYPE_STATUS_CODE")
	private void onStatusCode(Integer code) {
		codes.add(code);
	}

	@Test
	public void connectJoinsTheCameraNetworkAndReportsSuccess() {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		EventBus.getDefault().register(this);
		try {
			WiFiReceiver receiver = new WiFiReceiver(app);
			receiver.connect("FPV_CAM", "secret12", 3);
			WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
			// Android's WifiConfiguration holds the SSID and pre-shared key in double quotes, so
			// both come back quoted.
			assertEquals("\"FPV_CAM\"", added.SSID);
			assertEquals("\"secret12\"", added.preSharedKey);
			assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
			assertEquals(added.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
			// Adding and enabling the network posts no code; only the connected broadcast below
			// does.
			assertTrue(codes.isEmpty());

			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setSSID("FPV_CAM");
			shadowOf(wifi).setConnectionInfo(info);
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(Looper.getMainLooper()).idle();
			// One broadcast with the camera's SSID connected gives exactly one code, 1001.
			assertEquals(1, codes.size());
			assertEquals(1001, (int) codes.get(0));
			receiver.close();
		} finally {
			// Unregistered in finally so that a failed assertion does not leave this instance on
			// the shared bus for later tests.
			EventBus.getDefault().unregister(this);
		}
	}

	@Test
	public void wrongPasswordIsReported() {
		Context app = RuntimeEnvironment.getApplication();
		WiFiReceiver receiver = new WiFiReceiver(app);
		receiver.connect("FPV_CAM", "wrong123", 3);
		app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
		shadowOf(Looper.getMainLooper()).idle();
		// The error is reported as a broadcast, not as an event, so it is looked for among all the
		// intents the application sent.
		assertTrue(shadowOf((Application) app).getBroadcastIntents().stream()
				.anyMatch(i -> "BROADCAST_WIFI_CONNECT_ERROR".equals(i.getAction())));
		receiver.close();
	}

	@Test
	public void testActivityBackReturnsToMain() throws Exception {
		ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
		TestActivity activity = controller.get();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		// The sleep lets TestActivity's worker thread run before the screen is torn down.
		Thread.sleep(500); // the worker spins a while, as on a phone
		controller.pause().stop().destroy();
		// its worker thread ends with the screen
		assertTrue(waitFor(() -> Thread.getAllStackTraces().values().stream()
				.noneMatch(s -> s.length > 0 && s[0].getClassName().startsWith(TestActivity.class.getName()))));
	}
}
