/*
 * Base for fragments whose host activity is both a JoypleActivity and a FragmentAware. onCreate
 * retains the instance and calls initialize, which caches the activity and resources and reports
 * the fragment's start to the host. onAttach repoints those cached references after a
 * configuration change. Subclasses set layoutId, and optionally titleRes, before onCreateView
 * inflates the layout, and they send finish, back and main-view visibility through the host. The
 * other lifecycle overrides only log.
 */
package com.galvano.platform.account.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

public class BaseFragment extends Fragment {
	private static String TAG = JoypleUtil.GetClassTagName(BaseFragment.class);

	protected FragmentType fragmentType;
	protected JoypleActivity joypleActivity;
	protected Activity activity;
	protected FragmentAware fragmentAware;
	protected Resources res;
	/**
	 * Layout resource that subclasses must set before onCreateView runs: 0 makes it throw, -1
	 * returns no view, and any other value is inflated.
	 */
	protected int layoutId;
	protected View rootView;
	protected int titleRes;

	/**
	 * The host activity must implement both JoypleActivity and FragmentAware, or the casts throw
	 * ClassCastException. Activity and res values that are already set are kept, while
	 * fragmentOnStart is reported on every call.
	 */
	protected void initialize() {
		if (activity == null) {
			activity = getActivity();
		}

		joypleActivity = (JoypleActivity) activity;

		fragmentAware = (FragmentAware) activity;
		fragmentAware.fragmentOnStart(this);

		if (res == null) {
			res = getResources();
		}
	}

	protected void switchFragment(BaseFragment from, BaseFragment to) {

	}

	public void setFragmentType(FragmentType type) {
		fragmentType = type;
	}

	public FragmentType getFragmentType() {
		return fragmentType;
	}

	public int getTitleRes() {
		return titleRes;
	}

	/**
	 * These three helpers use the host cached by initialize, so they work only after onCreate has
	 * run.
	 */
	protected void finish() {
		fragmentAware.fragmentFinish(this);
	}

	protected void back() {
		fragmentAware.fragmentPushBack();
	}

	protected void setMainVisibility(int visibility) {
		fragmentAware.setMainVisibility(visibility);
	}

	protected void hideSoftKeyboard(View view) {
		// Uses the activity cached in initialize, so it needs onCreate to have run first.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	protected void showSoftkeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.showSoftInput(view, 0);
	}

	/**
	 * Logs the error code and type carried by the exception. It then shows an error dialog for
	 * that code, unless the code is one of the two listed in the switch.
	 */
	protected void finishLoginActivityByLoginError(final JoypleException e) {
		final int errorCode = e.getAPIError().getErrorCode();
		final String errorType = e.getAPIError().getErrorType();

		JoypleLogger.e(e, "%s finishLoginActivityByLoginError ACCESS_FAILED: errorCode:%d, errorType:%s", TAG,
				errorCode, errorType);

		switch (errorCode) {
		// For these two codes only the log entry above is written, and no dialog appears.
		case ~511:
			break;
		case ~512:
			break;
		default:
			// The dialog is built and shown on the UI thread, so this method may be called from
			// another thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AsyncErrorDialog(getActivity()).show(errorCode);
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// configChanged 발생시 onDestroy 콜백을 받지 않는다. change 발생시에도 저장하고자 setRetainInstance(true) 설정
		setRetainInstance(true);

		// Runs after super.onCreate so getActivity() and getResources() are available. With a
		// retained instance, onCreate is not called again on a configuration change, so initialize
		// does not rerun; onAttach points the fields at the new activity instead.
		initialize();
		JoypleLogger.v("%s" + "onCreate", TAG);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A retained instance is attached again to the activity created after a configuration
		// change; drop the destroyed one.
		if (fragmentAware != null) {
			activity = getActivity();
			joypleActivity = (JoypleActivity) activity;
			fragmentAware = (FragmentAware) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layoutId cases are checked in this order, so a subclass that never sets layoutId
		// fails here instead of producing an empty fragment.
		if (layoutId == 0) {
			throw new JoypleRuntimeException("BaseFragment's layout resource not exists.");
		}

		if (-1 == layoutId) {
			Log.d(TAG, "Galvano.getStaticContext() is null");
			rootView = null;
		} else {
			// attachToRoot is false because the fragment manager adds the returned view to the
			// container itself; passing the container still applies its layout params.
			rootView = inflater.inflate(layoutId, container, false);
		}

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		JoypleLogger.v("%s" + "onViewCreated", TAG);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		JoypleLogger.v(TAG + "%s", "onActivityCreated:saveInstanceState:" + savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		JoypleLogger.v("%s" + "onStart", TAG);
	}

	@Override
	public void onResume() {
		super.onResume();
		JoypleLogger.v("%s" + "onResume", TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		JoypleLogger.v("%s" + "onPause", TAG);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		JoypleLogger.v(TAG + "%s", "onSaveInstanceState:" + outState);
	}

	@Override
	public void onStop() {
		super.onStop();
		JoypleLogger.v("%s" + "onStop", TAG);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		JoypleLogger.v("%s" + "onDestroyView", TAG);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		JoypleLogger.v("%s" + "onDestroy", TAG);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		JoypleLogger.v("%s" + "onDetach", TAG);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
