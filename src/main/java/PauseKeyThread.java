/**
 * Opens the game menu for the right soft key on the paused screen, as MenuKeyThread does in play.
 */
public class PauseKeyThread extends MenuKeyThread {

	public PauseKeyThread(Strategy2 midlet) {
		super(midlet);
	}
}
