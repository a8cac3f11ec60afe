/*
 * Stand-in for the Play Services API client (a sign-in service, not part of this project): the
 * handle the game passes to Play Games calls.
 */
package com.google.android.gms.common.api;

public class GoogleApiClient {
}
