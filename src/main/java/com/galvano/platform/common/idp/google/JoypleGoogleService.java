/*
 * Lazy singleton wrapping an optional Google module. init creates the module by reflection and
 * keeps it in _googleHelper only after the module's own init reports success, so a failed init
 * leaves the service uninitialized and the next call tries again. Methods with a callback go
 * through ready, which runs init (success at once when already initialized) and then the action.
 * The getters, expires and submitScore skip init and only check the field.
 */
package com.galvano.platform.common.idp.google;

import android.app.Activity;

import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Forwards to the Google implementation loaded by reflection, as JoypleFacebookService does for
 * Facebook. Calls that take a callback run init first; until init succeeds the others do nothing
 * or return "" / false.
 */
public class JoypleGoogleService {
	/**
	 * Must name a class that implements IGoogleHelper and has a public no-argument constructor;
	 * otherwise init reports the not-found failure.
	 */
	private static final String GOOGLE_HELPER_PATH = "com.galvano.platform.idp.google.GoogleImpl";
	private static final String TAG = JoypleUtil.GetClassTagName(JoypleGoogleService.class);

	private IGoogleHelper _googleHelper;
	/**
	 * Read only when the module is first initialized; changing it after a successful init does not
	 * affect the helper already kept.
	 */
	private boolean _ignoreGoogleUpdate = false;

	public static JoypleGoogleService getInstance() {
		return JoypleGoogleHolder.instance;
	}

	private static final class JoypleGoogleHolder {
		public static final JoypleGoogleService instance = new JoypleGoogleService();
	}

	private JoypleGoogleService() { }

	public void setIgnoreGoogleUpdate(boolean ignore) {
		_ignoreGoogleUpdate = ignore;
	}

	public void init(Activity activity, final JoypleResultCallback<Void> callback) {
		// Already initialized: success is reported at once and the module's init is not run again.
		if(checkGoogleInit()) {
			callback.onResult(JoypleResult.getSuccessResult());
			return;
		}

		final IGoogleHelper helper;
		try {
			// Any failure here (class absent, no such constructor, constructor threw, wrong type
			// for the cast) is caught below and reported as not found.
			helper = (IGoogleHelper)Class.forName(GOOGLE_HELPER_PATH).getConstructor().newInstance();
		} catch (Exception e) {
			JoypleLogger.d(TAG + "Not Found JoypleGoogle.jar!");
			callback.onResult(JoypleResult.getFailResult(-515, "Not Found JoypleGoogle.jar!"));
			return;
		}
		helper.init(activity, _ignoreGoogleUpdate, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				if(result.isSuccess()) {
					// Kept only on success; on failure this helper is dropped, and the next call
					// repeats the whole load.
					_googleHelper = helper;
				}
				// The module's result, success or failure, goes to the caller unchanged.
				callback.onResult(result);
			}
		});
	}

	public void googleAutoLogin(final Activity activity, final JoypleResultCallback<Void> callback) {
		// The same callback serves both stages: it receives the init failure, or after success the
		// login result.
		ready(activity, callback, new Runnable() { public void run() { _googleHelper.googleAutoLogin(activity, callback); } });
	}

	public void goolgeLogin(final Activity activity, final JoypleResultCallback<Void> callback) {
		ready(activity, callback, new Runnable() { public void run() { _googleHelper.goolgeLogIn(activity, callback); } });
	}

	public void expires() {
		// Does not trigger init; until init has succeeded this call does nothing.
		if(!checkGoogleInit()) return;

		_googleHelper.expires();
	}

	public String getIdToken() {
		// Returns "" rather than null while the module is not loaded.
		if(!checkGoogleInit()) return "";

		return _googleHelper.getIdToken();
	}

	public String getUserId() {
		if(!checkGoogleInit()) return "";

		return _googleHelper.getUserId();
	}

	public boolean isPlayGmaeLoginIn() {
		if(!checkGoogleInit()) return false;

		return _googleHelper.isPlayGmaeLoginIn();
	}

	public void playGameLogIn(final Activity activity, final JoypleResultCallback<Void> callback) {
		ready(activity, callback, new Runnable() { public void run() { _googleHelper.playGameLogIn(activity, callback); } });
	}

	public void playGameAutoLogin(final Activity activity, final JoypleResultCallback<Void> callback) {
		ready(activity, callback, new Runnable() { public void run() { _googleHelper.playGameAutoLogin(activity, callback); } });
	}

	/**
	 * activity is used only for init; the module's logout takes only the callback.
	 */
	public void playGameLogOut(Activity activity, final JoypleResultCallback<Void> callback) {
		ready(activity, callback, new Runnable() { public void run() { _googleHelper.playGameLogOut(callback); } });
	}

	public void showAchievements(final Activity activity, final JoypleResultCallback<Void> callback) {
		ready(activity, callback, new Runnable() { public void run() { _googleHelper.showAchievements(activity, callback); } });
	}

	public void reportProgress(final Activity activity, final String achievementId, final double percent, final JoypleResultCallback<Void> callback) {
		ready(activity, callback, new Runnable() { public void run() { _googleHelper.reportProgress(activity, achievementId, percent, callback); } });
	}

	public void showLeaderBoardById(final Activity activity, final String leaderBoardId, final JoypleResultCallback<Void> callback) {
		ready(activity, callback, new Runnable() { public void run() { _googleHelper.showLeaderBoardById(activity, leaderBoardId, callback); } });
	}

	public void submitScore(Activity activity, long score, String leaderBoardId) {
		// There is no callback here, so a call before init is dropped without notice instead of
		// triggering init.
		if(!checkGoogleInit()) return;

		_googleHelper.submitScore(activity, score, leaderBoardId);
	}

	public void videoRecording(final Activity activity, final JoypleResultCallback<Void> callback) {
		ready(activity, callback, new Runnable() { public void run() { _googleHelper.videoRecording(activity, callback); } });
	}

	/** Runs next once init has succeeded; an init failure goes to callback. */
	private void ready(Activity activity, final JoypleResultCallback<Void> callback, final Runnable next) {
		// next runs inside the init callback, so on an uninitialized service it runs only after
		// the module's init finishes, on the thread that reports it.
		init(activity, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				if(!result.isSuccess()) {
					callback.onResult(result);
					return;
				}
				next.run();
			}
		});
	}

	private boolean checkGoogleInit() {
		// The only initialization marker; it is set only on init's success path.
		return _googleHelper != null;
	}
}
