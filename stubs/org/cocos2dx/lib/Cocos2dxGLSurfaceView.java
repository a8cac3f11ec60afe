/*
 * Stand-in for the Cocos2d-x engine's GL view: a GLSurfaceView with no renderer, since the game's
 * native renderer is not part of this project.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}
}
