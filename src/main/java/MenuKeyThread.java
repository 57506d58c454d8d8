/**
 * Opens the game menu (screen 13) for the left soft key in play: stops the game loop, shows the
 * menu and lets keys through again.
 */
public class MenuKeyThread extends Thread {

	private Strategy2 midlet;

	public MenuKeyThread(Strategy2 midlet) {
		this.midlet = midlet;
	}

	public void run() {
		Strategy2.getGameCanvas(midlet).running = false;
		midlet.setScreen(13);
		Strategy2.setBusy(midlet, false);
	}
}
