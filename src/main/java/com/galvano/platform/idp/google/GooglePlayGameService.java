/*
 * Signs a player in to Google Play Games and opens its achievement, leaderboard and video-capture
 * screens, reporting every outcome through a JoypleResultCallback. autoLogin and logIn use the
 * client that init creates, so init must run before them. Both feed a sign-in task into
 * handleGoogleSignInAccount, which stores the account and saves a preference flag that later
 * autoLogin calls check before trying a silent sign-in. Each screen method checks isSignedIn, gets
 * an Intent from a Games client and launches it through ActivityResultHelper, mapping the activity
 * result to success, -501 for cancel or -500. Result code 10001 from any of these screens gives
 * -520 and calls logOut.
 */
package com.galvano.platform.idp.google;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.galvano.platform.common.ActivityResultHelper;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.Map;

public class GooglePlayGameService {
    private static String TAG = JoypleUtil.GetClassTagName(GooglePlayGameService.class);
    /**
     * Request codes for activities launched through ActivityResultHelper, kept distinct from each
     * other and from the 9001 that GoogleSignService in this package uses.
     */
    private final static int REQUEST_CODE_GOOGLE_PLAYGAME_ID_TOKEN = 9002;
    private final static int REQUEST_CODE_GOOGLE_PLAYGAME_ACHIEVEMENT = 9003;
    private final static int REQUEST_CODE_GOOGLE_PLAYGAME_LEADERBOARD = 9004;
    private final static int REQUEST_CODE_GOOGLE_PLAYGAME_RECORDING = 9005;

    private GoogleSignInClient mPlayGameSignInClient;
    private Player mPlayer;
    /**
     * Set by a successful sign-in and cleared by init and logOut; isSignedIn, getUserId,
     * getIdToken and every Games client call in this class read it.
     */
    private GoogleSignInAccount mGoogleAccount;

    /**
     * Builds the client only once, using the default games sign-in options, and reuses it
     * afterwards. Every call clears the cached account and player, so isSignedIn returns false
     * until the next sign-in completes.
     */
    public void init(Activity activity) {
        if (mPlayGameSignInClient == null) {
            mPlayGameSignInClient = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        }
        mGoogleAccount = null;
        mPlayer = null;
    }

