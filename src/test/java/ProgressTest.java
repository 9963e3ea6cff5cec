/*
 * Checks trick-shot progress, the eight-row high-score table and the name entry screen, and that
 * each one comes back when a fresh SaveGame rereads the records. The shot helpers drive the shared
 * canvas through Emulator and wait on messageTimer, which becomes nonzero once a shot has its
 * verdict. row finds an entry by exact name and score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Trick shots, the high-score table and the player's name, with their records.
 */
public class ProgressTest {
	/**
	 * Returns the row holding exactly this name and score, or -1 if there is none.
	 */
	static int row(final SaveGame store, final String name, final int score) {
		for (int i = 0; i < 8; i++) {
			if (store.tableScores[i] == score && store.tableNames[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** Places the cue ball where the layout has it, aims at ball 1 and shoots at gauge level. */
	static void shoot(final int level) {
		Emulator.hold(Emulator.FIRE, 1);
		// Up aims at a ball, as the 8-ball test shows when aimBall becomes 8.
		Emulator.tap(Emulator.UP);
		Emulator.gauge(level);
		fire();
	}

	/** The two fire presses of a shot, then frames until its verdict. */
	static void fire() {
		Emulator.tap(Emulator.FIRE);
		Emulator.tap(Emulator.FIRE);
		// Waits at most 1500 frames. In the test below the verdict is 1 for a miss and 2 for a
		// pass.
		for (int i = 0; i < 1500 && GameCanvas.messageTimer == 0; i++) {
			Emulator.frames(1);
		}
	}

	@Test
	public void trickShotMissRepeatsAndPassPaysAndMovesOn() throws Exception {
		final GameCanvas canvas = Emulator.start();
		// Reset so the test starts at the first trick, whatever was saved earlier.
		canvas.trickLevel = 0;
		Emulator.mainMenu();
		Emulator.choose(1);
		Emulator.skipHelp();
		// Main-menu item 1 opens trick shots as gameMode 3, with two balls on the table.
		assertEquals(3, GameCanvas.gameMode);
		assertEquals(2, canvas.ballCount);
		// a miss: straight up the table
		Emulator.hold(Emulator.FIRE, 1);
		GameCanvas.cameraAngle = 0;
		fire();
		assertEquals(1, GameCanvas.messageTimer);
		// Fire after a miss leaves the level at 0 and clears the message.
		Emulator.tap(Emulator.FIRE);
		assertEquals(0, canvas.trickLevel);
		assertEquals(0, GameCanvas.messageTimer);
		// a pass: ball 1 into the bottom right pocket
		final int money = GameCanvas.entryRatings[0];
		shoot(-30);
		assertEquals(2, GameCanvas.messageTimer);
		assertEquals(money + GameListener.LEVEL_BONUS[0], GameCanvas.entryRatings[0]);
		assertTrue(row(canvas.saveGame, GameCanvas.playerNames[0], GameCanvas.entryRatings[0]) >= 0);
		Emulator.tap(Emulator.FIRE);
		assertEquals(1, canvas.trickLevel);
		// The next trick racks nine balls.
		assertEquals(9, canvas.ballCount);
		// level and money come back from the "hstable" record
		canvas.trickLevel = 0;
		GameCanvas.entryRatings[0] = 0;
		new SaveGame().syncHighScores(canvas, 0);
		assertEquals(1, canvas.trickLevel);
		assertEquals(money + GameListener.LEVEL_BONUS[0], GameCanvas.entryRatings[0]);
	}

	@Test
	public void newScoresKeepTheEarlierOnesAcrossARestart() throws Exception {
		final GameCanvas canvas = Emulator.start();
		final SaveGame store = canvas.saveGame;
		store.insertHighScore(canvas, "ANNA", 40000);
		store.insertHighScore(canvas, "ANNA", 50000);
		store.insertHighScore(canvas, "BEN", 45000);
		assertTrue(row(store, "ANNA", 40000) >= 0);
		assertTrue(row(store, "ANNA", 50000) >= 0);
		// A smaller row index is higher in the table, so BEN's 45000 sits above ANNA's 40000.
		assertTrue(row(store, "BEN", 45000) < row(store, "ANNA", 40000));
		assertEquals(240000, store.tableScores[0]);
		// a lower score under a name already higher in the table is not entered
		store.insertHighScore(canvas, "ANNA", 35000);
		assertEquals(-1, row(store, "ANNA", 35000));
		final SaveGame restarted = new SaveGame();
		// Each entry must come back in the same row after reloading.
		restarted.syncHighScores(canvas, 0);
		assertEquals(row(store, "ANNA", 50000), row(restarted, "ANNA", 50000));
		assertEquals(row(store, "BEN", 45000), row(restarted, "BEN", 45000));
	}

	@Test
	public void highScoresScrollToTheEndAndBack() throws Exception {
		final GameCanvas canvas = Emulator.start();
		Emulator.mainMenu();
		Emulator.choose(3);
		assertEquals(6, GameCanvas.screenState);
		// Down stays pressed, and frames run until lastRowShown marks the end of the table.
		canvas.keyPressed(Emulator.DOWN);
		for (int i = 0; i < 200 && canvas.lastRowShown == 0; i++) {
			Emulator.frames(1);
		}
		final int end = GameCanvas.menuScroll;
		// Ten more frames with down still held must not move menuScroll past the end.
		Emulator.frames(10);
		canvas.keyReleased(Emulator.DOWN);
		assertEquals(1, canvas.lastRowShown);
		assertTrue(end < 0);
		assertEquals(end, GameCanvas.menuScroll);
		// Holding up for 200 frames scrolls back to the top, which is menuScroll 0.
		Emulator.hold(Emulator.UP, 200);
		assertEquals(0, GameCanvas.menuScroll);
		Emulator.tap(Emulator.SOFT_RIGHT);
		Emulator.settle();
		assertEquals(1, GameCanvas.screenState);
	}

	@Test
	public void nameAndPortraitAreEnteredAndSaved() throws Exception {
		final GameCanvas canvas = Emulator.start();
		Emulator.mainMenu();
		Emulator.choose(4);
		Emulator.choose(2);
		assertEquals(17, GameCanvas.screenState);
		// "EVA", letter by letter from the blank: E is 5 up, V 22 up, A 1 up
		for (int i = 0; i < 10; i++) {
			canvas.nameChars[i] = ' ';
		}
		// With the buffer blanked and both indexes reset, the tap counts below start from the
		// blank character.
		canvas.cursorPos = 0;
		canvas.charIndex = 0;
		for (int i = 0; i < 5; i++) {
			Emulator.tap(Emulator.UP);
		}
		Emulator.tap(Emulator.RIGHT);
		for (int i = 0; i < 22; i++) {
			Emulator.tap(Emulator.UP);
		}
		Emulator.tap(Emulator.RIGHT);
		Emulator.tap(Emulator.UP);
		Emulator.tap(Emulator.SOFT_LEFT);
		// cursorPos 10 lies past the ten name characters. From there, two right taps move the
		// portrait forward by two, modulo 6.
		assertEquals(10, canvas.cursorPos);
		final int portrait = (GameCanvas.playerPortrait + 2) % 6;
		Emulator.tap(Emulator.RIGHT);
		Emulator.tap(Emulator.RIGHT);
		// Fire saves the name as both the player's name and the high-score entry's name.
		Emulator.tap(Emulator.FIRE);
		Emulator.settle();
		assertEquals(8, GameCanvas.screenState);
		assertEquals("EVA", GameCanvas.playerNames[0]);
		assertEquals("EVA", GameCanvas.entryNames[0]);
		// Cleared by hand so syncPlayerName must reload both the name and the portrait from the
		// record.
		GameCanvas.playerNames[0] = "";
		GameCanvas.playerPortrait = 0;
		new SaveGame().syncPlayerName(canvas, 0);
		assertEquals("EVA", GameCanvas.playerNames[0]);
		assertEquals(portrait, GameCanvas.playerPortrait);
	}
}
