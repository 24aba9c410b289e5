/*
 * Once inflation finishes, one shared listener is wired to every RadioButton under the layout,
 * however deeply nested. A check on any button unchecks all the others through the same recursive
 * walk. mNotify lets code check a button without the listener hearing of it.
 */
package com.dormenix.wifi_camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose RadioButtons may sit in nested rows: one is checked at a time, and the
 * listener hears of each check the user makes.
 */
public class MyRadioGroup extends LinearLayout {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(MyRadioGroup group, int checkedId);
	}

	private OnCheckedChangeListener mListener;
	/**
	 * Cleared only while setCheckWithoutNotif runs.
	 */
	private boolean mNotify = true;

	private final CompoundButton.OnCheckedChangeListener mChildListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			// The setChecked(false) calls made by uncheckOthers come back here and stop, so
			// unchecking never loops.
			if (!isChecked)
				return;
			uncheckOthers(MyRadioGroup.this, button);
			if (mNotify && mListener != null)
				mListener.onCheckedChanged(MyRadioGroup.this, button.getId());
		}
	};

	public MyRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mListener = listener;
	}

	/**
	 * The id must name a RadioButton in this group; checking it still unchecks the others.
	 */
	public void setCheckWithoutNotif(int id) {
		mNotify = false;
		((RadioButton) findViewById(id)).setChecked(true);
		mNotify = true;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Only buttons present at inflation are bound; buttons added later don't join the group.
		bind(this);
	}

	private void bind(ViewGroup parent) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);
			if (v instanceof RadioButton)
				((RadioButton) v).setOnCheckedChangeListener(mChildListener);
			else if (v instanceof ViewGroup)
				bind((ViewGroup) v);
		}
	}

	private void uncheckOthers(ViewGroup parent, View checked) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View v = parent.getChildAt(i);
			if (v instanceof RadioButton && v != checked)
				((RadioButton) v).setChecked(false);
			else if (v instanceof ViewGroup)
				uncheckOthers((ViewGroup) v, checked);
		}
	}
}
