import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts Pool once per test class (each has a JVM of its own) the way the emulator does
 * (org.microemu.app.Headless, records in memory), stops its frame thread, and then runs frames
 * and keys by hand.
 */
final class Emulator {
	static GameCanvas canvas;

	static Graphics graphics;

	static synchronized GameCanvas start() throws Exception {
		if (canvas == null) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Pool", "--propertiesjad",
					"src/main/jad/Pool.jad" });
			for (int i = 0; i < 200 && (Pool.midlet == null || Pool.midlet.canvas == null || !Pool.running); i++) {
				Thread.sleep(50);
			}
			Thread.sleep(300);
			Pool.running = false;
			Thread.sleep(300);
			canvas = Pool.midlet.canvas;
			// No audio line here: the tones would only print stack traces.
			GameCanvas.soundPlayer = new SoundPlayer() {
				public void play(final int which) {
				}
			};
			graphics = Image.createImage(176, 208).getGraphics();
		}
		return canvas;
	}

	static void frames(final int count) {
		for (int i = 0; i < count; i++) {
			canvas.paint(graphics);
		}
	}

	/** Frames until the swinging power gauge is on its way down at level or below. */
	static void gauge(final int level) {
		while (GameCanvas.gaugeLevel > level || canvas.gaugeRising != 0) {
			frames(1);
		}
	}

	/** Frames until the shot that has begun has been played out, at most limit. */
	static boolean shotEnds(final int limit) {
		for (int i = 0; i < limit; i++) {
			frames(1);
			if (GameCanvas.shotDelay == 0 && GameCanvas.shotRunning == 0 && GameCanvas.introTicks == 0) {
				return true;
			}
		}
		return false;
	}

	/** A tap: pressed and released within one frame. */
	static void tap(final int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		frames(1);
	}

	static void hold(final int keyCode, final int count) {
		canvas.keyPressed(keyCode);
		frames(count);
		canvas.keyReleased(keyCode);
		frames(1);
	}

	/** Frames until the screen slide ends, then on the given screen. */
	static void settle() {
		frames(12);
	}

	/** From anywhere to the main menu, through handleAction as the pause menu does. */
	static void mainMenu() {
		canvas.handleAction(1, 1);
		settle();
		GameCanvas.menuItem = 0;
	}

	/** Chooses an item of the menu on screen and lets the slide end. */
	static void choose(final int item) {
		GameCanvas.menuItem = item;
		tap(FIRE);
		settle();
	}

	/** From the main menu into a game of the Play menu's item (0 8-ball, 1 UK, 2 9-ball), past the help. */
	static void play(final int item) {
		mainMenu();
		choose(0);
		choose(item);
		skipHelp();
	}

	/** Pages through the help that opens at the first game. */
	static void skipHelp() {
		while (canvas.helpPage > 0) {
			tap(Canvas.KEY_NUM5);
		}
		frames(2);
	}

	static final int FIRE = Canvas.KEY_NUM5;

	static final int UP = Canvas.KEY_NUM2;

	static final int DOWN = Canvas.KEY_NUM8;

	static final int LEFT = Canvas.KEY_NUM4;

	static final int RIGHT = Canvas.KEY_NUM6;

	static final int SOFT_LEFT = -6;

	static final int SOFT_RIGHT = -7;
}
