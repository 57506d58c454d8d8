/*
 * Drives the in-game menu and the paused screen. The left soft key in play clears the canvas's
 * running flag and shows screen 13, and command 72 resumes on the same canvas. Quitting
 * deactivates that canvas, and the level code typed in state 8 unlocks and saves every level.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameMenuTest {

	private Phone phone;

	@After
	public void stop() {
		if (phone != null) {
			phone.stop();
		}
	}

	/** A new campaign, in play on its first level. */
	private void playing() {
		phone.startLevel(0);
		phone.pastBriefing();
	}

	@Test
	public void theGameMenuReturnsToTheGameOrQuitsToTheMainMenu() {
		phone = Phone.atMenu();
		playing();
		// One cursor step first gives a value to compare after resuming, which shows that keys
		// reach the game again.
		phone.key('6');
		int cursorX = ((Integer) phone.get("cursorX")).intValue();
		phone.key(Phone.SOFT_LEFT);
		phone.waitFor(13);
		GameCanvas canvas = Strategy2.getGameCanvas(phone.midlet);
		assertFalse(canvas.running);
		phone.command(72);
		phone.waitFor(12);
		assertTrue(canvas.running);
		assertSame(canvas, phone.current());
		assertEquals(6, phone.midlet.currentState);
		// The loop runs again: keys move the cursor
		phone.key('6');
		assertEquals(cursorX + 1, ((Integer) phone.get("cursorX")).intValue());

		// Quitting leaves the old canvas inactive, and the next level is shown on another canvas.
		phone.quitGame();
		assertFalse(canvas.active);
		playing();
		assertNotSame(canvas, phone.current());
	}

	@Test
	public void pausingShowsThePausedScreenUntilAKey() throws Exception {
		phone = Phone.atMenu();
		playing();
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		assertTrue(phone.midlet.paused);
		phone.key('5');
		assertFalse(phone.midlet.paused);
		assertEquals(6, phone.midlet.currentState);

		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		((GameCanvas) phone.current()).keyPressed(Phone.SOFT_RIGHT);
		phone.waitFor(13);
		assertFalse(Strategy2.getGameCanvas(phone.midlet).running);
	}

	@Test
	public void theLevelCodeOffersEveryLevel() {
		phone = Phone.atMenu();
		playing();
		phone.key('0');
		phone.waitState(8);
		int[] code = { '0', '3', '2', '7', '4', '2' };
		for (int index = 0; index < code.length; index++) {
			phone.key(code[index]);
		}
		assertTrue(phone.midlet.cheatUnlocked);
		phone.key(Phone.SOFT_RIGHT);
		phone.waitState(6);
		phone.quitGame();
		phone.openPlay(89);
		phone.newGame(22);
		assertEquals(9, ((List) phone.current()).size());

		// The unlocked progress is saved: the next start offers every level too
		phone.midlet.cheatUnlocked = false;
		// Goes back to the play menu and into the campaign again, so the list is built from the
		// stored progress and not from the flag.
		phone.command(16);
		phone.waitFor(10);
		phone.select(89);
		phone.waitFor(21);
		phone.newGame(22);
		assertEquals(9, ((List) phone.current()).size());
	}
}
