/*
 * Activity that shows a layout and starts one background thread on resume, which spins while a
 * flag is set. The flag is cleared when the activity is destroyed, and the back key returns to
 * MainActivity with a slide transition.
 */
package com.dormenix.wifi_camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class TestActivity extends Activity {
	private Thread mVideoThread = null;
	/**
	 * volatile so the worker's loop sees the false that onDestroy writes on the UI thread.
	 */
	private volatile boolean isRunning = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quatetec_play_view);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean bRetValue = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			intent.setClass(TestActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			// 转场动画
			overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
			bRetValue = true;
		} else {
			bRetValue = super.dispatchKeyEvent(event);
		}

		return bRetValue;
	}

	/**
	 * 退出activity时停止线程
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		isRunning = false;
		setContentView(R.layout.activity_test);
	}

	// 开启videothreadA
	private void runVideoThreadA() {
		// The null check keeps repeated onResume calls from starting a second thread; the field is
		// never reset, so at most one thread is started per instance.
		if (mVideoThread == null) {
			mVideoThread = new Thread(new Runnable() {
				@Override
				public void run() {

					while (isRunning) {
					}
				}
			});
			mVideoThread.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		runVideoThreadA();
	}

	

}
