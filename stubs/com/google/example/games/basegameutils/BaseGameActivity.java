/*
 * Stand-in for the Play Games sign-in base activity (a sign-in service, not part of this
 * project): a local player is signed in on start and signed out on stop.
 */
package com.google.example.games.basegameutils;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import org.cocos2dx.lib.Cocos2dxActivity;

public abstract class BaseGameActivity extends Cocos2dxActivity {

	private static final String TAG = "BaseGameActivity";

	private final GoogleApiClient mApiClient = new GoogleApiClient();
	private boolean mSignedIn;

	public abstract void onSignInSucceeded();

	public abstract void onSignInFailed();

	@Override
	public void onStart() {
		super.onStart();
		mSignedIn = true;
		onSignInSucceeded();
	}

	@Override
	public void onStop() {
		super.onStop();
		mSignedIn = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ")");
	}

	public boolean isSignedIn() {
		return mSignedIn;
	}

	public GoogleApiClient getApiClient() {
		return mApiClient;
	}
}
