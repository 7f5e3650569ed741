/*
 * Unity player activity that passes its lifecycle, activity results and permission results on to
 * the CommonPlugin singleton. The keep-screen-on window flag is set in onResume and cleared in
 * onPause, so the screen is held on only while the activity is resumed. Activity results are
 * offered to BillingPlugin first.
 */
package com.galvano.platform.unity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.WindowManager;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.unity.plugin.BillingPlugin;
import com.galvano.platform.unity.plugin.CommonPlugin;
import com.unity3d.player.UnityPlayerActivity;

public class JoypleUnityActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
	
	private static final String TAG = JoypleUtil.GetClassTagName(JoypleUnityActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonPlugin.getInstance().onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return the newest intent rather
		// than the one that launched the activity.
		this.setIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		CommonPlugin.getInstance().onPause();
		JoypleLogger.d(TAG + ", %s", "onPause()");
	}

	@Override
	public void onResume() {
		// Any exception during resume is printed and not rethrown, and once one is thrown the
		// later steps, such as the keep-screen-on flag or the plugin resume, are skipped.
		try {
			super.onResume();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			CommonPlugin.getInstance().onResume(this);
			JoypleLogger.d(TAG + ", %s", "onResume()");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// CommonPlugin is torn down before the superclass destroys the activity.
		CommonPlugin.getInstance().onDestroy();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		JoypleLogger.d(TAG + ", %s", "onActivityResult()");
		// A true return from BillingPlugin stops the result from reaching CommonPlugin, so each
		// result goes to at most one of the two plugins.
		if (!BillingPlugin.onActivityResult(requestCode, resultCode, data))
			CommonPlugin.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		CommonPlugin.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
