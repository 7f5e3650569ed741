/*
 * EditText that uses onKeyPreIme to report the back key to a listener before the input method
 * handles it. The listener fires once per press, on key release. The event still goes on to the
 * superclass, so the usual keyboard dismissal continues.
 */
package com.galvano.platform.account.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class BackPressEditText extends EditText {
	public interface OnBackPressListener {
		public void onBackPress(View view);
	}

	private OnBackPressListener _listener;

	public BackPressEditText(Context context) {
		super(context);
	}

	public BackPressEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BackPressEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnBackPressListener(OnBackPressListener listener) {
		_listener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (_listener != null) {
					_listener.onBackPress(this);
				}
			}
		}

		return super.onKeyPreIme(keyCode, event);
	}
}
