package jp.lanteno.us.android.lulodaruma;

import android.app.Activity;

import jp.lanteno.us.android.lulodaruma.util.IabHelper;

/**
 * Keeps the game's activity and the in-app purchase helper for the engine's browser and purchase
 * calls.
 */
public class BrowserLauncherJava {

	/** The purchase helper; it sees activity results before the game does. */
	public static IabHelper sHelper = null;

	private static Activity sActivity = null;

	public static void setActivity(Activity activity) {
		sActivity = activity;
	}
}
