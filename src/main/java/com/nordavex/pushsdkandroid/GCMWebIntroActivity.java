package com.nordavex.pushsdkandroid;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

/**
 * プッシュから起動した時のWeb画面である。
 * Shows the page the last push named in its remark, or the default page when it named none.
 */
public class GCMWebIntroActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		String strUrl = GCMIntentService.getRemarkString();
		webView.loadUrl(TextUtils.isEmpty(strUrl) ? GCMCommonUtilities.getDefaultURL() : strUrl);
	}
}
