/* Stand-in for Play Games v1's Achievement (the library is not here): one achievement of the game, standard when it has 0 steps. */
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    static final int STATE_UNLOCKED = 0;
    static final int STATE_REVEALED = 1;

    private final String id;
    private final int totalSteps;
    private int currentSteps;
    private int state = STATE_REVEALED;

    public Achievement(String id, int totalSteps) {
        this.id = id;
        this.totalSteps = totalSteps;
    }

    public String getAchievementId() {
        return id;
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return totalSteps > 0 ? TYPE_INCREMENTAL : TYPE_STANDARD;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public void unlock() {
        state = STATE_UNLOCKED;
    }

    public void setSteps(int steps) {
        currentSteps = Math.max(currentSteps, Math.min(steps, totalSteps));
        // With 0 total steps, any call unlocks the achievement, because currentSteps stays 0; Play
        // Games rejects step updates on standard achievements.
        if (currentSteps == totalSteps) state = STATE_UNLOCKED;
    }
}
