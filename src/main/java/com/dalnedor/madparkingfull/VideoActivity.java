/*
 * Plays the bundled start video to fill the ending layout, then returns to the game and asks
 * MadParkingActivity to set up its buttons.
 */
package com.dalnedor.madparkingfull;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class VideoActivity extends Activity implements MediaPlayer.OnCompletionListener  {
	
	private VideoView startView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ending);
		RelativeLayout ml = findViewById(R.id.ending);
		startView = new VideoView(this);
		startView.setOnCompletionListener(this);
		// The URI names the package and the raw resource "start", so it must follow any change to
		// the package name.
		startView.setVideoURI(Uri.parse("android.resource://com.dalnedor.madparkingfull/raw/start"));
		RelativeLayout.LayoutParams vl = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		vl.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		ml.addView(startView, vl);
		startView.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The button setup goes through MadParkingActivity's handler, which runs it on the UI
		// thread. This needs that activity to have already run onCreate.
		MadParkingActivity.postInitButton();
		finish();
	}
	
	// swallow all keys so the video cannot be skipped
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}
}
