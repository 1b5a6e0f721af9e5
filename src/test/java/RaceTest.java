/*
 * Starts races through the harness and waits past the start lights, then checks driving, the pause
 * menu, laps, end states, pickups, ramps and the rival's weapon. Tests that need exact frames stop
 * the race thread and call the private updateWorld through step after placing cars by hand in
 * pixels, 28 to a cell. Asserted item numbers are read by reflection from RaceScreen's own menu.
 * After a race ends, the thread is restarted so the screen can hand back to the main menu at item
 * 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/** The race as Midlet starts it: map level0 (theme S), player kind 2 at cell (3,38), rival kind 3. */
public class RaceTest {

	private GameHarness h;
	private RaceScreen race;
	private Racer me, rival;

	/** Starts the quick race, or with rival >= 0 a race against that kind, through the start lights. */
	private void start(int rivalKind, boolean stopped) throws Exception {
		h = new GameHarness(true);
		h.waitFor(MenuScreen.class);
		// frameTime 40 is half the 80 that MenuTest restores.
		Midlet.frameTime = 40;
		if (rivalKind < 0)
			h.midlet.startGame();
		else
			h.midlet.startLevel((byte) 0, 0, 3, 2, rivalKind);
		race = (RaceScreen) h.waitFor(RaceScreen.class);
		// The race screen arrives while Midlet.loading is still set; FIRE is pressed on it, and
		// the loop then waits up to 4 seconds (200 × 20 ms) for paused to clear.
		assertTrue(Midlet.loading);
		h.paint();
		h.key(GameHarness.FIRE);
		for (int i = 0; i < 200 && race.paused; i++)
			GameHarness.sleep(20);
		assertEquals(3, get("semaphoreCurrentCell"));
		Racer[] racers = (Racer[]) get("racers");
		me = racers[0];
		rival = racers[1];
		if (stopped) {
			// With the thread stopped, only step advances the world, so each frame below is exact.
			race.stopThread();
			GameHarness.sleep(100);
		}
	}

	@After
	public void stop() {
		if (race != null)
			race.stopThread();
	}

	private Object get(String name) throws Exception {
		Field f = RaceScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(race);
	}

	private int selected() throws Exception {
		return ((TextEntryMenu) get("menu")).selected;
	}

	private void step(int frames) throws Exception {
		Method m = RaceScreen.class.getDeclaredMethod("updateWorld");
		m.setAccessible(true);
		for (int i = 0; i < frames; i++)
			m.invoke(race);
	}

	private void hold(int key) {
		// Held for 300 ms so the running race thread sees the key over several frames.
		h.display().keyPressed(key);
		GameHarness.sleep(300);
		h.display().keyReleased(key);
	}

	private void backToMainMenu() {
		assertEquals(2, MenuTest.menu(h).selected);
	}

	@Test
	public void quickRaceDrivesWithTheKeysAndTheRivalByItself() throws Exception {
		start(-1, false);
		int y = me.posY, ry = rival.posY;
		hold(GameHarness.FIRE);
		// FIRE spends the one upgrade, and kind 2 switches to ability mode 5, as Racer.tryAttack
		// does.
		assertEquals(0, me.upgrades);
		assertEquals(5, me.mode);
		// Mode 5 lasts 40 update frames; steering is tested only after it ends.
		while (me.mode == 5)
			GameHarness.sleep(20);
		int x = me.posX;
		hold(GameHarness.LEFT);
		assertTrue(me.posX < x);
		x = me.posX;
		hold(GameHarness.RIGHT);
		assertTrue(me.posX > x);
		hold(GameHarness.UP);
		// UP spends one nitro, taking it from 2 to 1.
		assertEquals(1, me.nitro);
		h.display().keyPressed(GameHarness.DOWN);
		GameHarness.sleep(300);
		assertTrue(me.targetSpeed > 0);
		h.display().keyReleased(GameHarness.DOWN);
		// Both cars have moved toward smaller y, the player by the keys and the rival by itself.
		assertTrue(me.posY < y && rival.posY < ry);
		h.paint();
	}

	@Test
	public void theRivalStopsSteeringWhenTheAiGoesStraightWhileThePlayerHoldsRight() throws Exception {
		start(-1, true);
		// The rival is placed 10 pixels inside the track's right edge with steer 5, and must stop
		// steering after one frame.
		rival.posX = ((Integer) get("trackRight")).intValue() - rival.width - 10;
		rival.posY = 30 * 28;
		me.posY = rival.posY - 300;
		rival.steer = 5;
		h.display().keyPressed(GameHarness.RIGHT);
		GameHarness.sleep(100);
		step(1);
		assertEquals(0, rival.steer);
	}

