/*
 * Gives access to Google sign-in and Play Games features once the Google library and Play services
 * are confirmed present. init checks that the library exists and that Play services is available.
 * If the problem can be resolved, it shows Google's error dialog unless ignoreUpdate is set, and
 * any dismissal of that dialog reports failure. Only when Play services is available does it
 * create a GoogleSignService and a GooglePlayGameService, once per instance, and report success.
 * Every other method forwards to one or both services; before a successful init they do nothing,
 * the callback is never called, and the getters return "" or false.
 */
package com.galvano.platform.idp.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.idp.google.IGoogleHelper;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.ApplicationUtils;
import com.galvano.platform.common.utils.JoypleUtil;

public class GoogleImpl implements IGoogleHelper {
    private static String		TAG = JoypleUtil.GetClassTagName(GoogleImpl.class);
    /**
     * Passed to the error dialog, so a resolution flow started from it reports back to the
     * activity with this request code.
     */
    private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 3001;
    /**
     * Both services stay null until init finds Play services available.
     */
    private GoogleSignService mGoogleSignService = null;
    private GooglePlayGameService mGooglePlayGameService = null;

    @Override
    public void init(final Activity activity, final boolean ignoreUpdate, final JoypleResultCallback<Void> callback){
        // Without the Google library nothing is checked or created, and init fails at once.
        if ( ApplicationUtils.existsGoogleLib() == false ) {
            callback.onResult(JoypleResult.getFailResult(-500, "Not Find Google library..."));
        }
        else {
			final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
			if (resultCode != ConnectionResult.SUCCESS ) {
                // A user-resolvable code, such as Play services needing an update, can be handled
                // through Google's dialog; any other code means the device cannot be helped.
                if( GoogleApiAvailability.getInstance().isUserResolvableError(resultCode) ) {

                    if( ignoreUpdate ) {
                        // With ignoreUpdate set, init fails without prompting, and the services
                        // stay uncreated.
                        callback.onResult(JoypleResult.getFailResult(-500, "Ignore Google Update"));
                    }
                    else {
                        // The dialog is built and shown through runOnUiThread, so init may be
                        // called from any thread.
                        activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On this path init never reports success: closing the dialog for any
                            // reason, even after the user acts on it, sends the failure below, so
                            // callers must call init again afterwards.
                            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, REQUEST_CODE_RECOVER_PLAY_SERVICES);
                            // If Google Play services is canceled or fail
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    JoypleLogger.d(TAG + "isGooglePlayServicesAvailable false ");
                                    callback.onResult(JoypleResult.getFailResult(-500, "Google Play Services must be installed"));
                                }
                            });
                            dialog.show();
                        }
                    });
                    }

                }
                else {
                    // Unresolvable codes show a long toast and then fail.
                    Toast.makeText(activity, "This device does not support Google Play services.", Toast.LENGTH_LONG).show();
                    callback.onResult(JoypleResult.getFailResult(-500, "This device does not support Google Play services."));
                }
			}
			else {
			    // The null checks keep existing services when init runs again, so only the first
			    // successful init creates and initializes them.
			    if(mGoogleSignService==null) {
                    mGoogleSignService = new GoogleSignService();
                    mGoogleSignService.init();
                }

				if(mGooglePlayGameService==null) {
                    mGooglePlayGameService = new GooglePlayGameService();
                    mGooglePlayGameService.init(activity);
                }

				callback.onResult(JoypleResult.getSuccessResult());
			}
        }
    }

    @Override
    public void googleAutoLogin(Activity activity, JoypleResultCallback<Void> callback) {
        // When init has not succeeded the call is skipped and the callback is never invoked, as in
        // the other forwarding methods below.
        if(mGoogleSignService!=null) {
            mGoogleSignService.autoLogin(activity, callback);
        }
    }

    @Override
    public void playGameAutoLogin(Activity activity, JoypleResultCallback<Void> callback) {
        if(mGooglePlayGameService!=null) {
            mGooglePlayGameService.autoLogin(activity, callback);
        }
    }

    @Override
    public void goolgeLogIn(Activity activity, JoypleResultCallback<Void> callback) {
        if(mGoogleSignService!=null) {
            mGoogleSignService.logIn(activity, callback);
        }
    }
    @Override
    public void expires(){
        if(mGoogleSignService!=null) {
            mGoogleSignService.logOut();
        }

        if(mGooglePlayGameService!=null) {
            // The Play Games logout gets a null callback, because expires reports no result.
            mGooglePlayGameService.logOut(null);
        }
    }

    @Override
    public String getUserId(){
        // Returns "" until a sign-in service exists; after that, whatever that service returns.
        String result = "";
        if(mGoogleSignService!=null) {
            result = mGoogleSignService.getUserId();
        }
        return result;
    }

    @Override
    public String getIdToken(){
        String result = "";
        if(mGoogleSignService!=null) {
            result = mGoogleSignService.getIdToken();
        }
        return result;
    }

    @Override
    public boolean isPlayGmaeLoginIn(){
        // False when Play Games was never set up, so it can mean either "not set up" or "not
        // signed in".
        boolean result = false;
        if(mGooglePlayGameService!=null) {
            result = mGooglePlayGameService.isSignedIn();
        }
        return result;
    }

    @Override
    public void playGameLogIn(Activity activity, JoypleResultCallback<Void> callback){
        if(mGooglePlayGameService!=null) {
            mGooglePlayGameService.logIn(activity, callback);
        }
    }

    @Override
    public void playGameLogOut(JoypleResultCallback<Void> callback){
        if(mGooglePlayGameService!=null) {
            mGooglePlayGameService.logOut(callback);
        }
    }

    @Override
    public void showAchievements(Activity activity, JoypleResultCallback<Void> callback){
        if(mGooglePlayGameService!=null) {
            mGooglePlayGameService.showAchievements(activity, callback);
        }
    }

    @Override
    public void reportProgress(Activity activity, String achievementId, double percent, JoypleResultCallback<Void> callback){
        if(mGooglePlayGameService!=null) {
            mGooglePlayGameService.reportProgress(activity, achievementId, percent, callback);
        }
    }

    @Override
    public void showLeaderBoardById(Activity activity, String leaderBoardId, JoypleResultCallback<Void> callback){
        if(mGooglePlayGameService!=null) {
            mGooglePlayGameService.showLeaderBoardById(activity, leaderBoardId, callback);
        }
    }

    @Override
    public void submitScore(Activity activity, long value, String leaderboardId){
        if(mGooglePlayGameService!=null) {
            mGooglePlayGameService.submitScore(activity, value, leaderboardId);
        }
    }

    @Override
    public void videoRecording(Activity activity, JoypleResultCallback<Void> callback) {
        if(mGooglePlayGameService!=null) {
            mGooglePlayGameService.videoRecording(activity, callback);
        }
    }
}
