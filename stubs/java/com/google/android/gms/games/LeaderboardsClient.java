/*
 * Stand-in for Play Games v1's LeaderboardsClient (the library is not here): SCORES keeps the best
 * score submitted per leaderboard id; the leaderboard screens are intents with no component.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LeaderboardsClient {
    public static final Map<String, Long> SCORES = new ConcurrentHashMap<>();

    LeaderboardsClient() {
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS"));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboard_id", leaderboardId));
    }

    public void submitScore(String leaderboardId, long score) {
        Long best = SCORES.get(leaderboardId);
        // The larger score always wins here; Play Games follows each leaderboard's own order,
        // where a lower score can be better.
        if (best == null || score > best) SCORES.put(leaderboardId, score);
    }
}
