import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EightBallGameTest {
	@Test
	public void humanBreaksThenCpuTakesATurn() throws Exception {
		final GameCanvas canvas = Emulator.start();
		Emulator.play(0);
		assertEquals(2, GameCanvas.screenState);
		assertEquals(1, GameCanvas.ballInHand);
		// The cue ball in hand moves with the arrows but not above the baulk line.
		final int startX = GameCanvas.ballXs[0];
		Emulator.hold(Emulator.LEFT, 5);
		assertTrue(GameCanvas.ballXs[0] < startX);
		Emulator.hold(Emulator.UP, 200);
		assertEquals(130 << 16, GameCanvas.ballYs[0]);
		Emulator.hold(Emulator.FIRE, 1);
		assertEquals(0, GameCanvas.ballInHand);
		// Aim at the rack, freeze the gauge, shoot.
		Emulator.hold(Emulator.RIGHT, 3);
		GameCanvas.cameraAngle = 0;
		Emulator.tap(Emulator.FIRE);
		assertTrue(canvas.frozen);
		Emulator.tap(Emulator.FIRE);
		assertTrue(GameCanvas.introTicks > 0);
		assertTrue(Emulator.shotEnds(2000));
		int cpuShots = 0;
		for (int turn = 0; turn < 12 && cpuShots == 0; turn++) {
			if (GameCanvas.messageTimer > 0) {
				break;
			}
			if (GameCanvas.currentPlayer == 0) {
				// The human keeps the turn: place if in hand, then shoot straight on.
				Emulator.hold(Emulator.FIRE, 1);
				Emulator.tap(Emulator.FIRE);
				Emulator.tap(Emulator.FIRE);
				Emulator.shotEnds(2000);
			} else {
				// A banner holds the CPU back for 3 s of the wall clock: end it rather than race it.
				GameCanvas.bannerExpiry[0] = 0;
				for (int i = 0; i < 400 && GameCanvas.shotDelay == 0; i++) {
					Emulator.frames(1);
				}
				assertTrue("the CPU shoots by itself", GameCanvas.shotDelay > 0);
				assertTrue(Emulator.shotEnds(2000));
				cpuShots++;
			}
		}
		assertTrue(cpuShots > 0 || GameCanvas.messageTimer > 0);
	}

	@Test
	public void pottingTheEightLastWinsAndReturnsToTheMenu() throws Exception {
		final GameCanvas canvas = Emulator.start();
		Emulator.play(0);
		// Only the 8 is left, on the line from the cue ball to the top right pocket.
		GameCanvas.ownedGroups = 1;
		for (int ball = 1; ball < 16; ball++) {
			GameCanvas.inPocket[ball] = 1;
		}
		GameCanvas.inPocket[8] = 0;
		GameCanvas.ballXs[8] = 50 << 16;
		GameCanvas.ballYs[8] = -110 << 16;
		GameCanvas.ballXs[0] = 0;
		GameCanvas.ballYs[0] = 0;
		GameCanvas.ballInHand = 0;
		canvas.breakShot = 0;
		Emulator.tap(Emulator.UP);
		assertEquals(8, canvas.aimBall);
		Emulator.gauge(-40);
		Emulator.tap(Emulator.FIRE);
		Emulator.tap(Emulator.FIRE);
		for (int i = 0; i < 1000 && GameCanvas.messageTimer == 0; i++) {
			Emulator.frames(1);
		}
		assertEquals(1, GameCanvas.messageTimer);
		assertEquals(0, GameCanvas.winner);
		Emulator.frames(20);
		assertEquals(2, GameCanvas.screenState);
		Emulator.tap(Emulator.FIRE);
		Emulator.settle();
		assertEquals(1, GameCanvas.screenState);
		assertEquals(0, GameCanvas.messageTimer);
	}
}
