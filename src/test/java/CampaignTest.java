/*
 * Plays the first campaign levels end to end through Phone, which presses keys on the game canvas
 * and polls the MIDlet's currentState and screenState. Each test starts from the main menu,
 * reaches a level's banner (state 5) and passes the messages into play (state 6). It then moves
 * units, kills them directly or ends turns, and checks units, unitGrid and the MIDlet's counters.
 * The @After hook clears the canvas's active flag, which ends its loop, and destroys the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class CampaignTest {

	private Phone phone;

	@After
	public void stop() {
		if (phone != null) {
			phone.stop();
		}
	}

	/** Main menu > play > campaign > new game > the first level, up to its briefing. */
	private void newCampaign() {
		phone = Phone.atMenu();
		phone.startLevel(0);
	}

	private Unit player(int index) {
		return (Unit) phone.midlet.playerUnits.elementAt(index);
	}

	private Unit enemy(int index) {
		return (Unit) phone.midlet.enemyUnits.elementAt(index);
	}

	@Test
	public void newCampaignShowsBannerAndTypesTheBriefing() {
		newCampaign();
		// After 1 the game is in the text panel (state 1); textLines holds the briefing split into
		// lines, so joining them must give string 128 with its line breaks removed.
		phone.key('1');
		phone.waitState(1);
		String[] lines = (String[]) phone.get("textLines");
		StringBuffer text = new StringBuffer();
		for (int index = 0; index < lines.length; index++) {
			text.append(lines[index]);
		}
		assertEquals(Strategy2.getString(128).replace("\n", ""), text.toString());
		byte message = phone.midlet.ruleTextIndex;
		// The text panel does not act on 8 and 2: the state and the message index must stay as
		// they were.
		phone.key('8');
		phone.key('2');
		assertEquals(1, phone.midlet.currentState);
		assertEquals(message, phone.midlet.ruleTextIndex);
		phone.pastBriefing();
	}

	/** The cavalry, first of the player's units, rides two tiles right and attacks the enemy there. */
	private void attackWithCavalry() {
		// Selects the cavalry, moves the cursor three tiles right onto the enemy and confirms;
		// state 7 is entered once the order is given.
		phone.key('5');
		phone.keys('6', 3);
		phone.key('5');
		phone.waitState(7);
	}

	/**
	 * Does to the unit what Unit.strike does when health reaches 0, without an attack: not alive,
	 * off unitGrid and removed from its side.
	 */
	private void kill(Unit unit) {
		unit.alive = false;
		phone.midlet.unitGrid[unit.y][unit.x] = null;
		phone.midlet.removeUnit(unit);
	}

	private void endTurn() {
		phone.key('0');
		phone.waitState(8);
		phone.key(Phone.SOFT_LEFT);
		phone.waitState(9);
	}

	private int shownText() {
		// Byte 1 of the current rule text row, read unsigned, is the id of the string the panel
		// shows; the tests compare it with 130 after a win and 134 after a loss.
		byte[][] texts = phone.midlet.ruleTexts;
		return texts[phone.midlet.ruleTextIndex][1] & 0xff;
	}

	@Test
	public void aUnitMovesThenAttacksAnEnemy() {
		newCampaign();
		phone.pastBriefing();
		Unit cavalry = player(0);
		Unit target = enemy(0);
		phone.key('5');
		assertSame(cavalry, phone.midlet.selectedUnit);
		phone.key('6');
		assertEquals(1, phone.midlet.pathCost);
		// The third press puts the cursor on the enemy, yet pathCost stays 2: the tile the enemy
		// holds is attacked from the one before it. So the cavalry walks from x 3 to x 5, and the
		// attack uses its last points, leaving movePoints 0.
		phone.keys('6', 2);
		assertEquals(2, phone.midlet.pathCost);
		phone.key('5');
		phone.waitState(7);
		phone.waitState(6);
		assertEquals(5, cavalry.x);
		assertEquals(5, cavalry.y);
		assertSame(cavalry, phone.midlet.unitGrid[5][5]);
		assertNull(phone.midlet.unitGrid[5][3]);
		assertEquals(0, cavalry.movePoints);
		assertTrue(target.health < target.maxHealth);
		assertTrue(target.alive);
		// # goes on to the infantry, which still has its points; * hides the mini map
		phone.key('#');
		assertEquals(2, ((Integer) phone.get("cursorX")).intValue());
		assertEquals(4, ((Integer) phone.get("cursorY")).intValue());
		phone.key('*');
		assertEquals(Boolean.FALSE, phone.get("showMiniMap"));
	}

	@Test
	public void anAttackThatTakesTheLastHealthRemovesTheUnit() {
		newCampaign();
		phone.pastBriefing();
		Unit target = enemy(0);
		// With one health left, the cavalry's attack is expected to kill it and enemyLost to count
		// it.
		target.health = 1;
		attackWithCavalry();
		phone.waitState(6);
		assertFalse(target.alive);
		assertNull(phone.midlet.unitGrid[5][6]);
		assertEquals(1, phone.midlet.enemyLost);
		assertFalse(phone.midlet.getSprite(target.spriteId).isVisible());
	}

	@Test
	public void theEnemyTurnMovesAndAttacksThenTheRoundIsSaved() {
		newCampaign();
		phone.pastBriefing();
		Unit cavalry = player(0);
		endTurn();
		// Ending the turn lets the enemy move and attack once, then saves the round in slot 1 and
		// hands turn 2 back to side 0.
		phone.waitState(5);
		assertEquals(1, phone.midlet.enemyMoved);
		assertEquals(1, phone.midlet.enemyReady);
		assertTrue(cavalry.health < cavalry.maxHealth);
		assertTrue(phone.midlet.hasSave(1));
		assertEquals(0, ((Integer) phone.get("activeSide")).intValue());
		assertEquals(2, ((Integer) phone.get("turnNumber")).intValue());
	}

	@Test
	public void aWinLoadsTheNextLevelAndALossEndsAtTheMainMenu() {
		newCampaign();
		phone.pastBriefing();
		// With the second enemy gone and the first on 1 health, the attack wins the level: message
		// 130 shows, then the next level's banner comes with selectedIndex and unlockedLevel at 1.
		kill(enemy(1));
		enemy(0).health = 1;
		attackWithCavalry();
		phone.waitState(1);
		assertEquals(130, shownText());
		phone.pastText();
		phone.waitState(5);
		assertEquals(1, ((Integer) phone.get("selectedIndex")).intValue());
		assertEquals(1, ((Integer) phone.get("unlockedLevel")).intValue());
		assertEquals(5, phone.midlet.enemyUnitCount);

		phone.pastBriefing();
		// With every player unit killed, ending the turn loses the level; message 134 leads back
		// to the main menu (screen 4).
		for (int index = 0; index < phone.midlet.playerUnitCount; index++) {
			kill(player(index));
		}
		endTurn();
		phone.waitState(1);
		assertEquals(134, shownText());
		phone.pastText();
		phone.waitFor(4);
	}

	/** Level 7 (win rule 6) held for three rounds, won in the enemy's turn with no message left. */
	@Test
	public void aWinAtTheTurnLimitLoadsTheNextLevel() {
		phone = Phone.atMenu();
		// cheatUnlocked lets the level list offer index 6 without winning the levels before it.
		phone.midlet.cheatUnlocked = true;
		phone.startLevel(6);
		for (int index = 0; index < phone.midlet.enemyUnitCount; index++) {
			kill(enemy(index));
		}
		for (int turn = 1; turn <= 3; turn++) {
			phone.pastBriefing();
			endTurn();
			phone.waitState(5);
		}
		// After three rounds the level is won, and the banner of level index 7 follows.
		assertEquals(7, ((Integer) phone.get("selectedIndex")).intValue());
		phone.pastBriefing();
	}

	@Test
	public void continueBringsBackTheSavedRound() {
		newCampaign();
		phone.pastBriefing();
		attackWithCavalry();
		phone.waitState(6);
		endTurn();
		phone.waitState(5);
		Unit cavalry = player(0);
		Unit enemy = enemy(0);
		int cavalryHealth = cavalry.health;
		int enemyX = enemy.x;
		int enemyHealth = enemy.health;
		// Quits to the main menu; play > campaign > string 17 then reloads the saved round onto
		// the game screen (12).
		phone.quitGame();
		phone.openPlay(89);
		phone.select(17);
		phone.waitFor(12);
		phone.waitState(5);
		cavalry = player(0);
		enemy = enemy(0);
		assertEquals(5, cavalry.x);
		assertEquals(cavalryHealth, cavalry.health);
		assertEquals(enemyX, enemy.x);
		assertEquals(enemyHealth, enemy.health);
		assertSame(enemy, phone.midlet.unitGrid[enemy.y][enemy.x]);
		assertEquals(2, ((Integer) phone.get("turnNumber")).intValue());
		assertEquals(1, phone.midlet.ruleTable[0][8]);
		// The briefing has been shown: the banner leads straight into play
		phone.key('5');
		phone.waitState(6);
	}
}
