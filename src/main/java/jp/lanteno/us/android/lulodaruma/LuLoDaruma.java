/*
 * Main activity for a cocos2d-x game that loads the native library, renders through a custom GL
 * surface and lays an inflated banner/icon ad layout over it. onCreate stores the instance in the
 * static self field, caches the ad views, hands itself to BrowserLauncherJava and sets up push
 * registration. onStart and onStop bracket analytics tracking. The Google Play Games methods
 * submit scores only while signed in. showIconAd and hideIconAd use the icon view cached in
 * onCreate, so they must not run before it.
 */
package jp.lanteno.us.android.lulodaruma;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.nordavex.pushsdkandroid.GCMCommonUtilities;

import java.math.BigDecimal;

import jp.co.imobile.android.AdView;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Base class supplies the games sign-in flow, isSignedIn and getApiClient used below.
 */
public class LuLoDaruma extends BaseGameActivity {
	// リリース用
	public static final String ADMOB_ID			= "ca-app-pub-0000000000000000/0000000000";
	
	public static final String APP_URL	 	= "https://play.google.com/store/apps/details?id=jp.lanteno.us.android.lulodaruma";
	public static final String GAI_TRACKING_ID  = "UA-00000000-0";
	
	public static final String TIME_ATTACK_LEADER_BOARD_ID = "LEADERBOARD_ID_TIME_ATTACK";
	public static final String ENDLESS_LEADER_BOARD_ID = "LEADERBOARD_ID_ENDLESS";
	
    private static final String TAG = LuLoDaruma.class.getSimpleName();
	
    /**
     * Plain int codes, none of which is read in the methods shown here.
     */
    public static final int postNotification_willEnterForeground  	= 1;
    public static final int postNotification_didEnterBackground   	= 2;
    public static final int postNotification_boughtGoldenHammerx10	= 3;
    public static final int postNotification_onDestroy			    = 9;
	
    /* Push関連　ここから */
    public static Class STARTUSINGACTIVITY = jp.lanteno.us.android.lulodaruma.LuLoDaruma.class;		// 開始アクティビティ　.class付き
    public static String SENDER_ID = "000000000000";
    public static int VIBRATION_TIME = 10;										// 振動時間
    public static int NOTIFICATION_ICON = R.drawable.ic_launcher;		  // ステータスバーのアイコン
    
    public static boolean PUSH_FLG = true;												// Push 利用フラグ
    public static boolean REVIEW_FLG = true;												// レビュー利用フラグ
    public static boolean INFO_FLG = true;												// 情報取得利用フラグ
    /* Push関連ここまで */
    
    /* アイコン広告 */
    private static final int ICON_AD_TOP = 0;
    /**
     * Values accepted by showIconAd to choose where the icon strip goes.
     */
    private static final int ICON_AD_GAME = 1;

    /**
     * 自身のインスタンス
     */
	public static LuLoDaruma self = null;
	
	/**
	 * バナー広告
	 */
	private AdView mAdView;
	
	/**
	 * アイコン広告
	 */
	private View mAdIconView;
	
	/**
	 * 一度だけロードされる
	 */
    static {
        // Runs once when the class is loaded, before any onCreate, so native game code is present
        // when the GL view starts.
        System.loadLibrary("cocos2dcpp");
    }
    
