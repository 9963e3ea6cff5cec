import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The physics and the CPU's planning that the rules rest on, on tables set up by hand.
 */
public class PhysicsTest {
	/** Only the named balls on the table, at whole-unit x, y pairs. */
	static GameCanvas table(final int[] balls, final int[] xy) throws Exception {
		final GameCanvas canvas = RulesTest.rack(0);
		for (int i = 0; i < 16; i++) {
			GameCanvas.inPocket[i] = 1;
		}
		for (int k = 0; k < balls.length; k++) {
			GameCanvas.inPocket[balls[k]] = 0;
			GameCanvas.ballXs[balls[k]] = xy[k * 2] << 16;
			GameCanvas.ballYs[balls[k]] = xy[k * 2 + 1] << 16;
		}
		return canvas;
	}

	static void roll(final GameCanvas canvas, final int frames) {
		for (int i = 0; i < frames; i++) {
			canvas.stepPhysics();
		}
	}

	@Test
	public void headOnHitPassesTheSpeedOn() throws Exception {
		final GameCanvas canvas = table(new int[] { 0, 1 }, new int[] { 0, 100, 0, 0 });
		GameCanvas.velY[0] = -10 << 16;
		roll(canvas, 12);
		assertEquals(1, canvas.firstHitBall);
		assertTrue(GameCanvas.velY[1] < -(5 << 16));
		assertTrue(Math.abs(GameCanvas.velY[0]) < 1 << 16);
		assertEquals(0, GameCanvas.ballXs[1] >> 16);
	}

	@Test
	public void cushionsBounceAndPocketsTakeBalls() throws Exception {
		GameCanvas canvas = table(new int[] { 0, 3 }, new int[] { 0, 150, 80, 100 });
		GameCanvas.velX[3] = 6 << 16;
		canvas.firstHitBall = 3;
		roll(canvas, 10);
		assertTrue(GameCanvas.velX[3] < 0);
		assertTrue(GameCanvas.ballXs[3] <= 108 << 16);
		assertEquals(1, canvas.cushionCount);
		// into the top right corner
		canvas = table(new int[] { 0, 4 }, new int[] { 0, 150, 80, -208 });
		GameCanvas.velX[4] = 4 << 16;
		GameCanvas.velY[4] = -4 << 16;
		roll(canvas, 30);
		assertEquals(1, canvas.pottedThisShot[4]);
		assertEquals(6, GameCanvas.pocketIndex[4]);
		assertEquals(4, canvas.firstPocketed);
		// through the right middle pocket
		canvas = table(new int[] { 0, 5 }, new int[] { 0, 150, 80, 0 });
		GameCanvas.velX[5] = 5 << 16;
		roll(canvas, 30);
		assertEquals(1, canvas.pottedThisShot[5]);
		assertEquals(8, GameCanvas.pocketIndex[5]);
	}

	/** Runs tickTimers through the planning ticks, as the frame loop does on the CPU's turn. */
	static void plan(final GameCanvas canvas) {
		GameCanvas.currentPlayer = 1;
		GameCanvas.bannerLife[0] = 0;
		canvas.portraitSlide = 0;
		canvas.planTicks = 1;
		for (int i = 0; i < 16; i++) {
			canvas.tickTimers();
		}
	}

	@Test
	public void cpuTakesTheStraightPotAndSendsTheBallIn() throws Exception {
		// ball 9 sits on the line from the cue ball to the top right pocket; ball 2 is not the
		// CPU's (ownedGroups 1 gives player 1 the balls 9..15)
		final GameCanvas canvas = table(new int[] { 0, 9, 2 }, new int[] { 0, 0, 50, -110, -60, 60 });
		GameCanvas.ownedGroups = 1;
		plan(canvas);
		assertEquals(9, canvas.targetBall);
		assertEquals(1, GameCanvas.introTicks);
		assertEquals(GameCanvas.startAngle, GameCanvas.ballAngle[0]);
		final int direct = canvas.angleToRaw(0, 0, GameCanvas.ballXs[9], GameCanvas.ballYs[9]);
		assertTrue(Math.abs(GameCanvas.ballAngle[0] - direct) < 60);
		assertTrue(GameCanvas.shotGauge <= -4 && GameCanvas.shotGauge >= -72);
		// the shot itself
		GameCanvas.ballSpeed[0] = -GameCanvas.shotGauge * 80;
		canvas.strikeCueBall();
		GameCanvas.ballInHand = 0;
		roll(canvas, 200);
		assertEquals(9, canvas.firstHitBall);
		assertEquals(1, canvas.pottedThisShot[9]);
		assertEquals(6, GameCanvas.pocketIndex[9]);
	}

	@Test
	public void cpuWithNoOpenBallBanksOffTheCushions() throws Exception {
		// ball 1 is ringed by stripes, so only the two-cushion search finds it; the angle it
		// returns is raw, like the direct ones, so the shot leaves up and to the right as found
		final int[] ring = { 0, 150, 0, -60, 0, -76, 14, -68, 14, -52, 0, -44, -14, -52, -14, -68 };
		final GameCanvas canvas = table(new int[] { 0, 1, 9, 10, 11, 12, 13, 14 }, ring);
		final int raw = canvas.findShotAngle(1, 8);
		final int heading = (raw + 2700) % 3600;
		assertTrue(canvas.sinOf(heading) > 0);
		assertTrue(canvas.cosOf(heading) < 0);
	}

	@Test
	public void afterABadBreakTheCpuBreaksStraightUp() throws Exception {
		final GameCanvas canvas = RulesTest.rack(0);
		canvas.cpuBreak = 1;
		plan(canvas);
		assertEquals(1, GameCanvas.introTicks);
		assertTrue(GameCanvas.startAngle >= 3580 || GameCanvas.startAngle < 20);
	}
}
