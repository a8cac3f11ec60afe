/*
 * Handles incoming GCM push messages. onMessage first restores saved settings from the "Review"
 * preferences into the static fields of GCMCommonUtilities. Only when the push flag is on does it
 * build a custom-layout notification and open DialogActivity. generateNotification and
 * showPopupDialog both read the same intent extras ("message", "pushtitle", "remark"), and
 * showPopupDialog copies them into static fields whose getters expose the last push to other code.
 * The registration callbacks only log, and errors are ignored.
 */
package com.nordavex.pushsdkandroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * These fields are static, so the last received push is shared by every instance and by any
	 * caller of the getters; remarkString starts empty but is overwritten on each push, possibly
	 * with null.
	 */
	private static String pushText;
	private static String pushTitle;
	private static String remarkString = "";
	
	public GCMIntentService(){
		// The sender ID static is read at construction time; onMessage later overwrites that
		// static with the saved value.
		super(GCMCommonUtilities.SENDER_ID);
	}
	
	/**
	 * 保存したSENDER_ID、ICON等を復旧し、Push通知を表示する
	 */
	@Override
	protected void onMessage(Context context, Intent msgIntent) {

		//保存したIDを復旧
		SharedPreferences pref = getSharedPreferences("Review", Context.MODE_PRIVATE);
		// Defaults apply when a key was never saved: an empty sender ID, a 10 ms vibration, icon
		// resource 0 and all flags off, so nothing is shown until the push flag has been stored as
		// true.
		String strSenderID = pref.getString("MainSenderID","");
		int intVibrationTime = pref.getInt("MainVibrationTime",10);
		int intNotificationIcon = pref.getInt("MainNotificstionIcon", 0);
		boolean pushflg = pref.getBoolean("MainPushFlg", false);
		boolean reviewflg = pref.getBoolean("MainReviewFlg", false);
		boolean infoflg = pref.getBoolean("MainInfoFlg", false);
	
		//共通エリアに保存
		GCMCommonUtilities.SENDER_ID = strSenderID;
		GCMCommonUtilities.VIBRATION_TIME = intVibrationTime;
		GCMCommonUtilities.NOTIFICATION_ICON = intNotificationIcon;
		GCMCommonUtilities.PUSH_FLG = pushflg;
		GCMCommonUtilities.REVIEW_FLG = reviewflg;
		GCMCommonUtilities.INFO_FLG = infoflg;
		
		//メッセージ表示フラグがONの場合のみ表示する
		if(GCMCommonUtilities.PUSH_FLG == true){
			// The notification is built before the dialog starts, and each of the two methods
			// reads the extras on its own.
			generateNotification(context, msgIntent);
			showPopupDialog(context, msgIntent);
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
	}
	
	/**
	 * gcm端末登録処理
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
		// Registration and unregistration only log the id; nothing is stored or sent.
		Log.v("GCMBaseIntentService Registered", "GCMIntentService.onRegistered registrationId=" + registrationId);
	}

	/**
	 * gcm端末登録解除処理
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.v("GCMBaseIntentService UnRegistered", "GCMIntentService.onUnregistered registrationId=" + registrationId);
	}
	
	/**
	 * オリジナルのレイアウトを操作し顧客にPush通知する
	 */
	private void generateNotification(Context context, Intent msgIntent){
		
		/**
		 * Push通知に表示するテキストを設定
		 */
		String str = msgIntent.getStringExtra("message");
		String strPushTitle = msgIntent.getStringExtra("pushtitle");
		// showPopupDialog sets this again to the same value.
		setRemarkString(msgIntent.getStringExtra("remark"));
		
		//表示する背景色とテキスト色も取得
		String strBackColor ="#"+ (msgIntent.getStringExtra("backcolor") != null ? msgIntent.getStringExtra("backcolor") : "FFFFFF");
		// The colors arrive without '#'. For example, "FF0000" becomes "#FF0000". An absent extra
		// gives a white background and black text. Color.parseColor throws
		// IllegalArgumentException on anything else that is not hex.
		String strTextColor ="#"+ (msgIntent.getStringExtra("textcolor") != null ? msgIntent.getStringExtra("textcolor") : "000000");
		
		//レビュー実行クラス名を取得・復旧
		SharedPreferences pref = getSharedPreferences("Review", Context.MODE_PRIVATE);
		// The activity to open on tap is stored as a fully qualified class name. An empty or
		// unknown name makes Class.forName fail, and that exception is only logged, which leaves
		// STARTUSINGACTIVITY at its previous value.
		String strMainActivity = pref.getString("MainClsName", "");
	
		//起動するアクティビティを復旧したクラス名から指定
		try {
			GCMCommonUtilities.STARTUSINGACTIVITY = Class.forName(strMainActivity);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} //登録されたアクティブなクラス名から指定
		
		/**
		 * 登録したアイコンを使用する
		 */	
		//マネージャーの生成
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		//new Notificationの引数(アイコンリソースID、表示されるテキスト、Push通知を受信した時刻)
		Notification notification = new Notification(GCMCommonUtilities.NOTIFICATION_ICON,
				str,
				System.currentTimeMillis());
		Intent intent = new Intent(context, GCMCommonUtilities.STARTUSINGACTIVITY);
		
		/*
		 * Flag
		 * ・Intent.FLAG_ACTIVITY_NEW_TASK : サービスから起動するため新しいタスクで起動する
		 * ・Intent.FLAG_ACTIVITY_CLEAR_TOP : 起動するアクティビティより上のアクティビティを閉じる
		 */
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		//リソースIDを取得
		int xml_resource_id = getResources().getIdentifier("custom_notification", "layout", getPackageName());
		// The ids are looked up by name in the host app's package, so the app must ship a
		// custom_notification layout with these view ids; getIdentifier returns 0 for any name it
		// cannot find.
		int xml_pushIcon_id = getResources().getIdentifier("pushIcon", "id", getPackageName());
		int xml_pushTitle_id = getResources().getIdentifier("pushTitle", "id", getPackageName());
		int xml_pushText_id = getResources().getIdentifier("pushText", "id", getPackageName());
		int xml_LinearAllBox_id = getResources().getIdentifier("LinearAllBox", "id", getPackageName());
		int xml_LinearBox_id = getResources().getIdentifier("LinearBox", "id", getPackageName());
		int xml_LinearTextBox_id = getResources().getIdentifier("LinearTextBox", "id", getPackageName());
		//layoutファイルとIconイメージを関連づけ
		RemoteViews remoteViews = new RemoteViews(getPackageName(), xml_resource_id);
		remoteViews.setImageViewResource(xml_pushIcon_id, GCMCommonUtilities.NOTIFICATION_ICON);
		//title表示
		remoteViews.setTextViewText(xml_pushTitle_id, strPushTitle);
		//タイトルのテキスト色指定
		remoteViews.setTextColor(xml_pushTitle_id, Color.parseColor(strTextColor));
		//テキスト表示
		remoteViews.setTextViewText(xml_pushText_id, str);
		//テキストのテキスト色指定
		remoteViews.setTextColor(xml_pushText_id, Color.parseColor(strTextColor));
		//setMethodは書き込み場所、setする色を指定する
		remoteViews.setInt(xml_LinearAllBox_id,"setBackgroundColor",Color.parseColor(strBackColor));
		remoteViews.setInt(xml_LinearBox_id,"setBackgroundColor",Color.parseColor(strBackColor));
		remoteViews.setInt(xml_LinearTextBox_id,"setBackgroundColor",Color.parseColor(strBackColor));
		//XMLで作成したIcon+textのLayoutをcontentViewに設定
		notification.contentView = remoteViews;
		
		//バイブ設定(0ならバイブ無し)
		notification.defaults |= Notification.DEFAULT_SOUND;//通常の音に設定
		notification.defaults |= Notification.DEFAULT_VIBRATE;//通常のバイブに設定
		Vibrator vibration = (Vibrator)this.getSystemService(VIBRATOR_SERVICE);
		// Besides the default vibration flag, the device also vibrates directly for VIBRATION_TIME
		// milliseconds, which is 10 unless another value was saved.
		vibration.vibrate(GCMCommonUtilities.VIBRATION_TIME);
		
		
		//PendingIntentオブジェクトを取得(FLAG_UPDATE_CURRENTは既存のPendingIntentの内容を更新するフラグ)
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		//タップ時に実行するIntentをnotificationにセット
		notification.contentIntent = contentIntent;
		
		/**
		 * notificationに設定するフラグ
		 * FLAG_AUTO_CANCEL: タッチしたら消える。
		 */
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		//Push通知IDの設定(ダミー)
		GCMCommonUtilities.NOTIFICATIONID = (int)System.currentTimeMillis();
		// Using the current time, cast to int, as the id gives each push its own notification
		// instead of replacing the previous one; the cast keeps only the low 32 bits of the
		// milliseconds.
		notificationManager.notify(GCMCommonUtilities.NOTIFICATIONID,notification);
		
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the flag is stored before the method returns.
        sp.edit().putString("PUSHSTARTFLG", "1").commit();
	}
	
	public static void setRemarkString(String str){
		remarkString = str;
	}
	public  static String getRemarkString(){
		return remarkString;
	}
	
	public static void setPushTitle(String str){
		pushTitle = str;
	}
	public  static String getPushTitle(){
		return pushTitle;
	}
	
	public static void setPushText(String str){
		pushText = str;
	}
	public  static String getPushText(){
		return pushText;
	}	
	
    /**
     *
     * @return String versionName (取得できない場合は空文字)
     *
     */
	public static String getVersionName(Context context){
	    // Returns the calling app's own version name, or the empty string when the package lookup
	    // throws.
	    PackageManager pm = context.getPackageManager();
	    String versionName="";
		try {
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
		    versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	private void showPopupDialog(Context context, Intent msgIntent){

		// The extras are stored in the static fields before the dialog activity is started.
		setPushText(msgIntent.getStringExtra("message"));
		setPushTitle(msgIntent.getStringExtra("pushtitle"));
		setRemarkString(msgIntent.getStringExtra("remark"));
		
		Intent intent = new Intent(context, DialogActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		
	}
}
