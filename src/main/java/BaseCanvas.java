import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screens: a full-screen canvas that gives its size to Midlet before any layout, and
 * shows the loading screen until loading is over and setup has ended.
 */
public abstract class BaseCanvas extends Canvas {

	public boolean active;

	private boolean suspended;

	public BaseCanvas() {
		setFullScreenMode(true);
		Midlet.setScreenSize(getWidth(), getHeight());
	}

	protected void sizeChanged(int w, int h) {
		Midlet.setScreenSize(w, h);
	}

	/**
	 * Set before the screen shows again; it clears itself on the first paint after Midlet ends
	 * setup.
	 */
	public final void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	public final void requestRepaint() {
		repaint();
	}

	public final void paint(Graphics g) {
		// Setup ends when Midlet clears loadingInProgress.
		if (suspended && !Midlet.loadingInProgress)
			suspended = false;
		// render runs only once loading is over and the screen is no longer suspended.
		if (Midlet.loading || suspended)
			Midlet.drawLoading(g);
		else
			render(g);
	}

	public abstract void render(Graphics g);
}
