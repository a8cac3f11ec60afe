package jp.lanteno.us.android.lulodaruma;

import static org.robolectric.RuntimeEnvironment.getApplication;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import notifyserver.NotifyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game on its host (README: mvn -B -q test -Dtest=Start): the notify-server stand-in
 * runs, the launcher's intent creates, starts and resumes LuLoDaruma, the device runs the services
 * the app starts, the app's log goes to the console and the window is saved as target/LuLoDaruma.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		NotifyServer server = NotifyServer.start(Paths.get("stubs/notify-server.properties"));
		try {
			Device.giveAndroidId();
			Intent launch = getApplication().getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
			LuLoDaruma game = Robolectric.buildActivity(LuLoDaruma.class, launch).setup().get();
			Device.runStartedServices();

			View window = game.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream("target/LuLoDaruma.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("The window is saved as target/LuLoDaruma.png");
		} finally {
			server.stop();
		}
	}
}