	/**
	 * 一度だけ呼ばれる
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;

		// Inflated with a null parent, then attached through addContentView so it overlays the
		// existing cocos2d-x view instead of replacing it.
		ViewGroup viewGroup = (ViewGroup)getLayoutInflater().inflate(R.layout.main, null);
		// 広告レイアウトをCocos2dxのビューの上に追加
		addContentView(viewGroup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mAdView = (AdView)viewGroup.findViewById(R.id.adView);
		mAdIconView = viewGroup.findViewById(R.id.iconView);
		
		// BrowserLauncher
		BrowserLauncherJava.setActivity(this);
		
		// Push
		setPushSDKParam();
		// Comes after setPushSDKParam so the sender id, icon and flags are already handed to the
		// push helper when registration runs.
		GCMCommonUtilities.registerOnServer(this);
	}

	/**
	 * IABのActivityResultコールバック
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the billing helper exists it gets the result first, and only unhandled results
		// reach the base class. That includes the leaderboard screen's request code 500.
		if(BrowserLauncherJava.sHelper != null){
			if (!BrowserLauncherJava.sHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}else{
		        Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Cocos2dxGLSurfaceViewの作成
	 * ベースクラスから、オーバーライドしています
	 * デフォルトはRGB565だが、透明が必要な場合は、RGBA8888に変更する
	 */
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Arguments are red, green, blue, alpha, depth and stencil bits, so this picks RGB565 with
		// no alpha, a 16-bit depth buffer and an 8-bit stencil.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	/**
	 * onStart()
	 */
	@Override
	public void onStart(){
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Activity.onDestroy()の前に呼び出される
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		// Paired with activityStart in onStart so each visible period is reported.
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	/**
	 * Google Play Service
	 */
	
	/* (non-Javadoc)
	 * @see com.google.example.games.basegameutils.BaseGameActivity#onSignInSucceeded()
	 */
	@Override
	public void onSignInSucceeded(){
		Log.i(TAG, "onSignInSucceeded()");
	}

	/* (non-Javadoc)
	 * @see com.google.example.games.basegameutils.BaseGameActivity#onSignInFailed()
	 */
	@Override
	public void onSignInFailed(){
		Log.i(TAG, "onSignInFailed()");
	}
	
	public void reportTimeAttack(float score){
        if (isSignedIn()){
            // 小数第2位まで切り上げて100倍した値を送信
        	// The float's shortest decimal form, so 12.3f stays 12.30 (sent as 1230) and is not
        	// rounded up from its binary value 12.30000019...
        	BigDecimal s = new BigDecimal(Float.toString(score));
            // Rounds toward positive infinity, e.g. 12.341 becomes 12.35 and is sent as 1235,
            // while -1.234 becomes -1.23.
            s = s.setScale(2, BigDecimal.ROUND_CEILING);
            s = s.multiply(new BigDecimal(100));
            // longValue is safe for truncation here because the value already has no fractional
            // part after scaling by 100.
            Log.d(TAG, "score : " + s.longValue());
            
            Games.Leaderboards.submitScore(getApiClient(), TIME_ATTACK_LEADER_BOARD_ID, s.longValue());
        }
	}
	
	public void reportEndless(int score){
        if (isSignedIn()){
            // Sent as-is, with no scaling, unlike the time-attack score.
            Games.Leaderboards.submitScore(getApiClient(), ENDLESS_LEADER_BOARD_ID, score);
        }
	}
	
	public void showAllLeaderBoards(){
        // Unlike the report methods, this does not check isSignedIn first.
        startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), 500);
	}
	
	public boolean isGamecenterEnabled(){
		return isSignedIn();
	}
    
	/* Push関連　ここから */
    private void setPushSDKParam() {
        GCMCommonUtilities.setSTARTUSINGACTIVITY(STARTUSINGACTIVITY);
        GCMCommonUtilities.setSTRSTARTUSINGACTIVITY(this.getClass().getName());
        GCMCommonUtilities.setSENDER_ID(SENDER_ID);
        GCMCommonUtilities.setVIBRATION_TIME(VIBRATION_TIME);
        GCMCommonUtilities.setNOTIFICATION_ICON(NOTIFICATION_ICON);
        GCMCommonUtilities.setPushFlg(PUSH_FLG);
        GCMCommonUtilities.setReviewFlg(REVIEW_FLG);
        GCMCommonUtilities.setInfoFlg(INFO_FLG);
        // Receives the activity itself, after all the static values above have been passed in.
        GCMCommonUtilities.setPreferences(this);
    }
    /* Push関連ここまで */
	
	/**
	 * アイコン広告
	 */
	public void showIconAd(int adType) {
		// アイコン広告の高さを取得
		int adHeight = getResources().getDimensionPixelSize(R.dimen.adIconViewHeight);
		
		// アイコン広告のレイアウトパラメータを作成
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adHeight);
		
		// Any other adType adds no rule or margin, so the view keeps only its full width and the
		// dimen height.
		switch(adType) {
		case ICON_AD_TOP:
			params.alignWithParent 	= false;
			// Places the icon strip directly above the banner view, with a bottom margin that
			// separates the two.
			params.addRule(RelativeLayout.ABOVE, R.id.adView);
			params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.adIconViewMarginBottom);
			break;
			
		case ICON_AD_GAME:
			params.alignWithParent = true;
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.topMargin = getResources().getDimensionPixelSize(R.dimen.adIconViewMarginTop);
			break;
		}

		// アイコン広告にレイアウトパラメータをセット
		mAdIconView.setLayoutParams(params);
		
		// アイコン広告を表示
		mAdIconView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * アイコン広告
	 */
	public void hideIconAd(int adType) {
		// アイコン広告を非表示
		mAdIconView.setVisibility(View.GONE);
	}
}
