/*
 * Runs the app's push side inside Robolectric: a local NotifyServer collects the app's form posts,
 * Device gives an ANDROID_ID and runs every service the app starts, and push() sends a RECEIVE
 * broadcast shaped like a GCM delivery. The tests cover when the registration id is posted and
 * recorded as accepted, the notification, vibration and popup a message brings, the popup's
 * buttons, the web screen opened on the next launch and the start log. Registration posts arrive
 * after launch() returns, so those checks poll server.requests or the stored id for a while
 * instead of reading once.
 */
package jp.lanteno.us.android.lulodaruma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.nordavex.pushsdkandroid.DialogActivity;
import com.nordavex.pushsdkandroid.GCMCommonUtilities;
import com.nordavex.pushsdkandroid.GCMWebIntroActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import notifyserver.NotifyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** GCM registration, push messages, the popup and the web screen, start logs. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * The package is both target and category of every push and the pkgname the server must
	 * receive.
	 */
	private static final String PACKAGE = "jp.lanteno.us.android.lulodaruma";

	private NotifyServer server;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server; a test that stops it assigns a new one to the field, so
		// tearDown stops the live one.
		server = NotifyServer.start(null);
		Device.giveAndroidId();
	}

	@After
	public void tearDown() {
		server.stop();
		// PUSH_FLG is static and one test turns it off; restoring it keeps later tests from having
		// their pushes dropped.
		LuLoDaruma.PUSH_FLG = true;
	}

	/**
	 * One launch: the activity runs through resume, then the device runs each service the launch
	 * started, so the registration broadcast reaches the GCM intent service before this returns.
	 */
	private static LuLoDaruma launch() throws Exception {
		LuLoDaruma game = Robolectric.buildActivity(LuLoDaruma.class).setup().get();
		Device.runStartedServices();
		return game;
	}

	private static void push(String title, String message, String remark) throws Exception {
		// RECEIVE aimed at and categorised by the app's package reaches the app's GCM receiver,
		// which starts its intent service.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(PACKAGE).addCategory(PACKAGE);
		push.putExtra("message", message).putExtra("pushtitle", title).putExtra("remark", remark);
		// Colours are six hex digits without alpha; the notification test expects 336699 to come
		// back as opaque 0xFF336699.
		push.putExtra("backcolor", "336699").putExtra("textcolor", "FFFFFF");
		getApplication().sendBroadcast(push);
		// Running the started services makes the message handler finish before the caller checks
		// anything.
		Device.runStartedServices();
	}

	/**
	 * Gathers the form fields of each request to /and_manage/ plus the page, in arrival order; the
	 * list is locked while it is read so the server cannot add to it mid-loop.
	 */
	private List<Map<String, String>> posted(String page) {
		List<Map<String, String>> forms = new ArrayList<Map<String, String>>();
		synchronized (server.requests) {
			for (NotifyServer.Request request : server.requests) {
				if (request.path.equals("/and_manage/" + page)) {
					forms.add(request.form);
				}
			}
		}
		return forms;
	}

	private List<Map<String, String>> awaitPosted(String page) throws InterruptedException {
		// At most 100 tries 50 ms apart, about five seconds; it then returns whatever has arrived,
		// so a missing post fails an assertion instead of hanging.
		for (int i = 0; i < 100 && posted(page).isEmpty(); i++) {
			Thread.sleep(50);
		}
		return posted(page);
	}

	private static String awaitRegisteredOnServer() throws InterruptedException {
		for (int i = 0; i < 100 && registeredOnServer().isEmpty(); i++) {
			Thread.sleep(50);
		}
		return registeredOnServer();
	}

	private static String registeredOnServer() {
		// The id the server accepted is kept under GCMCommonUtilities.REGISTRATIONID in the
		// default preferences; empty means no post has been accepted yet.
		return PreferenceManager.getDefaultSharedPreferences(getApplication()).getString(GCMCommonUtilities.REGISTRATIONID, "");
	}

	private static NotificationManager notifications() {
		return (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static String pushStartFlag() {
		// The tests expect "1" after a push, "0" once the following launch has handled it, and
		// empty when push is off.
		return PreferenceManager.getDefaultSharedPreferences(getApplication()).getString("PUSHSTARTFLG", "");
	}

	@Test
	public void theRegistrationIdIsPostedOnceOnTheLaunchAfterRegistering() throws Exception {
		// The first launch only registers: GCMRegistrar stores the id from the registration
		// broadcast, and nothing is posted yet.
		launch();
		String regId = GCMRegistrar.getRegistrationId(getApplication());
		assertTrue(regId.startsWith("APA91"));
		assertTrue(posted("regdevice.php").isEmpty());

		// The second launch finds a stored id the server has not accepted and posts it with the
		// device id, package, OS version and model.
		launch();
		List<Map<String, String>> forms = awaitPosted("regdevice.php");
		assertEquals(1, forms.size());
		assertEquals(Device.ANDROID_ID, forms.get(0).get("duid"));
		assertEquals(regId, forms.get(0).get("regid"));
		assertEquals(PACKAGE, forms.get(0).get("pkgname"));
		assertEquals(Build.VERSION.RELEASE, forms.get(0).get("osver"));
		assertEquals(Build.MODEL, forms.get(0).get("devmdl"));

		// Once the id is recorded as accepted, a third launch posts nothing more; the 300 ms sleep
		// gives a stray post time to arrive.
		assertEquals(regId, awaitRegisteredOnServer());
		launch();
		Thread.sleep(300);
		assertEquals(1, posted("regdevice.php").size());
	}

	@Test
	public void aRegistrationTheServerDidNotTakeIsSentAgainOnTheNextLaunch() throws Exception {
		launch();
		// With the server down the second launch's post fails, so the accepted id stays empty.
		server.stop();
		launch();
		Thread.sleep(300);
		assertEquals("", registeredOnServer());

		// A new server gets the retry on the third launch, exactly one post, after which the id is
		// recorded.
		server = NotifyServer.start(null);
		launch();
		assertEquals(1, awaitPosted("regdevice.php").size());
		assertEquals(GCMRegistrar.getRegistrationId(getApplication()), awaitRegisteredOnServer());
	}

	@Test
	public void aPushPostsTheCustomNotificationVibratesAndOpensThePopup() throws Exception {
		launch();
		// Drops activities started by the launch so the popup is the next started activity.
		shadowOf(getApplication()).clearNextStartedActivities();
		push("New stage", "Stage 5 is open", "http://www.notify-server.example/news/5");

		List<Notification> posted = shadowOf(notifications()).getAllNotifications();
		assertEquals(1, posted.size());
		// The custom RemoteViews is inflated to read the title, text, text colour and background
		// the push's extras set.
		View view = posted.get(0).contentView.apply(getApplication(), null);
		TextView title = view.findViewById(R.id.pushTitle);
		TextView text = view.findViewById(R.id.pushText);
		assertEquals("New stage", title.getText().toString());
		assertEquals("Stage 5 is open", text.getText().toString());
		assertEquals(Color.WHITE, text.getCurrentTextColor());
		assertEquals(0xFF336699, ((ColorDrawable) view.findViewById(R.id.LinearAllBox).getBackground()).getColor());
		// Tapping the notification opens the game activity.
		assertEquals(LuLoDaruma.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

		// Besides the notification the push vibrates for VIBRATION_TIME ms, sets the start flag to
		// "1" and starts the DialogActivity popup.
		assertEquals(LuLoDaruma.VIBRATION_TIME, shadowOf((Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals("1", pushStartFlag());
		assertEquals(DialogActivity.class.getName(), shadowOf(getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPushWithoutColoursIsStillPosted() throws Exception {
		launch();
		// No backcolor or textcolor extras: the notification must still be posted with its title.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(PACKAGE).addCategory(PACKAGE);
		getApplication().sendBroadcast(push.putExtra("message", "Stage 5 is open").putExtra("pushtitle", "New stage"));
		Device.runStartedServices();

		View view = shadowOf(notifications()).getAllNotifications().get(0).contentView.apply(getApplication(), null);
		assertEquals("New stage", ((TextView) view.findViewById(R.id.pushTitle)).getText().toString());
	}

	@Test
	public void withPushOffAMessageShowsNothing() throws Exception {
		// Push is turned off before the launch, so the message leaves no notification, no started
		// activity and no start flag.
		LuLoDaruma.PUSH_FLG = false;
		launch();
		shadowOf(getApplication()).clearNextStartedActivities();
		push("New stage", "Stage 5 is open", "");

		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		assertNull(shadowOf(getApplication()).getNextStartedActivity());
		assertEquals("", pushStartFlag());
	}

	@Test
	public void thePopupShowsThePushAndItsButtonsOpenTheGameOrClose() throws Exception {
		launch();
		push("New stage", "Stage 5 is open", "");
		Intent popup = shadowOf(getApplication()).getNextStartedActivity();

		// The popup is built from the intent the push started, which carries the title and text it
		// shows.
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, popup).setup().get();
		assertEquals("New stage", ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals("Stage 5 is open", ((TextView) dialog.findViewById(R.id.txtText)).getText().toString());
		dialog.findViewById(R.id.btnShow).performClick();
		Intent game = shadowOf(dialog).getNextStartedActivity();
		assertEquals(LuLoDaruma.class.getName(), game.getComponent().getClassName());
		// Only NEW_TASK and CLEAR_TOP are masked out, since the intent may carry other flags.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP,
				game.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
		assertTrue(dialog.isFinishing());

		// A fresh popup from the same intent checks btnClose, which starts nothing and only
		// finishes.
		dialog = Robolectric.buildActivity(DialogActivity.class, popup).setup().get();
		dialog.findViewById(R.id.btnClose).performClick();
		assertNull(shadowOf(dialog).getNextStartedActivity());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void anUnknownMainClassKeepsTheEarlierStartClass() throws Exception {
		launch();
		push("New stage", "Stage 5 is open", "");
		Intent popup = shadowOf(getApplication()).getNextStartedActivity();
		// The unknown class name is written after the push, before the popup is created; btnShow
		// still opens LuLoDaruma, the class the launch stored.
		getApplication().getSharedPreferences("Review", Context.MODE_PRIVATE).edit().putString("MainClsName", PACKAGE + ".Missing").commit();

		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, popup).setup().get();
		dialog.findViewById(R.id.btnShow).performClick();
		assertEquals(LuLoDaruma.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Checks the intent starts GCMWebIntroActivity, builds that screen and returns the URL its
	 * WebView last loaded; the WebView is the content frame's only child.
	 */
	private static String pageOpenedBy(Intent web) {
		assertEquals(GCMWebIntroActivity.class.getName(), web.getComponent().getClassName());
		GCMWebIntroActivity page = Robolectric.buildActivity(GCMWebIntroActivity.class, web).setup().get();
		WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void theStartAfterAPushOpensItsRemarkPageOrTheDefaultAndCancelsTheNotification() throws Exception {
		launch();
		push("New stage", "Stage 5 is open", "http://www.notify-server.example/news/5");

		// The launch after a push starts the web screen on the push's remark URL, sets the start
		// flag to "0" and cancels the notification; the launch after that starts nothing.
		assertEquals("http://www.notify-server.example/news/5", pageOpenedBy(shadowOf(launch()).getNextStartedActivity()));
		assertEquals("0", pushStartFlag());
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		shadowOf(getApplication()).clearNextStartedActivities();
		assertNull(shadowOf(launch()).getNextStartedActivity());

		push("Event", "Double points", "");
		// An empty remark makes GCMWebIntroActivity load the default URL.
		assertEquals(GCMCommonUtilities.getDefaultURL(), pageOpenedBy(shadowOf(launch()).getNextStartedActivity()));
	}

	@Test
	public void theStartLogReachesTheServer() throws Exception {
		// The log is read at once without polling, so the post is done when insertDevStartLogtoDB
		// returns; STARTAPPFLAG arrives as startflg "1".
		GCMCommonUtilities.insertDevStartLogtoDB("APA91-start", getApplication(), GCMCommonUtilities.STARTAPPFLAG);
		Map<String, String> form = posted("logdevice.php").get(0);
		assertEquals("1", form.get("startflg"));
		assertEquals(Device.ANDROID_ID, form.get("duid"));
		assertEquals("APA91-start", form.get("regid"));
		assertEquals(PACKAGE, form.get("pkgname"));
	}
}
