public final class Collision {

	public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// All four tests are strict, so boxes whose edges only touch do not overlap.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static boolean overlapsRacer(Racer r, int x, int y, int w, int h) {
		return overlaps(r.posX, r.posY, r.width, r.height, x, y, w, h);
	}

	public static int byteToInt(byte b) {
		// The unsigned value, 0 to 255: (byte) -1 gives 255.
		return b & 0xFF;
	}

	/**
	 * The text holds one entry a line; a last line without a line break counts too.
	 */
	public static int countEntries(String text) {
		int n = 0;
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) == '\n')
				n++;
		// An empty text has no entries; "a\nb" and "a\nb\n" both count 2.
		if (text.length() > 0 && text.charAt(text.length() - 1) != '\n')
			n++;
		return n;
	}

	/**
	 * Entry i, counted from 1, without its line break.
	 */
	public static String entryAt(String text, int i) {
		int start = 0;
		for (; i > 1; i--)
			start = text.indexOf('\n', start) + 1;
		int end = text.indexOf('\n', start);
		if (end < 0)
			end = text.length();
		// A trailing carriage return is dropped, so CRLF line ends read the same as LF.
		if (end > start && text.charAt(end - 1) == '\r')
			end--;
		return text.substring(start, end);
	}
}
