/*
 * Checks how the started MIDlet comes up: the default player name, and the path from the splash or
 * the menu into a racked 8-ball game.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void withNoSavedNameThePlayerGoesByTheHighScoreTablesDefault() throws Exception {
		Emulator.start();
		assertEquals("Player 1", GameCanvas.playerNames[0]);
		assertEquals(GameCanvas.playerNames[0], GameCanvas.entryNames[0]);
	}

	@Test
	public void startsOnSplashThenMenuThenRackedEightBall() throws Exception {
		final GameCanvas canvas = Emulator.start();
		// State 37 appears only if no earlier test in this JVM has moved the shared canvas on;
		// otherwise the menu is opened directly.
		if (GameCanvas.screenState == 37) {
			Emulator.frames(10);
			assertEquals(37, GameCanvas.screenState);
			Emulator.tap(Emulator.FIRE);
			Emulator.settle();
		} else {
			Emulator.mainMenu();
		}
		assertEquals(1, GameCanvas.screenState);
		assertEquals(7, GameCanvas.menuItemCounts[121]);
		Emulator.tap(Emulator.FIRE);
		Emulator.settle();
		assertEquals(3, GameCanvas.screenState);
		Emulator.tap(Emulator.FIRE);
		Emulator.settle();
		assertEquals(2, GameCanvas.screenState);
		assertEquals(0, GameCanvas.gameMode);
		assertEquals(16, canvas.ballCount);
		// A new rack starts with the cue ball in hand and every ball on the table.
		assertEquals(1, GameCanvas.ballInHand);
		for (int i = 0; i < 16; i++) {
			assertEquals(0, GameCanvas.inPocket[i]);
		}
	}
}
