/*
 * Checks the settings, help and language screens. Each control is set, then the test reads back
 * both the application's field and the value stored in the "lock" shared preferences, and then the
 * screen the control starts. MyApp.N_CUSTOMER is a static that decides which screens and languages
 * apply, so every test sets it, and the value held when the test object was made is restored after
 * each test. A language change restarts the screen it was made on, so the next started activity is
 * that screen's own class.
 */
package com.dormenix.wifi_camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RadioButton;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;

/** Setup_Activity, Help_Activity and Activity_9_Language_setup. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	/**
	 * JUnit makes a new instance for each test, so this holds the value from before the current
	 * test changed it.
	 */
	private final int customer = MyApp.N_CUSTOMER;

	@After
	public void restoreCustomer() {
		MyApp.N_CUSTOMER = customer;
	}

	static SharedPreferences lock() {
		return MyApp.getInstance().getSharedPreferences("lock", Context.MODE_PRIVATE);
	}

	/**
	 * Class name of the activity the given one started; the caller expects one to have been
	 * started.
	 */
	static String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void setupStoresAndAppliesEachChoice() {
		MyApp.N_CUSTOMER = MyApp.CUS_JIE_STAR;
		MyApp app = MyApp.getInstance();
		app.nLanguage_JX = 0;
		Setup_Activity setup = Robolectric.setupActivity(Setup_Activity.class);

		((SwitchButton) setup.findViewById(R.id.Switch)).setChecked(false);
		assertFalse(app.bBtnMusic);
		assertFalse(lock().getBoolean("bBtnMusic", true));

		((RadioButton) setup.findViewById(R.id.radioButton2)).setChecked(true);
		assertFalse(app.bleftEng);
		assertFalse(lock().getBoolean("bLeft", true));

		((RadioButton) setup.findViewById(R.id.radioChinese)).setChecked(true);
		// Choosing Chinese stores 1 as nLanguage_JX, switches the app's locale to Chinese and
		// restarts Setup_Activity.
		assertEquals(1, lock().getInt("nLanguage_JX", -1));
		assertEquals(Locale.CHINESE, app.getResources().getConfiguration().locale);
		assertEquals(Setup_Activity.class.getName(), next(setup));

		// A fresh screen reads the stored choice, so the Chinese button starts out checked.
		setup = Robolectric.setupActivity(Setup_Activity.class);
		assertTrue(((RadioButton) setup.findViewById(R.id.radioChinese)).isChecked());
		setup.findViewById(R.id.Brow_btn).performClick();
		assertEquals(Brow_Select.class.getName(), next(setup));
		assertEquals(0, app.nBrow_Type);
		setup.findViewById(R.id.back_btn).performClick();
		assertEquals(MainActivity.class.getName(), next(setup));
	}

	@Test
	public void helpShowsPictureForLanguageAndHandAndScrolls() throws Exception {
		MyApp.N_CUSTOMER = MyApp.CUS_JIE_STAR;
		MyApp app = MyApp.getInstance();
		app.nLanguage_JX = 1;
		app.bleftEng = false;
		Help_Activity help = Robolectric.setupActivity(Help_Activity.class);
		LargeImageView view = help.findViewById(R.id.id_largetImageview);
		// The shown picture is read from the view's private mBitmap field. With nLanguage_JX 1 and
		// bleftEng false it must match the chinese_right.jpg asset pixel for pixel, and not the
		// English one.
		Bitmap shown = ReflectionHelpers.getField(view, "mBitmap");
		Bitmap chineseRight = BitmapFactory.decodeStream(help.getAssets().open("chinese_right.jpg"));
		assertEquals(chineseRight.getWidth(), shown.getWidth());
		assertTrue(shown.sameAs(chineseRight));
		assertFalse(shown.sameAs(BitmapFactory.decodeStream(help.getAssets().open("english_right.jpg"))));

		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 70, 0));
		// Dragging from (100,100) to (60,70) moves the finger 40 left and 30 up, and the picture
		// scrolls by those same amounts.
		assertEquals(40, view.getScrollX());
		assertEquals(30, view.getScrollY());
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5000, 5000, 0));
		// The next move goes from x 60 to 5000, 4940 to the right, which would take the scroll
		// from 40 to below 0, so it stays at 0.
		assertEquals(0, view.getScrollX());

		help.findViewById(R.id.back_btn).performClick();
		assertEquals(MainActivity.class.getName(), next(help));
	}

	@Test
	public void languageScreenStoresAndAppliesOneOfEleven() {
		MyApp.N_CUSTOMER = MyApp.CUS_9Language;
		MyApp app = MyApp.getInstance();
		app.nLanguage = 2;
		Activity_9_Language_setup screen = Robolectric.setupActivity(Activity_9_Language_setup.class);
		RadioButton french = screen.findViewById(R.id.Butn2);
		RadioButton chinese = screen.findViewById(R.id.Butn11);
		// With nLanguage 2, Butn2 starts checked, and setting up the screen starts no other
		// activity.
		assertTrue(french.isChecked());
		assertNull(shadowOf(screen).getNextStartedActivity());

		chinese.setChecked(true);
		assertFalse(french.isChecked());
		// The buttons act as one group: checking Butn11 unchecks Butn2, stores 11 and gives a
		// Chinese locale.
		assertEquals(11, app.nLanguage);
		assertEquals(11, lock().getInt("nLanguage", -1));
		assertEquals("zh", app.getResources().getConfiguration().locale.getLanguage());
		assertEquals(Activity_9_Language_setup.class.getName(), next(screen));

		screen.findViewById(R.id.back_btn).performClick();
		assertEquals(MainActivity.class.getName(), next(screen));
	}

	@Test
	public void storedChineseIsAppliedWhenTheAppStartsAgain() {
		MyApp.N_CUSTOMER = MyApp.CUS_9Language;
		lock().edit().putInt("nLanguage", 11).commit();
		// onCreate is called again so the application reads the stored 11 as it would on a fresh
		// start. The splash screen then opens MainActivity after its delay, which 100 ms of
		// main-looper time covers.
		MyApp.getInstance().onCreate();
		splash start = Robolectric.setupActivity(splash.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(11, MyApp.getInstance().nLanguage);
		assertEquals("zh", main.getResources().getConfiguration().locale.getLanguage());
	}
}
