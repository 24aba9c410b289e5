/*
 * Each test creates files in the app's local photo or video folder, opens the grid through
 * Brow_Select as a user would, and checks what the grid shows or starts. openGrid polls until the
 * grid's adapter is set, because the list is filled after setup. The last test posts to the
 * default EventBus with different tags and payload types to see which posts the grid's subscriber
 * takes.
 */
package com.dormenix.wifi_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.simple.eventbus.EventBus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/** Browsing the phone's photos and videos, and the bus that the grid listens on. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/**
	 * A 64 by 48 all-black PNG, enough to be listed and shown.
	 */
	static void writeImage(File f) throws Exception {
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", f);
	}

	/** Opens Brow_Select, taps the photo or video choice and opens the grid it leads to. */
	static ActivityController<Grid_View_Ex> openGrid(int choice) {
		Brow_Select select = Robolectric.setupActivity(Brow_Select.class);
		select.findViewById(choice).performClick();
		Intent grid = shadowOf(select).getNextStartedActivity();
		// Built from the intent Brow_Select started, so the grid gets the same extras.
		ActivityController<Grid_View_Ex> activity = Robolectric.buildActivity(Grid_View_Ex.class, grid).setup();
		GridView gv = activity.get().findViewById(R.id.gridView1);
		// At most 200 rounds of 10 ms, about 2 s. Each round runs the main looper so that posted
		// work which sets the adapter can happen.
		for (int i = 0; i < 200 && gv.getAdapter() == null; i++) {
			SystemClock.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	static MotionEvent at(float x) {
		// Only x varies; onFling takes two of these events as the fling's start and end.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 10, 0);
	}

	@Test
	public void photosOpenSwipeAndDelete() throws Exception {
		MyApp app = MyApp.getInstance();
		app.F_CreateLocalDir();
		// Browse type 0 lists the phone's own files.
		app.nBrow_Type = 0;
		File a = new File(app.sLocalPhoto, "a.png"), b = new File(app.sLocalPhoto, "b.png");
		writeImage(a);
		writeImage(b);

		Grid_View_Ex grid = openGrid(R.id.imagePhotoBtnA).get();
		GridView gv = grid.findViewById(R.id.gridView1);
		// Two files were written, so the grid shows two items.
		assertEquals(2, gv.getAdapter().getCount());
		assertEquals(grid.getString(R.string.Brow_Title_LocalPhoto), ((android.widget.TextView) grid.findViewById(R.id.Brow_Title)).getText().toString());

		// Tapping the first item opens it full screen.
		gv.performItemClick(null, 0, 0);
		ImageView full = grid.findViewById(R.id.Brow_imageView1);
		assertEquals(View.VISIBLE, full.getVisibility());
		assertNotNull(full.getDrawable());
		// A fling from x 200 to 20 with negative velocity moves to the next picture, index 1.
		grid.onFling(at(200), at(20), -500, 0);
		assertEquals(1, (int) ReflectionHelpers.getField(grid, "index"));
		grid.onFling(at(200), at(20), -500, 0);
		// A fling past the last picture leaves the index unchanged and shows the Last toast.
		assertEquals(grid.getString(R.string.Last), ShadowToast.getTextOfLatestToast());
		grid.onFling(at(20), at(200), 500, 0);
		assertEquals(0, (int) ReflectionHelpers.getField(grid, "index"));

		// The first back press closes the full view and shows the grid again.
		grid.findViewById(R.id.ExtA_Btn).performClick();
		assertEquals(View.INVISIBLE, full.getVisibility());
		assertEquals(View.VISIBLE, gv.getVisibility());

		List<String> paths = app.local_PhotoList;
		// Taken before deletion, since the list loses this entry.
		String first = paths.get(0);
		gv.getOnItemLongClickListener().onItemLongClick(gv, null, 0, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the confirm posted to the main looper before the file and count are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(first).exists());
		assertEquals(1, gv.getAdapter().getCount());

		// With the full view already closed, back leaves for Brow_Select.
		grid.findViewById(R.id.ExtA_Btn).performClick();
		assertEquals(Brow_Select.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void videoOpensInPlayer() throws Exception {
		MyApp app = MyApp.getInstance();
		app.F_CreateLocalDir();
		app.nBrow_Type = 0;
		File v = new File(app.sLocalVideo, "clip.avi");
		// An empty file with a video name is enough to be listed.
		assertTrue(v.createNewFile());

		Grid_View_Ex grid = openGrid(R.id.imageVideoBtnA).get();
		GridView gv = grid.findViewById(R.id.gridView1);
		gv.performItemClick(null, 0, 0);
		// Tapping a video stores its path for the player and starts VideoSurfaceDemo.
		assertEquals(v.getPath(), app.sPlayVideo);
		Intent play = shadowOf(grid).getNextStartedActivity();
		assertEquals(VideoSurfaceDemo.class.getName(), play.getComponent().getClassName());
		VideoSurfaceDemo demo = Robolectric.buildActivity(VideoSurfaceDemo.class, play).setup().get();
		// Leaving the player returns to the grid.
		demo.findViewById(R.id.exit_play).performClick();
		assertEquals(Grid_View_Ex.class.getName(), shadowOf(demo).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void gridHearsOnlyItsTagAndTypeUntilUnregistered() throws Exception {
		MyApp app = MyApp.getInstance();
		app.F_CreateLocalDir();
		app.nBrow_Type = 0;
		writeImage(new File(app.sLocalPhoto, "a.png"));
		ActivityController<Grid_View_Ex> grid = openGrid(R.id.imagePhotoBtnA);
		// The grid's list, read by reflection, so the test can watch one item's progress.
		List<MyNode> nodes = ReflectionHelpers.getField(grid.get(), "nodes");
		MyNode node = nodes.get(0);

		// A post with the wrong tag, then one with the right tag and the wrong payload type:
		// neither changes nPre.
		EventBus.getDefault().post(node, "onSomethingElse");
		EventBus.getDefault().post(Integer.valueOf(0), "onStart");
		assertEquals(0, node.nPre);

		// A post from another thread reaches the grid's default (main) mode subscriber on the main looper.
		Thread t = new Thread(() -> EventBus.getDefault().post(node, "onStart"));
		// Joined before the check, so the post has been made, but the grid's subscriber has not
		// run yet.
		t.start();
		t.join();
		assertEquals(0, node.nPre);
		shadowOf(Looper.getMainLooper()).idle();
		// The subscriber sets nPre to 10 only once the main looper runs.
		assertEquals(10, node.nPre);

		node.nPre = 0;
		// After destroy the grid no longer receives posts.
		grid.pause().stop().destroy();
		EventBus.getDefault().post(node, "onStart");
		assertEquals(0, node.nPre);
	}
}
