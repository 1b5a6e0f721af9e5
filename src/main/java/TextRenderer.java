/*
 * Draws strings from a glyph strip: order gives each character's index, widths its width and
 * offsets, summed in the constructor, its x in the strip. drawText splits the string into lines,
 * drawLine shifts each by the anchor and copies the glyph regions, and width sums advances the
 * same way, so wrapping and alignment agree. A character missing from order, even upper-cased,
 * draws nothing but moves the pen half the first glyph's width.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap text: glyph i of the character order is widths[i] pixels wide, and the glyphs stand side
 * by side in each font image. Anchor 0 is left, 1 centre, 2 right; '~' starts a new line.
 */
public final class TextRenderer {

	public int lineHeight;
	public int spacing;
	public int height;

	private Image[] fonts;
	private Image font;
	private String order;
	private int[] widths;
	private int[] offsets;

	public TextRenderer(Image smallFont, Image wideFont, String order, int spacing, int height, int[] widths, int style) {
		fonts = new Image[] { smallFont, wideFont };
		this.order = order;
		this.spacing = spacing;
		this.lineHeight = spacing;
		this.height = height;
		this.widths = widths;
		offsets = new int[widths.length];
		// Running sum: widths {3, 5, 4} give offsets {0, 3, 8}.
		for (int i = 1; i < widths.length; i++)
			offsets[i] = offsets[i - 1] + widths[i - 1];
		// Style 0 picks the small font and 1 the wide one; both use the same widths and offsets.
		setStyle(style);
	}

	public final void setStyle(int style) {
		font = fonts[style];
	}

	public final void drawText(Graphics g, String s, int x, int y, int anchor, boolean flag) {
		// With no width limit, lines break only at '~'.
		drawText(g, s, x, y, Integer.MAX_VALUE, anchor, flag);
	}

	/**
	 * Breaks the text into lines at '~' and between words where a line would pass maxWidth.
	 */
	public final void drawText(Graphics g, String s, int x, int y, int maxWidth, int anchor, boolean flag) {
		int start = 0;
		while (start < s.length()) {
			int end = start;
			int lineEnd = start;
			// Each pass adds the next word; the first word of a line is always taken, even when it
			// alone is wider than maxWidth.
			while (end < s.length() && s.charAt(end) != '~') {
				int next = s.indexOf(' ', end + 1);
				int tilde = s.indexOf('~', end);
				// A word ends at the next space, or at a '~' or the end of the string when that
				// comes first.
				if (next < 0 || (tilde >= 0 && tilde < next))
					next = tilde < 0 ? s.length() : tilde;
				if (lineEnd > start && width(s, start, next) > maxWidth)
					break;
				end = lineEnd = next;
			}
			drawLine(g, s, start, lineEnd, x, y, anchor);
			// Lines step down by the glyph height plus lineHeight, which starts equal to spacing.
			y += height + lineHeight;
			// The +1 skips the space or '~' that ended the line, so no line starts with it.
			start = lineEnd + 1;
		}
	}

	private void drawLine(Graphics g, String s, int from, int to, int x, int y, int anchor) {
		if (anchor == 1)
			x -= width(s, from, to) / 2;
		else if (anchor == 2)
			x -= width(s, from, to);
		for (int i = from; i < to; i++) {
			int c = glyph(s.charAt(i));
			if (c >= 0)
				g.drawRegion(font, offsets[c], 0, widths[c], height, 0, x, y, 0);
			x += advance(c);
		}
	}

	private int width(String s, int from, int to) {
		int w = 0;
		for (int i = from; i < to; i++)
			w += advance(glyph(s.charAt(i)));
		return w;
	}

	private int advance(int c) {
		return c < 0 ? widths[0] / 2 : widths[c];
	}

	private int glyph(char c) {
		int i = order.indexOf(c);
		// A lower-case letter falls back to its upper-case glyph.
		return i < 0 ? order.indexOf(Character.toUpperCase(c)) : i;
	}
}
