package com.dormenix.wifi_camera;

import static com.dormenix.wifi_camera.CameraStandIn.frameIn;
import static com.dormenix.wifi_camera.CameraStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.Camera;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Everything the camera logs, flushed after each write by the PrintStream; tests search it as
	 * text.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private Camera camera;
	private ActivityController<PlayerActivity> player;
	private PlayerActivity a;

	@Before
	public void setUp() throws Exception {
		camera = CameraStandIn.start(tmp.getRoot(), new PrintStream(printed, true));
	}

	@After
	public void tearDown() {
		// Null when a test failed before the player was opened.
		if (player != null)
			player.pause().stop().destroy();
		camera.close();
	}

	private void open(String ip) throws Exception {
		player = CameraStandIn.openPlayer(ip, PlayerActivity.class);
		a = player.get();
		// open returns only after the first camera frame is on screen, so every test starts with a
		// live stream.
		assertTrue(waitFor(() -> frameIn((ImageView) a.findViewById(R.id.imageViewMain)) != null));
	}

	private int background(int id) {
		// The drawable resource the view's background was built from, for comparing with R.mipmap
		// ids.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static File[] files(String dir) {
		File[] f = new File(dir).listFiles();
		// A folder not yet created gives an empty array, not null.
		return f == null ? new File[0] : f;
	}

	@Test
	public void guoKeFramesAreShownAnd3DSplitsThem() throws Exception {
		open("192.168.234.5");
		// Turning on 3D shows the split layout, and both halves must then get camera frames.
		a.findViewById(R.id.Play_3D_Btn).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.Layout_3D).getVisibility());
		assertTrue(waitFor(() -> frameIn((ImageView) a.findViewById(R.id.imageViewLeft)) != null
				&& frameIn((ImageView) a.findViewById(R.id.imageViewRight)) != null));
	}

	@Test
	public void gpPhotoIsSavedInPhotoFolder() throws Exception {
		// An address in another range from the other tests.
		open("192.168.25.5");
		a.findViewById(R.id.Play_Photo_Btn).performClick();
		// Checked without waiting: the photo file is already written when the click returns.
		File[] photos = files(MyApp.getInstance().sLocalPhoto);
		assertEquals(1, photos.length);
		assertTrue(photos[0].getName().endsWith(".png"));
		// Saved at the camera frame's width, 96.
		assertEquals(CameraStandIn.W, ImageIO.read(photos[0]).getWidth());
	}

	@Test
	public void recordOnAndOffWritesVideoAndDrivesIconAndClock() throws Exception {
		open("192.168.234.5");
		final View clock = a.findViewById(R.id.RecordTime_View);
		a.findViewById(R.id.Play_Rectord_Btn).performClick();
		// Pressing record turns the icon red at once.
		assertEquals(R.mipmap.bc_video_r, background(R.id.Play_Rectord_Btn));
		// The clock appears and reaches one second while recording runs.
		assertTrue(waitFor(() -> clock.getVisibility() == View.VISIBLE
				&& "00:00:01".equals(((android.widget.TextView) clock).getText().toString())));
		a.findViewById(R.id.Play_Rectord_Btn).performClick();
		// A second press turns the icon white, and the clock then hides.
		assertEquals(R.mipmap.bc_video_w, background(R.id.Play_Rectord_Btn));
		assertTrue(waitFor(() -> clock.getVisibility() != View.VISIBLE));
		File[] videos = files(MyApp.getInstance().sLocalVideo);
		assertEquals(1, videos.length);
		// ISO-8859-1 maps each byte to one char, so byte positions are kept.
		String bytes = new String(Files.readAllBytes(videos[0].toPath()), "ISO-8859-1");
		// The JPEG start marker FF D8 at the start and again later means more than one frame was
		// written.
		assertTrue("several frames", bytes.startsWith("\u00FF\u00D8") && bytes.indexOf("\u00FF\u00D8", 2) > 0);
	}

	@Test
	public void sdPhotoAndVideoAnsweredByCameraReachIcons() throws Exception {
		open("192.168.234.5");
		// The sd icon shows that the camera has reported its SD card.
		assertTrue(waitFor(() -> background(R.id.sd_icon) == R.mipmap.bc_sd));
		a.findViewById(R.id.sd_photo).performClick();
		// The icon turns to the snap icon once the camera answers, and one photo lands in the
		// camera's sd/PHOTO folder.
		assertTrue(waitFor(() -> background(R.id.sd_photo) == R.mipmap.bc_photo_snap_r));
		assertEquals(1, files(tmp.getRoot() + "/sd/PHOTO").length);

		a.findViewById(R.id.sd_video).performClick();
		assertTrue(waitFor(() -> background(R.id.sd_video) == R.mipmap.bc_video_r));
		final long t = SystemClock.uptimeMillis();
		waitFor(() -> SystemClock.uptimeMillis() - t > 2600); // the 2.5 s lockout
		// Waiting 2.6 s gets past the lockout, so this press is not ignored.
		a.findViewById(R.id.sd_video).performClick();
		// Stopping turns the icon white, and the camera leaves one non-empty file in sd/VIDEO.
		assertTrue(waitFor(() -> background(R.id.sd_video) == R.mipmap.bc_video_w));
		File[] videos = files(tmp.getRoot() + "/sd/VIDEO");
		assertEquals(1, videos.length);
		assertTrue(videos[0].length() > 0);
	}

	@Test
	public void powerOnSendsTheMovedStickAndPowerOffStops() throws Exception {
		open("192.168.234.5");
		// Power on starts sending stick frames.
		a.findViewById(R.id.button_Power).performClick();
		View stick = a.findViewById(R.id.RockedRight);
		// The stick's centre; moving to twice cx reaches its right edge.
		float cx = stick.getWidth() / 2f, cy = stick.getHeight() / 2f;
		stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy, 0));
		stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, cx * 2, cy, 0));
		// right stick X all the way right: 0x66, X2 = 0xFE, then the rest of the frame
		assertTrue(waitFor(() -> printed.toString().contains("66 FE 80")));
		// Power off; the 200 ms wait lets any send already under way finish before the count is
		// taken.
		a.findViewById(R.id.button_Power).performClick();
		final long t = SystemClock.uptimeMillis();
		waitFor(() -> SystemClock.uptimeMillis() - t > 200);
		final int sent = printed.size();
		final long t2 = SystemClock.uptimeMillis();
		waitFor(() -> SystemClock.uptimeMillis() - t2 > 500);
		// No growth over 500 ms shows that sending stopped.
		assertEquals(sent, printed.size());
	}

	private static void touch(View v, int action, float x, float y) {
		// An event at view-local x and y, dispatched as a touch would be.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void stickReleasedOverATrimButtonOrCancelledComesBackToCentre() throws Exception {
		open("192.168.234.5");
		a.findViewById(R.id.button_Power).performClick();
		MyRockeView stick = a.findViewById(R.id.RockedRight);
		// For example, w 400 gives r 150.
		int w = stick.getWidth(), r = w * 3 / 8; // the circle's radius
		// Drawing once places the trim buttons before they are touched.
		stick.draw(new Canvas(Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888))); // places the trim buttons
		float c = w / 2f;
		// the right trim button, under the circle's right edge
		float bx = c + r - DensityUtil.dip2px(a, 15), by = c + r + DensityUtil.dip2px(a, 18);
		// The stick is dragged right, then onto the right trim button, and released there.
		touch(stick, MotionEvent.ACTION_DOWN, c, c);
		touch(stick, MotionEvent.ACTION_MOVE, 2 * c, c);
		touch(stick, MotionEvent.ACTION_MOVE, bx, by);
		touch(stick, MotionEvent.ACTION_UP, bx, by);
		// Stick and trim are both back at centre 128: releasing over the trim button did not count
		// as pressing it.
		assertEquals(128, stick.F_GetX());
		assertEquals(128, stick.F_GetAdjX());

		touch(stick, MotionEvent.ACTION_DOWN, c, c);
		touch(stick, MotionEvent.ACTION_MOVE, 2 * c, c);
		// A cancelled gesture also returns the stick to centre.
		touch(stick, MotionEvent.ACTION_CANCEL, 2 * c, c);
		assertEquals(128, stick.F_GetX());
	}

	@Test
	public void framesComeBackAfterPauseAndResume() throws Exception {
		open("192.168.234.5");
		player.pause();
		final long t = SystemClock.uptimeMillis();
		// The player stays paused for 300 ms before the picture is cleared.
		waitFor(() -> SystemClock.uptimeMillis() - t > 300);
		ImageView main = a.findViewById(R.id.imageViewMain);
		// Cleared so that only a frame received after resume can pass.
		main.setImageDrawable(null);
		player.resume();
		assertTrue(waitFor(() -> frameIn(main) != null));
	}

	@Test
	public void tapHidesMenuInfoShowsPanelAndQuitGoesBack() throws Exception {
		open("192.168.234.5");
		View menu = a.findViewById(R.id.Menu_LinearLayout);
		// A tap on the picture hides the menu, and a second tap shows it again.
		a.findViewById(R.id.imageViewMain).performClick();
		assertEquals(View.INVISIBLE, menu.getVisibility());
		a.findViewById(R.id.imageViewMain).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		// Info opens the info panel; Quit then goes to MainActivity.
		a.findViewById(R.id.inf_btn).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.info_lineLayout).getVisibility());
		a.findViewById(R.id.Play_Quit_Btn).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private void wifi(NetworkInfo.State state, String ip) throws Exception {
		// When ip is given, the phone's Wi-Fi address is changed before the broadcast.
		if (ip != null)
			CameraStandIn.joinWifi(ip);
		Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
		// The type name field is set so the info reads as WIFI.
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		changed.putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
		a.sendBroadcast(changed);
		// Delivers the broadcast to the activity's receiver.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wifiLossAndReconnectResumeStreamOrGoBack() throws Exception {
		open("192.168.234.5");
		// The camera goes away and Wi-Fi drops.
		camera.close();
		wifi(NetworkInfo.State.DISCONNECTED, null);
		// A new camera in a new folder stands for the camera coming back.
		camera = CameraStandIn.start(tmp.newFolder(), new PrintStream(printed, true));
		((ImageView) a.findViewById(R.id.imageViewMain)).setImageDrawable(null);
		// Reconnected at another address in 192.168.234: the stream resumes and no activity is
		// started.
		wifi(NetworkInfo.State.CONNECTED, "192.168.234.6");
		assertTrue(waitFor(() -> frameIn((ImageView) a.findViewById(R.id.imageViewMain)) != null));
		assertNull(shadowOf(a).getNextStartedActivity());

		wifi(NetworkInfo.State.DISCONNECTED, null);
		// Reconnected at an address outside 192.168.234: the player returns to MainActivity.
		wifi(NetworkInfo.State.CONNECTED, "10.1.1.6");
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
