/*
 * Runs the opening screens in Robolectric. The splash screen hands over to MainActivity, whose
 * camera button first asks for storage access and then picks a player screen by Wi-Fi subnet. The
 * application's sounds go through its SoundPool. Each test builds its own activities, and
 * CameraStandIn.joinWifi sets the subnet before each MainActivity is made.
 */
package com.dormenix.wifi_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.os.Looper;
import android.widget.Button;

import com.quatetec.wifi.QuatetecPlayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The start, the Start button and the sounds. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashAppliesLanguageAndOpensMain() {
		splash activity = Robolectric.setupActivity(splash.class);
		// The splash screen starts nothing at once; MainActivity follows after a delay that 100 ms
		// of main-looper time covers, and by then the default language 1 is set.
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertEquals(1, MyApp.getInstance().nLanguage);

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertTrue(main.findViewById(R.id.CameraBtn) instanceof Button);
		assertTrue(new java.io.File(MyApp.getInstance().sLocalPhoto).isDirectory());
	}

	@Test
	public void startAsksForStorageThenStaysWhenDenied() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.CameraBtn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The app need to allow access the sd card.", shadowOf(dialog).getMessage().toString());
		// Accepting the dialog requests write access; Robolectric records the request and shows it
		// as a started intent with the request-permissions action.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());

		// Robolectric does not answer a permission request on its own, so the denial is delivered
		// by calling the callback directly.
		main.onRequestPermissionsResult(0, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());
	}

	@Test
	public void startChoosesPlayerBySubnet() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Each row gives a Wi-Fi address, the player activity expected and the nIc_Type it must
		// set. Storage access is granted first, so the button goes straight to the choice.
		String[][] cases = { { "192.168.25.7", PlayerActivity.class.getName(), "1" },
				{ "192.168.234.7", PlayerActivity.class.getName(), "2" },
				{ "192.168.123.7", QuatetecPlayView.class.getName(), "3" } };
		for (String[] c : cases) {
			CameraStandIn.joinWifi(c[0]);
			MainActivity main = Robolectric.setupActivity(MainActivity.class);
			main.findViewById(R.id.CameraBtn).performClick();
			assertEquals(c[1], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
			assertEquals(Integer.parseInt(c[2]), MyApp.getInstance().nIc_Type);
		}

		// An address outside the known subnets starts nothing and shows the message asking to
		// connect to the camera.
		CameraStandIn.joinWifi("10.0.0.7");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.CameraBtn).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.Please_Connect_FPV_bc), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void buttonAndPhotoSoundsPlayThroughSoundPool() {
		MyApp app = MyApp.getInstance();
		// The application's private SoundPool is taken by reflection so that its shadow can tell
		// which sound resources were played.
		SoundPool pool = ReflectionHelpers.getField(app, "soundPool");
		app.F_PlayBtnVoice();
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.button46));
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.photo_m));
		app.F_PhotoMusic();
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.photo_m));

		// Cleared so the check below sees only what plays while bBtnMusic is off.
		shadowOf(pool).clearPlayed();
		app.bBtnMusic = false;
		app.F_PlayBtnVoice();
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.button46));
	}
}
