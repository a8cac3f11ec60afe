/*
 * Stand-in for Play Games (a sign-in service, not part of this project): leaderboards kept on the
 * device. Each submitted score is logged and kept per leaderboard id; the leaderboards screen's
 * intent carries the kept scores.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class Games {

	public static final Leaderboards Leaderboards = new Leaderboards();

	public static final class Leaderboards {

		private static final String TAG = "Games.Leaderboards";

		private final Map<String, Long> mScores = new HashMap<String, Long>();

		public void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
			Log.i(TAG, "submitScore " + leaderboardId + " " + score);
			mScores.put(leaderboardId, score);
		}

		public Intent getAllLeaderboardsIntent(GoogleApiClient apiClient) {
			Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
			for (Map.Entry<String, Long> entry : mScores.entrySet()) {
				intent.putExtra(entry.getKey(), entry.getValue().longValue());
			}
			return intent;
		}
	}
}
