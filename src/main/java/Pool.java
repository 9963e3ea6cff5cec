import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the data the canvas needs, shows it and runs its frames on a thread.
 */
public final class Pool extends MIDlet implements Runnable {
	static Pool midlet;

	static boolean running;

	GameCanvas canvas;

	public Pool() {
		midlet = this;
	}

	protected void startApp() {
		if (this.canvas == null) {
			this.canvas = new GameCanvas();
			this.canvas.loadLocale("/text", 0);
			GameCanvas.loadShortTable("/sinefine.bin", this.canvas.sineFine);
			GameCanvas.loadShortTable("/atan.bin", this.canvas.atanTable);
			this.canvas.loadShapes();
			this.canvas.fontImage = loadImage("/font.png");
			this.canvas.splashImage = loadImage("/splash.png");
			this.canvas.frameImage = loadImage("/frame.png");
			GameCanvas.iconWidth = this.canvas.frameImage.getWidth();
			GameCanvas.iconHeight = this.canvas.frameImage.getHeight();
			GameCanvas.ballIcons = loadImage("/balls.png");
			this.canvas.gaugeImage = loadImage("/gauge.png");
			this.canvas.cpuImage = loadImage("/cpu.png");
			this.canvas.padImage = loadImage("/pad.png");
			this.canvas.pocketsImage = loadImage("/pockets.png");
			this.canvas.spinImage = loadImage("/spin.png");
			this.canvas.checkDemoFlag();
			Display.getDisplay(this).setCurrent(this.canvas);
			new Thread(this).start();
		}
	}

	private static Image loadImage(final String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return null;
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(final boolean unconditional) {
		this.canvas.stopGame();
	}

	/**
	 * The canvas's first showNotify sets running once it has built its tables; the soft key and
	 * menu labels are read after that, as showNotify resets the menu sizes.
	 */
	public void run() {
		while (!running) {
			try {
				Thread.sleep(40L);
			} catch (InterruptedException e) {
			}
		}
		GameCanvas.loadLabelsFlag();
		while (running) {
			this.canvas.updateRender();
		}
	}

	/**
	 * The CPU's shot, after tickTimers has run prepareTargets, scoreTargets and verifyTargets: the
	 * open slot with the smallest cut, or with none open the first angle findShotAngle finds.
	 */
	static void computeShot(final GameCanvas canvas) {
		int best = -1;
		for (int slot = canvas.firstIndex * 6; slot < canvas.lastIndex * 6; slot++) {
			if (canvas.pocketPathClear[slot] == 1 && canvas.cuePathClear[slot] == 1 && canvas.cutAngles[slot] < canvas.smallestCut) {
				canvas.smallestCut = canvas.cutAngles[slot];
				best = slot;
			}
		}
		int distance;
		if (best >= 0) {
			int ball = best / 6;
			int aim = best % 6;
			GameCanvas.startAngle = canvas.cueAngles[best];
			canvas.targetBall = ball;
			canvas.targetAngle = canvas.angleToRaw(GameCanvas.ballXs[ball], GameCanvas.ballYs[ball],
					GameListener.AIM_POINTS_X[aim], GameListener.AIM_POINTS_Y[aim]) - 900;
			if (canvas.targetAngle < 0) {
				canvas.targetAngle += 3600;
			}
			distance = GameCanvas.distSquared(GameCanvas.ballXs[0], GameCanvas.ballYs[0], GameCanvas.ballXs[ball],
					GameCanvas.ballYs[ball])
					+ GameCanvas.distSquared(GameCanvas.ballXs[ball], GameCanvas.ballYs[ball],
							GameListener.AIM_POINTS_X[aim], GameListener.AIM_POINTS_Y[aim]);
		} else {
			GameCanvas.startAngle = canvas.findShotAngle(canvas.firstIndex, canvas.lastIndex);
			canvas.targetBall = 0;
			distance = 400 << 16;
		}
		GameCanvas.ballAngle[0] = GameCanvas.startAngle;
		// The gauge level grows with the distance the balls must travel, in whole units.
		GameCanvas.shotGauge = -16 - (distance >> 16) / 10;
		if (GameCanvas.shotGauge < -72) {
			GameCanvas.shotGauge = -72;
		}
		GameCanvas.introTicks = 1;
	}
}
