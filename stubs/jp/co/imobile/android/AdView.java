/*
 * Stand-in for the i-mobile banner ad view (an ad service, not part of this project): a plain
 * solid banner placeholder.
 */
package jp.co.imobile.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFF1565C0);
	}
}
