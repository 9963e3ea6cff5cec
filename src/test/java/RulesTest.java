import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * SaveGame.updateState's verdicts on a finished shot, set up as the physics leaves them.
 */
public class RulesTest {
	static GameCanvas rack(final int rules) throws Exception {
		final GameCanvas canvas = Emulator.start();
		GameCanvas.gameMode = rules;
		GameCanvas.twoPlayer = 0;
		canvas.matchMode = 0;
		canvas.resetSession(true);
		GameCanvas.ballInHand = 0;
		canvas.breakShot = 0;
		GameCanvas.bannerLife[0] = 0;
		GameCanvas.loadedResults = new java.util.Vector();
		return canvas;
	}

	static void pot(final GameCanvas canvas, final int ball, final int pocket) {
		GameCanvas.inPocket[ball] = 1;
		canvas.pottedThisShot[ball] = 1;
		GameCanvas.pocketIndex[ball] = pocket << 1;
		if (canvas.firstPocketed == 0) {
			canvas.firstPocketed = ball;
		}
	}

	static String message() {
		final StringBuffer text = new StringBuffer();
		for (int i = 0; i < GameCanvas.loadedResults.size(); i++) {
			text.append(GameCanvas.loadedResults.elementAt(i)).append(' ');
		}
		return text.toString().replace(" ", "");
	}

	static boolean says(final int id) {
		return message().indexOf(GameCanvas.readText(id).replace(" ", "")) >= 0;
	}

	/** A foul: its message, the turn passes, the other side has the cue ball in hand. */
	static void assertFoul(final int id, final int fouler) {
		assertTrue(message(), says(35) && says(id));
		assertEquals(1 - fouler, GameCanvas.currentPlayer);
		if (fouler == 1) {
			assertEquals(1, GameCanvas.ballInHand);
		}
	}

	@Test
	public void cueBallInPocketIsAFoulAndGivesBallInHand() throws Exception {
		final GameCanvas canvas = rack(0);
		GameCanvas.currentPlayer = 1;
		canvas.firstHitBall = 3;
		canvas.cushionCount = 2;
		pot(canvas, 0, 4);
		SaveGame.updateState(canvas);
		assertFoul(36, 1);
		assertEquals(0, GameCanvas.inPocket[0]);
		assertEquals(160 << 16, GameCanvas.ballYs[0]);
	}

	@Test
	public void foulsOfTheOpenAndTheGroupedTable() throws Exception {
		GameCanvas canvas;
		// no cushion after contact, and the cue ball's earlier cushion does not count
		canvas = rack(0);
		GameCanvas.currentPlayer = 1;
		GameCanvas.hitCushion[0] = 1;
		canvas.firstHitBall = 5;
		SaveGame.updateState(canvas);
		assertFoul(45, 1);
		assertEquals(0, GameCanvas.hitCushion[0]);
		// player 0 owns 1..7: the other group first, the 8 first, the other group potted; player
		// 1 owns 9..15: no ball hit
		final int[][] cases = { { 0, 10, 0, 38 }, { 0, 8, 0, 39 }, { 0, 3, 12, 41 }, { 1, 0, 0, 40 } };
		for (int i = 0; i < cases.length; i++) {
			canvas = rack(0);
			GameCanvas.ownedGroups = 1;
			GameCanvas.currentPlayer = cases[i][0];
			canvas.firstHitBall = cases[i][1];
			canvas.cushionCount = 1;
			if (cases[i][2] > 0) {
				pot(canvas, cases[i][2], 0);
			}
			SaveGame.updateState(canvas);
			assertFoul(cases[i][3], cases[i][0]);
		}
	}

	@Test
	public void badBreakIsRebrokenAndTheCpuBreaksAfterIt() throws Exception {
		final GameCanvas canvas = rack(0);
		canvas.breakShot = 1;
		GameCanvas.currentPlayer = 1;
		canvas.firstHitBall = 1;
		canvas.cushionCount = 3;
		GameCanvas.ballXs[5] = 0;
		SaveGame.updateState(canvas);
		assertTrue(message(), says(37));
		assertEquals(1, canvas.cpuBreak);
		assertEquals(1, canvas.breakShot);
		assertEquals(GameListener.START_POSITIONS[10] << 16, GameCanvas.ballXs[5]);
	}

	@Test
	public void firstPotPicksTheGroupAndKeepsTheTurn() throws Exception {
		GameCanvas canvas = rack(0);
		canvas.firstHitBall = 11;
		canvas.cushionCount = 1;
		pot(canvas, 11, 2);
		SaveGame.updateState(canvas);
		assertEquals(2, GameCanvas.ownedGroups);
		assertEquals(0, GameCanvas.currentPlayer);
		assertEquals(0, GameCanvas.bannerLife[0]);
		// a later legal pot of the own group keeps the turn too; the frame loop clears
		// pottedThisShot as each shot starts
		canvas.pottedThisShot[11] = 0;
		canvas.firstHitBall = 12;
		pot(canvas, 12, 3);
		SaveGame.updateState(canvas);
		assertEquals(0, GameCanvas.currentPlayer);
		// a legal miss passes it
		canvas.pottedThisShot[12] = 0;
		canvas.firstHitBall = 13;
		canvas.cushionCount = 1;
		SaveGame.updateState(canvas);
		assertEquals(1, GameCanvas.currentPlayer);
		assertEquals(0, GameCanvas.bannerLife[0]);
	}

	@Test
	public void theEightEndsTheRack() throws Exception {
		// early: the other side wins
		GameCanvas canvas = rack(0);
		GameCanvas.ownedGroups = 1;
		canvas.firstHitBall = 8;
		pot(canvas, 8, 1);
		SaveGame.updateState(canvas);
		assertEquals(1, GameCanvas.messageTimer);
		assertEquals(1, GameCanvas.winner);
		assertTrue(says(72));
		// with the cue ball: the other side wins
		canvas = rack(0);
		GameCanvas.ownedGroups = 1;
		GameCanvas.currentPlayer = 1;
		pot(canvas, 8, 1);
		pot(canvas, 0, 2);
		SaveGame.updateState(canvas);
		assertEquals(0, GameCanvas.winner);
		assertTrue(says(71));
		// after the own group: the shooter wins
		canvas = rack(0);
		GameCanvas.ownedGroups = 1;
		for (int ball = 1; ball < 8; ball++) {
			GameCanvas.inPocket[ball] = 1;
		}
		canvas.firstHitBall = 8;
		pot(canvas, 8, 3);
		SaveGame.updateState(canvas);
		assertEquals(1, GameCanvas.messageTimer);
		assertEquals(0, GameCanvas.winner);
	}
}
