/*
 * Singleton front for the Google Play Games functions of JoypleGoogleService: sign-in status,
 * login, auto login, logout, achievements, leaderboards and video recording. Each method forwards
 * its arguments to the shared JoypleGoogleService instance, and only autoLogin adds a step before
 * the forward. The instance is created lazily by the holder class, and the private constructor
 * allows no other instance.
 */
package com.galvano.platform.account.core;

import android.app.Activity;

import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.idp.google.JoypleGoogleService;

public class JoypleGooglePlayGame
{
    public static JoypleGooglePlayGame getInstance() {
        return JoypleGooglePlayGame.JoypleGooglePlayGameHolder.instance;
    }

    private static final class JoypleGooglePlayGameHolder {
        public static final JoypleGooglePlayGame instance = new JoypleGooglePlayGame();
    }

    private JoypleGooglePlayGame()
    {
    }

    /**
     * Reads the sign-in status from the service; nothing is cached in this class.
     */
    public boolean isPlayGmaeLoginIn()
    {
        return JoypleGoogleService.getInstance().isPlayGmaeLoginIn();
    }

    public void logIn(Activity activity, JoypleResultCallback<Void> callback)
    {
        JoypleGoogleService.getInstance().playGameLogIn(activity,callback);
    }

    public void autoLogin(Activity activity, JoypleResultCallback<Void> callback)
    {
        // The flag is set before every auto login, and nothing in this class clears it afterward.
        JoypleGoogleService.getInstance().setIgnoreGoogleUpdate(true);
        JoypleGoogleService.getInstance().playGameAutoLogin(activity,callback);
    }

    public void logOut(Activity activity, JoypleResultCallback<Void> callback)
    {
        JoypleGoogleService.getInstance().playGameLogOut(activity,callback);
    }

    public void showAchievements(Activity activity, JoypleResultCallback<Void> callback)
    {
        JoypleGoogleService.getInstance().showAchievements(activity,callback);
    }

    /**
     * The percent value is passed through unchanged; this method does no range check of its own.
     */
    public void reportProgress(Activity activity, String achievementId, double percent, JoypleResultCallback<Void> callback)
    {
        JoypleGoogleService.getInstance().reportProgress(activity,achievementId,percent,callback);
    }

    public void showLeaderBoardById(Activity activity, String leaderBoardId, JoypleResultCallback<Void> callback)
    {
        JoypleGoogleService.getInstance().showLeaderBoardById(activity,leaderBoardId,callback);
    }

    /**
     * Unlike the other calls, this takes no callback, so the caller gets no result for the
     * submitted score.
     */
    public void submitScore(Activity activity, long score, String leaderBoardId)
    {
        JoypleGoogleService.getInstance().submitScore(activity,score,leaderBoardId);
    }

    public void videoRecording(Activity activity, JoypleResultCallback<Void> callback)
    {
        JoypleGoogleService.getInstance().videoRecording(activity,callback);
    }
}