    /**
     * A silent sign-in is tried only while the preference flag saved by a successful sign-in is
     * still set; logOut clears it, after which this reports -500 without calling the client.
     */
    public void autoLogin(Activity activity , JoypleResultCallback<Void> result) {
        if(!JoypleSharedPreferenceManager.getAllowedPlayGames(activity)) {
            result.onResult(JoypleResult.getFailResult(-500, "Google Play Game service does not allow automatic login! "));
            return;
        }

        // The task completes asynchronously, and both success and failure go to
        // handleGoogleSignInAccount, which unpacks the task.
        mPlayGameSignInClient.silentSignIn().addOnCompleteListener(
            new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    handleGoogleSignInAccount(activity, task, result);
                }
            }
        );
    }

    /**
     * resultCode is ignored here. The outcome is read from the returned Intent, so a cancel shows
     * up as an ApiException status inside handleGoogleSignInAccount.
     */
    public void logIn(final Activity activity, final JoypleResultCallback<Void> result) {
        ActivityResultHelper.startActivityForResult(activity, REQUEST_CODE_GOOGLE_PLAYGAME_ID_TOKEN, mPlayGameSignInClient.getSignInIntent(), new ActivityResultHelper.ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                handleGoogleSignInAccount(activity, GoogleSignIn.getSignedInAccountFromIntent(data), result);
            }
        });
    }

    /**
     * getResult(ApiException.class) either returns the account or throws the ApiException that
     * holds the failure status, so every success step below runs only for a real account.
     */
    private void handleGoogleSignInAccount(Activity activity, Task<GoogleSignInAccount> completedTask, JoypleResultCallback<Void> result) {
        try {
            JoypleLogger.d(TAG + "Google Play Game SignIn Success!!");
            mGoogleAccount = completedTask.getResult(ApiException.class);
            // Attaches Play Games popups, such as achievement toasts, to this activity's window.
            Games.getGamesClient(activity, mGoogleAccount).setViewForPopups(activity.getWindow().getDecorView());
            // The player is fetched in the background and not awaited, so the success result below
            // can reach the caller before mPlayer is set.
            Games.getPlayersClient(activity, mGoogleAccount).getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>() {
                @Override
                public void onSuccess(Player player) {
                    mPlayer = player;
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                }
            });
            // Saving this flag lets autoLogin attempt a silent sign-in on later launches.
            JoypleSharedPreferenceManager.setAllowedPlayGames(activity, true);

            if (result != null) {
                result.onResult(JoypleResult.getSuccessResult());
            }
        } catch (ApiException e) {
            int joypleErrorCode = -500;
            String msg = "Google Play Game Auth Error (" + e.getStatusCode() + ")";

            JoypleLogger.d(TAG + "Google Play Game SignInResult : failed code = " + e.getStatusCode());

            // Cancellation gets its own code. For example, status SIGN_IN_CANCELLED gives -501
            // "User canceled log in.", while any other status such as 7 gives -500 "Google Play
            // Game Auth Error (7)".
            if (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                joypleErrorCode = -501;
                msg = "User canceled log in.";
            }

            result.onResult(JoypleResult.getFailResult(joypleErrorCode, msg));
        }
    }

    /**
     * Uses the main context from GameInfoManager, so no Activity is needed. signOut is started but
     * not awaited; the local account is cleared at once, so isSignedIn is false before the
     * sign-out finishes.
     */
    public void logOut(JoypleResultCallback<Void> result) {
        JoypleSharedPreferenceManager.setAllowedPlayGames(GameInfoManager.GetInstance().GetMainContext(), false);

        if (mPlayGameSignInClient != null) {
            mPlayGameSignInClient.signOut();
        }

        mGoogleAccount = null;

        if (result != null) {
            result.onResult(JoypleResult.getSuccessResult());
        }
    }

    /**
     * Checks only the cached account and makes no live call to Play Games.
     */
    public boolean isSignedIn() {
        return mGoogleAccount != null;
    }

    /**
     * Getting the achievements Intent is asynchronous. If it cannot be obtained, the caller gets
     * -500 with the exception message; results from the screen itself are mapped in
     * onActivityResult.
     */
    public void showAchievements(final Activity activity, final JoypleResultCallback<Void> result) {
        JoypleLogger.d(TAG + "showAchievements()");
        if (!isSignedIn()) {
            result.onResult(JoypleResult.getFailResult(-500, "NOT_SIGNED_IN_GOOGLE_PLAY_GAME_SERVICE"));
            return;
        }

        try {
            Games.getAchievementsClient(activity, mGoogleAccount).getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                @Override
                public void onSuccess(Intent intent) {
                    ActivityResultHelper.startActivityForResult(activity, REQUEST_CODE_GOOGLE_PLAYGAME_ACHIEVEMENT, intent, new ActivityResultHelper.ActivityResultListener() {
                        @Override
                        public void onActivityResult(int resultCode, Intent data) {
                            // resultCode is matched against Activity result constants. RESULT_OK
                            // succeeds, RESULT_CANCELED maps to -501, and 10001 maps to -520 and
                            // also signs out locally. Any other value gives -500.
                            if (resultCode == Activity.RESULT_OK) {
                                result.onResult(JoypleResult.getSuccessResult());
                            } else {
                                int joypleErrorCode = -500;
                                String msg = "Google Play Game showAchievements Error (" + resultCode + ")";
                                if (resultCode == Activity.RESULT_CANCELED) {
                                    joypleErrorCode = -501;
                                }
                                if (resultCode == 10001) {
                                    joypleErrorCode = -520;
                                    logOut(null);
                                }

                                result.onResult(JoypleResult.getFailResult(joypleErrorCode, msg));
                            }
                        }
                    });
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    JoypleLogger.d(TAG + "Failed : " + e.getMessage());
                    result.onResult(JoypleResult.getFailResult(-500, e.getMessage()));
                }
            });
        } catch (Exception e) {
            // An exception thrown synchronously while building the request is only printed, and
            // result is not called on this path.
            e.printStackTrace();
        }
    }

    /**
     * pValue is a percentage that setAchievementValue reads on a 0 to 100 scale. All achievements
     * are loaded with forceReload false, so cached data may be used, and indexed by id before the
     * matching one is applied.
     */
    public void reportProgress(final Activity activity, final String achId, final double pValue, final JoypleResultCallback<Void> result) {
        JoypleLogger.d(TAG + "reportProgress() achId = %s, pValue = %.2f", achId, pValue);

        if (!isSignedIn()) {
            result.onResult(JoypleResult.getFailResult(-500, "NOT_SIGNED_IN_GOOGLE_PLAY_GAME_SERVICE"));
            return;
        }

        Games.getAchievementsClient(activity, mGoogleAccount).load(false).addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
            @Override
            public void onSuccess(AnnotatedData<AchievementBuffer> annotatedData) {
                // Keyed by achievement id; if an id repeated, the entry loaded last would win.
                Map<String, Achievement> achievementsById = new HashMap<>();
                for (Achievement achievement : annotatedData.get()) {
                    achievementsById.put(achievement.getAchievementId(), achievement);
                }

                boolean isSet = setAchievementValue(activity, achId, pValue, achievementsById);
                // The loaded achievements are used up here, so the buffer's data is released.
                annotatedData.get().release();
                // Success means only that an unlock or setSteps request was issued; those calls
                // are not awaited.
                if (isSet) {
                    result.onResult(JoypleResult.getSuccessResult());
                } else {
                    result.onResult(JoypleResult.getFailResult(-500, "reportProgress error"));
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                JoypleLogger.d(TAG + " Failed : " + e.getMessage());
                result.onResult(JoypleResult.getFailResult(-500, e.getMessage()));
            }
        });
    }

    /**
     * Uses the same screen-result mapping as showAchievements, except that a cancel also replaces
     * the message with "User canceled".
     */
    public void showLeaderBoardById(final Activity activity, final String leaderBoardId, final JoypleResultCallback<Void> result) {
        JoypleLogger.d(TAG + "showLeaderBoardById()  leaderboard ID : %s", leaderBoardId);
        if (!isSignedIn()) {
            result.onResult(JoypleResult.getFailResult(-500, "NOT_SIGNED_IN_GOOGLE_PLAY_GAME_SERVICE"));
            return;
        }

        Task<Intent> task;

        // A null or empty id opens the list of all leaderboards, and any other value opens that
        // single leaderboard.
        if (TextUtils.isEmpty(leaderBoardId)) {
            task = Games.getLeaderboardsClient(activity, mGoogleAccount).getAllLeaderboardsIntent();
        } else {
            task = Games.getLeaderboardsClient(activity, mGoogleAccount).getLeaderboardIntent(leaderBoardId);
        }
        task.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                ActivityResultHelper.startActivityForResult(activity, REQUEST_CODE_GOOGLE_PLAYGAME_LEADERBOARD, intent, new ActivityResultHelper.ActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            result.onResult(JoypleResult.getSuccessResult());
                        } else {
                            int joypleErrorCode = -500;
                            String msg = "Google Play Game showLeaderBoardById Error (" + resultCode + ")";
                            if (resultCode == Activity.RESULT_CANCELED) {
                                joypleErrorCode = -501;
                                msg = "User canceled";
                            }
                            if (resultCode == 10001) {
                                joypleErrorCode = -520;
                                logOut(null);
                            }

                            result.onResult(JoypleResult.getFailResult(joypleErrorCode, msg));
                        }
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                JoypleLogger.d(TAG + " Failed : " + e.getMessage());
                result.onResult(JoypleResult.getFailResult(-500, e.getMessage()));
            }
        });
    }

    /**
     * Has no callback. When signed out it only logs an error, and the submission itself is not
     * awaited.
     */
    public void submitScore(Activity activity, long score, String leaderboardId) {
        JoypleLogger.d(TAG + "submitScore()  score : %d, leaderBoardID : %s", score, leaderboardId);
        if (!isSignedIn()) {
            JoypleLogger.e(TAG + "submitScore() :  NOT SIGNED IN GOOGLE PLAY GAME SERVICE");
            return;
        }

        Games.getLeaderboardsClient(activity, mGoogleAccount).submitScore(leaderboardId, score);
    }

    /**
     * Opens the Play Games video capture overlay and maps its activity result the same way as
     * showLeaderBoardById.
     */
    public void videoRecording(final Activity activity, final JoypleResultCallback<Void> result) {
        JoypleLogger.d(TAG+"videoRecording()");
        if (!isSignedIn()) {
            result.onResult(JoypleResult.getFailResult(-500, "NOT_SIGNED_IN_GOOGLE_PLAY_GAME_SERVICE_SERVICE"));
            return;
        }

        Games.getVideosClient(activity, mGoogleAccount).getCaptureOverlayIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                ActivityResultHelper.startActivityForResult(activity, REQUEST_CODE_GOOGLE_PLAYGAME_RECORDING, intent, new ActivityResultHelper.ActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            result.onResult(JoypleResult.getSuccessResult());
                        } else {
                            int joypleErrorCode = -500;
                            String msg = "Google Play Game showAchievements Error (" + resultCode + ")";
                            if (resultCode == Activity.RESULT_CANCELED) {
                                joypleErrorCode = -501;
                                msg = "User canceled";
                            }
                            if (resultCode == 10001) {
                                joypleErrorCode = -520;
                                logOut(null);
                            }

                            result.onResult(JoypleResult.getFailResult(joypleErrorCode, msg));
                        }
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    JoypleLogger.d(TAG + " Failed : " + e.getMessage());
                    result.onResult(JoypleResult.getFailResult(-500, e.getMessage()));
                }
        });
    }

    /**
     * Returns false when signed out, when the id is missing from the map, when a standard
     * achievement is below 100, or when a Games call throws. A standard achievement unlocks only
     * at progress of 100 or more. An incremental one converts the percentage to steps, so progress
     * 50 with 10 total steps sets 5 steps.
     */
    private boolean setAchievementValue(Activity activity, final String achid, final double progress, Map<String, Achievement> achievementsById) {
        JoypleLogger.d(TAG + "Achievement id = %s, progress = %.2f", achid, progress);
        if (!isSignedIn()) {
            JoypleLogger.e(TAG + "setAchievementValue() :  NOT SIGNED IN GOOGLE PLAY GAME SERVICE");
            return false;
        }

        Achievement ach = achievementsById.get(achid);

        if (ach != null) {
            JoypleLogger.d(TAG + "Achievement state " + ach.getState());
            try {
                if (ach.getType() != Achievement.TYPE_INCREMENTAL) {
                    if (progress >= 100) {
                        JoypleLogger.d(TAG + "progress " + progress + "interpreted as UNLOCK");
                        Games.getAchievementsClient(activity, mGoogleAccount).unlock(achid);
                        return true;
                    } else {
                        JoypleLogger.d(TAG + "Progress " + progress + "not enough to unlock");
                        return false;
                    }
                } else {
                    int curSteps = ach.getCurrentSteps();

                    int totalSteps = ach.getTotalSteps();
                    // Worked example: progress 99.6 with 10 total steps gives round(9.96) = 10,
                    // which the check below lowers to 9 because progress is under 100. Progress
                    // 100 keeps all 10 steps.
                    int result = (int) Math.round(progress / 100 * totalSteps);
                    // Rounding must not unlock the achievement before progress reaches 100
                    if((progress < 100) && (totalSteps == result)) {
                        JoypleLogger.d(TAG + "Achievement progress = %.2f, totalSteps = %d, result = %d", progress, totalSteps, result);
                        result = result - 1;
                    }
                    JoypleLogger.d(TAG + "Achievement curSteps = %d, totalSteps = %d, result = %d", curSteps, totalSteps, result);
                    // setSteps gives an absolute step count rather than an increment, so repeating
                    // the same report leaves the value unchanged.
                    Games.getAchievementsClient(activity, mGoogleAccount).setSteps(achid, result);
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns an empty string rather than null when no account is cached; getIdToken below does
     * the same.
     */
    public String getUserId() {
        return mGoogleAccount != null ? mGoogleAccount.getId() : "";
    }

    public String getIdToken() {
        return mGoogleAccount != null ? mGoogleAccount.getIdToken() : "";
    }

}
