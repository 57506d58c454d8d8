/**
 * Started once the loading screen is current: shows the screen waiting in pendingScreen, with
 * the transition flag cleared so that this time it is shown itself.
 */
public class LoadingThread extends Thread {

	private Strategy2 midlet;

	public LoadingThread(Strategy2 midlet) {
		this.midlet = midlet;
	}

	public void run() {
		Strategy2.setTransitioning(midlet, false);
		midlet.setScreen(Strategy2.getPendingScreen(midlet));
	}
}
