import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Runs and draws one frame of the screen that GameCanvas.screenState names, and the slide
 * between screens that handleAction schedules.
 */
public final class ScreenRenderer {
	/** Key masks: UP or 2, DOWN or 8, LEFT or 4, RIGHT or 6, FIRE or 5 or the left soft key, the right soft key. */
	static final int UP = 0x2004;

	static final int DOWN = 0x8100;

	static final int LEFT = 0x10010;

	static final int RIGHT = 0x4040;

	static final int SELECT = 0x21020;

	static final int BACK = 0x40000;

	static final String LETTERS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-";

	/** Top of the content area below a screen's header. */
	int topMargin = 22;

	public void paint(final Graphics g, final GameCanvas canvas) {
		GameCanvas.frameMod++;
		slide(canvas);
		g.setClip(0, 0, 176, 208);
		switch (GameCanvas.screenState) {
		case 37:
			canvas.drawSplash(g, 0, 0);
			GameCanvas.drawTextLine(g, GameCanvas.readText(7), 150);
			if (idle(canvas) && canvas.keyPressed != 0) {
				go(canvas, 1, false);
			}
			break;
		case 1:
			mainMenu(g, canvas);
			break;
		case 3:
			header(g, 64);
			int rules = menu(g, canvas, 64, 3, 60);
			canvas.drawSoftKeyLabels(g, 1, 2);
			if (rules >= 0) {
				startGame(canvas, rules);
			} else if (back(canvas)) {
				go(canvas, 1, true);
			}
			break;
		case 2:
			game(g, canvas);
			break;
		case 4:
			canvas.drawGame(g);
			int item = menu(g, canvas, 136, 3, 60);
			canvas.drawSoftKeyLabels(g, 1, 0);
			if (item == 0) {
				go(canvas, 2, true);
			} else if (item == 1) {
				canvas.helpPage = 1;
				canvas.helpPageShown = 0;
				go(canvas, 2, true);
			} else if (item == 2) {
				go(canvas, 1, true);
			}
			break;
		case 6:
			highScores(g, canvas);
			break;
		case 7:
			teams(g, canvas);
			break;
		case 8:
			options(g, canvas);
			break;
		case 9:
			canvas.drawSplash(g, 3, 5);
			GameCanvas.wrapText(null, 19, 160);
			lines(g, 80);
			if (idle(canvas) && (canvas.keyPressed & 0x20000) != 0) {
				SaveGame.resetProgress(canvas);
				go(canvas, 8, true);
			} else if (back(canvas)) {
				go(canvas, 8, true);
			}
			break;
		case 17:
			nameEntry(g, canvas);
			break;
		default:
			break;
		}
	}

	/**
	 * nextState 1 or 3 slides the screen out, left or right, and the soft key labels with it,
	 * then enters pendingScreen; the labels of the new screen slide back in.
	 */
	private static void slide(final GameCanvas canvas) {
		if (canvas.nextState == 1 || canvas.nextState == 3) {
			GameCanvas.slideX += canvas.nextState == 1 ? -44 : 44;
			if (GameCanvas.softKeyOffset > -176) {
				GameCanvas.softKeyOffset -= 44;
			}
			if (GameCanvas.slideX <= -176 || GameCanvas.slideX >= 176) {
				canvas.setState(canvas.pendingScreen);
				canvas.nextState++;
				canvas.resetInput();
			}
		} else if (GameCanvas.softKeyOffset < 0) {
			GameCanvas.softKeyOffset += 44;
		}
	}

	private static boolean idle(final GameCanvas canvas) {
		return canvas.nextState != 1 && canvas.nextState != 3;
	}

	private static boolean back(final GameCanvas canvas) {
		return idle(canvas) && (canvas.keyPressed & BACK) != 0;
	}

	private static void go(final GameCanvas canvas, final int screen, final boolean back) {
		GameCanvas.menuItem = 0;
		canvas.handleAction(screen, back ? 1 : 0);
	}

