/* Stand-in for Play Games v1's PlayersClient (the library is not here). */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    PlayersClient() {
    }

    public Task<Player> getCurrentPlayer() {
        return Tasks.<Player>forResult(new Player() { });
    }
}
