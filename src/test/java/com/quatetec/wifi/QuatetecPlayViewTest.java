package com.quatetec.wifi;

import static com.dormenix.wifi_camera.CameraStandIn.frameIn;
import static com.dormenix.wifi_camera.CameraStandIn.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.dormenix.wifi_camera.Brow_Select;
import com.dormenix.wifi_camera.CameraStandIn;
import com.dormenix.wifi_camera.MyApp;
import com.dormenix.wifi_camera.R;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Camera;

@RunWith(RobolectricTestRunner.class)
public class QuatetecPlayViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Camera camera;
	private ActivityController<QuatetecPlayView> player;
	private QuatetecPlayView a;

	@Before
	public void setUp() throws Exception {
		camera = CameraStandIn.start(tmp.getRoot(), new PrintStream(new java.io.ByteArrayOutputStream()));
		player = CameraStandIn.openPlayer("192.168.123.5", QuatetecPlayView.class);
		a = player.get();
		assertTrue(waitFor(() -> frameIn(view()) != null));
	}

	@After
	public void tearDown() {
		player.pause().stop().destroy();
		camera.close();
	}

	private ImageView view() {
		return (ImageView) a.findViewById(R.id.singleImgVeiw);
	}

	/**
	 * A two-character piece gives a 5-byte datagram, the length the tests pass to setPacket.
	 */
	private static byte[] datagram(int frame, int index, boolean last, String piece) {
		byte[] d = new byte[3 + piece.length()];
		d[0] = (byte) frame;
		d[1] = (byte) index;
		d[2] = (byte) (last ? 1 : 0);
		System.arraycopy(piece.getBytes(), 0, d, 3, piece.length());
		return d;
	}

	@Test
	public void framesAreShownSnapshotAndRecordingSaved() throws Exception {
		a.findViewById(R.id.Play_Photo_Btn).performClick();
		File[] photos = new File(MyApp.getInstance().sLocalPhoto).listFiles();
		assertEquals(1, photos.length);
		assertTrue(photos[0].getName().endsWith(".jpg"));
		// The snapshot is a single JPEG, checked by the second byte of its start marker.
		assertEquals((byte) 0xD8, Files.readAllBytes(photos[0].toPath())[1]);

		// the recorder stops unless the phone's storage is mounted with more than 3 MB free
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric's StatFs counts 4096-byte blocks, so 50000 free blocks are about 195 MB,
		// well over the 3 MB limit.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		a.findViewById(R.id.Play_Rectord_Btn).performClick();
		final File dir = new File(MyApp.getInstance().sLocalVideo);
		// Recording runs on its own thread, so the test waits until one file holds more than 3000
		// bytes before the second tap stops it.
		assertTrue(waitFor(() -> dir.listFiles().length == 1 && dir.listFiles()[0].length() > 3000));
		a.findViewById(R.id.Play_Rectord_Btn).performClick();
		byte[] video = Files.readAllBytes(dir.listFiles()[0].toPath());
		// JPEGs one after another, each without the frame's two trailing bytes
		assertEquals((byte) 0xD8, video[1]);
		assertEquals((byte) 0xD9, video[video.length - 1]);
	}

	@Test
	public void recordingStopsWhenStorageRunsLow() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		ShadowStatFs.registerStats(storage, 100000, 50000, 50000);
		View record = a.findViewById(R.id.Play_Rectord_Btn);
		record.performClick();
		// 768 blocks of 4096 bytes are 3,145,728 bytes, exactly 3 MB, which is not more than 3 MB,
		// so recording must stop and show a toast.
		ShadowStatFs.registerStats(storage, 100000, 768, 768); // 3 MB left
		assertTrue(waitFor(() -> "storage space less no record".equals(ShadowToast.getTextOfLatestToast())));
		// The record button's image shows the state: vedio_hd once stopped, vedio_hd_r while
		// recording. The last tap stops the new recording before tearDown runs.
		assertEquals(R.mipmap.vedio_hd, shadowOf(record.getBackground()).getCreatedFromResId());
		ShadowStatFs.registerStats(storage, 100000, 50000, 50000);
		record.performClick();
		assertEquals(R.mipmap.vedio_hd_r, shadowOf(record.getBackground()).getCreatedFromResId());
		record.performClick();
	}

	@Test
	public void browseOpensPhoneFilesAndStopsTheSignalPoll() throws Exception {
		a.findViewById(R.id.Brow_Btn).performClick();
		assertEquals(Brow_Select.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// After the viewer leaves for the browse screen, a -80 signal is set and a second of
		// main-looper time passes. The assertion fixes the icon the viewer shows afterwards.
		WifiInfo weaker = ShadowWifiInfo.newInstance();
		shadowOf(weaker).setRssi(-80);
		shadowOf((WifiManager) a.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(weaker);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(R.mipmap.wifi_s3, shadowOf(a.findViewById(R.id.Wifi_Rssi_view).getBackground()).getCreatedFromResId());
	}

	@Test
	public void framesComeBackAfterLeavingAndReturning() throws Exception {
		player.pause().stop();
		// Bitmaps are compared by reference, so only a frame decoded after the viewer comes back
		// passes.
		final Bitmap before = frameIn(view());
		player.restart().start().resume();
		assertTrue(waitFor(() -> frameIn(view()) != null && frameIn(view()) != before));
	}

	@Test
	public void lostDatagramGivesItsIndexAndDropsTheFrame() {
		PacketUtilities p = new PacketUtilities();
		p.setType(true);
		// Frame 1 loses index 1, so both its first and its last datagram give null because the
		// frame is never complete.
		assertNull(p.setPacket(datagram(1, 0, false, "ab"), 5));
		assertNull(p.setPacket(datagram(1, 2, true, "ef"), 5));
		// The first datagram of frame 2 returns the lost index of frame 1, here {1}, and frame 1
		// is dropped; frame 2's two pieces then give ghij.
		assertArrayEquals(new byte[] { 1 }, p.setPacket(datagram(2, 0, false, "gh"), 5));
		assertEquals("ghij", new String(p.setPacket(datagram(2, 1, true, "ij"), 5)));
	}

	@Test
	public void reorderedDatagramsMakeTheWholeFrame() {
		PacketUtilities p = new PacketUtilities();
		p.setType(true);
		byte[] buf = new byte[1460];
		String[] pieces = { "one-", "two-", "three" };
		int[] order = { 2, 0, 1 };
		byte[] frame = null;
		for (int i : order) {
			byte[] d = datagram(7, i, i == 2, pieces[i]);
			// Each datagram comes in a zeroed 1460-byte buffer together with its true length. The
			// last piece arrives first, yet one-two-three comes back once all three are in.
			Arrays.fill(buf, (byte) 0);
			System.arraycopy(d, 0, buf, 0, d.length);
			frame = p.setPacket(buf, d.length);
		}
		assertEquals("one-two-three", new String(frame));
	}
}
