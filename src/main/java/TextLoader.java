public final class TextLoader {

	/**
	 * A UTF-8 resource that starts with a byte order mark, as lines; empty lines are kept, so a
	 * line's index is its place in the file.
	 */
	public static String[] readLines(String path) {
		// A failed read leaves the text empty, so the result is an empty array, never null.
		String text = "";
		try {
			ResourceReader in = new ResourceReader(path);
			text = in.readString();
			in.close();
		} catch (Exception e) {
			System.out.println("E:" + path + " " + e);
		}
		String[] lines = new String[Collision.countEntries(text)];
		for (int i = 0; i < lines.length; i++)
			lines[i] = Collision.entryAt(text, i + 1);
		return lines;
	}
}
