/*
 * Drives two-player games from the menu by key presses through the Phone harness, waiting on a
 * game state after each step, since the game answers keys asynchronously. The first test checks
 * that the sides alternate, that the cursor starts on the new side's first unit, and that a
 * finished game leaves no save behind. The second plays one full round for both sides, quits,
 * resumes, and checks that unit positions and the turn counter come back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

public class TwoPlayerTest {

	private Phone phone;

	@After
	public void stop() {
		// Guards the teardown because phone stays null if Phone.atMenu fails before the
		// assignment.
		if (phone != null) {
			phone.stop();
		}
	}

	@Test
	public void sidesTakeTurnsWithTheirOwnCursorsUntilOneWins() {
		phone = Phone.atMenu();
		phone.openPlay(70);
		phone.newGame(25);
		phone.selectIndex(0);
		phone.waitFor(12);
		phone.waitState(1002);
		assertEquals(0, ((Integer) phone.get("activeSide")).intValue());
		phone.key('5');
		phone.waitState(1003);
		Unit green = (Unit) phone.midlet.playerUnits.elementAt(0);
		phone.key('5');
		phone.keys('6', 2);
		phone.key('5');
		phone.waitState(1004);
		phone.waitState(1003);
		assertEquals(4, green.x);

		// Ending green's turn takes '0' and then the left soft key to confirm, after which play
		// passes to side 1.
		phone.key('0');
		phone.waitState(1005);
		phone.key(Phone.SOFT_LEFT);
		phone.waitState(1002);
		assertEquals(1, ((Integer) phone.get("activeSide")).intValue());
		Unit red = (Unit) phone.midlet.enemyUnits.elementAt(0);
		assertEquals(red.x, ((Integer) phone.get("cursorX")).intValue());
		assertEquals(red.y, ((Integer) phone.get("cursorY")).intValue());
		phone.key('5');
		phone.waitState(1003);
		// Green has lost its units; the red cavalry's next move ends the game
		for (int index = 0; index < phone.midlet.playerUnitCount; index++) {
			Unit unit = (Unit) phone.midlet.playerUnits.elementAt(index);
			unit.alive = false;
			phone.midlet.unitGrid[unit.y][unit.x] = null;
			phone.midlet.removeUnit(unit);
		}
		phone.key('5');
		phone.keys('4', 2);
		phone.key('5');
		phone.waitState(1007);
		assertEquals(9, red.x);
		assertEquals(1, ((Integer) phone.get("turnOutcome")).intValue());
		// A decided game keeps no save, so on return the play list offers only its single starting
		// entry.
		assertFalse(phone.midlet.hasSave(2));
		phone.key('5');
		phone.waitFor(4);
		phone.openPlay(70);
		assertEquals(1, ((List) phone.current()).size());
	}

	@Test
	public void aRoundThatBothSidesFinishedComesBack() {
		phone = Phone.atMenu();
		phone.openPlay(70);
		phone.newGame(25);
		phone.selectIndex(1);
		phone.waitFor(12);
		for (int side = 0; side < 2; side++) {
			phone.waitState(1002);
			phone.key('5');
			phone.waitState(1003);
			phone.key('5');
			// Each side moves one column: green right, red left.
			phone.key(side == 0 ? '6' : '4');
			phone.key('5');
			phone.waitState(1004);
			phone.waitState(1003);
			phone.key('0');
			phone.waitState(1005);
			phone.key(Phone.SOFT_LEFT);
		}
		phone.waitState(1002);
		Unit green = (Unit) phone.midlet.playerUnits.elementAt(0);
		Unit red = (Unit) phone.midlet.enemyUnits.elementAt(0);
		int greenX = green.x;
		int redX = red.x;
		phone.quitGame();
		phone.openPlay(70);
		phone.select(17);
		phone.waitFor(12);
		phone.waitState(1002);
		assertEquals(greenX, ((Unit) phone.midlet.playerUnits.elementAt(0)).x);
		assertEquals(redX, ((Unit) phone.midlet.enemyUnits.elementAt(0)).x);
		// Each side's end of turn counts
		assertEquals(3, ((Integer) phone.get("turnNumber")).intValue());
		assertEquals(0, ((Integer) phone.get("activeSide")).intValue());
	}
}
