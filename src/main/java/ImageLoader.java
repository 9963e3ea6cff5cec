import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text. No bitmap font art exists, so the MIDP small system font stands in for
 * the font named by the path.
 */
public final class ImageLoader {
	String path;

	Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public ImageLoader(final String path) {
		this.path = path;
	}

	public final int getLineHeight() {
		return this.font.getHeight();
	}

	public final int measure(final String text) {
		return this.font.stringWidth(text);
	}

	/**
	 * align 0 puts the text's left edge on x, 1 centres it on x; y is its top. The French flag
	 * changes nothing with the system font.
	 */
	public final void drawText(final Graphics g, final String text, final int x, final int y, final int align,
			final boolean french) {
		g.setFont(this.font);
		g.setColor(16777215);
		g.drawString(text, x, y, Graphics.TOP | (align == 1 ? Graphics.HCENTER : Graphics.LEFT));
	}
}
