/*
 * Stand-in for the Play Services API client (a sign-in service, not part of this project): the
 * connection of a signed-in local player.
 */
package com.google.android.gms.common.api;

public class GoogleApiClient {

	private boolean mConnected;

	public void connect() {
		mConnected = true;
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}
}
