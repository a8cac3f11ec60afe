/*
 * Checks two dialogs the game activity may show when created: the review request, driven by a
 * creation count in the Review preferences, and the info popup, filled from the record the server
 * returns for the package. Each test writes that record into its own temporary properties file,
 * one package=record line. Info requests run at once on the test thread, and create() builds one
 * more activity, idles the main looper and returns the latest alert dialog or null. Counts and
 * flags live in the Review preferences, which tests preset to jump straight to a given creation.
 */
package jp.lanteno.us.android.lulodaruma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import notifyserver.NotifyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The review prompt and the info popup on the creations of LuLoDaruma. */
@RunWith(RobolectricTestRunner.class)
public class ReviewInfoTest {

	private static final String PACKAGE = "jp.lanteno.us.android.lulodaruma";

	private Path infoFile;
	private NotifyServer server;

	@Before
	public void setUp() throws Exception {
		// The file starts empty; rewriting it between creations changes what the next request
		// gets.
		infoFile = Files.createTempFile("info", ".properties");
		server = NotifyServer.start(infoFile);
		// The info request runs where the activity asks for it; its answer is shown when the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		Files.delete(infoFile);
	}

	private static SharedPreferences review() {
		return getApplication().getSharedPreferences("Review", Context.MODE_PRIVATE);
	}

