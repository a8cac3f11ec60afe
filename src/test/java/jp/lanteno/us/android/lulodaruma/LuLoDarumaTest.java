/*
 * Drives the game activity through Robolectric and checks what its launch and lifecycle leave
 * behind: the view tree, the saved push settings, the registration broadcast, analytics and
 * sign-in logs, leaderboard submissions, how activity results pass through the purchase helper,
 * and the icon ad's layout. The field initialisers give each test an activity that is already
 * created, started and resumed, so a test that needs the stopped state calls pause().stop()
 * itself. Most outcomes are read from the log tags the activity writes, gathered by logs(). The
 * static purchase helper is cleared after each test because it outlives the activity.
 */
package jp.lanteno.us.android.lulodaruma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import jp.lanteno.us.android.lulodaruma.util.IabHelper;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The game's activity as the host launches it. */
@RunWith(RobolectricTestRunner.class)
public class LuLoDarumaTest {

	/**
	 * setup() runs create, start, postCreate, resume and visible, and JUnit makes a new instance
	 * per test, so every test starts from a fresh launch.
	 */
	private final ActivityController<LuLoDaruma> controller = Robolectric.buildActivity(LuLoDaruma.class).setup();
	private final LuLoDaruma game = controller.get();

	@After
	public void tearDown() {
		// sHelper is static; one left set by a test would take activity results away from the game
		// in the next test.
		BrowserLauncherJava.sHelper = null;
	}

	/**
	 * Keeps only the message text, in logged order, so tests can compare with List.of or use
	 * contains.
	 */
	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void launchLaysTheAdsOverTheGameViewStoresThePushSettingsAndRegisters() {
		ViewGroup content = game.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		// GLSurfaceView keeps its config chooser in a private field, so it is read by reflection;
		// the engine's surface view must be the content frame's first child.
		GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(content.getChildAt(0), "mEGLConfigChooser");
		// Red 5 and green 6 bits are the sizes of a 565 colour format, with a 16-bit depth and
		// 8-bit stencil buffer; blue and alpha are not checked.
		assertEquals(5, (int) ReflectionHelpers.getField(chooser, "mRedSize"));
		assertEquals(6, (int) ReflectionHelpers.getField(chooser, "mGreenSize"));
		assertEquals(16, (int) ReflectionHelpers.getField(chooser, "mDepthSize"));
		assertEquals(8, (int) ReflectionHelpers.getField(chooser, "mStencilSize"));
		// The ad layer is the second child and spans the whole content area, so it lies over the
		// game instead of shrinking it; the banner shows at launch while the icon ad stays gone.
		View ads = content.getChildAt(1);
		assertEquals(content.getWidth(), ads.getWidth());
		assertEquals(content.getHeight(), ads.getHeight());
		assertEquals(View.VISIBLE, game.findViewById(R.id.adView).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.iconView).getVisibility());

		// Each default differs from the expected value, so a key the launch failed to write fails
		// its assertion.
		SharedPreferences review = game.getSharedPreferences("Review", Context.MODE_PRIVATE);
		assertEquals(LuLoDaruma.class.getName(), review.getString("MainClsName", ""));
		assertEquals(LuLoDaruma.SENDER_ID, review.getString("MainSenderID", ""));
		assertEquals(R.drawable.ic_launcher, review.getInt("MainNotificstionIcon", 0));
		assertTrue(review.getBoolean("MainPushFlg", false));

		// The registration request is the first broadcast of the launch; started services are not
		// run in this class, so the broadcast is only recorded.
		Intent registration = shadowOf(getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
	}

	@Test
	public void startAndStopAreReportedToAnalytics() {
		// pause() must precede stop() to keep Android's lifecycle order; both lines name the
		// activity's class.
		controller.pause().stop();
		assertEquals(List.of("activityStart " + LuLoDaruma.class.getName(), "activityStop " + LuLoDaruma.class.getName()),
				logs("EasyTracker"));
	}

