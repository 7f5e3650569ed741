/* Stand-in for Play Games v1's Player (the library is not here). */
package com.google.android.gms.games;

public interface Player {
}