	/**
	 * Clears the screen and draws the title bar of text title.
	 */
	private static void header(final Graphics g, final int title) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		GameCanvas.drawPanel(g, 176, 20, 1, 1);
		GameCanvas.drawTextLine(g, GameCanvas.readText(title), 4);
	}

	/**
	 * Draws the menu of text title, items title + 1 .. title + count, with menuItem lit; up and
	 * down move it. Returns the item chosen this frame, or -1.
	 */
	private static int menu(final Graphics g, final GameCanvas canvas, final int title, final int count, final int y) {
		final int line = GameCanvas.fontHeight + 4;
		GameCanvas.drawPanel(g, 150, line * (count + 1) + 4, 0, y);
		GameCanvas.drawCentered(g, GameCanvas.readText(title), y + 2, 0, 208);
		for (int i = 0; i < count; i++) {
			if (i == GameCanvas.menuItem) {
				g.setColor(2105504);
				g.fillRect(16 + GameCanvas.slideX, y + line * (i + 1), 144, line);
				canvas.drawTicker(g, GameCanvas.slideX, y + line * (i + 1) + 2);
			}
			GameCanvas.drawCentered(g, GameCanvas.readText(title + 1 + i), y + line * (i + 1) + 2, 0, 208);
		}
		if (!idle(canvas)) {
			return -1;
		}
		if ((canvas.keyPressed & UP) != 0) {
			GameCanvas.menuItem = (GameCanvas.menuItem + count - 1) % count;
			GameCanvas.tickerA = 1;
		}
		if ((canvas.keyPressed & DOWN) != 0) {
			GameCanvas.menuItem = (GameCanvas.menuItem + 1) % count;
			GameCanvas.tickerA = 1;
		}
		if ((canvas.keyPressed & SELECT) != 0) {
			return GameCanvas.menuItem;
		}
		return -1;
	}

	/**
	 * Draws the lines wrapText left, centred, from y down.
	 */
	private static void lines(final Graphics g, final int y) {
		for (int i = 0; i < GameCanvas.loadedResults.size(); i++) {
			GameCanvas.drawCentered(g, (String) GameCanvas.loadedResults.elementAt(i), y + i * GameCanvas.fontHeight, 0,
					208);
		}
	}

	private static void mainMenu(final Graphics g, final GameCanvas canvas) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		canvas.drawTitle(g, 4);
		final int item = menu(g, canvas, 121, GameCanvas.menuItemCounts[121], 66);
		canvas.drawSoftKeyLabels(g, 1, 0);
		if (item == 0) {
			go(canvas, 3, false);
		} else if (item == 1) {
			startGame(canvas, 3);
		} else if (item == 2) {
			GameCanvas.pairIndices[0] = -1;
			GameCanvas.pairIndices[1] = -1;
			go(canvas, 7, false);
		} else if (item == 3) {
			GameCanvas.menuScroll = 0;
			go(canvas, 6, false);
		} else if (item == 4) {
			go(canvas, 8, false);
		} else if (item == 5) {
			canvas.stopGame();
			Pool.midlet.notifyDestroyed();
		} else if (item == 6) {
			GameCanvas.openUrl();
		}
	}

	/**
	 * A game of the given rules against the CPU, or with both sides human for a team match.
	 */
	static void startGame(final GameCanvas canvas, final int rules) {
		GameCanvas.gameMode = rules;
		GameCanvas.twoPlayer = 0;
		canvas.matchMode = 0;
		canvas.entryCount = 0;
		canvas.resetSession(true);
		canvas.loadCharImage();
		go(canvas, 2, false);
	}

	private static void game(final Graphics g, final GameCanvas canvas) {
		if (GameCanvas.messageTimer == 0) {
			if (GameCanvas.currentPlayer == 1 && GameCanvas.twoPlayer == 0 && canvas.helpPage == 0) {
				if (GameCanvas.introTicks > 0) {
					GameCanvas.ballAngle[0] = GameCanvas.startAngle;
				} else if (canvas.planTicks == 0 && canvas.restartPending == 0 && GameCanvas.shotDelay == 0) {
					canvas.planTicks = 1;
				}
			}
			canvas.saveGame.updateGame(canvas);
			canvas.tickTimers();
			shot(canvas);
		}
		canvas.drawGame(g);
		canvas.saveGame.drawHud(canvas, g);
		if (GameCanvas.gameMode == 3) {
			GameCanvas.drawTextRow(g, GameCanvas.readText(11) + (canvas.trickLevel + 1) + "  $" + GameCanvas.entryRatings[0], 2, 2);
		}
		if (GameCanvas.messageTimer > 0) {
			ending(g, canvas);
		} else if (canvas.helpPage == 0 && back(canvas)) {
			go(canvas, 4, false);
		}
	}

	/**
	 * Runs a shot that strikeCueBall began: physics until every ball on the table rests, then the
	 * rules. A pot that keeps the turn shows the praise text.
	 */
	private static void shot(final GameCanvas canvas) {
		if (GameCanvas.shotDelay <= 0) {
			return;
		}
		if (GameCanvas.shotRunning == 0) {
			GameCanvas.shotRunning = 1;
			canvas.pottedFlag = 0;
			for (int i = 0; i < GameCanvas.maxBalls; i++) {
				canvas.pottedThisShot[i] = 0;
			}
		}
		canvas.stepPhysics();
		for (int i = 0; i < canvas.ballCount; i++) {
			if (GameCanvas.inPocket[i] <= 0 && (GameCanvas.velX[i] != 0 || GameCanvas.velY[i] != 0)) {
				return;
			}
		}
		if (--GameCanvas.shotDelay == 0) {
			final int player = GameCanvas.currentPlayer;
			GameCanvas.shotRunning = 0;
			canvas.frozen = false;
			// A rack won without a reason given leaves no lines for the ending to show.
			GameCanvas.loadedResults = new Vector();
			GameCanvas.lastMsgId = -1;
			SaveGame.updateState(canvas);
			canvas.buildNearby();
			if (player == GameCanvas.currentPlayer && canvas.pottedFlag > 0 && !GameCanvas.hasBanner()
					&& GameCanvas.messageTimer == 0) {
				canvas.showPraise();
			}
		}
	}

	/**
	 * The end of a rack: the winner, or a trick shot's pass or fail. A key goes on: to the main
	 * menu, or in trick shots to the next level or the same one again.
	 */
	private static void ending(final Graphics g, final GameCanvas canvas) {
		String title;
		if (GameCanvas.gameMode == 3) {
			title = GameCanvas.messageTimer == 2 ? GameCanvas.readText(9) + canvas.bonusCount : GameCanvas.readText(10);
			GameCanvas.loadedResults.removeAllElements();
		} else {
			title = sideName(canvas, GameCanvas.winner) + " " + GameCanvas.readText(8);
		}
		GameCanvas.drawPanel(g, 170, (GameCanvas.loadedResults.size() + 2) * GameCanvas.fontHeight, 0, 0);
		final int top = 104 - (GameCanvas.loadedResults.size() + 1) * GameCanvas.fontHeight / 2;
		GameCanvas.drawCentered(g, title, top, 0, 208);
		lines(g, top + GameCanvas.fontHeight);
		if (!idle(canvas) || (canvas.keyPressed & SELECT) == 0) {
			return;
		}
		if (GameCanvas.gameMode == 3) {
			canvas.saveGame.syncHighScores(canvas, 1);
			canvas.resetSession(true);
			canvas.setState(2);
		} else {
			if (canvas.matchMode == 0) {
				GameCanvas.cycleOpponent(true);
			}
			go(canvas, 1, true);
		}
	}

	/**
	 * The name a side plays under: the player or the CPU opponent, or in a team match the
	 * member whose turn it is.
	 */
	private static String sideName(final GameCanvas canvas, final int side) {
		if (canvas.matchMode == 3) {
			return side == 0 ? GameCanvas.entryNames[canvas.firstSideMember << 1]
					: GameCanvas.memberNames[GameCanvas.pairIndices[1] + canvas.secondSideMember];
		}
		return side == 0 ? GameCanvas.entryNames[0] : GameCanvas.readText(47 + GameCanvas.cpuOpponent);
	}

	private void highScores(final Graphics g, final GameCanvas canvas) {
		header(g, 125);
		canvas.saveGame.drawHighScores(canvas, g, GameCanvas.menuScroll);
		canvas.drawSoftKeys(g, this.topMargin, 208 - GameListener.FOOTER_SIZES[3] - GameListener.SOFTKEY_RECTS[3],
				GameCanvas.menuScroll < 0 ? 1 : 0, canvas.lastRowShown == 0 ? 1 : 0);
		canvas.drawSoftKeyLabels(g, 0, 2);
		if ((canvas.keyState & DOWN) != 0 && canvas.lastRowShown == 0) {
			GameCanvas.menuScroll -= 4;
		}
		if ((canvas.keyState & UP) != 0 && GameCanvas.menuScroll < 0) {
			GameCanvas.menuScroll += 4;
		}
		if (back(canvas)) {
			go(canvas, 1, true);
		}
	}

	private static void options(final Graphics g, final GameCanvas canvas) {
		header(g, 109);
		final int item = menu(g, canvas, 109, 4, 40);
		final String value = GameCanvas.readText(canvas.soundMuted == 0 ? 16 : 17) + "   "
				+ GameCanvas.readText(18) + GameListener.AIM_LENGTHS[GameCanvas.aimLevel];
		GameCanvas.drawCentered(g, value, 150, 0, 208);
		canvas.drawSoftKeyLabels(g, 1, 2);
		if (item == 0) {
			canvas.soundMuted = 1 - canvas.soundMuted;
		} else if (item == 1) {
			GameCanvas.aimLevel = (GameCanvas.aimLevel + 1) % GameListener.AIM_LENGTHS.length;
			canvas.saveGame.syncHighScores(canvas, 1);
		} else if (item == 2) {
			openNameEntry(canvas, -1);
		} else if (item == 3) {
			go(canvas, 9, false);
		} else if (back(canvas)) {
			go(canvas, 1, true);
		}
	}

	/**
	 * Screen 17 for the player's name (slot -1) or a team slot; handleAction reloads the saved
	 * name.
	 */
	private static void openNameEntry(final GameCanvas canvas, final int slot) {
		canvas.selectedName = slot;
		canvas.handleAction(17, 0);
		final String name = slot < 0 ? GameCanvas.playerNames[0] : "";
		canvas.nameChars = "          ".toCharArray();
		if (slot < 0 && GameCanvas.hasSave) {
			name.getChars(0, Math.min(name.length(), 10), canvas.nameChars, 0);
		}
		canvas.cursorPos = 0;
		canvas.charIndex = LETTERS.indexOf(canvas.nameChars[0]);
	}

	/**
	 * Up and down pick the letter under the cursor, left and right move it; past the last letter,
	 * or with the left soft key, left and right pick the portrait and a select key saves both.
	 */
	private static void nameEntry(final Graphics g, final GameCanvas canvas) {
		header(g, 15);
		final int width = GameCanvas.loader.measure("W") + 2;
		final int left = 88 - 5 * width;
		for (int i = 0; i < 10; i++) {
			GameCanvas.drawTextRow(g, String.valueOf(canvas.nameChars[i]), left + i * width, 50);
		}
		if (++canvas.cursorTimer >= 4) {
			canvas.cursorTimer = 0;
			canvas.cursorBlink = 1 - canvas.cursorBlink;
		}
		if (canvas.cursorPos < 10 && canvas.cursorBlink == 0) {
			g.setColor(16777215);
			g.fillRect(left + canvas.cursorPos * width, 50 + GameCanvas.fontHeight, width - 2, 2);
		}
		final int portrait = canvas.selectedName < 0 ? GameCanvas.playerPortrait : GameCanvas.avatarIndices[canvas.selectedName];
		drawAnimFrame(canvas, g, portrait, 88 - (GameCanvas.iconWidth >> 1), 100, true, 176);
		if (canvas.cursorPos == 10) {
			GameCanvas.drawTextLine(g, GameCanvas.readText(23), 90 - GameCanvas.fontHeight);
			canvas.drawStatusIcons(g, 40, 124, 110, 1, 1);
		}
		canvas.drawSoftKeyLabels(g, 1, 2);
		if (!idle(canvas)) {
			return;
		}
		if (back(canvas)) {
			go(canvas, canvas.selectedName < 0 ? 8 : 7, true);
			return;
		}
		final int keys = canvas.keyPressed;
		if (canvas.cursorPos < 10) {
			if ((keys & (UP | DOWN)) != 0) {
				canvas.charIndex += (keys & UP) != 0 ? 1 : LETTERS.length() - 1;
				canvas.charIndex %= LETTERS.length();
				canvas.nameChars[canvas.cursorPos] = LETTERS.charAt(canvas.charIndex);
			}
			if ((keys & LEFT) != 0 && canvas.cursorPos > 0) {
				canvas.cursorPos--;
			} else if ((keys & (RIGHT | 0x1020)) != 0) {
				canvas.cursorPos++;
			} else if ((keys & 0x20000) != 0) {
				canvas.cursorPos = 10;
			}
			if (canvas.cursorPos < 10 && (keys & (LEFT | RIGHT | 0x1020)) != 0) {
				canvas.charIndex = Math.max(0, LETTERS.indexOf(canvas.nameChars[canvas.cursorPos]));
			}
			return;
		}
		if ((keys & (LEFT | RIGHT)) != 0) {
			final int next = (portrait + ((keys & LEFT) != 0 ? 5 : 1)) % 6;
			if (canvas.selectedName < 0) {
				GameCanvas.playerPortrait = next;
			} else {
				GameCanvas.avatarIndices[canvas.selectedName] = next;
			}
		}
		if ((keys & SELECT) == 0) {
			return;
		}
		final String name = new String(canvas.nameChars).trim();
		if (name.length() == 0) {
			canvas.cursorPos = 0;
			return;
		}
		if (canvas.selectedName < 0) {
			GameCanvas.playerNames[0] = name;
			GameCanvas.entryNames[0] = name.length() > 6 ? name.substring(0, 6) + "." : name;
			GameCanvas.hasSave = true;
			canvas.saveGame.syncPlayerName(canvas, 1);
			go(canvas, 8, true);
		} else {
			GameCanvas.memberNames[canvas.selectedName] = name;
			canvas.saveGame.syncTeams(canvas, 1);
			go(canvas, 7, true);
		}
	}

	/**
	 * Left and right browse the five teams. The left soft key fills the team's next empty slot;
	 * a select key picks the team for side 0, then side 1, which starts the match.
	 */
	private void teams(final Graphics g, final GameCanvas canvas) {
		header(g, 124);
		SaveGame.drawTeams(canvas, g, GameCanvas.menuItem);
		canvas.drawStatusIcons(g, 2, 162, 104, GameCanvas.menuItem > 0 ? 1 : 0, GameCanvas.menuItem < 4 ? 1 : 0);
		GameCanvas.drawTextLine(g, GameCanvas.readText(GameCanvas.pairIndices[0] < 0 ? 21 : 22), 208 - 2
				* GameCanvas.fontHeight - 4);
		canvas.drawSoftKeyLabels(g, 24, 2);
		if (!idle(canvas)) {
			return;
		}
		final int first = GameCanvas.menuItem << 1;
		if ((canvas.keyPressed & LEFT) != 0 && GameCanvas.menuItem > 0) {
			GameCanvas.menuItem--;
		} else if ((canvas.keyPressed & RIGHT) != 0 && GameCanvas.menuItem < 4) {
			GameCanvas.menuItem++;
		} else if ((canvas.keyPressed & 0x20000) != 0) {
			if (GameCanvas.memberNames[first].compareTo("#") == 0) {
				openNameEntry(canvas, first);
			} else if (GameCanvas.memberNames[first + 1].compareTo("#") == 0) {
				openNameEntry(canvas, first + 1);
			}
		} else if ((canvas.keyPressed & 0x1020) != 0 && GameCanvas.memberNames[first].compareTo("#") != 0) {
			if (GameCanvas.pairIndices[0] < 0) {
				GameCanvas.pairIndices[0] = first;
			} else {
				GameCanvas.pairIndices[1] = first;
				startMatch(canvas);
			}
		} else if (back(canvas)) {
			go(canvas, 1, true);
		}
	}

	/**
	 * A team match: 8-ball rules, both sides human, the members of each team taking turns.
	 */
	private static void startMatch(final GameCanvas canvas) {
		startGame(canvas, 0);
		GameCanvas.twoPlayer = 1;
		canvas.matchMode = 3;
		canvas.entryCount = 2;
		for (int i = 0; i < 4; i++) {
			final int slot = GameCanvas.pairIndices[i & 1] + (i >> 1);
			GameCanvas.entryNames[i] = GameCanvas.memberNames[slot];
			canvas.entryPortraits[i] = GameCanvas.avatarIndices[slot];
		}
	}

	/**
	 * Draws portrait number portrait, a 35 px cell of the portrait strip, with the frame image
	 * round it when framed, clipped to x below clipWidth.
	 */
	static void drawAnimFrame(final GameCanvas canvas, final Graphics g, final int portrait, final int x, final int y,
			final boolean framed, final int clipWidth) {
		canvas.loadCharImage();
		final int inset = GameCanvas.iconWidth - 35 >> 1;
		g.setClip(x + inset, y + inset, Math.max(0, Math.min(35, clipWidth - x - inset)), 35);
		if (canvas.charImage != null) {
			g.drawImage(canvas.charImage, x + inset - portrait * 35, y + inset, 0);
		}
		g.setClip(0, 0, clipWidth, 208);
		if (framed) {
			g.drawImage(canvas.frameImage, x, y, 0);
		}
		g.setClip(0, 0, 176, 208);
	}
}
