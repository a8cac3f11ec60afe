/*
 * Tells the GCM broadcast receiver library which intent service handles incoming messages by
 * returning GCMIntentService's fully qualified name.
 */
package com.nordavex.pushsdkandroid;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMPushReceiver extends GCMBroadcastReceiver{
	
	private static final String TAG = "GCMPushReceiver";
	private static final String SERVICE_NAME = "com.nordavex.pushsdkandroid.GCMIntentService";
	
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return SERVICE_NAME;
	}
	
}
