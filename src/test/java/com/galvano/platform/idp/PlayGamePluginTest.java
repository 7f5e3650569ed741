/*
 * Tests PlayGamePlugin's sign-in, screens, achievements and scores against stub Play Games
 * clients. Each test first signs in through the started screen, and screen calls are finished with
 * IdpHost.answer using a chosen result code. Achievements are seeded into
 * AchievementsClient.ACHIEVEMENTS, and scores are read from LeaderboardsClient.SCORES.
 */
package com.galvano.platform.idp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galvano.platform.unity.JoypleUnityActivity;
import com.galvano.platform.unity.plugin.PlayGamePlugin;
import com.galvano.test.Host;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.achievement.Achievement;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayGamePluginTest {
    private JoypleUnityActivity unity;

    @Before
    public void signIn() throws Exception {
        unity = IdpHost.start();
        PlayGamePlugin.SignIn("in");
        // Type 0 skips the Apple step, so signIn only waits for the sign-in screen and returns its
        // result.
        IdpHost.signIn(unity, 0);
        assertEquals(1, Host.reply("in").optInt("status"));
    }

    @Test
    public void signInAuthenticatesAndSignOutEnds() {
        assertTrue(PlayGamePlugin.IsAuthenticated());
        PlayGamePlugin.SignOut("out");
        assertEquals(1, Host.reply("out").optInt("status"));
        assertFalse(PlayGamePlugin.IsAuthenticated());
    }

    @Test
    public void leaderboardScreenClosedNormallySucceeds() {
        PlayGamePlugin.ShowLeaderboardByUI("board", "board1");
        // RESULT_OK from the screen gives status 1.
        IdpHost.answer(unity, Activity.RESULT_OK);
        assertEquals(1, Host.reply("board").optInt("status"));
    }

    @Test
    public void achievementsScreenCanceledGivesMinus501() {
        PlayGamePlugin.ShowAchievementsByUI("ach");
        // RESULT_CANCELED gives -501.
        IdpHost.answer(unity, Activity.RESULT_CANCELED);
        assertEquals(-501, Host.errorCode(Host.reply("ach")));
    }

    @Test
    public void progressBelow100NeverCompletesAnIncrementalAchievement() {
        // With 10 total steps, 96 percent gives 9 steps (9.6 rounded down), so any value below 100
        // stays short of completion.
        AchievementsClient.ACHIEVEMENTS.put("steps", new Achievement("steps", 10));
        PlayGamePlugin.ReportProgress("progress", "steps", "96");
        assertEquals(1, Host.reply("progress").optInt("status"));
        assertEquals(9, AchievementsClient.ACHIEVEMENTS.get("steps").getCurrentSteps());
    }

    @Test
    public void progressBelow100OfAStandardAchievementFails() {
        // Zero total steps marks a standard achievement, and partial progress on it fails with
        // -500.
        AchievementsClient.ACHIEVEMENTS.put("badge", new Achievement("badge", 0));
        PlayGamePlugin.ReportProgress("badge", "badge", "50");
        assertEquals(-500, Host.errorCode(Host.reply("badge")));
    }

    @Test
    public void reportScoreReachesTheLeaderboard() {
        PlayGamePlugin.ReportScore("score", 1200, "board1");
        // The score is waited for until it appears in the stub leaderboard.
        Host.await(() -> Long.valueOf(1200).equals(LeaderboardsClient.SCORES.get("board1")));
    }

    @Test
    public void videoRecordingOverlayClosedNormallySucceeds() {
        PlayGamePlugin.VideoRecording("video");
        IdpHost.answer(unity, Activity.RESULT_OK);
        assertEquals(1, Host.reply("video").optInt("status"));
    }

    @Test
    public void reconnectRequiredGivesMinus520AndSignsOut() {
        PlayGamePlugin.ShowLeaderboardByUI("board", "");
        // Result code 10001 gives -520 and also ends the sign-in.
        IdpHost.answer(unity, 10001);
        JSONObject reply = Host.reply("board");
        assertEquals(-520, Host.errorCode(reply));
        assertFalse(PlayGamePlugin.IsAuthenticated());
    }
}
