package com.nordavex.pushsdkandroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

// <!--------------------------------------------------------------- タググループ ＰＵＳＨ ----------------------------------------------------------------------->
/**
 * InfoポップアップのAsyncTaskThreadである。
 */
public class AsyncTaskThread extends AsyncTask<Context, Void, String> {
    //インスタンス変数  instance variable
    private AbstractActivity m_Activity = null;
    /**
     * The activity is kept to read preferences and to show the dialog from onPostExecute on the UI
     * thread.
     */
    public AsyncTaskThread(AbstractActivity activity) {
        super();
        m_Activity = activity;
    }
    @Override
    protected String doInBackground(Context... params) {
        // This runs off the main thread. execute() must pass at least one Context, because only
        // params[0] is used.
        return GCMCommonUtilities.getInfo(params[0]);
    }
    @Override
    protected void onPostExecute(String resString) {
        // An empty reply shows nothing and leaves InfoCount unchanged. Any other reply, including
        // "0", first increments InfoCount, so the value read below already includes this arrival.
        if(!resString.equals("")){
            // 表示前にInfoカウントをアップ
            GCMCommonUtilities.InfoCountUp(m_Activity);
            // Infoポップアップ機能  Infoポップアップ機能
            int intInfoCount;
            // レビューで入ったデータ保存場所宣言
            SharedPreferences pref = m_Activity.getSharedPreferences("Review", Context.MODE_PRIVATE);
            // Infoカウント取得
            intInfoCount = pref.getInt("InfoCount", 0);
            // "0" means there is no message; the count has still gone up.
            if(!resString.equals("0")){
                // The record is comma-separated: [0] message number, [2] title, [3] body, [5] URL.
                // Limit -1 keeps trailing empty fields, so an empty URL is still field 5. A record
                // with fewer than six fields shows nothing. A comma inside a field shifts every
                // later index.
                String[] strRecord = resString.split(",", -1);
                if (strRecord.length < 6) {
                    return;
                }
                // Field 0 must be a decimal integer, because parseInt runs here on the UI thread.
                int intMsgNum =  Integer.parseInt(strRecord[0]);
                // Only a strictly larger number counts as a new message. It resets InfoPopupFlg
                // and restarts InfoCount at 1; an equal or smaller number keeps the current state.
                // InfoNoPopupFlg is not reset, so "以降表示しない" covers every later message too.
                if(pref.getInt("PreMsgNum", 0) < intMsgNum){
                    // 新しいメッセージならフラグとカウントをリセットする
                    SharedPreferences.Editor e = pref.edit();
                    e.putInt("PreMsgNum", intMsgNum);
                    e.putInt("InfoPopupFlg", 0);
                    e.putInt("InfoCount", 1);
                    e.commit();
                    // The local copy is set to 1 because the value read above predates the reset
                    // just committed.
                    intInfoCount = 1;
                }
                    if (pref.getInt("InfoPopupFlg", 0) == 0 && pref.getInt("InfoNoPopupFlg", 0) == 0){
                    	// One message is shown on its 1st, 2nd and 5th counted arrivals. For
                    	// example, counts 3, 4 and 6 and above show nothing.
                    	if (intInfoCount == 1 || intInfoCount == 2 || intInfoCount == 5  ){
                    		String strTitle = strRecord[2];
                    		String strMassege = strRecord[3];
                    		// This is final so the button listeners can capture it.
                    		final String strURL = strRecord[5];
	                        //定型Infoポップアップの処理を記載  describe the processing of the standard Info popup
	                        // ダイアログビルダーの生成 Generate dialog builder
	                        AlertDialog.Builder InfoDialog = new AlertDialog.Builder(m_Activity);
	                        // ダイアログのタイトルを設定 Set the title of the dialog
	                        InfoDialog.setTitle(strTitle);
	                        // ダイアログメッセージの設定  Dialog message setting
	                        InfoDialog.setMessage(strMassege);
	                        // The same API 14 button-order swap as in AbstractActivity: "はい" and
	                        // "いいえ" trade the positive and negative slots.
	                        if (Build.VERSION.SDK_INT < 14) {
	                            // Accepting sets InfoPopupFlg before opening the URL, so this
	                            // message is not shown again.
	                            InfoDialog.setPositiveButton("はい",new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog,int whichButton) {
	    			            	// レビューで入ったデータ保存場所宣言  Review the data destination you have entered
	    			            	SharedPreferences pref = m_Activity.getSharedPreferences(
	    			            										"Review", Context.MODE_PRIVATE);        	        	
	    			            	// レビューフラグ取得  Get review flag
	    			            	int intFlg = pref.getInt("InfoPopupFlg", 0);   					
	    			            	// 現在のInfoフラグを変更する  Change the current Info flag
	    			            	if (intFlg == 0){
	    			            	        SharedPreferences.Editor e = pref.edit();
	    			            	        // PopupFlgを1にして次はPopupを表示させない
	    			            	        // make the PopupFlg 1 to prevent Popups from next time
	    			            	        e.putInt("InfoPopupFlg", 1);
	    			            	        // 必ず、コミット。コミットしないと保存されないし。
	    			            	        // 「反映」とか「保存」みたいなイメージ。
	    			            	        // Always commit to save
	    			            	        e.commit();
	    			            	}						
	    			            	// URLの指定 Specify URL
	    	                        Uri uri = Uri.parse(strURL);//取得したレコードのURL  URL from the received record
	    	                        // URLへ飛ぶ  go to URL		
	    	                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    	                        // ユーザー操作による遷移ではないことを示す
	    	                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
	    	                        // An empty URL opens nothing.
	    	                        if (strURL.length() > 0) {
	    	                            m_Activity.startActivity(intent);
	    	                        }
	                                }
	                              });
	                        }else {
	                            // "No" reads InfoCount at click time and sets the flag only at 5,
	                            // the last showing. At 1 or 2 the popup returns on a later
	                            // arrival.
	                            InfoDialog.setPositiveButton("いいえ",new DialogInterface.OnClickListener() {
	    			            public void onClick(DialogInterface dialog,int whichButton) {
	    			            	// レビューで入ったデータ保存場所宣言  Review the data destination you have entered
	    			            	SharedPreferences pref = m_Activity.getSharedPreferences("Review", Context.MODE_PRIVATE);        	        	
	    			            	// InfoCount　5だったらフラグを変える
	    			            	int intInfoCount = pref.getInt("InfoCount", 0);  
	    			                if (intInfoCount == 5){
	    						    	// フラグ取得
	    	                                int intFlg = pref.getInt("InfoPopupFlg", 0);
	    	                                if (intFlg == 0){
	    	                                        SharedPreferences.Editor e = pref.edit();
	    	                                        // PopupFlgを1にして次はPopupを表示させない
	    	                                        // make the PopupFlg 1 to prevent Popups from next time
	    	                                        e.putInt("InfoPopupFlg", 1);
	    	                                        // 必ず、コミット。コミットしないと保存されないし。
	    	                                        // 「反映」とか「保存」みたいなイメージ。
	    	                                        // Always commit to save
	    	                                        e.commit();
	                                                }
	                                        }  
	                                }
	                              });
	                        }
	                        // 「以降表示しない」ボタンの設定  set the "do not show" button
	                        InfoDialog.setNeutralButton("以降表示しない",new DialogInterface.OnClickListener() {
	                          // This sets InfoNoPopupFlg, which the new-message reset above never
	                          // clears, so no info popup shows again.
	                          public void onClick(DialogInterface dialog,int whichButton) {
	                                // レビューで入ったデータ保存場所宣言  Review the data destination you have entered
	                                SharedPreferences pref = m_Activity.getSharedPreferences("Review", Context.MODE_PRIVATE);
	                                // フラグ取得
	                                int intFlg = pref.getInt("InfoNoPopupFlg", 0);   				
	                                // 現在のInfoフラグを変更する  Change the current Info flag
	                                if (intFlg == 0){
	                                        SharedPreferences.Editor e = pref.edit();
	                                        // PopupFlgを1にして次はPopupを表示させない
	                                        // make the PopupFlg 1 to prevent Popups from next time
	                                        e.putInt("InfoNoPopupFlg", 1);
	                                        // 必ず、コミット。コミットしないと保存されないし。
	                                        // 「反映」とか「保存」みたいなイメージ。
	                                        // Always commit to save
	                                        e.commit();
	                                       }
	                              }
	                            });
	                        if (Build.VERSION.SDK_INT < 14) {
	                            InfoDialog.setNegativeButton("いいえ",new DialogInterface.OnClickListener() {
			                       public void onClick(DialogInterface dialog,int whichButton) {
				                        // レビューで入ったデータ保存場所宣言  Review the data destination you have entered
				                        SharedPreferences pref = m_Activity.getSharedPreferences("Review", Context.MODE_PRIVATE);        	        	
				                        // InfoCount　5だったらフラグを変える
				                        int intInfoCount = pref.getInt("InfoCount", 0);  
				                        if (intInfoCount == 5){
										    	// フラグ取得
				                                int intFlg = pref.getInt("InfoPopupFlg", 0);
				                                if (intFlg == 0){
				                                        SharedPreferences.Editor e = pref.edit();
				                                        // PopupFlgを1にして次はPopupを表示させない
				                                        // make the PopupFlg 1 to prevent Popups from next time
				                                        e.putInt("InfoPopupFlg", 1);
				                                        // 必ず、コミット。コミットしないと保存されないし。
				                                        // 「反映」とか「保存」みたいなイメージ。
				                                        // Always commit to save
				                                        e.commit();
		                                                }
				                                }  
			                                 }
	                            });
	                        }else {
	                            InfoDialog.setNegativeButton("はい",new DialogInterface.OnClickListener() {
			            	        public void onClick(DialogInterface dialog,
							            int whichButton) {
			            	       	// レビューで入ったデータ保存場所宣言  Review the data destination you have entered
			            	        SharedPreferences pref = m_Activity.getSharedPreferences("Review", Context.MODE_PRIVATE);        	        	
											    	// フラグ取得
		                                int intFlg = pref.getInt("InfoPopupFlg", 0);
		                                if (intFlg == 0){
		                                        SharedPreferences.Editor e = pref.edit();
		                                        // PopupFlgを1にして次はPopupを表示させない
		                                        // make the PopupFlg 1 to prevent Popups from next time
		                                        e.putInt("InfoPopupFlg", 1);
		                                        // 必ず、コミット。コミットしないと保存されないし。
		                                        // 「反映」とか「保存」みたいなイメージ。
		                                        // Always commit to save
		                                        e.commit();
		                                        }
	                                        Uri uri = Uri.parse(strURL);//取得したレコードのURL  URL from the received record
	                                        // URLへ飛ぶ  go to URL		
	                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                                        // ユーザー操作による遷移ではないことを示す
	                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
	                                        // An empty URL opens nothing.
	                                        if (strURL.length() > 0) {
	                                            m_Activity.startActivity(intent);
	                                        }
	                                	}
	                             });
	                        }
	                        // ダイアログを閉じれるようにする  make it possible to close the dialog
	                        InfoDialog.setCancelable(true);
	                        // ダイアログの生成  Generate dialog
	                        InfoDialog.create();
	                        // ダイアログ表示
	                        // Activity終了中は表示しない  Do not show while the activity is finishing, nor once
	                        // it is destroyed (for example re-created on rotation; API 17 and up)
	                        if (!m_Activity.isFinishing() && !(Build.VERSION.SDK_INT >= 17 && m_Activity.isDestroyed())) {
	                        	InfoDialog.show();
	                        }
                    	}
                    }
            }
        }
    }
}

// <!--------------------------------------------------------------- タググループ ＰＵＳＨ ----------------------------------------------------------------------->
