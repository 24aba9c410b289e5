package com.dormenix.wifi_camera;

import static com.dormenix.wifi_camera.CameraStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import standin.Camera;

/** Browsing and downloading the GuoKe camera's SD card. */
@RunWith(RobolectricTestRunner.class)
public class SdBrowseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Camera camera;
	private ActivityController<PlayerActivity> player;

	@After
	public void tearDown() {
		player.pause().stop().destroy();
		camera.close();
	}

	/**
	 * Polls until the given activity has started another one, then builds and sets up that
	 * activity from the same intent. The one-element array lets the lambda hand the intent out,
	 * because a lambda cannot assign a local variable.
	 */
	private static Activity next(Activity from) throws Exception {
		Intent[] started = new Intent[1];
		assertTrue(waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null));
		return Robolectric.buildActivity(Class.forName(started[0].getComponent().getClassName())
				.asSubclass(Activity.class), started[0]).setup().get();
	}

	/**
	 * Taps the photo button of a selection screen and waits until the grid has an adapter, so
	 * callers can count its cells straight away.
	 */
	private static Grid_View_Ex photos(Activity select) throws Exception {
		select.findViewById(R.id.imagePhotoBtnA).performClick();
		Grid_View_Ex grid = (Grid_View_Ex) next(select);
		assertTrue(waitFor(() -> ((GridView) grid.findViewById(R.id.gridView1)).getAdapter() != null));
		return grid;
	}

	@Test
	public void cardPhotosAreListedDownloadedAndShown() throws Exception {
		camera = CameraStandIn.start(tmp.getRoot(), new PrintStream(new java.io.ByteArrayOutputStream()));
		File card = new File(tmp.getRoot(), "sd/PHOTO");
		card.mkdirs();
		Files.copy(new File(tmp.getRoot(), "frames/f0.jpg").toPath(), new File(card, "IMG001.JPG").toPath());
		Files.copy(new File(tmp.getRoot(), "frames/f1.jpg").toPath(), new File(card, "IMG002.JPG").toPath());
		new File(card, "01").mkdir(); // a folder with a short name is left out of the list
		MyApp app = MyApp.getInstance();
		player = CameraStandIn.openPlayer("192.168.234.5", PlayerActivity.class);
		// Waits until the app has learned that a card is present before the card is browsed.
		assertTrue(waitFor(() -> app.bHasSD));

		player.get().findViewById(R.id.sd_brow).performClick();
		Grid_View_Ex grid = photos(next(player.get()));
		GridView gv = grid.findViewById(R.id.gridView1);
		// The count covers only the two JPEG files, and the first node is IMG001.JPG, the first
		// name in the listing.
		assertEquals(2, gv.getAdapter().getCount());
		List<MyNode> nodes = app.remote_PhotoList;
		assertEquals("IMG001.JPG", nodes.get(0).sText);

		// A download that fails (the file has left the card) leaves the cell ready for another tap.
		new File(card, "IMG002.JPG").delete();
		gv.performItemClick(null, 1, 1);
		assertTrue(waitFor(() -> nodes.get(1).nStatus == 0));

		gv.performItemClick(null, 0, 0);
		assertTrue(waitFor(() -> nodes.get(0).nStatus == 2));
		File copy = new File(nodes.get(0).sPath);
		assertEquals(new File(app.sRemotePhoto), copy.getParentFile());
		assertEquals(new File(card, "IMG001.JPG").length(), copy.length());
		// The downloaded copy lands in sRemotePhoto with the card file's byte length, and that
		// length is also kept as the node's totalSize.
		assertEquals(copy.length(), nodes.get(0).totalSize);
		assertEquals(1000, nodes.get(0).nPre);
		// Robolectric records each content-resolver insert, so the single insert for the new copy,
		// with its path under DATA, shows that it was registered with the media store.
		List<ShadowContentResolver.InsertStatement> registered = shadowOf(grid.getContentResolver()).getInsertStatements();
		assertTrue(waitFor(() -> registered.size() == 1));
		assertEquals(copy.getPath(), registered.get(0).getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));

		gv.performItemClick(null, 0, 0);
		ImageView full = grid.findViewById(R.id.Brow_imageView1);
		assertEquals(View.VISIBLE, full.getVisibility());
		assertEquals(CameraStandIn.W, full.getDrawable().getIntrinsicWidth());

		// Without a card the copies already downloaded are listed.
		app.bHasSD = false;
		app.nBrow_Type = 2;
		Grid_View_Ex local = photos(Robolectric.setupActivity(Brow_Select.class));
		assertEquals(1, ((GridView) local.findViewById(R.id.gridView1)).getAdapter().getCount());
		assertEquals(copy.getPath(), app.remote_PhotoList.get(0).sPath);
	}
}
