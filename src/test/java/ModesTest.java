/*
 * Plays UK-rules 8-ball and 9-ball racks through Emulator, and checks their rule verdicts by
 * setting the fields the physics would leave and calling SaveGame.updateState directly.
 * RulesTest.rack resets the shared canvas to a fresh rack of the given gameMode before each
 * scripted shot. RulesTest.says and assertFoul then read the text the verdict appended to
 * loadedResults.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * UK-rules 8-ball (gameMode 1) and 9-ball (gameMode 2).
 */
public class ModesTest {
	/**
	 * Item 1 of the Play menu is UK rules and item 2 is 9-ball.
	 */
	static GameCanvas play(final int item) throws Exception {
		final GameCanvas canvas = Emulator.start();
		Emulator.play(item);
		return canvas;
	}

	@Test
	public void ukRulesKeepTheCueBallInTheD() throws Exception {
		final GameCanvas canvas = play(1);
		assertEquals(1, GameCanvas.gameMode);
		// Rounds the 16.16 fixed-point y to whole units, because adding 1 << 15 before the shift
		// rounds to the nearest. The cue ball starts at y 160.
		assertEquals(160, GameCanvas.ballYs[0] + (1 << 15) >> 16);
		Emulator.hold(Emulator.LEFT, 60);
		// However long left is held, distSquared from (0, 130) must stay within 50 << 16.
		assertTrue(GameCanvas.distSquared(GameCanvas.ballXs[0], GameCanvas.ballYs[0], 0, 130 << 16) <= 50 << 16);
		// pushed out to the left, it comes back on the D's arc on the same side
		GameCanvas.ballXs[0] = -80 << 16;
		GameCanvas.ballYs[0] = 140 << 16;
		// One frame is enough to pull a misplaced ball back inside.
		Emulator.frames(1);
		assertTrue(GameCanvas.ballXs[0] < -40 << 16);
		assertTrue(GameCanvas.ballYs[0] < 150 << 16);
		assertEquals(2, GameCanvas.screenState);
		assertEquals(16, canvas.ballCount);
	}

	@Test
	public void ukRulesBadBreakAndTheExtraVisit() throws Exception {
		GameCanvas canvas = RulesTest.rack(1);
		canvas.breakShot = 1;
		canvas.firstHitBall = 1;
		canvas.cushionCount = 1;
		SaveGame.updateState(canvas);
		assertTrue(RulesTest.says(43));
		// a foul gives the other side two visits: the first miss keeps the table
		canvas = RulesTest.rack(1);
		GameCanvas.ownedGroups = 1;
		canvas.firstHitBall = 10;
		canvas.cushionCount = 1;
		SaveGame.updateState(canvas);
		assertTrue(RulesTest.says(38) && RulesTest.says(44));
		assertEquals(1, GameCanvas.currentPlayer);
		// Player 1 owns 9..15, so hitting 11 and then 12 are legal misses. The first miss spends
		// the extra visit and keeps the turn; the second passes it to player 0.
		assertEquals(1, canvas.freeShot);
		canvas.firstHitBall = 11;
		canvas.cushionCount = 1;
		SaveGame.updateState(canvas);
		assertEquals(1, GameCanvas.currentPlayer);
		canvas.firstHitBall = 12;
		canvas.cushionCount = 1;
		SaveGame.updateState(canvas);
		assertEquals(0, GameCanvas.currentPlayer);
	}

	@Test
	public void nineBallRacksTenAndShowsNumbers() throws Exception {
		final GameCanvas canvas = play(2);
		assertEquals(2, GameCanvas.gameMode);
		assertEquals(10, canvas.ballCount);
		// NINE_BALL_POSITIONS holds x, y pairs by ball, so index 18 is the 9's x.
		assertEquals(GameListener.NINE_BALL_POSITIONS[18] << 16, GameCanvas.ballXs[9]);
		GameCanvas.ballInHand = 0;
		Emulator.hold(Canvas_KEY_NUM1, 1);
		assertTrue(canvas.flashFrames > 0);
	}

	/**
	 * A local alias, since Emulator names no constant for key 1.
	 */
	static final int Canvas_KEY_NUM1 = javax.microedition.lcdui.Canvas.KEY_NUM1;

	@Test
	public void nineBallLowestFirstNineWinsThreeFoulsLose() throws Exception {
		// a higher ball first is a foul
		GameCanvas canvas = RulesTest.rack(2);
		canvas.firstHitBall = 4;
		canvas.cushionCount = 1;
		SaveGame.updateState(canvas);
		RulesTest.assertFoul(42, 0);
		assertEquals(1, canvas.foulCounts[0]);
		// the 9 on a legal shot wins
		canvas = RulesTest.rack(2);
		canvas.firstHitBall = 1;
		RulesTest.pot(canvas, 9, 0);
		SaveGame.updateState(canvas);
		assertEquals(1, GameCanvas.messageTimer);
		assertEquals(0, GameCanvas.winner);
		// a legal pot clears the foul count; three fouls in a row lose
		canvas = RulesTest.rack(2);
		// Starting from two fouls, a legal pot of ball 1 must clear the count, keep the turn and
		// move lowestBall to 2.
		canvas.foulCounts[0] = 2;
		canvas.firstHitBall = 1;
		RulesTest.pot(canvas, 1, 0);
		SaveGame.updateState(canvas);
		assertEquals(0, canvas.foulCounts[0]);
		assertEquals(0, GameCanvas.currentPlayer);
		assertEquals(2, GameCanvas.lowestBall);
		for (int foul = 0; foul < 3; foul++) {
			// Reset on each pass so all three fouls are player 0's. Hitting 5 first while 2 is
			// lowest is a foul, and the third one gives the rack to player 1.
			GameCanvas.currentPlayer = 0;
			canvas.firstHitBall = 5;
			SaveGame.updateState(canvas);
		}
		assertEquals(1, GameCanvas.messageTimer);
		assertEquals(1, GameCanvas.winner);
	}
}
