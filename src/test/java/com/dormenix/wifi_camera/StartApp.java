package com.dormenix.wifi_camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Camera;

/**
 * Not a test: starts the app in Robolectric as Android does, from the manifest's launcher
 * activity, with the camera stand-in running, and saves the screen it reaches as
 * target/start.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartApp {

	@Test
	public void start() throws Exception {
		Camera camera = CameraStandIn.start(new File("target/camera"), System.out);
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class), launch).setup().get();
			// Lets the launch screen's delayed start run; if it starts nothing, the launch screen
			// itself is drawn.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null)
				screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next).setup().get();
			View root = screen.getWindow().getDecorView();
			// Native graphics mode makes draw() paint real pixels, and the window size follows the
			// 640 by 360 dp landscape qualifier.
			Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Reached " + screen.getClass().getName() + ", saved target/start.png");
		} finally {
			camera.close();
		}
	}
}
