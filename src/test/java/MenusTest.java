/*
 * Drives the running game through Emulator's key and frame helpers to check the pause menu, help
 * pages, options, the buy item and Exit, reading GameCanvas fields directly after each step. All
 * tests share one started canvas, so each begins from the main menu through game() or options().
 * Tests that swap shared objects, such as the static sound player or the emulator behind
 * MIDletBridge, put them back in finally blocks. watchEmulator wraps the emulator in a dynamic
 * proxy that records chosen calls instead of running them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;

/**
 * The pause menu, the help pages, the options, the buy item and Exit.
 */
public class MenusTest {
	/**
	 * Emulator.start does nothing after its first call, so this only returns to the main menu and
	 * opens a fresh 8-ball rack past the help pages.
	 */
	static void game() throws Exception {
		Emulator.start();
		Emulator.play(0);
	}

	/**
	 * Options is main-menu item 4. In the tests below, options(0) leaves soundMuted at 1 and
	 * options(1) leaves aimLevel at 1.
	 */
	static void options(final int item) throws Exception {
		Emulator.start();
		Emulator.mainMenu();
		Emulator.choose(4);
		Emulator.choose(item);
	}

	@Test
	public void pauseMidAimResumesTheSameShot() throws Exception {
		game();
		final GameCanvas canvas = Emulator.canvas;
		// Holding fire for one frame places the cue ball from hand, so ballInHand must still be 0
		// after the resume.
		Emulator.hold(Emulator.FIRE, 1);
		Emulator.hold(Emulator.RIGHT, 10);
		// Captured before pausing so the resume can be checked against the same aim and cue
		// position.
		final int angle = GameCanvas.cameraAngle;
		final int cueX = GameCanvas.ballXs[0];
		// Settle lets the slide finish before screenState is read.
		Emulator.tap(Emulator.SOFT_RIGHT);
		Emulator.settle();
		assertEquals(4, GameCanvas.screenState);
		Emulator.tap(Emulator.FIRE);
		Emulator.settle();
		assertEquals(2, GameCanvas.screenState);
		assertEquals(angle, GameCanvas.cameraAngle);
		assertEquals(cueX, GameCanvas.ballXs[0]);
		assertEquals(0, GameCanvas.ballInHand);
		// hiding the program pauses too
		canvas.hideNotify();
		assertEquals(4, GameCanvas.screenState);
	}

	@Test
	public void helpPagesFromThePauseMenuScrollToTheEndAndBack() throws Exception {
		game();
		final GameCanvas canvas = Emulator.canvas;
		Emulator.tap(Emulator.SOFT_RIGHT);
		Emulator.settle();
		// Down then fire picks the second pause-menu item, which opens help page 1 over the game
		// screen (state 2).
		Emulator.tap(Emulator.DOWN);
		Emulator.tap(Emulator.FIRE);
		Emulator.settle();
		assertEquals(2, GameCanvas.screenState);
		assertEquals(1, canvas.helpPage);
		int scrolled = 0;
		while (canvas.helpPage > 0) {
			// Thirty taps are more than any page needs, so scrollY ends at its maximum for the
			// page.
			for (int i = 0; i < 30; i++) {
				Emulator.tap(Emulator.DOWN);
			}
			scrolled = Math.max(scrolled, canvas.scrollY);
			if (canvas.scrollY > 0) {
				final Vector lines = GameCanvas.loadedResults;
				// At the bottom, scrollY plus half the screen's rows minus one equals the line
				// count. For example, a 16-pixel font gives 208 / 16 = 13, shifted right once is
				// 6, so scrollY + 5 must equal lines.size().
				assertTrue(canvas.scrollY + (208 / GameCanvas.fontHeight >> 1) - 1 == lines.size());
				// Two up taps must move exactly two lines back from the maximum.
				Emulator.tap(Emulator.UP);
				Emulator.tap(Emulator.UP);
				assertEquals(scrolled - 2, canvas.scrollY);
			}
			// Fire turns the page, and helpPage drops to 0 after the last one, which ends the
			// loop.
			Emulator.tap(Emulator.FIRE);
		}
		assertTrue(scrolled > 0);
		assertEquals(1, canvas.helpRead);
	}

