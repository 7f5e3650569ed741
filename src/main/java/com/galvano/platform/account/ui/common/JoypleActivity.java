/*
 * Hosts BaseFragment screens in one container view and manages their back stack. Subclasses set
 * the container with setContentViewId, and onCreate gets the support FragmentManager through
 * initialize; both must happen before addFragment or switchFragment. Each fragment is tagged, and
 * each back stack entry named, with its FragmentType name. popFragment parses that name back into
 * a FragmentType to decide whether the top screen is skipped along with the one below it. The
 * other lifecycle overrides only log.
 */
package com.galvano.platform.account.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.galvano.platform.common.JR;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

public class JoypleActivity extends FragmentActivity implements BaseFragmentSupport {
	private static String TAG = JoypleUtil.GetClassTagName(JoypleActivity.class);
	
	protected Context _context;
	protected FragmentManager _fragmentManager;
	protected int _contentViewId;

	/**
	 * Called only from onCreate, so _fragmentManager stays null until onCreate runs.
	 */
	private void initialize() {
		if (_context == null) {
			_context = getApplicationContext();
		}

		_fragmentManager = getSupportFragmentManager();
	}

	protected void setContentViewId(int id) {
		_contentViewId = id;
	}

	public void hideSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void showSoftkeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
	}

	@Override
	public void addFragment(BaseFragment fragment) {
		FragmentTransaction fragmentTransaction = _fragmentManager.beginTransaction();
		// Added without a back stack entry, so the back stack cannot undo this add. The fragment
		// type must already be set, because its name becomes the tag.
		fragmentTransaction.add(_contentViewId, fragment, fragment.getFragmentType().name());
		fragmentTransaction.commit();
	}

	@Override
	public void switchFragment(BaseFragment nextFragment) {
		FragmentTransaction fragmentTransaction = _fragmentManager.beginTransaction();
		// The first two animations apply when moving forward; the last two apply when this
		// transaction is popped. All four are looked up by name through JR.
		fragmentTransaction.setCustomAnimations(JR.anim("layout_leftin"), JR.anim("layout_leftout"), JR.anim("layout_rightin"), JR.anim("layout_rightout"));
		fragmentTransaction.replace(_contentViewId, nextFragment, nextFragment.getFragmentType().name());
		// The entry name is the FragmentType name, and popFragment relies on FragmentType.valueOf
		// being able to parse it.
		fragmentTransaction.addToBackStack(nextFragment.getFragmentType().name());
		fragmentTransaction.commit();
	}

	@Override
	public boolean popFragment() {
		// The PASS check needs at least two entries, because it reads the entry beneath the top
		// one.
		if (_fragmentManager.getBackStackEntryCount() > 1) {
			FragmentManager.BackStackEntry entry = _fragmentManager.getBackStackEntryAt(_fragmentManager.getBackStackEntryCount() - 1);

			JoypleLogger.d(TAG + "Fragment back name : " + entry.getName());

			FragmentType backType = FragmentType.valueOf(entry.getName());

			// A PASS screen is skipped on back by popping up to and including the entry below it.
			// Example: with entries A, B and C, where C is PASS, popBackStack("B", inclusive)
			// removes B and C and leaves A shown.
			if (backType.getBackType() == FragmentType.BackType.PASS) {
				FragmentManager.BackStackEntry backEntry = _fragmentManager.getBackStackEntryAt(_fragmentManager.getBackStackEntryCount() - 2);
				_fragmentManager.popBackStack(backEntry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

				// false marks the path that removed two entries; the plain pop below returns true.
				return false;
			}
		}

		// Reached with one or no entries, or when the top type is not PASS. Like commit, the pop
		// is asynchronous.
		_fragmentManager.popBackStack();

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before initialize and before any subclass sets its content, because a window
		// feature must be requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		initialize();
		JoypleLogger.v(TAG + "%s", "onCreate, bundle:" + savedInstanceState);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		JoypleLogger.v("%s" + "onAttachFragment", TAG);
	}

	@Override
	protected void onStart() {
		super.onStart();
		JoypleLogger.v("%s" + "onStart", TAG);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		JoypleLogger.v("%s" + "onRestart", TAG);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		JoypleLogger.v(TAG + "%s", "onRestoreInstanceState:" + savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
		super.onActivityResult(requestCode, resultCode, intentData);

		JoypleLogger.v("%sonActivityResult, requestCode:%d resultCode:%d intentData:%s", TAG, requestCode, resultCode, (null == intentData) ? "NULL" : intentData.toString());
	}

	@Override
	protected void onResume() {
		super.onResume();
		JoypleLogger.v("%s" + "onResume", TAG);
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		JoypleLogger.v("%s" + "onResumeFragments", TAG);
	}

	@Override
	public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {

		super.startActivityFromFragment(fragment, intent, requestCode);

		JoypleLogger.v("%s" + "startActivityFromFragment", TAG);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		JoypleLogger.v("%s" + "onBackPressed", TAG);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JoypleLogger.v("%s" + "onPause", TAG);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		JoypleLogger.v("%s" + "onSaveInstanceState:%s", TAG, outState);
	}

	@Override
	protected void onStop() {
		super.onStop();

		JoypleLogger.v("%s" + "onStop", TAG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		JoypleLogger.v("%s" + "onDestroy", TAG);
	}
}
