/*
 * Launches MadParkingActivity under Robolectric before each test and checks its layout, its
 * banner, the start video and the calls it sends to the native game. The activity's static entry
 * points (setAdVisible, playStartVideo) are called with no activity in hand, so the tests show
 * that they act on the newest live activity. Tests treat messages logged under the tag "native" as
 * the record of calls into the native game. View changes are checked only after the main looper
 * has run its queued tasks.
 */
package com.dalnedor.madparkingfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.admogo.AdMogoLayout;

import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MadParkingActivityTest {

	/**
	 * Kept so that a test can drive the first activity through pause, stop and destroy.
	 */
	private ActivityController<MadParkingActivity> launched;
	private MadParkingActivity activity;

	@Before
	public void launch() {
		// setup() runs create, start, resume and visible in that order.
		launched = Robolectric.buildActivity(MadParkingActivity.class).setup();
		activity = launched.get();
	}

	/**
	 * Finds the banner by position, as child index 2 of the main layout, so reordering that
	 * layout's children breaks every test that uses this helper.
	 */
	private static View banner(MadParkingActivity of) {
		return ((RelativeLayout) of.findViewById(R.id.mainlayout)).getChildAt(2);
	}

	/**
	 * Runs every task queued on the main looper, so posted work such as banner visibility changes
	 * has taken effect before an assertion.
	 */
	private static void runMainLooper() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the messages in the order they were logged.
	 */
	private static List<String> nativeCalls() {
		return ShadowLog.getLogsForTag("native").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void launchHostsGameViewAndHiddenBannerAtBottom() {
		View game = activity.findViewById(R.id.vwMain);
		assertTrue(game instanceof Cocos2dxGLSurfaceView);
		assertTrue(activity.findViewById(R.id.txtDummy) instanceof EditText);
		assertTrue(banner(activity) instanceof AdMogoLayout);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner(activity).getLayoutParams();
		// A nonzero entry means the rule is set; RelativeLayout stores TRUE as -1.
		assertTrue(params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0);
		assertEquals(View.INVISIBLE, banner(activity).getVisibility());
		runMainLooper();
		// The view has a size only after a layout pass, which the looper run performs; the
		// engine's static screen size must then equal that size.
		assertTrue(game.getHeight() > 0);
		assertEquals(game.getHeight(), Cocos2dxActivity.screenHeight);
		assertEquals(game.getWidth(), Cocos2dxActivity.screenWidth);
	}

	@Test
	public void setAdVisibleShowsBannerOnlyWhenNonzero() throws InterruptedException {
		MadParkingActivity.setAdVisible(0);
		runMainLooper();
		assertEquals(View.INVISIBLE, banner(activity).getVisibility());
		// the native game calls from its own thread
		Thread game = new Thread(() -> MadParkingActivity.setAdVisible(1));
		game.start();
		// join() makes sure the call from the other thread has returned before the looper runs
		// whatever it posted.
		game.join();
		runMainLooper();
		assertEquals(View.VISIBLE, banner(activity).getVisibility());
	}

	@Test
	public void relaunchedActivityTakesTheNativeCalls() {
		// After the first activity is destroyed, a static call must reach the new one, so only the
		// new banner becomes visible.
		launched.pause().stop().destroy();
		MadParkingActivity again = Robolectric.buildActivity(MadParkingActivity.class).setup().get();
		MadParkingActivity.setAdVisible(1);
		runMainLooper();
		assertEquals(View.INVISIBLE, banner(activity).getVisibility());
		assertEquals(View.VISIBLE, banner(again).getVisibility());
		MadParkingActivity.playStartVideo();
		assertNotNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void startVideoPlaysClipThenInitButton() throws Exception {
		MadParkingActivity.playStartVideo();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The intent must name VideoActivity explicitly.
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		VideoView view = (VideoView) ((RelativeLayout) video.findViewById(R.id.ending)).getChildAt(0);
		Uri clip = Uri.parse(shadowOf(view).getVideoURIString());
		// The clip's URI must resolve through the content resolver to a readable stream.
		assertNotNull(video.getContentResolver().openInputStream(clip));
		// Back is consumed, yet nothing is sent to the native game.
		assertTrue(video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(nativeCalls().isEmpty());

		// Fires completion by hand with a null player; once the looper runs, exactly one
		// initButton call must follow and the video activity must be finishing.
		shadowOf(view).getOnCompletionListener().onCompletion(null);
		runMainLooper();
		assertEquals(List.of("initButton"), nativeCalls());
		assertTrue(video.isFinishing());
	}

	@Test
	public void bannerTapReportsAdvertisingClick() {
		// The stub banner's performClick calls onPresentScreen and onDismissScreen on the activity
		// when it is an AdListener; together these must yield exactly one advertisingClick.
		banner(activity).performClick();
		runMainLooper();
		assertEquals(List.of("advertisingClick"), nativeCalls());
	}
}
