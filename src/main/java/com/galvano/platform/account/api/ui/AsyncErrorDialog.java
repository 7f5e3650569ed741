/*
 * Holds an activity and an optional message, and shows a one-button JoypleDialog built on that
 * activity's UI thread. show(int) replaces a missing message with the localized default error text
 * and puts the code in parentheses as the sub-content.
 */
package com.galvano.platform.account.api.ui;

import android.app.Activity;

import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.internal.JoypleDialog;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/** Error popup that posts itself to the UI thread, so network callbacks may show it directly. */
public class AsyncErrorDialog {
	private static final String TAG = JoypleUtil.GetClassTagName(AsyncErrorDialog.class);

	private final Activity mActivity;
	private final String mMessage;

	public AsyncErrorDialog(Activity activity) {
		this(activity, null);
	}

	public AsyncErrorDialog(Activity activity, String message) {
		mActivity = activity;
		mMessage = message;
	}

	public void show() {
		show(mMessage, null);
	}

	/** Without a message the default error text is shown; the code goes under it. */
	public void show(int errorCode) {
		// An empty message counts as missing. For example, show(404) with no message shows the
		// default text over "(404)".
		String message = (mMessage == null || mMessage.isEmpty())
				? LanguageDataAdapter.getInstance().getLocalizeString("ui_main_default_error") : mMessage;
		show(message, "(" + errorCode + ")");
	}

	private void show(final String message, final String subContent) {
		JoypleLogger.d(TAG + "show, message:%s %s", message, subContent);
		// With no activity, nothing is shown; only the log line above remains.
		if (mActivity == null) {
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked inside the posted runnable, because the activity may start finishing
				// between posting and running.
				if (mActivity.isFinishing()) {
					return;
				}
				new JoypleDialog.Builder(mActivity).setMainContent(message).setSubContent(subContent)
						.setPositiveButton(null, null).create().show();
			}
		});
	}
}
