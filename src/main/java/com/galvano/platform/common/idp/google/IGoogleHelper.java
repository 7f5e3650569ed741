/*
 * Contract that JoypleGoogleService calls on the Google module it creates by reflection through a
 * no-argument constructor. init must succeed first: the service keeps the instance only then and
 * routes every other call through it. Results come back through JoypleResultCallback, except for
 * the getters and submitScore, which return directly or report nothing.
 */
package com.galvano.platform.common.idp.google;

import android.app.Activity;

import com.galvano.platform.common.JoypleResultCallback;

/**
 * What JoypleGoogleService needs from the Google implementation it loads by name.
 */
public interface IGoogleHelper {
    /**
     * ignoreUpdate is the value set through JoypleGoogleService.setIgnoreGoogleUpdate.
     */
    void init(Activity activity, boolean ignoreUpdate, JoypleResultCallback<Void> callback);

    void googleAutoLogin(Activity activity, JoypleResultCallback<Void> callback);

    void playGameAutoLogin(Activity activity, JoypleResultCallback<Void> callback);

    void goolgeLogIn(Activity activity, JoypleResultCallback<Void> callback);

    void expires();

    String getUserId();

    String getIdToken();

    boolean isPlayGmaeLoginIn();

    void playGameLogIn(Activity activity, JoypleResultCallback<Void> callback);

    void playGameLogOut(JoypleResultCallback<Void> callback);

    void showAchievements(Activity activity, JoypleResultCallback<Void> callback);

    void reportProgress(Activity activity, String achievementId, double percent, JoypleResultCallback<Void> callback);

    void showLeaderBoardById(Activity activity, String leaderBoardId, JoypleResultCallback<Void> callback);

    void submitScore(Activity activity, long value, String leaderboardId);

    void videoRecording(Activity activity, JoypleResultCallback<Void> callback);
}
