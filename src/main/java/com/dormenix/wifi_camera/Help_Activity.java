/*
 * Shows a help picture, chosen from the app assets by the stored language and the `bleftEng` flag
 * on the `MyApp` singleton, inside a `LargeImageView`. It also lets a second ImageView be scrolled
 * vertically by dragging a finger. The on-screen back button and the hardware Back key both go
 * through `back()`, which opens `MainActivity` and finishes this screen.
 */
package com.dormenix.wifi_camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class Help_Activity extends Activity {
	MyApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		findViewById(R.id.back_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MyApp.getInstance().F_PlayBtnVoice();
						back();
					}
				});

		String sName = "english_left.jpg";

		app = MyApp.getInstance();
		// Applies the stored `nLanguage_JX`. The same value then picks the asset below:
		// `MyApp.English` gives the english_ pictures and any other value gives the chinese_ ones.
		MyApp.getInstance().SwitchLanguageJX(
				MyApp.getInstance().nLanguage_JX);

		if (MyApp.getInstance().nLanguage_JX == MyApp.English) {
			// `bleftEng` picks the left or right variant. For example, English with `bleftEng`
			// false loads english_right.jpg.
			if (app.bleftEng == true) {
				sName = "english_left.jpg";
			} else {
				sName = "english_right.jpg";
			}

		} else {
			if (app.bleftEng == true) {
				sName = "chinese_left.jpg";
			} else {
				sName = "chinese_right.jpg";
			}
		}

		// 显示大图的ImageView

		mLargeImageView = (LargeImageView) findViewById(R.id.id_largetImageview);
		InputStream inputStream = null;
		try {
			// If the asset is missing, open throws an IOException. The trace is printed, the
			// `LargeImageView` gets no stream, and the rest of `onCreate` still runs.
			inputStream = getAssets().open(sName);
			mLargeImageView.setInputStream(inputStream);

		} catch (IOException e) {
			e.printStackTrace();

		}

		imageView2 = (ImageView) findViewById(R.id.imageView2);
		// Starts the scrollable view at its top, so drags measure from scroll offset 0.
		imageView2.scrollTo(0, 0);
		imageView2.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:// 当屏幕检测到第一个触点按下之后就会触发到这个事件。
					mx = event.getX();
					my = event.getY();

					break;
				case MotionEvent.ACTION_MOVE:// 当触点在屏幕上移动时触发此事件。
					float x = event.getX();
					float y = event.getY();

					// 获得y轴上的移动距离
					int hh = (int) (my - y);
					imageView2.scrollBy(0, hh);

					// 再将move中的坐标赋值给mx,my,因为实际中多次产生move事件
					mx = x;
					my = y;
					break;
				case MotionEvent.ACTION_UP:// 当最后一个触点离开屏幕时将会接收到这个事件。
					x = event.getX();
					y = event.getY();

					// 获得y轴上的移动距离
					hh = (int) (my - y);
					imageView2.scrollBy(0, hh);
					break;
				}

				// Returning true claims the gesture, so the later MOVE and UP events keep arriving
				// at this listener.
				return true;
			}
		});
	}

	// 按钮返回监听事件
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean res = false;
		// Only the first DOWN of the Back key calls `back()`, because of repeat count 0, so
		// holding the key does not start `MainActivity` repeatedly. Every other key goes to the
		// default dispatch.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)
				&& (event.getRepeatCount() == 0)) {
			res = true;
			back();
		} else {
			res = super.dispatchKeyEvent(event);
		}
		return res;
	}

	private void back() {
		final Intent main = new Intent();
		main.setClass(Help_Activity.this, MainActivity.class);
		startActivity(main);
		finish();
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_top);
	}

	ImageView imageView2;
	// 画布当前移动的x,y坐标
	float mx, my;
	private LargeImageView mLargeImageView;
}
