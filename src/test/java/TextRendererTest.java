/*
 * Draws short strings with a TextRenderer built on a solid white font strip onto a black 40 by 40
 * image. It then reports the first and last lit column of chosen pixel rows, so glyph widths, line
 * breaks, wrapping and anchors all show up as column ranges.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextRendererTest {

	/** Glyph A is 4 px wide, B 6 px; both fonts are white 9 px high strips. */
	private static int[] draw(String s, int x, int maxWidth, int anchor) {
		GameHarness.startHost();
		Image font = Image.createImage(10, 9);
		Graphics f = font.getGraphics();
		f.setColor(0xFFFFFF);
		f.fillRect(0, 0, 10, 9);
		TextRenderer r = new TextRenderer(font, font, "AB", 3, 9, new int[] { 4, 6 }, 0);
		Image out = Image.createImage(40, 40);
		Graphics g = out.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 40, 40);
		r.drawText(g, s, x, 0, maxWidth, anchor, false);
		int[] rgb = new int[40 * 40];
		out.getRGB(rgb, 0, 40, 0, 0, 40, 40);
		return rgb;
	}

	/** The first and last lit column of pixel row y, as "first-last". */
	private static String lit(int[] rgb, int y) {
		int first = -1, last = -1;
		for (int x = 0; x < 40; x++)
			if ((rgb[y * 40 + x] & 0xFFFFFF) != 0) {
				if (first < 0)
					first = x;
				last = x;
			}
		// A row with no lit pixel yields "-1--1", as the third assertion expects below the second
		// line.
		return first + "-" + last;
	}

	@Test
	public void tildeBreaksTheLineAndEachLineKeepsItsAnchor() {
		int[] centred = draw("A~AB", 20, 100, 1);
		assertEquals("18-21", lit(centred, 0));
		// Rows 0 and 12 fall in consecutive lines; centred on x 20, the 10 px wide "AB" spans
		// columns 15 to 24.
		assertEquals("15-24", lit(centred, 12));
		assertEquals("-1--1", lit(centred, 24));
		int[] right = draw("AB~A", 30, 100, 2);
		assertEquals("20-29", lit(right, 8));
		assertEquals("26-29", lit(right, 12));
		assertEquals("0-3", lit(draw("A", 0, 100, 0), 0));
	}

	@Test
	public void wordsPastTheWidthWrapToTheNextLine() {
		int[] rgb = draw("AB AB A", 0, 17, 0);
		assertEquals("0-9", lit(rgb, 0));
		// "AB AB" would be wider than 17 px, so the first line holds only "AB" (0-9) and the rest
		// wraps to row 12.
		assertEquals("0-15", lit(rgb, 12));
	}
}
