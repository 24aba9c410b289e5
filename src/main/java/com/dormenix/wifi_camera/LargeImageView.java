/*
 * Decodes the whole stream into one bitmap, which is always drawn at the view's origin. Panning
 * moves the view's scroll offset, not the drawing position. Touch events keep the last finger
 * position and turn each move into a clamped scroll.
 */
package com.dormenix.wifi_camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

/**
 * Shows a picture larger than the screen, read from an InputStream; a finger drags it within
 * its bounds.
 */
public class LargeImageView extends View {

	private Bitmap mBitmap;
	private float mLastX, mLastY;

	public LargeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInputStream(InputStream is) {
		mBitmap = BitmapFactory.decodeStream(is);
		// A new picture starts at its top-left corner, not at the previous picture's offset.
		scrollTo(0, 0);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mBitmap != null) {
				// When the finger moves left (x falls), the view scrolls right, so the content
				// follows the finger.
				int x = getScrollX() + (int) (mLastX - event.getX());
				int y = getScrollY() + (int) (mLastY - event.getY());
				// Clamped to 0 through bitmap size minus view size: a 2000-pixel-wide bitmap in a
				// 1080-pixel view scrolls from 0 to 920. A smaller bitmap gives a negative bound,
				// which max turns into 0.
				scrollTo(Math.max(0, Math.min(x, mBitmap.getWidth() - getWidth())),
						Math.max(0, Math.min(y, mBitmap.getHeight() - getHeight())));
			}
			// Updated even without a bitmap, so the next move is measured from here.
			mLastX = event.getX();
			mLastY = event.getY();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The canvas is already moved by the scroll position.
		if (mBitmap != null)
			canvas.drawBitmap(mBitmap, 0, 0, null);
	}
}
