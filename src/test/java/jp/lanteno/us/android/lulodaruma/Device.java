package jp.lanteno.us.android.lulodaruma;

import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The device's part, which Robolectric leaves to the host: an ANDROID_ID and running the services the app starts. */
final class Device {

	static final String ANDROID_ID = "5d1f2a3b4c6e7f80";

	static void giveAndroidId() {
		Settings.Secure.putString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
	}

	/** Delivers what was broadcast, then runs each started service as Android would, until none is left. */
	static void runStartedServices() throws ClassNotFoundException {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(service, intent).create().startCommand(0, 1);
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
		}
	}
}
