/*
 * Stand-in for the cocos2d-x engine's game view: a plain view with no GL renderer. It keeps the
 * text field that the engine would type into and logs when the game is paused or resumed.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

public class Cocos2dxGLSurfaceView extends View {

	private static final String TAG = "cocos2d";
	private EditText textField;

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextField(EditText textField) {
		this.textField = textField;
	}

	public void onPause() {
		Log.d(TAG, "game paused");
	}

	public void onResume() {
		Log.d(TAG, "game resumed");
	}
}
