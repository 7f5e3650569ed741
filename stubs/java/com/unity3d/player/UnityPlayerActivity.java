/*
 * Stand-in for Unity's UnityPlayerActivity (the engine is not here): a plain activity that
 * becomes UnityPlayer.currentActivity when created.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unity's activity also creates the player view and shows it.
        UnityPlayer.currentActivity = this;
    }
}
