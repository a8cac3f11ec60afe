/*
 * Static configuration and helpers for a push-notification SDK built on GCMRegistrar. The host app
 * sets its sender ID, vibration time, notification icon, start activity and feature flags through
 * static setters, and setPreferences copies a snapshot of them into the "Review" preference file.
 * registerOnServer gets a GCM registration ID, or starts registration when there is none. Once an
 * ID exists, it posts the ID on a background thread through insertRegIDtoDB and stores it in
 * default shared preferences only after a 200 reply. insertDevStartLogtoDB and getInfo post
 * form-encoded bodies to other endpoints, and three counters in the "Review" file are bumped by
 * the CountUp methods.
 */
package com.nordavex.pushsdkandroid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 共通的なメソッド
 */
public class GCMCommonUtilities {

	/****** 共通パラメータ変数 ******/

	/** 送信者ID */
	public static String SENDER_ID = "";

	/** バイブレーション時間 */
	public static int VIBRATION_TIME = 10;

	/** 通知アイコン */
	public static int NOTIFICATION_ICON;

	/** メインクラス */
	public static Class STARTUSINGACTIVITY;

	/** メインクラス名 */
	public static String STRSTARTUSINGACTIVITY;

	/** プッシュメッセージ受信 */
	public static boolean PUSH_FLG = true;

	/** レビュー機能 */
	public static boolean REVIEW_FLG = true;

	/** おすすめ機能 */
	public static boolean INFO_FLG = true;

	/** 通知ID */
	public static int NOTIFICATIONID = 0;

	/** アプリ起動を通知するフラッグ */
	public static final int STARTAPPFLAG = 1;

	/** アプリ終了を通知するフラッグ */
	public static final int STOPAPPFLAG = 0;

	/****** 各サーバ側 ******/

	/** サーバー側 申請URL */
	public static final String SERVERREG_URL = "https://www.notify-server.example/and_manage/regdevice.php";

	/** サーバー側 数取り */
	public static final String DEVICELOG_URL = "https://www.notify-server.example/and_manage/logdevice.php";

	/** サーバー側 おすすめ申請URL */
	public static final String GETINFO_URL = "https://www.notify-server.example/and_manage/getnewinfo.php";

	/** 読み込みバッファサイズ */
	public static final int BUFFER_SIZE = 1024;

	/** デフォルトURL */
	public static final String DEFAULT_URL = "http://www.notify-server.example/and_manage/defaulturl.php";

	/** charset */
	public static final String CHARSET = "UTF-8";

	/** プッシュスタートフラッグ */
	public static final String PUSHSTARTFLG = "PUSHSTARTFLG";

	/** プッシュメッセージ経由でプッシュ起動（1） */
	public static final String PUSHSTARTFROMPUSHFLG = "1";

	/** 直接起動（0） */
	public static final String PUSHSTARTNOTFROMPUSHFLG = "0";

	/****** レビュー機能パラメータ ******/

	/** レビュー機能ファイル名 */
	public static final String PREF_KEY = "Review";

	/** プリファレンス名 */
	public static final String PREFERRENCES_FILE_NAME = "PrefrencesFile";

	/** GCMに登録済かどうかのチェック項目 */
	public static final String REGISTRATIONID = "REGISTRATIONID";

	/** 前回メッセージの種類(バナー、ポップアップ) */
	public static final String PREMSGNUM = "PreMsgNum";

	/** レビューカウント */
	public static final String REVIEWCOUNT = "ReviewCount";

	/** 総カウント */
	public static final String TOTALCOUNT = "TotalCount";

	/** おすすめカウント */
	public static final String INFOCOUNT = "InfoCount";

	/** 表示フラッグ */
	public static final String POPUPFLG = "PopupFlg";

	/** 表示フラッグ */
	public static final String INFOPOPUPFLG = "InfoPopupFlg";

	/** おすすめ非表示フラッグ */
	public static final String INFONOTPOPUPFLG = "InfoNoPopupFlg";

	/** おすすめ設定をアプリ側設定に準ずるのフラッグ */
	public static final String MAININFOFLG = "MainInfoFlg";

	/** プッシュ設定をアプリ側設定に準ずるのフラッグ */
	public static final String MAINPUSHFLG = "MainPushFlg";

	/** 　レビュー設定をアプリ側設定に準ずるのフラッグ */
	public static final String MAINREVIEWFLG = "MainReviewFlg";

	/** 送信者設定をアプリ側設定に準ずるのフラッグ */
	public static final String MAINSENDERID = "MainSenderID";

	/** バイブレーションタイムをアプリ側設定に準ずるのフラッグ */
	public static final String MAINVIBRATIONTIME = "MainVibrationTime";

	/** 通知アイコンをアプリ側設定に準ずるのフラッグ */
	public static final String MAINNOTIFICATION = "MainNotificstionIcon";

