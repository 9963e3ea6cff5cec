/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves. It is a plain MIDP
 * Canvas: the game turns full-screen mode on itself with setFullScreenMode(true).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
	}
}
