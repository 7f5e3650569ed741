/*
 * Stand-in for Play Games v1's AchievementsClient (the library is not here). The game's
 * achievements are ACHIEVEMENTS, seeded from the system property "games.achievements"
 * ("id:totalSteps,...", 0 steps = a standard achievement); unlock and setSteps change them there.
 * The achievements screen is an intent with no component.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class AchievementsClient {
    public static final Map<String, Achievement> ACHIEVEMENTS = new LinkedHashMap<>();

    static {
        for (String item : System.getProperty("games.achievements", "").split(",")) {
            String[] parts = item.split(":");
            if (parts.length == 2) ACHIEVEMENTS.put(parts[0], new Achievement(parts[0], Integer.parseInt(parts[1])));
        }
    }

    AchievementsClient() {
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }

    /**
     * forceReload is ignored; every call lists the current entries of ACHIEVEMENTS in insertion
     * order.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(new ArrayList<>(ACHIEVEMENTS.values()))));
    }

    public void unlock(String id) {
        Achievement achievement = ACHIEVEMENTS.get(id);
        if (achievement != null) achievement.unlock();
    }

    public void setSteps(String id, int numSteps) {
        Achievement achievement = ACHIEVEMENTS.get(id);
        if (achievement != null) achievement.setSteps(numSteps);
    }
}