	/** メインクラス名をアプリ側設定に準ずるのフラッグ */
	public static final String MAINCLASSNAME = "MainClsName";

	/**
	 * サーバのレスポンスから文字列を作成する.
	 * 
	 * @param
	 * in サーバのInputStream
	 */
	public static String streamToString(InputStream in) throws IOException {
		// Reads BUFFER_SIZE chunks until read returns a non-positive count, then decodes all
		// collected bytes as UTF-8 at once, so a multibyte character split across two chunks still
		// decodes whole; e.g. 2500 bytes arrive as reads of 1024, 1024 and 452, then -1 ends the
		// loop.
		final byte[] buffer = new byte[BUFFER_SIZE];
		int readed = in.read(buffer);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		while (readed > 0) {
			bout.write(buffer, 0, readed);
			readed = in.read(buffer);
		}
		return new String(bout.toByteArray(), CHARSET);
	}

	/**
	 * Returns Settings.Secure.ANDROID_ID, which both server posts send as the duid field.
	 */
	public static String getUniqueDeviceID(Context ctx) {

		return Settings.Secure.getString(ctx.getContentResolver(),
				Settings.Secure.ANDROID_ID);

	}

	/**
	 * アプリのバージョン名を取得する.
	 * 
	 * @param
	 * context コンテキスト
	 */
	public static String getVersionName(final Context context) {
		final PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo;
		// Starts as an empty string, which is what the caller gets if the package lookup throws
		// NameNotFoundException.
		String versionName = "";
		try {
			packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Registers the application with GCM, or sends an existing registration
	 * ID to the server until the server accepts it.
	 * <p>
	 * Stores the registration ID in the default shared preferences once the server has accepted it.
	 */
	public static void registerOnServer(final Context ctx) {
		// Both GCMRegistrar checks throw when the device or manifest cannot use GCM, so nothing
		// below runs in that case.
		GCMRegistrar.checkDevice(ctx);
		GCMRegistrar.checkManifest(ctx);
		final String regId = GCMRegistrar.getRegistrationId(ctx);
		Log.v("RegisterOnServer", "got regid:" + regId);
		// An empty ID means the device is not yet registered with GCM; register returns before an
		// ID exists, so this branch posts nothing to the server.
		if (TextUtils.isEmpty(regId)) {
			// Automatically registers application on startup.
			GCMRegistrar.register(ctx, SENDER_ID);
		} else {
			// Check if registered on your server side.
			Log.v("RegisterOnServer", "Already registered. regid:" + regId);
			// REGISTRATIONID is written only after the server accepts the ID, so an empty value
			// means the upload has not yet succeeded and every call repeats it.
			if (TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(ctx).getString(REGISTRATIONID, ""))) {

				// Register on the server, but not on the UI thread.
				Thread thr = new Thread(new Runnable() {
					@Override
					public void run() {

						try {
							if (insertRegIDtoDB(regId, ctx)) {
								// Saved only when insertRegIDtoDB returned true, so any failure
								// leaves the preference empty and the next registerOnServer call
								// retries.
								PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(REGISTRATIONID, regId).commit();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
				thr.start();
			}
		}
	}

	/** @return true when the server has answered 200 */
	public static boolean insertRegIDtoDB(String regId, Context ctx) {
		// Returns false for every failure, because a non-200 status is turned into an IOException
		// that shares the same catch path as network errors.
		HttpURLConnection con = null;
		PrintStream ps = null;
		boolean registered = false;

		try {
			// URL接続して返り値を受け取る
			URL url = new URL(SERVERREG_URL);
			con = (HttpURLConnection) url.openConnection();
            // 20-second connect and read timeouts cap how long the background thread can block on
            // an unreachable server.
            con.setConnectTimeout(20000);
            con.setReadTimeout(20000);
			// Enabling output makes the request a POST that carries the form body below.
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

			// Each value is URL-encoded as UTF-8 so characters such as & or spaces cannot break
			// the form; e.g. a model "A&B 1" is sent as devmdl=A%26B+1.
			String body = "duid=" + URLEncoder.encode(getUniqueDeviceID(ctx), CHARSET) + "&regid="
					+ URLEncoder.encode(regId, CHARSET) + "&pkgname=" + URLEncoder.encode(ctx.getPackageName(), CHARSET)
					+ "&osver=" + URLEncoder.encode(Build.VERSION.RELEASE, CHARSET) + "&devmdl="
					+ URLEncoder.encode(Build.MODEL, CHARSET);

			ps = new PrintStream(con.getOutputStream());
			ps.print(body);

			// getResponseCode completes the request and waits for the status line.
			int status = con.getResponseCode();
			if (HttpURLConnection.HTTP_OK != status) {
				// The error body goes into the exception message, so it appears in the printed
				// stack trace.
				final String response = streamToString(con.getErrorStream());
				throw new IOException("status = " + status + ", message = " + response);
			}
			// Reached only after a 200 status.
			registered = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Cleanup errors are printed and swallowed, so they cannot change the value returned.
			try {
				// 後処理
				if (con != null) {
					con.disconnect();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		return registered;
	}

	/**
	 * 起動ログをサーバーに送信する.
	 */
	public static void insertDevStartLogtoDB(String regId, Context ctx, int intStartFlg) {
		// Same request pattern as insertRegIDtoDB but reports nothing; failures are only printed.
		// intStartFlg is written as a plain integer, e.g. STARTAPPFLAG gives startflg=1 and
		// STOPAPPFLAG gives startflg=0.
		HttpURLConnection con = null;
		PrintStream ps = null;

		try {
			// URL接続して返り値を受け取る
			URL url = new URL(DEVICELOG_URL);
			con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(20000);
            con.setReadTimeout(20000);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

			String body = "startflg=" + intStartFlg + "&duid=" + URLEncoder.encode(getUniqueDeviceID(ctx), CHARSET)
					+ "&regid=" + URLEncoder.encode(regId, CHARSET) + "&pkgname="
					+ URLEncoder.encode(ctx.getPackageName(), CHARSET) + "&osver="
					+ URLEncoder.encode(Build.VERSION.RELEASE, CHARSET) + "&devmdl="
					+ URLEncoder.encode(Build.MODEL, CHARSET);

			ps = new PrintStream(con.getOutputStream());
			ps.print(body);

			int status = con.getResponseCode();
			if (HttpURLConnection.HTTP_OK != status) {
				final String response = streamToString(con.getErrorStream());
				throw new IOException("status = " + status + ", message = " + response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// 後処理
				if (con != null) {
					con.disconnect();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	/**
	 * Returns the fixed DEFAULT_URL constant.
	 */
	public static String getDefaultURL() {
		return DEFAULT_URL;
	}

	public static void ReviewCountUp(Context ctx) {
		SharedPreferences objReview = ctx.getSharedPreferences(PREF_KEY, Activity.MODE_PRIVATE);
		// Read-increment-write on REVIEWCOUNT in the "Review" file; the default of 0 makes the
		// first call store 1.
		int intReviewCount = objReview.getInt(REVIEWCOUNT, 0);
		intReviewCount++;

		// 値を保存
		SharedPreferences.Editor objReviewEditer = objReview.edit();
		objReviewEditer.putInt(REVIEWCOUNT, intReviewCount);
		// 変更を保存
		objReviewEditer.commit();
	}

	public static void InfoTotalCountUp(Context ctx) {
		SharedPreferences objReview = ctx.getSharedPreferences(PREF_KEY, Activity.MODE_PRIVATE);
		// Same read-increment-write on TOTALCOUNT, in the same "Review" file used by the review
		// counter.
		int intInfoCount = objReview.getInt(TOTALCOUNT, 0);
		intInfoCount++;

		// 値を保存
		SharedPreferences.Editor objReviewEditer = objReview.edit();
		objReviewEditer.putInt(TOTALCOUNT, intInfoCount);
		// 変更を保存
		objReviewEditer.commit();
	}

	public static void InfoCountUp(Context ctx) {
		SharedPreferences objReview = ctx.getSharedPreferences(PREF_KEY, Activity.MODE_PRIVATE);
		// Same read-increment-write on INFOCOUNT; the three counters share one preference file but
		// use separate keys.
		int intInfoCount = objReview.getInt(INFOCOUNT, 0);
		intInfoCount++;

		// 値を保存
		SharedPreferences.Editor objReviewEditer = objReview.edit();
		objReviewEditer.putInt(INFOCOUNT, intInfoCount);
		// 変更を保存
		objReviewEditer.commit();
	}

	public static String getInfo(Context ctx) {
		HttpURLConnection con = null;
		PrintStream ps = null;
		// Stays empty unless a 200 reply body is read, so an empty string stands both for any
		// failure and for an empty response.
		String strTemp = "";

		try {
			// URL接続して返り値を受け取る
			URL url = new URL(GETINFO_URL);

			con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(20000);
            con.setReadTimeout(20000);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

			// Only the app's package name is posted; no device fields are sent to this endpoint.
			String getBody = "pkgname=" + URLEncoder.encode(ctx.getPackageName(), CHARSET);
			// POST
			ps = new PrintStream(con.getOutputStream());
			ps.print(getBody);

			int status = con.getResponseCode();
			if (HttpURLConnection.HTTP_OK != status) {
				final String response = streamToString(con.getErrorStream());
				throw new IOException("status = " + status + ", message = " + response);
			} else {
				try {
					// Wrapped in its own try so a failed body read leaves strTemp empty and still
					// reaches the cleanup in finally.
					strTemp = streamToString(con.getInputStream());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// 後処理
				if (con != null) {
					con.disconnect();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		return strTemp;
	}

	/** アプリ側からの設定の場合 */
	public static void setSTARTUSINGACTIVITY(Class clsSTART) {
		// Static, so the value is shared by every caller in the process and persisted only when
		// setPreferences runs afterwards.
		STARTUSINGACTIVITY = clsSTART;
	}

	/** GCM側からこの変数を取得する場合 */
	public static Class getSTARTUSINGACTIVITY() {
		// Returns whatever setSTARTUSINGACTIVITY last stored, or null if it was never called.
		return STARTUSINGACTIVITY;
	}

	/** アプリ側からの設定の場合 */
	public static void setSTRSTARTUSINGACTIVITY(String strSTART) {
		// Kept separately from STARTUSINGACTIVITY; setting one does not change the other.
		STRSTARTUSINGACTIVITY = strSTART;
	}

	/** GCM側からこの変数を取得する場合 */
	public static String getSTRSTARTUSINGACTIVITY() {
		return STRSTARTUSINGACTIVITY;
	}

	/** アプリ側からの設定の場合 */
	public static void setSENDER_ID(String strSENDER_ID) {
		// registerOnServer passes this value to GCMRegistrar.register, so it must be set before
		// that call; the default is an empty string.
		SENDER_ID = strSENDER_ID;
	}

	/** GCM側からこの変数を取得する場合 */
	public static String getSENDER_ID() {
		return SENDER_ID;
	}

	/** アプリ側からの設定の場合 */
	public static void setVIBRATION_TIME(int intVIBRATION_TIME) {
		// Default is 10; setPreferences saves the current value under MAINVIBRATIONTIME.
		VIBRATION_TIME = intVIBRATION_TIME;
	}

	/** GCM側からこの変数を取得する場合 */
	public static int getVIBRATION_TIME() {
		return VIBRATION_TIME;
	}

	/** アプリ側からの設定の場合 */
	public static void setNOTIFICATION_ICON(int intNOTIFICATION_ICON) {
		// Has no default other than the int zero until the app sets it.
		NOTIFICATION_ICON = intNOTIFICATION_ICON;
	}

	/** GCM側からこの変数を取得する場合 */
	public static int getNOTIFICATION_ICON() {
		return NOTIFICATION_ICON;
	}

	/** アプリ側からの設定の場合 */
	public static void setPushFlg(boolean pushflg) {
		PUSH_FLG = pushflg;
	}

	/** GCM側からこの変数を取得する場合、Push送信するかどうかを決めるため、これ限定 */
	public static boolean getPushFlg() {
		// Defaults to true, so push stays enabled unless the app turns it off.
		return PUSH_FLG;
	}

	/** アプリ側からの設定の場合 */
	public static void setReviewFlg(boolean reviewflg) {
		// Defaults to true like the other feature flags.
		REVIEW_FLG = reviewflg;
	}

	/** GCM側からこの変数を取得する場合 */
	public static boolean getReviewFlg() {
		return REVIEW_FLG;
	}

	/** アプリ側からの設定の場合 */
	public static void setInfoFlg(boolean infoflg) {
		// Defaults to true; setPreferences saves it under MAININFOFLG.
		INFO_FLG = infoflg;
	}

	/** GCM側からこの変数を取得する場合 */
	public static boolean getInfoFlg() {
		return INFO_FLG;
	}

	/** アプリ側の設定をプリファレンスに保存する */
	public static void setPreferences(Activity actMAIN) {
		// これはアプリ名ではなく、機能名
		SharedPreferences pref = actMAIN.getSharedPreferences(PREF_KEY, Activity.MODE_PRIVATE);
		// 値を保存
		SharedPreferences.Editor objReviewEditer = pref.edit();
		// Stores the runtime class name of the activity passed in, not STARTUSINGACTIVITY or
		// STRSTARTUSINGACTIVITY. The remaining puts take a snapshot of the static fields as they
		// are at this moment, so setters called later are not persisted until this method runs
		// again.
		objReviewEditer.putString(MAINCLASSNAME, actMAIN.getClass().getName());
		objReviewEditer.putString(MAINSENDERID, SENDER_ID);
		objReviewEditer.putInt(MAINVIBRATIONTIME, VIBRATION_TIME);
		objReviewEditer.putInt(MAINNOTIFICATION, NOTIFICATION_ICON);
		objReviewEditer.putBoolean(MAINPUSHFLG, PUSH_FLG);
		objReviewEditer.putBoolean(MAINREVIEWFLG, REVIEW_FLG);
		objReviewEditer.putBoolean(MAININFOFLG, INFO_FLG);
		// 変更を保存
		objReviewEditer.commit();
	}
}
