/*
 * Builds real recordings through the wifination native calls, then drives VideoActivity through
 * Robolectric while watching the clock text, seek bar and play button. waitFor lets the player's
 * background decoding and the main looper's clock advance together. The second test puts one
 * undecodable frame in the middle and checks that playback runs past it.
 */
package com.VelreRel;

import static com.dormenix.wifi_camera.CameraStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dormenix.wifi_camera.MyApp;
import com.dormenix.wifi_camera.R;
import com.joyhonest.wifination.wifination;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSeekBar;

/** Playing a recording, in native graphics, which decodes frames for real (one sandbox, as the decoder loads once). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoActivityTest {

	/**
	 * Gives each test its own folder for the recording, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A recording of the given frames saved as the app records; the frame at damaged has lost its picture. */
	private String record(int frames, int damaged) throws Exception {
		String path = new File(tmp.getRoot(), "rec.mp4").getPath();
		// Opens the recording; each naSN_WriteFrame call appends one frame, and naStopSaveVideo
		// closes the file.
		wifination.naSaveVideo(path);
		for (int i = 0; i < frames; i++) {
			BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			// The red channel changes with each frame; 59 times 4 is 236, inside Color's 0 to 255
			// range.
			g.setColor(new Color(i * 4, 100, 200));
			g.fillRect(0, 0, 64, 48);
			g.dispose();
			ByteArrayOutputStream jpg = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", jpg);
			// Only the damaged index gets the short fixed array instead of the JPEG; passing -1
			// for damaged keeps every frame intact.
			byte[] frame = i == damaged ? new byte[] { -1, -40, -1, -38, 0, 2, 18, 52, -1, -39 } : jpg.toByteArray();
			wifination.naSN_WriteFrame(frame, frame.length);
		}
		wifination.naStopSaveVideo();
		return path;
	}

	@Test
	public void playsRecordingToTheEndAndSeeks() throws Exception {
		// 60 frames at the stand-in's 15 frames a second: a 4 s recording.
		MyApp.getInstance().sPlayVideo = record(60, -1);
		ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class).setup();
		VideoActivity a = c.get();
		TextView now = a.findViewById(R.id.now_time);
		ImageView preview = a.findViewById(R.id.preview), play = a.findViewById(R.id.play_btn);
		SeekBar sb = a.findViewById(R.id.seek);
		assertEquals("00:00:04", ((TextView) a.findViewById(R.id.total_time)).getText().toString());
		// The seek bar counts whole seconds, so a 4 s recording gives a maximum of 4.
		assertEquals(4, sb.getMax());

		// It plays at once: frames reach the preview, and at the end the button shows "play" again.
		assertTrue("no frame shown", waitFor(() -> preview.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() == 64));
		// The clock shows the elapsed time followed by "/"; at the end the button's background is
		// the play icon again.
		assertTrue("did not reach the end", waitFor(() -> "00:00:04/".equals(now.getText().toString())
				&& play.getBackground() != null
				&& shadowOf(play.getBackground()).getCreatedFromResId() == R.mipmap.play));
		assertEquals(4, sb.getProgress());

		// The user drags the seek bar back to 1 s and presses play: playback goes on from 1 s.
		List<String> shown = new ArrayList<>();
		// Records every clock text shown after the seek, so the first entry shows where playback
		// restarted.
		now.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int st, int n, int after) {}
			public void onTextChanged(CharSequence s, int st, int before, int n) {}
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
		// Start and stop tracking wrap setProgress, as a user's drag does, so the activity treats
		// 1 as a seek.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(sb).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(sb);
		sb.setProgress(1);
		listener.onStopTrackingTouch(sb);
		play.performClick();
		assertTrue("did not play after the seek", waitFor(() -> !shown.isEmpty()));
		// 00:00:01 proves playback resumed from the seek point, not from 0.
		assertEquals("00:00:01/", shown.get(0));
		assertTrue("did not reach the end again", waitFor(() -> shown.contains("00:00:04/")
				&& shadowOf(play.getBackground()).getCreatedFromResId() == R.mipmap.play));
		// Stops playback before the next test.
		c.pause().stop().destroy();
	}

	@Test
	public void frameThatDoesNotDecodeIsSkipped() throws Exception {
		MyApp.getInstance().sPlayVideo = record(30, 10);
		ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class).setup();
		TextView now = c.get().findViewById(R.id.now_time);
		// 30 frames make 2 s, and the bad frame is frame 10, about 0.67 s in, so reaching 00:00:02
		// shows playback went past it.
		assertTrue("stopped at the damaged frame", waitFor(() -> "00:00:02/".equals(now.getText().toString())));
		c.pause().stop().destroy();
	}
}
