/*
 * Stand-in for the AdMogo ad banner: a plain coloured bar that says "Ad", with no network and no
 * real ads. A tap presents an ad screen and dismisses it again, telling the Activity it was made
 * with when that Activity is an AdListener.
 */
package com.admogo;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;

public class AdMogoLayout extends TextView implements Ad {

	private final Activity activity;

	public AdMogoLayout(Activity activity, String key) {
		super(activity);
		this.activity = activity;
		setText("Ad");
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFF2060A0);
		setClickable(true);
		AdMogoManager.current = this;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		if (activity instanceof AdListener) {
			AdListener listener = (AdListener) activity;
			listener.onPresentScreen(this);
			listener.onDismissScreen(this);
		}
		return true;
	}
}
