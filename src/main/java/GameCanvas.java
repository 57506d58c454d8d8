import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas of the splash, title, loading and game screens. Painting is left to
 * Strategy2.paint and keys go to handleKey. While the canvas is active and shown, a loop repaints
 * it and, while running, lets the game advance through resumeGame. A delay above 0 hands next to
 * handleCommand once, when it has run out.
 */
public class GameCanvas extends Canvas implements Runnable {

	public boolean running;
	public boolean active;
	private Strategy2 midlet;
	private int delay;
	private int next;
	private boolean shown;
	private Thread loop;

	public GameCanvas(Strategy2 midlet, int delay, int next) {
		this.midlet = midlet;
		this.delay = delay;
		this.next = next;
		setFullScreenMode(true);
	}

	public synchronized void activate(boolean running, boolean active) {
		this.running = running;
		this.active = active;
		if (active && shown && loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	/**
	 * The loop ends when the canvas is hidden and starts again when it is shown, so a canvas
	 * left behind does not keep running.
	 */
	protected synchronized void showNotify() {
		shown = true;
		activate(running, active);
	}

	protected synchronized void hideNotify() {
		shown = false;
	}

	public void run() {
		long end = System.currentTimeMillis() + delay;
		while (true) {
			synchronized (this) {
				if (!active || !shown) {
					loop = null;
					return;
				}
			}
			if (running) {
				// A tick that throws (a level unloaded while its state still runs) leaves the
				// loop going, so the next tick goes on from the state the game is in.
				try {
					midlet.resumeGame();
				} catch (Exception e) {
					// Ignore
				}
			}
			repaint();
			serviceRepaints();
			if (delay > 0 && System.currentTimeMillis() >= end) {
				delay = 0;
				midlet.handleCommand(next, false);
			}
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				// Ignore
			}
		}
	}

	/**
	 * The game draws 176x204; what the screen has below that is cleared.
	 */
	protected void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 204, getWidth(), getHeight() - 204);
		midlet.paint(g);
	}

	/**
	 * The phone's codes for the arrows, select and the soft keys become the ones handleKey reads:
	 * the game actions for the arrows, 20 select, 21 left and 22 right soft key. Digits, * and #
	 * stay as they are.
	 */
	protected void keyPressed(int keyCode) {
		switch (keyCode) {
		case -1:
			keyCode = UP;
			break;
		case -2:
			keyCode = DOWN;
			break;
		case -3:
			keyCode = LEFT;
			break;
		case -4:
			keyCode = RIGHT;
			break;
		case -5:
			keyCode = 20;
			break;
		case -6:
			keyCode = 21;
			break;
		case -7:
			keyCode = 22;
			break;
		}
		midlet.handleKey(keyCode);
	}
}
