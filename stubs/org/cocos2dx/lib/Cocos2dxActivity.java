/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is not part of this project). It sets
 * the engine's GL view as the content, and reaches the push SDK's AbstractActivity, whose review,
 * info and push-start handling the game uses.
 */
package org.cocos2dx.lib;

import android.os.Bundle;

import com.nordavex.pushsdkandroid.AbstractActivity;

public abstract class Cocos2dxActivity extends AbstractActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(onCreateView());
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}
}
