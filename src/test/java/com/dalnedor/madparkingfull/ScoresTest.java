package com.dalnedor.madparkingfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Scores and the leaderboard, posted to the game server stand-in on this machine (the app's host
 * name reaches it through the hosts file in the test JVM's settings). The native game's part is
 * played here: it calls the public static methods with the API key as cs.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoresTest {

	private static final String KEY = "scores-test-key";
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = GameServer.start(KEY, 9395);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/** Waits a bounded time for the first line under tag that starts with start. */
	private static String awaitLog(String tag, String start) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
				if (item.msg.startsWith(start))
					return item.msg;
			Thread.sleep(100);
		}
		throw new AssertionError("nothing logged under " + tag + " starting with " + start);
	}

	/** Puts a score by user name and returns the native callback's log line. */
	private static String putScore(String userName, int mapId, int score) throws InterruptedException {
		ShadowLog.clear();
		MadParkingActivity.putScore(userName, mapId, score, KEY);
		return awaitLog("native", "returnPutScoreResult");
	}

	private static String userId(String putScoreResult) {
		return putScoreResult.substring(putScoreResult.lastIndexOf(' ') + 1);
	}

	@Test
	public void putScoreByUserNameRanksAgainstBestScores() throws Exception {
		assertEquals("returnPutScoreResult 0 1 1 300", withoutUserId(putScore("ann", 4, 300)));
		String bob = putScore("bob", 4, 200);
		assertEquals("returnPutScoreResult 0 2 1 300", withoutUserId(bob));
		// a lower score of a known user keeps the user's best and id
		assertEquals(bob, putScore("bob", 4, 100));
	}

	private static String withoutUserId(String putScoreResult) {
		return putScoreResult.substring(0, putScoreResult.lastIndexOf(' '));
	}

	@Test
	public void putFinalScoreByUserIdGivesNextTarget() throws Exception {
		int cat = Integer.parseInt(userId(putScore("cat", 5, 100)));
		putScore("dan", 5, 300);
		ShadowLog.clear();
		MadParkingActivity.putFinalScore(cat, 5, 200, KEY);
		assertEquals("PutScoreResult 0 2 1 300", awaitLog("native", "PutScoreResult"));
		ShadowLog.clear();
		MadParkingActivity.putFinalScore(cat, 5, 400, KEY);
		assertEquals("PutScoreResult 50 1 1 400", awaitLog("native", "PutScoreResult"));
	}

	@Test
	public void leaderBoardListsLatestAndHighest() throws Exception {
		String eve = userId(putScore("eve", 6, 500));
		putScore("fay", 6, 700);
		putScore("eve", 6, 600);
		ShadowLog.clear();
		assertEquals(0, MadParkingActivity.getLeaderBoard(Integer.parseInt(eve), 6, KEY));
		String board = awaitLog("native", "GetLeaderBoard");
		String row = " \\d\\d-\\d\\d \\d\\d:\\d\\d ";
		assertTrue(board, board.matches("GetLeaderBoard \\[0]\\[0] 2 null null null"
				+ " \\[1]\\[0]" + row + "eve 600 \\[1]\\[1]" + row + "fay 700 \\[1]\\[2]" + row + "eve 500"
				+ " \\[2]\\[0]" + row + "fay 700 \\[2]\\[1]" + row + "eve 600 \\[2]\\[2]" + row + "eve 500"));
	}

	@Test
	public void wrongKeyOrNoScoreOnMapGivesNoCallback() throws Exception {
		ShadowLog.clear();
		MadParkingActivity.putScore("gus", 7, 100, "not-the-key");
		awaitLog("com.dalnedor.madparking", "error: wrong checksum");
		assertTrue(ShadowLog.getLogsForTag("native").isEmpty());
		String gus = userId(putScore("gus", 7, 100));
		ShadowLog.clear();
		MadParkingActivity.getLeaderBoard(Integer.parseInt(gus), 8, KEY);
		awaitLog("com.dalnedor.madparking", "getLeaderBoard No Result");
		assertTrue(ShadowLog.getLogsForTag("native").isEmpty());
	}
}