	@Test
	public void pauseMenuResumesTogglesMusicShowsPagesAndLeaves() throws Exception {
		start(-1, false);
		h.key(GameHarness.SOFT_LEFT);
		assertTrue(race.paused);
		assertEquals(2, selected());
		boolean sound = Midlet.qSoundOn;
		h.keys(new int[] { GameHarness.DOWN, GameHarness.FIRE });
		assertEquals(!sound, Midlet.qSoundOn);
		int[][] visits = { { GameHarness.DOWN, GameHarness.FIRE }, { GameHarness.FIRE }, { GameHarness.FIRE }, { GameHarness.FIRE },
				{ GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE }, { GameHarness.FIRE },
				{ GameHarness.UP, GameHarness.FIRE }, { GameHarness.SOFT_RIGHT } };
		// The selection expected after each key sequence; 2 is the pause menu itself, reached
		// again after each page.
		int[] shown = { 7, 8, 9, 2, 12, 2, 17, 2 };
		for (int i = 0; i < visits.length; i++) {
			h.keys(visits[i]);
			h.paint();
			assertEquals(shown[i], selected());
		}
		h.key(GameHarness.FIRE);
		// FIRE on item 2 resumes: selection goes to 0 and paused clears.
		assertEquals(0, selected());
		assertTrue(!race.paused);
		h.keys(new int[] { GameHarness.SOFT_RIGHT, GameHarness.UP, GameHarness.FIRE });
		h.paint();
		h.key(GameHarness.SOFT_LEFT);
		backToMainMenu();
	}

	@Test
	public void lapsAreCountedAndTheLastDecides() throws Exception {
		start(-1, true);
		int finish = ((Integer) get("finishLine")).intValue();
		int[] laps = (int[]) get("lapsCompleted");
		// A crossing counts a lap; moving to y 1 and stepping wraps the car past the finish, and a
		// crossing without that wrap does not count.
		me.posY = finish;
		step(1);
		assertEquals(1, laps[0]);
		me.posY = 1;
		step(1);
		assertTrue(me.posY > finish);
		me.posY = finish;
		step(1);
		assertEquals(2, laps[0]);
		me.posY = finish;
		step(1);
		assertEquals(2, laps[0]);
		me.posY = 1;
		step(1);
		me.posY = finish;
		step(1);
		// The third counted crossing ends the race on item 20.
		assertEquals(20, selected());
		h.paint();
		// The thread is restarted so the finished race can return to the main menu.
		race.startThread();
		backToMainMenu();

		start(-1, true);
		// With the rival already finished (state 1), the player's last lap ends on item 22 instead
		// of 20.
		rival.state = 1;
		((int[]) get("lapsCompleted"))[0] = 2;
		me.posY = finish;
		step(1);
		assertEquals(22, selected());
	}

	@Test
	public void runningOutOfBoostOrEnergyEndsTheRace() throws Exception {
		start(-1, true);
		rival.boost = 1;
		step(2);
		// The rival running out of boost only stops it (state 2, targetSpeed 0); the race goes on
		// until the player's energy reaches 0 and item 24 shows.
		assertEquals(2, rival.state);
		assertEquals(0, rival.targetSpeed);
		assertEquals(0, selected());
		me.energy = 0;
		step(1);
		assertEquals(24, selected());
		race.startThread();
		backToMainMenu();
	}

	@Test
	public void pickupsRaiseTheirBarsUpToTheTop() throws Exception {
		start(-1, true);
		me.boost = 500;
		me.posX = 4 * 28;
		me.posY = 31 * 28;
		step(1);
		// 500 less the one-a-frame drain plus 200 from the pickup gives 699.
		assertEquals(699, me.boost);
		me.nitro = 5;
		me.posX = 2 * 28;
		me.posY = 27 * 28;
		step(1);
		assertEquals(6, me.nitro);
	}

	@Test
	public void aRampJumpsOverTheCrashThatHurtsOnTheGround() throws Exception {
		start(-1, true);
		me.posX = 3 * 28;
		me.posY = 28 * 28;
		me.driveSpeed = -10;
		step(1);
		// Reversing onto the ramp cell makes the car airborne (mode 2).
		assertEquals(2, me.mode);
		step(14);
		assertTrue(me.posY < 25 * 28);
		// While airborne it passes the crash cell with no energy lost.
		assertEquals(100, me.energy);
		step(5);
		me.posY = 26 * 28;
		step(1);
		// On the ground the crash costs 18 energy and sets mode 3 (hurt).
		assertEquals(82, me.energy);
		assertEquals(3, me.mode);
	}

	@Test
	public void theRivalsWeaponHurts() throws Exception {
		start(0, true);
		me.posX = rival.posX;
		// Keeps the player 5 pixels below the rival every frame until a hit lands, for at most 50
		// frames.
		for (int i = 0; i < 50 && me.energy == 100; i++) {
			me.posY = rival.posY + rival.height + 5;
			step(1);
		}
		assertEquals(0, rival.upgrades);
		assertTrue(me.energy < 100);
	}
}
