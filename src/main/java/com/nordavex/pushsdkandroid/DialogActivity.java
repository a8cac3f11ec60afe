/*
 * Shows a popup with no title bar, whose layout and views are looked up by name at runtime and
 * filled with the push title and text from GCMIntentService and the icon from GCMCommonUtilities.
 * Its show button reads an activity class name saved under "MainClsName" in the "Review"
 * preferences, stores the loaded class in GCMCommonUtilities.STARTUSINGACTIVITY and starts it in a
 * new task, clearing any activities above it. Every click closes the popup.
 */
package com.nordavex.pushsdkandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

// <!--------------------------------------------------------------- タググループ ＰＵＳＨ ----------------------------------------------------------------------->
/**
 * ポップアップのActivityである。
 */
public class DialogActivity extends Activity implements View.OnClickListener{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
     	// レイアウトファイルを読み込み
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
     	// getIdentifier returns 0 when the app has no layout of that name, so the host app must
     	// ship a "popupdialog" layout.
     	int xml_resource_id = getResources().getIdentifier("popupdialog",  "layout", getPackageName());
    	// The no-title feature was requested above, before this call, as Android requires.
    	setContentView(xml_resource_id);

    	// レイアウトファイル内のボタンを読み込み
    	int xml_btnShow_id = getResources().getIdentifier("btnShow",  "id", getPackageName());
    	// findViewById returns null if the layout lacks this id, and the next line would then
    	// throw.
    	Button btnShow = (Button)findViewById(xml_btnShow_id); 
    	btnShow.setOnClickListener(this);
    	
        int xml_btnClose_id = getResources().getIdentifier("btnClose",  "id", getPackageName());
    	Button btnClose = (Button)findViewById(xml_btnClose_id);  
        btnClose.setOnClickListener(this);
        
        int xml_imgIcon_id = getResources().getIdentifier("imgIcon", "id", getPackageName());
        ImageView imgIcon = (ImageView)findViewById(xml_imgIcon_id);
    	imgIcon.setImageResource(GCMCommonUtilities.NOTIFICATION_ICON);
        
        // Titleの設定を行う      // タイトル
        int xml_txtTitle_id = getResources().getIdentifier("txtTitle",  "id", getPackageName());
        TextView textTitle = (TextView)findViewById(xml_txtTitle_id);  
        textTitle.setText(GCMIntentService.getPushTitle());              // タイトル
        
        // Body Textの設定を行う // 本文
        int xml_txtText_id = getResources().getIdentifier("txtText",  "id", getPackageName());
        TextView textBody = (TextView)findViewById(xml_txtText_id);
        textBody.setText(GCMIntentService.getPushText());               // 本文
        
	}

	@Override
	public void onClick(View v) {
        // idの判定   id判定
		if (v.getId() == getResources().getIdentifier("btnShow",  "id", getPackageName())){      // 開くボタン
			try{
				// An unset key yields an empty name, and Class.forName then throws
				// ClassNotFoundException.
				String strMainActivity = getSharedPreferences("Review",MODE_PRIVATE).getString("MainClsName","");
				try {
					// When loading fails, STARTUSINGACTIVITY keeps whatever class it held before.
					GCMCommonUtilities.STARTUSINGACTIVITY = Class.forName(strMainActivity);
					
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
								
				Intent intent = new Intent(this,GCMCommonUtilities.STARTUSINGACTIVITY);
				// 新しいタスクで起動し、上にあるActivityを消す
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// ユーザー操作による遷移ではないことを示す
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);     
				startActivity(intent);
			}catch(Exception e){
				e.printStackTrace();
			}
			// The outer catch swallows any failure to start the activity, so the popup always
			// closes here.
			finish();
    	// 閉じるボタンなら //if close button
		} else if (v.getId() == getResources().getIdentifier("btnClose",  "id", getPackageName())) {  // 閉じるボタン
			finish();
   		} else {
   			// A click from any other view also just closes the popup.
   			finish();
   		}
	}
}
// <!--------------------------------------------------------------- タググループ ＰＵＳＨ ----------------------------------------------------------------------->
