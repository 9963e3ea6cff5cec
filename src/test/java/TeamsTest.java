/*
 * Drives the game through an emulator to check team matches. The first test names four members,
 * picks a team match from the main menu and plays five shots, asserting whose name the HUD shows
 * at each turn. The second test writes team data with syncTeams mode 1, overwrites it, then reads
 * it back with mode 0 through a new SaveGame.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Team matches and the "teams" record.
 */
public class TeamsTest {
	/** The name the HUD shows for the side at the table, as SaveGame.drawHud picks it. */
	static String playing(final GameCanvas canvas) {
		// Side 0 reads entryNames at twice firstSideMember; side 1 reads memberNames offset by
		// pairIndices[1], where the second team begins.
		return GameCanvas.currentPlayer == 0 ? GameCanvas.entryNames[canvas.firstSideMember << 1]
				: GameCanvas.memberNames[GameCanvas.pairIndices[1] + canvas.secondSideMember];
	}

	@Test
	public void teamMembersTakeTurnsAndALoneMemberPlaysEveryTurn() throws Exception {
		final GameCanvas canvas = Emulator.start();
		final String[] labels = { "ANNA", "BEN", "CARL", "#" };
		for (int i = 0; i < 4; i++) {
			GameCanvas.memberNames[i] = labels[i];
		}
		Emulator.mainMenu();
		Emulator.choose(2);
		assertEquals(7, GameCanvas.screenState);
		Emulator.tap(Emulator.FIRE);
		assertEquals(0, GameCanvas.pairIndices[0]);
		Emulator.tap(Emulator.RIGHT);
		Emulator.tap(Emulator.FIRE);
		Emulator.settle();
		Emulator.skipHelp();
		assertEquals(2, GameCanvas.screenState);
		assertEquals(1, GameCanvas.twoPlayer);
		assertEquals(3, canvas.matchMode);
		canvas.breakShot = 0;
		GameCanvas.ballInHand = 0;
		// The first team alternates ANNA and BEN, while CARL, whose partner is "#", plays every
		// turn of the second side.
		final String[] order = { "ANNA", "CARL", "BEN", "CARL", "ANNA" };
		for (int turn = 0; turn < order.length; turn++) {
			assertEquals(order[turn], playing(canvas));
			// A hit ball and a cushion before each updateState make the turn pass, giving the
			// order above.
			canvas.firstHitBall = 1;
			canvas.cushionCount = 1;
			SaveGame.updateState(canvas);
		}
		// the ball-in-hand panel and the portraits follow the member at the table
		Emulator.frames(1);
		assertEquals(canvas.entryPortraits[canvas.firstSideMember << 1], GameCanvas.playerPortrait);
		assertEquals(GameCanvas.avatarIndices[2], GameCanvas.cpuOpponent);
	}

	@Test
	public void teamsRecordRoundTrip() throws Exception {
		final GameCanvas canvas = Emulator.start();
		GameCanvas.memberNames[4] = "DORA";
		GameCanvas.memberNames[5] = "#";
		GameCanvas.avatarIndices[4] = 3;
		GameCanvas.playerRatings[4] = 120;
		canvas.saveGame.syncTeams(canvas, 1);
		GameCanvas.memberNames[4] = "X";
		GameCanvas.avatarIndices[4] = 0;
		GameCanvas.playerRatings[4] = 0;
		new SaveGame().syncTeams(canvas, 0);
		assertEquals("DORA", GameCanvas.memberNames[4]);
		assertEquals("#", GameCanvas.memberNames[5]);
		assertEquals(3, GameCanvas.avatarIndices[4]);
		assertEquals(120, GameCanvas.playerRatings[4]);
	}
}
