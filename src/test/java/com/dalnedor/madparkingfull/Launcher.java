package com.dalnedor.madparkingfull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as its host would: MadParkingActivity through create, start and resume, shown,
 * then paused and destroyed, with the app's log echoed to the console.
 * Run with: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() {
		ShadowLog.stream = System.out;
		Robolectric.buildActivity(MadParkingActivity.class).create().start().resume().visible()
				.pause().stop().destroy();
	}
}
