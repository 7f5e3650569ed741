/*
 * Static bridge from Unity to the JoypleGooglePlayGame singleton for sign-in, sign-out,
 * leaderboards, achievements, score and progress reporting, and video recording. Every call gets
 * its activity from the inherited getActivity(). IsAuthenticated answers at once, and ReportScore
 * sends no reply at all. Every other call answers asynchronously, keyed by the caller's callbackID
 * and a fixed method label.
 */
package com.galvano.platform.unity.plugin;

import com.galvano.platform.account.core.JoypleGooglePlayGame;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.unity.UnityCommon;
import com.galvano.platform.unity.UnitySendObject;

/**
 * Extends UnityCommon for getActivity(). All async results are routed through
 * SendPlayGameUnityMessage.
 */
public class PlayGamePlugin extends UnityCommon {
    /**
     * Log prefix for this class; also attached to each reply as its log tag.
     */
    private static final String TAG = JoypleUtil.GetClassTagName(PlayGamePlugin.class);

    /**
     * Returns the singleton's login state directly, without a callback or a reply to Unity.
     */
    public static boolean IsAuthenticated() {
        JoypleLogger.v(TAG + "IsAuthenticated ( )");
        return JoypleGooglePlayGame.getInstance().isPlayGmaeLoginIn();
    }

    public static void SignIn(final String callbackID) {
        JoypleLogger.v(TAG + "SignIn ( callbackId : %s )", callbackID);
        JoypleGooglePlayGame.getInstance().logIn(getActivity(), new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                SendPlayGameUnityMessage(callbackID, "SignIn(callbackID)", result);
            }
        });
    }

    public static void SignOut(final String callbackID) {
        JoypleLogger.v(TAG + "SignOut ( callbackId : %s )", callbackID);
        JoypleGooglePlayGame.getInstance().logOut(getActivity(), new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                SendPlayGameUnityMessage(callbackID, "SignOut(callbackID)", result);
            }
        });
    }

    public static void ShowLeaderboardByUI(final String callbackID, String leaderboardId) {
        JoypleLogger.v(TAG + "ShowLeaderboardByUI ( callbackId : %s, leaderboardId : %s )", callbackID, leaderboardId);
        JoypleGooglePlayGame.getInstance().showLeaderBoardById(getActivity(), leaderboardId, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                SendPlayGameUnityMessage(callbackID, "ShowLeaderboardUI(callbackID, leaderboardId)", result);
            }
        });
    }

    public static void ShowAchievementsByUI(final String callbackID) {
        JoypleLogger.v(TAG + "ShowAchievementsByUI ( callbackId : %s )", callbackID);
        JoypleGooglePlayGame.getInstance().showAchievements(getActivity(), new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                SendPlayGameUnityMessage(callbackID, "ShowAchievementsUI(callbackID)", result);
            }
        });
    }


    public static void ReportProgress(final String callbackID, String achId, String progress) {
        // The progress string is parsed before anything else, e.g. "25" becomes 25.0. A
        // non-numeric string throws NumberFormatException and null throws NullPointerException to
        // the caller, so in those cases nothing is logged and no reply is sent.
        double step = Double.valueOf(progress);
        JoypleLogger.v(TAG + "ReportProgress ( callbackId : %s, achId : %s, progress : %f )", callbackID, achId, step);
        JoypleGooglePlayGame.getInstance().reportProgress(getActivity(), achId, step, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                SendPlayGameUnityMessage(callbackID, "ReportProgress(callbackID, achId, step)", result);
            }
        });
    }

    /**
     * Submits the score without a callback, so no reply goes back; callbackId appears only in the
     * log line.
     */
    public static void ReportScore(String callbackId, long score, String leaderBoardId) {
        JoypleLogger.v(TAG + "ReportScore ( callbackId : %s, score : %d, leaderBoardId : %s )", callbackId, score, leaderBoardId);
        JoypleGooglePlayGame.getInstance().submitScore(getActivity(), score, leaderBoardId);
    }

    public static void VideoRecording(final String callbackID) {
        JoypleLogger.v(TAG + "VideoRecording ( callbackId : %s )", callbackID);
        JoypleGooglePlayGame.getInstance().videoRecording(getActivity(), new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                SendPlayGameUnityMessage(callbackID, "VideoRecording(callbackID)", result);
            }
        });
    }

    /**
     * Builds the single reply shape for the async Play Games calls: code 1 with no error fields on
     * success, otherwise code 0 plus the result's error code and message. The method label lets
     * the receiver tell which call answered.
     */
    private static void SendPlayGameUnityMessage(String callbackID, String methodName, JoypleResult<Void> result) {
        int responseCode = 0;
        if (result.isSuccess()) {
            responseCode = 1;
        }

        UnitySendObject.Builder unitySendObjectBuilder = new UnitySendObject.Builder(callbackID, responseCode);
        unitySendObjectBuilder.methodName(methodName);
        unitySendObjectBuilder.logTag(TAG);
        if (!result.isSuccess()) {
            unitySendObjectBuilder.errorCode(result.getErrorCode());
            unitySendObjectBuilder.errorMessage(result.getErrorMessage());
        }

        unitySendObjectBuilder.build().SendUnityMessage();
    }
}