	@Test
	public void soundOffAsksForNoTone() throws Exception {
		// A one-element array lets the anonymous subclass count calls from inside play.
		final int[] tones = { 0 };
		// soundPlayer is static, so it is kept here and restored in finally for later tests.
		final SoundPlayer quiet = GameCanvas.soundPlayer;
		GameCanvas.soundPlayer = new SoundPlayer() {
			public void play(final int which) {
				tones[0]++;
			}
		};
		try {
			game();
			Emulator.canvas.playSound(1);
			assertEquals(1, tones[0]);
			options(0);
			assertEquals(1, Emulator.canvas.soundMuted);
			game();
			// A shot that reaches the rack would normally play tones, so the count must stay at 1
			// with sound muted.
			Emulator.hold(Emulator.FIRE, 1);
			// a gauge strong enough to reach the rack
			Emulator.gauge(-40);
			Emulator.tap(Emulator.FIRE);
			Emulator.tap(Emulator.FIRE);
			// hitFlag is the last shot's: stop after the player's, before the CPU's turn
			assertTrue(Emulator.shotEnds(2000));
			// hitFlag 1 shows the shot made contact, so an unchanged count comes from muting and
			// not from a silent miss.
			assertEquals(1, Emulator.canvas.hitFlag);
			assertEquals(1, tones[0]);
		} finally {
			Emulator.canvas.soundMuted = 0;
			GameCanvas.soundPlayer = quiet;
		}
	}

	@Test
	public void longerAimGuideIsKeptAfterARestart() throws Exception {
		GameCanvas.aimLevel = 0;
		options(1);
		assertEquals(1, GameCanvas.aimLevel);
		assertTrue(GameListener.AIM_LENGTHS[1] > GameListener.AIM_LENGTHS[0]);
		// Zeroing the field and reading it back through a fresh SaveGame shows the option was
		// written to the records.
		GameCanvas.aimLevel = 0;
		new SaveGame().syncHighScores(Emulator.canvas, 0);
		assertEquals(1, GameCanvas.aimLevel);
		GameCanvas.aimLevel = 0;
	}

	@Test
	public void resetProgressAfterYesEmptiesTheTeams() throws Exception {
		final GameCanvas canvas = Emulator.start();
		GameCanvas.memberNames[0] = "ANNA";
		// A name is saved to the teams record first so the reset has something to clear.
		canvas.saveGame.syncTeams(canvas, 1);
		options(3);
		assertEquals(9, GameCanvas.screenState);
		// Soft right backs out of state 9 and leaves the saved name in place.
		Emulator.tap(Emulator.SOFT_RIGHT);
		Emulator.settle();
		assertEquals("ANNA", GameCanvas.memberNames[0]);
		Emulator.choose(3);
		// Soft left confirms the reset: names become "#" and the teams record is gone.
		Emulator.tap(Emulator.SOFT_LEFT);
		assertEquals("#", GameCanvas.memberNames[0]);
		assertFalse(new SaveGame().hasRecords("teams"));
	}

	/** Records the calls the MIDlet makes on the emulator, answering none of them. */
	static Vector watchEmulator(final String... names) {
		// Calls not named in names are forwarded to this real emulator.
		final MicroEmulator real = MIDletBridge.getMicroEmulator();
		final Vector calls = new Vector();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MenusTest.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
						for (int i = 0; i < names.length; i++) {
							if (names[i].equals(method.getName())) {
								// Records the method name, plus the first argument when it is a
								// String.
								calls.addElement(method.getName() + (args != null && args[0] instanceof String ? " " + args[0] : ""));
								// An intercepted call never reaches the real emulator; it returns
								// false from boolean methods and null from the rest.
								return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
							}
						}
						return method.invoke(real, args);
					}
				}));
		return calls;
	}

	@Test
	public void buyItemAndExit() throws Exception {
		final MicroEmulator real = MIDletBridge.getMicroEmulator();
		final GameCanvas canvas = Emulator.start();
		// The context is taken before any intercepted call so finally can register it again.
		final MIDletContext context = MIDletBridge.getMIDletContext(Pool.midlet);
		try {
			final Vector calls = watchEmulator("platformRequest", "notifyDestroyed", "destroyMIDletContext");
			assertTrue(GameCanvas.demoMode);
			Emulator.mainMenu();
			GameCanvas.menuItem = 6;
			Emulator.tap(Emulator.FIRE);
			// The buy item's platformRequest is the first recorded call.
			assertEquals("platformRequest http://localhost/shop", calls.elementAt(0));
			// An entry in the last of the eight rows, set just before Exit, shows whether Exit
			// saves the table.
			canvas.saveGame.tableScores[7] = 31000;
			canvas.saveGame.tableNames[7] = "EXIT";
			// Set true so the assertion below proves that Exit clears it.
			Pool.running = true;
			GameCanvas.menuItem = 5;
			Emulator.tap(Emulator.FIRE);
			assertTrue(calls.size() > 1);
			assertEquals(false, Pool.running);
			// A fresh SaveGame sees the entry only if Exit wrote the records.
			final SaveGame restarted = new SaveGame();
			restarted.syncHighScores(canvas, 0);
			assertEquals("EXIT", restarted.tableNames[7]);
		} finally {
			// notifyDestroyed drops the MIDlet's context, and with it its resources
			MIDletBridge.registerMIDletContext(context);
			MIDletBridge.setMicroEmulator(real);
			Pool.running = false;
		}
	}
}
