import java.lang.reflect.Field;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game on MicroEmulator's headless host as the emulator starts it, and
 * drives it with key codes (arrows -1..-4, FIRE -5, soft keys -6/-7, digits 48..57).
 */
public final class GameHarness {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static boolean hostStarted;

	public final Midlet midlet;

	/** Starts a new game; clean = true empties the saved data first. */
	public GameHarness(boolean clean) {
		startHost();
		if (clean)
			MIDletBridge.getRecordStoreManager().deleteStores();
		// The Midlet is built under a fresh context, which is removed from this thread afterwards.
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		midlet = new Midlet();
		MIDletBridge.setThreadMIDletContext(null);
		try {
			MIDletBridge.getMIDletAccess(midlet).startApp();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Makes Display, Image, RecordStore and Manager usable without X, once per JVM. */
	public static void startHost() {
		// The host starts once per JVM, and later harnesses reuse it.
		if (!hostStarted) {
			Headless.main(new String[] { "--logCallLocation", "false", "--quiet" });
			hostStarted = true;
			// The properties that the jar's manifest gives the game (pom.xml), as the emulator reads them.
			try {
				Field jad = Common.class.getDeclaredField("jad");
				// jad is not public, so it is reached by reflection.
				jad.setAccessible(true);
				Attributes a = ((Manifest) jad.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
				a.putValue("MIDlet-Version", "1.0.0");
				// The website test waits for a message naming this URL.
				a.putValue("SiteURL", "http://localhost/");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	public final DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Waits until the current screen is of the class, and its menu has finished loading. */
	public final Displayable waitFor(Class screen) {
		// Gives up after 10 seconds with an error naming the screen that is showing.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Displayable d = display().getCurrent();
			if (screen.isInstance(d) && !Midlet.loadingInProgress)
				return d;
			sleep(20);
		}
		throw new AssertionError("no " + screen.getName() + " on screen, but " + display().getCurrent());
	}

	/** Presses and releases each key in turn, then waits until the display's event thread has handled them. */
	public final void keys(int[] codes) {
		// Taken once, before any key: a key can end the MIDlet, and its context goes with it.
		DisplayAccess access = display();
		Display display = Display.getDisplay(midlet);
		for (int i = 0; i < codes.length; i++) {
			access.keyPressed(codes[i]);
			access.keyReleased(codes[i]);
		}
		final Object done = new Object();
		synchronized (done) {
			// callSerially runs after the queued key events, so the wake-up means they were
			// handled.
			display.callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						done.notify();
					}
				}
			});
			try {
				// Waits at most 2 seconds; a timeout returns without error.
				done.wait(2000);
			} catch (InterruptedException e) {
			}
		}
	}

	public final void key(int code) {
		keys(new int[] { code });
	}

	/** Paints the current screen as the display would, and returns the picture. */
	public final Image paint() {
		// The picture takes the screen size Midlet last recorded.
		Image image = Image.createImage(Midlet.screenWidth, Midlet.screenHeight);
		display().paint(image.getGraphics());
		return image;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
