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
		phone.select(93);
		phone.waitFor(10);
		phone.select(89);
		phone.waitFor(21);
		phone.select(71);
		if (phone.midlet.screenState == 23) {
			phone.command(98);
		}
		phone.waitFor(22);
		phone.selectIndex(0);
		phone.waitFor(12);
		phone.waitState(5);
		phone.key('5');
		while (phone.midlet.currentState == 1) {
			phone.key('5');
		}
		phone.waitState(6);
	}

	@Test
	public void theGameMenuReturnsToTheGameOrQuitsToTheMainMenu() {
		phone = Phone.atMenu();
		playing();
		phone.key('6');
		int cursorX = ((Integer) phone.get("cursorX")).intValue();
		phone.key(Phone.SOFT_LEFT);
		phone.waitFor(13);
		GameCanvas canvas = Strategy2.getPendingPlayer(phone.midlet);
		assertFalse(canvas.running);
		phone.command(72);
		phone.waitFor(12);
		assertTrue(canvas.running);
		assertSame(canvas, phone.current());
		assertEquals(6, phone.midlet.currentState);
		// The loop runs again: keys move the cursor
		phone.key('6');
		assertEquals(cursorX + 1, ((Integer) phone.get("cursorX")).intValue());

		phone.key(Phone.SOFT_LEFT);
		phone.waitFor(13);
		phone.command(98);
		phone.waitFor(4);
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
		assertFalse(Strategy2.getPendingPlayer(phone.midlet).running);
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
		phone.key(Phone.SOFT_LEFT);
		phone.waitFor(13);
		phone.command(98);
		phone.waitFor(4);
		phone.select(93);
		phone.waitFor(10);
		phone.select(89);
		phone.waitFor(21);
		phone.select(71);
		phone.waitFor(23);
		phone.command(98);
		phone.waitFor(22);
		assertEquals(9, ((List) phone.current()).size());

		// The unlocked progress is saved: the next start offers every level too
		phone.midlet.cheatUnlocked = false;
		phone.command(16);
		phone.waitFor(10);
		phone.select(89);
		phone.waitFor(21);
		phone.select(71);
		phone.waitFor(23);
		phone.command(98);
		phone.waitFor(22);
		assertEquals(9, ((List) phone.current()).size());
	}
}
