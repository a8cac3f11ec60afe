/*
 * Stand-in for Play Games (a sign-in service, not part of this project): each submitted score is
 * logged, and the leaderboards screen is an intent with nothing behind it on the host.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {

	public static final Leaderboards Leaderboards = new Leaderboards();

	public static final class Leaderboards {

		private static final String TAG = "Games.Leaderboards";

		public void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
			Log.i(TAG, "submitScore " + leaderboardId + " " + score);
		}

		public Intent getAllLeaderboardsIntent(GoogleApiClient apiClient) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
		}
	}
}
