package com.nordavex.pushsdkandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Googleレビューできるかのミドルクラスである。<br>
 * レビュー機能をサポートするActivityは継承元をAbstractActivityに変える。
 */
 abstract public class AbstractActivity extends Activity {
	
	/**
	 * Runs on every start of every subclass. The web screen opens only when both
	 * GCMCommonUtilities.PUSH_FLG and the stored "PUSHSTARTFLG" == "1" hold.
	 */
	@Override
	public void onStart() {
		super.onStart();
		/**
		 * プッシュからの起動フラグが立っている場合、Web画面を開いて通知を消す。
 		 */
		if (GCMCommonUtilities.PUSH_FLG == true){
			// The default "" means a missing key never matches "1", so a first launch without a
			// push does nothing here.
			if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("PUSHSTARTFLG","").equals("1")) {
				Intent webview = new Intent(getApplicationContext(), GCMWebIntroActivity.class);
				webview.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				startActivity(webview);

				// Writing "0" right after the launch stops the next onStart, in this or any other
				// subclass, from opening the web screen again. commit() writes synchronously
				// before continuing.
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("PUSHSTARTFLG","0").commit();
				//通知バーの識別 where the notification is.
				NotificationManager objNotification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				//通知の抹消 delete notification
				objNotification.cancel(GCMCommonUtilities.NOTIFICATIONID);
				//通知IDのリセット Reset notification ID
				GCMCommonUtilities.NOTIFICATIONID = 0;
			}
		}		
	}
	
	
	/**
	 * Every creation of a subclass counts toward the review prompt and the info popup, including
	 * re-creation after rotation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Googleレビュー  Google review
        if (GCMCommonUtilities.REVIEW_FLG){
        	// レビューカウントアップ
        	//Review Count up
        	GCMCommonUtilities.ReviewCountUp(getApplicationContext());
        	
        	// レビューで入ったデータ保存場所宣言
        	SharedPreferences pref = getSharedPreferences("Review", MODE_PRIVATE);        	
        	// レビューカウント取得
        	int intReviewCount = pref.getInt("ReviewCount", 0);        	
        	// フラグ取得
        	int intFlg = pref.getInt("PopupFlg", 0);        	        	
        	
			//10回おきにダイアログを表示する  displays the dialog every 10 times
			if ((intReviewCount == 5 || intReviewCount == 15 || intReviewCount == 25 ) && intFlg == 0){
				
				// ダイアログビルダーの生成 Generate dialog builder
		        AlertDialog.Builder PopupDialog = new AlertDialog.Builder(
		        		AbstractActivity.this);
		        
		        // ダイアログのタイトルを設定 Set the title of the dialog
		        PopupDialog.setTitle("レビューのお願い");
		        // The prompt appears only when the stored ReviewCount is exactly 5, 15 or 25 and
		        // PopupFlg is still 0. Any other value, or a value past 25, never shows it.
		        PopupDialog.setMessage("いつもご利用頂きましてありがとうございます！"
		        		   + "Google Playでこのアプリのレビューを頂けますと、アプリ開発の励みになります！" + "\n"
						   + "何卒よろしくお願いいたします！");
				
				// API 14 changed the on-screen order of dialog buttons. Swapping which slot holds
				// "協力してあげる" and which holds "後で" keeps each label on the same side on both older
				// and newer devices.
				if (Build.VERSION.SDK_INT < 14) {
					
			        // Agreeing sets PopupFlg to 1 before opening the Play Store page for this
			        // package, so the prompt never returns even if the store cannot be opened.
			        PopupDialog.setPositiveButton("協力してあげる", new DialogInterface.OnClickListener() {
			          public void onClick(
			        		  DialogInterface dialog,
			        		  int whichButton) {
			        	
			        	// レビューで入ったデータ保存場所宣言
			        	SharedPreferences pref = getSharedPreferences(
												"Review", MODE_PRIVATE);        	        	
			        	// レビューフラグ取得
						int intFlg = pref.getInt("PopupFlg", 0);   					
			        	// 現在のレビューフラグを変更する
						if (intFlg == 0){
								SharedPreferences.Editor e = pref.edit();
								// PopupFlgを1にして次はPopupを表示させない
								// make the PopupFlg 1 to prevent Popups from next time
								e.putInt("PopupFlg", 1);
								// 必ず、コミット。コミットしないと保存されないし。
								// 「反映」とか「保存」みたいなイメージ。
								// Always commit to save
								e.commit();
						}						
						/*
						 * レビューページへ飛ぶ
						 * go to the review page
						 * マーケットURLの定義 Market URL Definition		
						 */ 
						String strMarketURL = "https://play.google.com/store/apps/details?id=" + getPackageName();
						// マーケットURLの指定 Specify market URL
						Uri uri = Uri.parse(strMarketURL);
						// マーケットURLへ飛ぶ  go to market URL		
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// ユーザー操作による遷移ではないことを示す
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
						// マーケットへ飛ぶ  go to the market	
						startActivity(intent);
			          }
			        });
			        
				}
				else {
					
			        // "Later" reads ReviewCount at click time and sets PopupFlg only at 25. At 5
			        // or 15 nothing is stored, so the prompt shows again at the next threshold.
			        PopupDialog.setPositiveButton("後で", new DialogInterface.OnClickListener() {
			          public void onClick(
			        		  DialogInterface dialog,
			        		  int whichButton) {
			        	// レビューで入ったデータ保存場所宣言
			        	SharedPreferences pref = getSharedPreferences("Review", MODE_PRIVATE);
			        	int intReviewCount = pref.getInt("ReviewCount", 0);  
			        	// lastに来たらフラグ設定
			        	// if it comes to the last, set the flag
					    if (intReviewCount == 25){
					    	int intFlg = pref.getInt("PopupFlg", 0);
					    	if (intFlg == 0){
					    		SharedPreferences.Editor e = pref.edit();
					    		e.putInt("PopupFlg", 1);
					           	// 必ず、コミット。コミットしないと保存されないし。
					    		// Always commit to save
					    		e.commit();	    		
					        	}
					    	}
			          }
			        });
						
				}
				
		        // Setting PopupFlg stops all later prompts, whatever ReviewCount reaches.
		        PopupDialog.setNeutralButton("以降表示しない", new DialogInterface.OnClickListener() {
		          public void onClick(
		        		  DialogInterface dialog,
		        		  int whichButton) {
		        	// レビューで入ったデータ保存場所宣言
		        	SharedPreferences pref = getSharedPreferences(
											"Review", MODE_PRIVATE);        	        	
		        	// レビューフラグ取得
					int intFlg = pref.getInt("PopupFlg", 0);   					
		        	// 現在のレビューフラグを変更する
					if (intFlg == 0){
						    SharedPreferences.Editor e = pref.edit();
						    // PopupFlgを1にして次はPopupを表示させない
						    // make the PopupFlg 1 to prevent Popups from next time
							e.putInt("PopupFlg", 1);
							// 必ず、コミット。コミットしないと保存されないし。
							// 「反映」とか「保存」みたいなイメージ。
							// Always commit to save
							e.commit();
					}
		          }
		        });
		        
				if (Build.VERSION.SDK_INT < 14) {
					
			        PopupDialog.setNegativeButton("後で", new DialogInterface.OnClickListener() {
			          public void onClick(
			        		  DialogInterface dialog,
			        		  int whichButton) {
			        	// レビューで入ったデータ保存場所宣言
			        	SharedPreferences pref = getSharedPreferences("Review", MODE_PRIVATE);
			        	int intReviewCount = pref.getInt("ReviewCount", 0);  
			        	// lastに来たらフラグ設定
			        	// if it comes to the last, set the flag
					    if (intReviewCount == 25){
					    	int intFlg = pref.getInt("PopupFlg", 0);
					    	if (intFlg == 0){
					    		SharedPreferences.Editor e = pref.edit();
					    		e.putInt("PopupFlg", 1);
					           	// 必ず、コミット。コミットしないと保存されないし。
					    		// Always commit to save
					    		e.commit();	    		
					        	}
					    	}
			          }
			        });
			        
				}
				else {
					
			        PopupDialog.setNegativeButton("協力してあげる", new DialogInterface.OnClickListener() {
			          public void onClick(
			        		  DialogInterface dialog,
			        		  int whichButton) {
			        	
			        	// レビューで入ったデータ保存場所宣言
			        	SharedPreferences pref = getSharedPreferences(
												"Review", MODE_PRIVATE);        	        	
			        	// レビューフラグ取得
						int intFlg = pref.getInt("PopupFlg", 0);   					
			        	// 現在のレビューフラグを変更する
						if (intFlg == 0){
								SharedPreferences.Editor e = pref.edit();
								// PopupFlgを1にして次はPopupを表示させない
								// make the PopupFlg 1 to prevent Popups from next time
								e.putInt("PopupFlg", 1);
								// 必ず、コミット。コミットしないと保存されないし。
								// 「反映」とか「保存」みたいなイメージ。
								// Always commit to save
								e.commit();
						}						
						/*
						 * レビューページへ飛ぶ
						 * go to the review page
						 * マーケットURLの定義 Market URL Definition		
						 */ 
						String strMarketURL = "https://play.google.com/store/apps/details?id=" + getPackageName();
						// マーケットURLの指定 Specify market URL
						Uri uri = Uri.parse(strMarketURL);
						// マーケットURLへ飛ぶ  go to market URL
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// ユーザー操作による遷移ではないことを示す
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
						// マーケットへ飛ぶ  go to the market
						startActivity(intent);
			          }
			        });
					
				}
		        
		        // Dismissing with Back calls no listener, so PopupFlg stays 0 and the prompt
		        // returns at the next threshold, if any.
		        PopupDialog.setCancelable(true);
		        
		        // ダイアログの生成  Generate dialog
		        PopupDialog.create();
		        
		        // ダイアログ表示 Display dialog
		        PopupDialog.show();
		        
		        }
		}  
        
        /*
         * 情報表示機能  Information display function
         */
        if (GCMCommonUtilities.INFO_FLG){
        	
			// Info名カウントアップ  Info count-up
			GCMCommonUtilities.InfoTotalCountUp(getApplicationContext());
			
        	// レビューで入ったデータ保存場所宣言
        	SharedPreferences pref = getSharedPreferences("Review", MODE_PRIVATE);        	
        	// Info名カウント取得  get an Info count
        	int intTotalCount = pref.getInt("TotalCount", 0);
        	// The info request starts only once the stored TotalCount exceeds 2.
        	if (intTotalCount > 2){
		        try {
			        // A new task is built on each onCreate because an AsyncTask can run only once.
			        // Exceptions from starting it are printed and otherwise ignored.
			        AsyncTaskThread task = new AsyncTaskThread(AbstractActivity.this);
			        task.execute(getApplicationContext());
		        } catch (Exception ex) {
		            ex.printStackTrace();
		        }
        	}
		}  
	}

	@Override
	 public void onUserLeaveHint(){
	  super.onUserLeaveHint();
	 }
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
