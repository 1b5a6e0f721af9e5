/*
 * Drives the main menu through GameHarness with real key codes and checks selected item numbers,
 * settings, the record table, the info alert, the site request, exiting and music. Midlet's state
 * is static and outlives a test, so tests set its fields before starting and defaults() restores
 * speed, frame time and difficulty afterwards. Helpers wait for the menu screen and for loading to
 * end, and read private fields by reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MenuTest {

	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
			FIRE = GameHarness.FIRE, YES = GameHarness.SOFT_LEFT, NO = GameHarness.SOFT_RIGHT;

	/** Starts the game as a fresh run: the prompt, then the sound question answered with the soft key. */
	static GameHarness start(boolean clean, int sound) {
		// muted true makes MenuScreen show its prompt, which FIRE dismisses; the next key answers
		// the sound question on item 31.
		Midlet.muted = true;
		GameHarness h = new GameHarness(clean);
		h.waitFor(MenuScreen.class);
		h.paint();
		h.key(FIRE);
		h.keys(new int[] { sound });
		return h;
	}

	/** The menu once the screen is ready (after a race too). */
	static TextEntryMenu menu(GameHarness h) {
		h.waitFor(MenuScreen.class);
		// waitFor only checks loadingInProgress, and BaseCanvas also shows the loading screen
		// while Midlet.loading is set, so both are waited out.
		while (Midlet.loading)
			GameHarness.sleep(10);
		return h.midlet.menuScreen.menu;
	}

	static boolean music(GameHarness h) throws Exception {
		long end = System.currentTimeMillis() + 3000;
		// MidiPlayer's private player field is polled for up to three seconds; non-null means
		// music was started.
		while (field(MidiPlayer.class, "player", h.midlet.menuScreen.soundPlayer) == null && System.currentTimeMillis() < end)
			GameHarness.sleep(10);
		return field(MidiPlayer.class, "player", h.midlet.menuScreen.soundPlayer) != null;
	}

	static Object field(Class c, String name, Object o) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Static settings outlive a test, so they are reset to speed 3, frame time 80 and difficulty
	 * 3.
	 */
	@After
	public void defaults() {
		Midlet.speedIndex = 3;
		Midlet.frameTime = 80;
		Midlet.difficulty = 3;
	}

	@Test
	public void startAsksSoundSavesAnswerAndPlaysMusic() throws Exception {
		Midlet.muted = true;
		GameHarness h = new GameHarness(true);
		TextEntryMenu m = menu(h);
		// Item 31 is the sound question; the first YES only dismisses the prompt, so selection
		// moves to item 2 after the second.
		assertEquals(31, m.selected);
		h.key(YES);
		assertEquals(31, m.selected);
		h.key(YES);
		assertEquals(2, m.selected);
		assertFalse(Midlet.muted);
		assertTrue(music(h));
		// Cleared by hand, so reading it back as true proves loadSettings loaded the saved answer.
		Midlet.qSoundOn = false;
		Midlet.loadSettings();
		assertTrue(Midlet.qSoundOn);
	}

	@Test
	public void mainMenuMovesEntersAndEachBackReturns() {
		GameHarness h = start(true, NO);
		TextEntryMenu m = menu(h);
		// continue (no tour) and the unused items stay hidden
		h.key(UP);
		// UP from item 2 lands on 25, so the items in between, continue among them, are skipped.
		assertEquals(25, m.selected);
		h.key(DOWN);
		assertEquals(2, m.selected);
		// Each of these items opens a page whose items have it as parent, and that page's BACK
		// returns selection to it.
		int[] groups = { 2, 5, 8, 13, 20 };
		for (int i = 0; i < groups.length; i++) {
			while (m.selected != groups[i])
				h.key(DOWN);
			h.key(FIRE);
			assertEquals(groups[i], m.itemParent[m.selected]);
			h.paint();
			while (m.itemLabels[m.selected].compareTo("BACK") != 0)
				h.key(DOWN);
			h.key(FIRE);
			assertEquals(groups[i], m.selected);
		}
	}

	@Test
	public void settingsSavedOnBackAndLoadedAtStart() {
		Midlet.speedIndex = 3;
		Midlet.difficulty = 3;
		GameHarness h = start(true, NO);
		// Speed 3 becomes 4 and difficulty 3 becomes 2, FIRE on the next item turns sound on, and
		// BACK on the page that follows saves all three.
		h.keys(new int[] { DOWN, DOWN, FIRE, RIGHT, DOWN, LEFT, DOWN, FIRE });
		h.paint();
		h.keys(new int[] { DOWN, FIRE });
		assertEquals(8, menu(h).selected);
		// Changed in memory so that the new harness, which keeps the store, must load the saved
		// values; speed 4 gives frameTime 60.
		Midlet.speedIndex = 0;
		Midlet.difficulty = 3;
		Midlet.qSoundOn = false;
		new GameHarness(false);
		assertEquals(4, Midlet.speedIndex);
		assertEquals(60, Midlet.frameTime);
		assertEquals(2, Midlet.difficulty);
		assertTrue(Midlet.qSoundOn);
	}

	@Test
	public void settingsClampOnLeftRightAndWrapOnFire() {
		Midlet.speedIndex = 5;
		Midlet.difficulty = 3;
		GameHarness h = start(true, NO);
		h.keys(new int[] { DOWN, DOWN, FIRE, RIGHT });
		// RIGHT at the top speed 5 stays there, while FIRE wraps to 0 with frameTime 150.
		assertEquals(5, Midlet.speedIndex);
		h.key(FIRE);
		assertEquals(0, Midlet.speedIndex);
		assertEquals(150, Midlet.frameTime);
		h.key(LEFT);
		assertEquals(0, Midlet.speedIndex);
		h.keys(new int[] { DOWN, RIGHT });
		// Difficulty behaves the same: RIGHT keeps 3, FIRE wraps to 1 and LEFT stays at 1.
		assertEquals(3, Midlet.difficulty);
		h.key(FIRE);
		assertEquals(1, Midlet.difficulty);
		h.key(LEFT);
		assertEquals(1, Midlet.difficulty);
	}

	@Test
	public void highScoreTableShowsTheSavedRecords() {
		GameHarness h = start(true, NO);
		// The second start keeps the store, so the saved entry is read back and, at 300, sits in
		// row 1 behind 500.
		h.midlet.addRecord("ANN", 300);
		h = start(false, NO);
		assertEquals("ANN", h.midlet.recordNames[1]);
		assertEquals(300, h.midlet.recordScores[1]);
		h.keys(new int[] { DOWN, DOWN, DOWN, FIRE });
		assertEquals(15, menu(h).selected);
		h.paint();
	}

	@Test
	public void recordTableKeepsDescendingOrder() {
		Midlet m = start(true, NO).midlet;
		m.addRecord("X", 150);
		m.addRecord("Y", 100);
		m.addRecord("Z", 5);
		// 5 is below the table and the empty name is not entered even with 999; the 100 tie goes
		// after the existing 100, so Y lands in row 4.
		m.addRecord("", 999);
		assertArrayEquals(new long[] { 500, 200, 150, 100, 100 }, m.recordScores);
		assertEquals("X", m.recordNames[2]);
		assertEquals("Y", m.recordNames[4]);
	}

	@Test
	public void infoShowsTheInfoText() {
		GameHarness h = start(true, NO);
		while (menu(h).selected != 22)
			h.key(DOWN);
		h.key(FIRE);
		long end = System.currentTimeMillis() + 5000;
		// The info text comes up as an Alert, which may appear after the keys are handled, so the
		// test polls for up to five seconds.
		while (!(h.display().getCurrent() instanceof Alert) && System.currentTimeMillis() < end)
			GameHarness.sleep(10);
		assertTrue(((Alert) h.display().getCurrent()).getString().startsWith("RACE"));
	}

	@Test
	public void helpPagesLeadBackToHelpAndAboutShowsItsPage() {
		GameHarness h = start(true, NO);
		TextEntryMenu m = menu(h);
		while (m.selected != 16)
			h.key(DOWN);
		int[] groups = { 70, 71, 72 };
		for (int i = 0; i < 3; i++) {
			h.key(FIRE);
			assertEquals(groups[i], m.itemTypes[m.itemParent[m.selected]]);
			h.paint();
		}
		h.keys(new int[] { FIRE, DOWN, FIRE });
		assertEquals(73, m.itemTypes[m.itemParent[m.selected]]);
		h.paint();
	}

	@Test
	public void websiteRequestsTheSiteUrl() {
		final String[] seen = { "" };
		// The site request shows up as an emulator message; the listener keeps its title and text.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				seen[0] = title + text;
			}
		});
		GameHarness h = start(true, NO);
		h.key(UP);
		h.key(UP);
		// Two UPs from item 2 pass exit (25) and reach website (23).
		assertEquals(23, menu(h).selected);
		h.key(FIRE);
		long end = System.currentTimeMillis() + 5000;
		while (seen[0].indexOf("http://localhost/") < 0 && System.currentTimeMillis() < end)
			GameHarness.sleep(10);
		assertTrue(seen[0].indexOf("http://localhost/") >= 0);
	}

	@Test
	public void exitAsksThenEnds() throws Exception {
		GameHarness h = start(true, NO);
		TextEntryMenu m = menu(h);
		// NO on the confirmation keeps the menu on exit, and MIDlet's private destroyed flag shows
		// whether the game ended.
		h.keys(new int[] { UP, FIRE, NO });
		assertEquals(25, m.selected);
		assertEquals(Boolean.FALSE, field(MIDlet.class, "destroyed", h.midlet));
		h.keys(new int[] { FIRE, YES });
		assertEquals(Boolean.TRUE, field(MIDlet.class, "destroyed", h.midlet));
	}

	@Test
	public void quickRaceTakesANameThenRacesAndComesBackToItem2WithMusic() throws Exception {
		GameHarness h = start(true, YES);
		h.keys(new int[] { DOWN, FIRE, FIRE });
		// Two FIREs reach the name page, and no race screen exists yet.
		assertNull(h.midlet.gameScreen);
		h.keys(new int[] { '2', ':', FIRE });
		assertEquals("A", h.midlet.playerName);
		h.waitFor(RaceScreen.class);
		GameHarness.sleep(100);
		// showMenu(2) returns from the race, and since sound was answered YES the menu must play
		// its music again.
		h.midlet.showMenu((byte) 2);
		assertEquals(2, menu(h).selected);
		assertTrue(music(h));
	}
}