	private void info(String record) throws Exception {
		// Overwrites the file with one line; in these records the first field is the message
		// number kept as PreMsgNum, the third and fourth the title and message, and the sixth the
		// URL.
		Files.write(infoFile, (PACKAGE + "=" + record + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/** Creates LuLoDaruma once more and gives the dialog it shows, if any. */
	private static AlertDialog create() {
		// Clears dialogs of earlier creations, so null means this creation showed none.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(LuLoDaruma.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling lets the button's handler finish work it posted, such as starting an activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void theFifthCreationAsksForAReviewAndCooperatingOpensTheStorePage() {
		// Creations one to four show nothing; the fifth shows the request.
		for (int i = 1; i < 5; i++) {
			assertNull(create());
		}
		AlertDialog prompt = create();
		assertEquals("レビューのお願い", title(prompt));
		assertEquals("協力してあげる", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The negative button cooperates: PopupFlg becomes 1 and the Play Store details page for
		// the package opens.
		click(prompt, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, review().getInt("PopupFlg", 0));
		Intent store = shadowOf(getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=" + PACKAGE, store.getDataString());
	}

	@Test
	public void laterAsksAgainUntilTheLastPromptAndNeverShowStopsThem() {
		// ReviewCount 4 makes the next creation the fifth; the positive button, later, leaves
		// PopupFlg at 0.
		review().edit().putInt("ReviewCount", 4).commit();
		click(create(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, review().getInt("PopupFlg", 0));

		// The 15th creation asks again, and later on the 25th sets PopupFlg to 1, so that prompt
		// is the last.
		review().edit().putInt("ReviewCount", 14).commit();
		AlertDialog prompt = create();
		assertEquals("レビューのお願い", title(prompt));
		click(prompt, DialogInterface.BUTTON_POSITIVE);
		review().edit().putInt("ReviewCount", 24).commit();
		click(create(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, review().getInt("PopupFlg", 0));

		// From the 15th prompt the neutral button sets PopupFlg at once, so the 25th creation asks
		// nothing.
		review().edit().putInt("ReviewCount", 14).putInt("PopupFlg", 0).commit();
		click(create(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(1, review().getInt("PopupFlg", 0));
		review().edit().putInt("ReviewCount", 24).commit();
		assertNull(create());
	}

	@Test
	public void fromTheThirdCreationTheServersInfoIsShownAndYesOpensItsUrl() throws Exception {
		info("7,x,New stage,Stage 5 is open,y,http://www.notify-server.example/news/7");
		// The first two creations make no request at all; the third posts pkgname and shows the
		// record's title and message.
		assertNull(create());
		assertNull(create());
		assertEquals(0, server.requests.size());

		AlertDialog popup = create();
		assertEquals(PACKAGE, server.requests.get(0).form.get("pkgname"));
		assertEquals("New stage", title(popup));
		assertEquals("Stage 5 is open", shadowOf(popup).getMessage().toString());
		assertEquals("はい", popup.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The negative button, yes, sets InfoPopupFlg and opens the record's URL; the next
		// creation then shows nothing though it would be the message's second arrival.
		click(popup, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, review().getInt("InfoPopupFlg", 0));
		assertEquals("http://www.notify-server.example/news/7", shadowOf(getApplication()).getNextStartedActivity().getDataString());
		assertNull(create());
	}

	@Test
	public void aRecordWithAnEmptyUrlIsShownAndOneWithFewerFieldsIsNot() throws Exception {
		// TotalCount 2 and PopupFlg 1 make the next creation the third with the review request
		// done, so the dialog is the info popup; with an empty URL yes opens nothing.
		review().edit().putInt("TotalCount", 2).putInt("PopupFlg", 1).commit();
		info("7,x,New stage,Stage 5 is open,y,");
		click(create(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, review().getInt("InfoPopupFlg", 0));
		assertNull(shadowOf(getApplication()).getNextStartedActivity());

		// A record of only four fields shows no popup.
		info("8,x,Event,Double points");
		assertNull(create());
	}

	@Test
	public void theAnswerForARecreatedScreenIsShownOnlyOnTheNewOne() throws Exception {
		review().edit().putInt("TotalCount", 2).putInt("PopupFlg", 1).commit();
		info("7,x,New stage,Stage 5 is open,y,http://www.notify-server.example/news/7");
		List<Runnable> requests = new ArrayList<Runnable>();
		// Requests are queued instead of run, so the answers for the first and the recreated
		// activity can be given in turn.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		Robolectric.buildActivity(LuLoDaruma.class).setup().recreate();
		ShadowAlertDialog.reset();

		// The first answer belongs to the destroyed activity and shows nothing; only the second,
		// for the new one, shows the popup.
		requests.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		requests.get(1).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("New stage", title(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void aMessageShowsOnItsFirstSecondAndFifthArrivalAndANewNumberStartsOver() throws Exception {
		review().edit().putInt("TotalCount", 2).putInt("PopupFlg", 1).commit();
		info("7,x,New stage,Stage 5 is open,y,http://www.notify-server.example/news/7");
		// Message 7 shows on its arrivals 1, 2 and 5 and not on 3, 4 or 6; InfoCount counts all
		// six.
		assertNotNull(create());
		assertNotNull(create());
		assertNull(create());
		assertNull(create());
		assertNotNull(create());
		assertNull(create());
		assertEquals(6, review().getInt("InfoCount", 0));

		// Number 8 differs from PreMsgNum 7, so InfoCount restarts at 1, the popup shows and
		// PreMsgNum becomes 8.
		info("8,x,Event,Double points,y,http://www.notify-server.example/news/8");
		AlertDialog popup = create();
		assertEquals("Event", title(popup));
		assertEquals(1, review().getInt("InfoCount", 0));
		assertEquals(8, review().getInt("PreMsgNum", 0));
	}

	@Test
	public void noRecordCountsWithoutAPopupAndNeverShowStopsEveryLaterMessage() throws Exception {
		review().edit().putInt("TotalCount", 2).commit();
		// With the file still empty no popup shows, yet the arrival is counted.
		assertNull(create());
		assertEquals(1, review().getInt("InfoCount", 0));

		info("7,x,New stage,Stage 5 is open,y,http://www.notify-server.example/news/7");
		// The neutral button sets InfoNoPopupFlg, after which even a new message number shows
		// nothing.
		click(create(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(1, review().getInt("InfoNoPopupFlg", 0));
		info("8,x,Event,Double points,y,http://www.notify-server.example/news/8");
		assertNull(create());
	}
}
