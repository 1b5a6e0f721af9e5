/**
 * The online part: the game is built offline (Midlet sets online to false), so no connection is
 * ever opened and every answer is "not connected".
 */
public abstract class BaseTask {

	/**
	 * Does nothing; with no connection there is nothing to send or receive.
	 */
	public void run() {
	}

	public final void send(String name, String score) {
	}

	public final boolean isConnected() {
		return false;
	}

	public final boolean isOpen() {
		return false;
	}
}
