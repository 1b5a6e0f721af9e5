/*
 * Drives the midlet through GameHarness key presses and checks TourState when a tour is started,
 * continued from a save, abandoned for a quick race and finished into the records. It also checks
 * how playTurn scores, decides and replays races, and how save and load round trip. Tests that
 * need a save first call MenuTest.start(true, ...), write the tour, and then restart with false.
 * The current screen is read through its menu code in selected, such as 47, 1, 2 or 50.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TourTest {

	static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE,
			DEL = GameHarness.SOFT_RIGHT;

	/** A new tour for "AD" with character 1, as the player enters it; the first race is loaded. */
	static GameHarness newTour() {
		GameHarness h = MenuTest.start(true, MenuTest.NO);
		h.key(FIRE);
		h.key(FIRE);
		assertNull(Midlet.tour);
		// Keypad taps type the name, DEL removes a letter and RIGHT changes the character before
		// FIRE confirms; the tests assert the result as "AD" with character 1.
		h.keys(new int[] { '2', '3', '3', DEL, '3', RIGHT, FIRE });
		h.waitFor(RaceScreen.class);
		GameHarness.sleep(100);
		return h;
	}

	@Test
	public void newTourTakesNameAndCharacterThenStartsTheFirstRace() {
		newTour();
		TourState t = Midlet.tour;
		assertEquals("AD", t.playerName);
		assertEquals(1, t.characters[0]);
		assertEquals(0, t.races);
		assertTrue(TourState.hasSave());
	}

	@Test
	public void afterARaceTheStandingsShowAndStartTheNextRace() {
		GameHarness h = newTour();
		TourState t = Midlet.tour;
		// Arguments as traced in playTurnScores: the rival, points added to totalScore, the
		// player's match score and the rival's match score.
		t.playTurn(t.nextRival(), 40, 3, 1);
		t.save();
		// Opens menu 47 directly, as after a race; FIRE there must load the next race and raise
		// races to 1.
		h.midlet.showMenu((byte) 47);
		TextEntryMenu m = MenuTest.menu(h);
		assertEquals(47, m.selected);
		h.paint();
		h.key(FIRE);
		h.waitFor(RaceScreen.class);
		assertEquals(1, Midlet.tour.races);
	}

	@Test
	public void continueOpensTheSavedTourAndMainMenuKeepsIt() {
		MenuTest.start(true, MenuTest.NO);
		TourState.createTour(3, "BO").save();
		GameHarness h = MenuTest.start(false, MenuTest.NO);
		// UP then FIRE picks the main menu entry that loads the save.
		h.keys(new int[] { UP, FIRE });
		assertEquals("BO", Midlet.tour.playerName);
		assertEquals(47, MenuTest.menu(h).selected);
		h.keys(new int[] { DOWN, FIRE });
		assertEquals(1, MenuTest.menu(h).selected);
		assertTrue(TourState.hasSave());
	}

	@Test
	public void aQuickRaceAfterALoadedTourLeavesTheSavedTourUnchanged() throws Exception {
		MenuTest.start(true, MenuTest.NO);
		TourState.createTour(3, "BO").save();
		GameHarness h = MenuTest.start(false, MenuTest.NO);
		h.keys(new int[] { UP, FIRE, DOWN, FIRE });
		assertEquals(1, MenuTest.menu(h).selected);
		h.keys(new int[] { DOWN, DOWN, FIRE, '2', FIRE });
		RaceScreen race = (RaceScreen) h.waitFor(RaceScreen.class);
		h.key(FIRE);
		while (race.paused)
			GameHarness.sleep(20);
		((Racer[]) MenuTest.field(RaceScreen.class, "racers", race))[0].energy = 0;
		assertEquals(2, MenuTest.menu(h).selected);
		assertEquals(0, TourState.load().races);
	}

	@Test
	public void aTruncatedSaveIsNoTourAndContinueStaysInTheMainMenu() throws Exception {
		MenuTest.start(true, MenuTest.NO);
		RecordFile rf = new RecordFile("tour", "TOUR");
		// The record holds only two ints and a name, which is short of a full tour, so load must
		// return null.
		rf.openForWrite("TOUR");
		rf.writeInt(1);
		rf.writeInt(40);
		rf.writeString("AD");
		rf.finishWrite();
		assertNull(TourState.load());
		GameHarness h = MenuTest.start(false, MenuTest.NO);
		h.keys(new int[] { UP, FIRE });
		assertNull(Midlet.tour);
		assertEquals(1, MenuTest.menu(h).selected);
		h.paint();
	}

	@Test
	public void nextRaceOfASavedDecidedTourShowsItsWonPage() {
		MenuTest.start(true, MenuTest.NO);
		TourState t = TourState.createTour(3, "BO");
		// Seven 3 to 1 turns reach the seventh race, where the tour is decided, so continuing
		// opens menu 50 and no game screen.
		for (int i = 0; i < 7; i++)
			t.playTurn(t.nextRival(), 10, 3, 1);
		t.save();
		GameHarness h = MenuTest.start(false, MenuTest.NO);
		h.keys(new int[] { UP, FIRE, FIRE });
		assertEquals(50, MenuTest.menu(h).selected);
		assertNull(h.midlet.gameScreen);
	}

	@Test
	public void tourEndEntersTheTotalInTheRecordsAndDeletesTheSave() {
		GameHarness h = newTour();
		Midlet.tour.totalScore = 900;
		h.midlet.showMenu((byte) 52);
		TextEntryMenu m = MenuTest.menu(h);
		h.paint();
		h.key(FIRE);
		// FIRE on menu 52 leads to menu 15, with the tour total written as the first record entry.
		assertEquals(15, m.selected);
		assertEquals("AD", h.midlet.recordNames[0]);
		assertEquals(900, h.midlet.recordScores[0]);
		assertFalse(TourState.hasSave());
		assertNull(Midlet.tour);
	}

	@Test
	public void playTurnScoresTheMatchAndSortsTheStandings() {
		MenuTest.start(true, MenuTest.NO);
		TourState t = TourState.createTour(0, "AD");
		int rival = t.nextRival();
		t.playTurn(rival, 40, 3, 1);
		assertEquals(1, t.races);
		assertEquals(40, t.totalScore);
		assertEquals(3, t.scores[0]);
		for (int i = 1; i < 8; i++)
			if (t.characters[i] == rival)
				assertEquals(1, t.scores[i]);
		for (int i = 1; i < 8; i++)
			assertTrue(t.sortedScores[i - 1] >= t.sortedScores[i]);
		assertEquals("AD", t.sortedNames[t.playerRank()]);
	}

	@Test
	public void playTurnDecidesTheTourFromTheSeventhRaceAndReplaysATie() {
		MenuTest.start(true, MenuTest.NO);
		TourState t = TourState.createTour(0, "AD");
		t.races = 6;
		int rival = t.nextRival();
		t.scores[0] = 50;
		t.scores[1] = 50;
		assertEquals(rival, t.characters[1]);
		// With races at 6 and both sides on 50, a 1 to 1 turn leaves them level and returns 0, and
		// nextRival keeps the same rival for a replay; 3 to 1 then returns 1, and with the rival
		// set to 99 it returns 2.
		assertEquals(0, t.playTurn(rival, 0, 1, 1));
		assertEquals(rival, t.nextRival());
		assertEquals(1, t.playTurn(rival, 0, 3, 1));
		t.scores[1] = 99;
		assertEquals(2, t.playTurn(rival, 0, 3, 1));
	}

	@Test
	public void aSavedTourReadsBack() {
		MenuTest.start(true, MenuTest.NO);
		TourState t = TourState.createTour(5, "AD");
		t.playTurn(t.nextRival(), 40, 3, 1);
		t.save();
		TourState r = TourState.load();
		assertEquals(1, r.races);
		assertEquals(40, r.totalScore);
		assertEquals("AD", r.playerName);
		assertArrayEquals(t.characters, r.characters);
		assertArrayEquals(t.scores, r.scores);
		// nextRival depends on saved state, so the loaded copy must pick the same rival.
		assertEquals(t.nextRival(), r.nextRival());
	}
}