	@Test
	public void signInOnStartEnablesTheGamecenterUntilStop() {
		// Sign-in runs during the launch's start, so success is already logged when the test body
		// begins.
		assertTrue(logs("LuLoDaruma").contains("onSignInSucceeded()"));
		assertTrue(game.isGamecenterEnabled());
		controller.pause().stop();
		assertFalse(game.isGamecenterEnabled());
	}

	@Test
	public void timeAttackIsSubmittedInHundredthsOnlyWhenSignedIn() {
		// The time is sent in hundredths: 12.3 seconds becomes 1230.
		game.reportTimeAttack(12.3f);
		assertEquals(List.of("submitScore " + LuLoDaruma.TIME_ATTACK_LEADER_BOARD_ID + " 1230"), logs("Games.Leaderboards"));

		// After stop the player counts as signed out, so the second report adds no line and the
		// count stays at one.
		controller.pause().stop();
		game.reportTimeAttack(10f);
		assertEquals(1, logs("Games.Leaderboards").size());
	}

	@Test
	public void endlessIsSubmittedWhenSignedIn() {
		game.reportEndless(42);
		assertEquals(List.of("submitScore " + LuLoDaruma.ENDLESS_LEADER_BOARD_ID + " 42"), logs("Games.Leaderboards"));
	}

	@Test
	public void allLeaderboardsOpenForResult500() {
		// 500 is the request code later results come back under, as the next test sees in its
		// logged onActivityResult(500, -1).
		game.showAllLeaderBoards();
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(500, started.requestCode);
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", started.intent.getAction());
	}

	@Test
	public void thePurchaseHelperSeesResultsBeforeTheGame() {
		game.showAllLeaderBoards();
		Intent leaderboards = shadowOf(game).getNextStartedActivityForResult().intent;

		// receiveResult matches the intent to the pending request, so the game gets request code
		// 500 and RESULT_OK, which is -1.
		shadowOf(game).receiveResult(leaderboards, Activity.RESULT_OK, null);
		assertEquals(List.of("onActivityResult(500, -1)"), logs("BaseGameActivity"));

		// A plain helper does not claim the result, so the game logs a second line.
		BrowserLauncherJava.sHelper = new IabHelper();
		shadowOf(game).receiveResult(leaderboards, Activity.RESULT_CANCELED, null);
		assertEquals(2, logs("BaseGameActivity").size());

		// A helper that returns true keeps the result from the game: the count stays at two and
		// the activity logs that IABUtil handled it.
		BrowserLauncherJava.sHelper = new IabHelper() {
			@Override
			public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
				return true;
			}
		};
		shadowOf(game).receiveResult(leaderboards, Activity.RESULT_OK, null);
		assertEquals(2, logs("BaseGameActivity").size());
		assertTrue(logs("LuLoDaruma").contains("onActivityResult handled by IABUtil."));
	}

	@Test
	public void theIconAdSitsAboveTheBannerOrAtTheTopAndHides() {
		View banner = game.findViewById(R.id.adView);
		View icon = game.findViewById(R.id.iconView);
		// Sizes come from resources, so the expected positions follow the dimension values.
		int height = game.getResources().getDimensionPixelSize(R.dimen.adIconViewHeight);

		game.showIconAd(0);
		// The main looper is idled so layout changes the call posts are applied before positions
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, icon.getVisibility());
		// Mode 0 puts the icon's bottom a margin above the banner's top; a banner top of 700 and a
		// margin of 10 give an icon bottom of 690.
		assertEquals(banner.getTop() - game.getResources().getDimensionPixelSize(R.dimen.adIconViewMarginBottom), icon.getBottom());
		assertEquals(height, icon.getHeight());

		game.showIconAd(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Mode 1 anchors the icon to the parent's top; RelativeLayout stores TRUE, -1, in the
		// rules array for a set alignment.
		assertEquals(game.getResources().getDimensionPixelSize(R.dimen.adIconViewMarginTop), icon.getTop());
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) icon.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_TOP]);

		// Hiding takes effect at once, without idling the looper.
		game.hideIconAd(0);
		assertEquals(View.GONE, icon.getVisibility());
	}
}
