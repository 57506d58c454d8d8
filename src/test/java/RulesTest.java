import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The win rules and the rule tests of the shipped levels, on the levels as the game loads them.
 */
public class RulesTest {

	private Phone phone;

	@Before
	public void start() {
		phone = Phone.atMenu();
	}

	@After
	public void stop() {
		phone.stop();
	}

	private void level(int index) {
		phone.call("unloadLevel");
		phone.call("releaseLevel");
		assertTrue(((Boolean) phone.call("loadLevelByIndex", Integer.valueOf(index))).booleanValue());
		phone.call("prepareLevel");
	}

	private Unit player(int index) {
		return (Unit) phone.midlet.playerUnits.elementAt(index);
	}

	private Unit enemy(int index) {
		return (Unit) phone.midlet.enemyUnits.elementAt(index);
	}

	private void kill(Unit unit) {
		if (!unit.alive) {
			return;
		}
		unit.alive = false;
		phone.midlet.removeUnit(unit);
	}

	private void killEnemies(int count) {
		for (int index = 0; index < count; index++) {
			kill(enemy(index));
		}
	}

	private void moveTo(Unit unit, int x, int y) {
		unit.x = x;
		unit.y = y;
	}

	private void round(int turn, int side) {
		phone.set("turnNumber", turn);
		phone.set("activeSide", side);
	}

	private int outcome() {
		phone.call("checkWinCondition");
		return ((Integer) phone.get("turnOutcome")).intValue();
	}

	/** The rule that fires now, or -1. */
	private int fired() {
		phone.call("applyRules");
		return phone.midlet.firedRule;
	}

	@Test
	public void eachWinRuleDecidesAsCheckWinConditionSays() {
		// 0: every enemy
		level(0);
		killEnemies(1);
		assertEquals(-1, outcome());
		killEnemies(2);
		assertEquals(0, outcome());
		// 1: three enemies of five
		level(1);
		killEnemies(2);
		assertEquals(-1, outcome());
		killEnemies(3);
		assertEquals(0, outcome());
		// 2: the marked general, the last enemy; the player's rank 0 unit must live
		level(2);
		for (int index = 1; index < 4; index++) {
			kill(enemy(index));
		}
		assertEquals(-1, outcome());
		kill(enemy(0));
		assertEquals(0, outcome());
		kill(player(0));
		assertEquals(1, outcome());
		// 3: every unit in the area, none lost
		level(3);
		moveTo(player(0), 9, 0);
		moveTo(player(1), 10, 0);
		assertEquals(-1, outcome());
		moveTo(player(2), 12, 3);
		assertEquals(0, outcome());
		kill(player(2));
		assertEquals(1, outcome());
		// 4: two units in the area, and no fewer alive
		level(4);
		moveTo(player(0), 8, 5);
		assertEquals(-1, outcome());
		moveTo(player(1), 10, 7);
		assertEquals(0, outcome());
		killEnemies(0);
		kill(player(2));
		kill(player(3));
		kill(player(1));
		assertEquals(1, outcome());
		// 5: the marked unit alive in the area
		level(5);
		moveTo(player(1), 10, 7);
		assertEquals(0, outcome());
		kill(player(1));
		assertEquals(1, outcome());
		// 6: three rounds without a loss, decided on the enemy's side of the round
		level(6);
		round(3, 0);
		assertEquals(-1, outcome());
		round(3, 1);
		assertEquals(0, outcome());
		kill(player(2));
		assertEquals(1, outcome());
		// 7: four rounds, two units or more alive
		level(7);
		kill(player(0));
		kill(player(1));
		round(4, 1);
		assertEquals(0, outcome());
		kill(player(2));
		assertEquals(1, outcome());
		// 8: four rounds with the marked unit alive
		level(8);
		round(3, 1);
		assertEquals(-1, outcome());
		round(4, 1);
		assertEquals(0, outcome());
		kill(player(1));
		assertEquals(1, outcome());
	}

	@Test
	public void eachRuleTestFiresWhenItsLevelSays() {
		// 0x14 turn 1, no unit has attacked: the briefing; 0x11 every enemy gone; 0x21 with 100: a loss
		level(0);
		assertEquals(0, fired());
		assertEquals(-1, fired());
		killEnemies(2);
		assertEquals(1, fired());
		phone.set("turnOutcome", 1);
		assertEquals(2, fired());
		// 0x24 one unit alive at turn 1; 0x21 three enemies lost
		level(1);
		assertEquals(0, fired());
		killEnemies(2);
		assertEquals(-1, fired());
		killEnemies(3);
		assertEquals(1, fired());
		// 0x41 the linked enemy gone
		level(2);
		fired();
		for (int index = 1; index < 4; index++) {
			kill(enemy(index));
		}
		assertEquals(-1, fired());
		kill(enemy(0));
		assertEquals(1, fired());
		// 0x12 every unit in the area
		level(3);
		fired();
		moveTo(player(0), 9, 0);
		moveTo(player(1), 10, 0);
		assertEquals(-1, fired());
		moveTo(player(2), 12, 3);
		assertEquals(1, fired());
		// 0x22 two units in the area
		level(4);
		fired();
		moveTo(player(0), 8, 5);
		assertEquals(-1, fired());
		moveTo(player(1), 10, 7);
		assertEquals(1, fired());
		// 0x42 the linked unit in the area
		level(5);
		fired();
		moveTo(player(0), 10, 7);
		assertEquals(-1, fired());
		moveTo(player(1), 11, 8);
		assertEquals(1, fired());
		// 0x14 only while no unit has attacked; 0x24 four units alive at turn 3
		level(6);
		phone.midlet.playerCaptured = 1;
		assertEquals(-1, fired());
		phone.midlet.playerCaptured = 0;
		assertEquals(0, fired());
		round(3, 0);
		kill(player(0));
		assertEquals(-1, fired());
		player(0).alive = true;
		phone.midlet.playerLost = 0;
		assertEquals(1, fired());
		// 0x44 the linked unit alive at turn 4
		level(8);
		fired();
		round(3, 0);
		assertEquals(-1, fired());
		round(4, 0);
		kill(player(1));
		assertEquals(-1, fired());
		player(1).alive = true;
		assertEquals(1, fired());
	}

	private void put(Unit unit, int x, int y) {
		phone.midlet.unitGrid[unit.y][unit.x] = null;
		moveTo(unit, x, y);
		phone.midlet.unitGrid[y][x] = unit;
	}

	private void enemyTurn(int index) {
		level(index);
		phone.set("activeSide", 1);
	}

	@Test
	public void eachBehaviourPicksWhatTheComputerGoesFor() {
		// 0 the nearest unit: the cavalry, in reach of an attack
		enemyTurn(0);
		enemy(0).startAction();
		assertSame(player(0), enemy(0).target);
		assertTrue(enemy(0).moving && enemy(0).attacking);
		// 3 the nearest in reach: nobody
		enemy(1).startAction();
		assertNull(enemy(1).target);
		assertFalse(enemy(1).moving);
		// 1 the least health anywhere: the archers
		enemyTurn(1);
		enemy(0).startAction();
		assertSame(player(2), enemy(0).target);
		// 4 the least health in reach, of two there
		put(player(0), 8, 6);
		put(player(3), 8, 7);
		enemy(1).startAction();
		assertSame(player(3), enemy(1).target);
		// 2 the most health anywhere: the general
		enemyTurn(2);
		enemy(1).startAction();
		assertSame(player(0), enemy(1).target);
		// 5 the most health in reach, of two there
		put(player(3), 9, 4);
		put(player(1), 9, 2);
		enemy(2).startAction();
		assertSame(player(1), enemy(2).target);
		// 6 back into its area, which it had left
		put(enemy(0), 7, 9);
		enemy(0).startAction();
		assertNull(enemy(0).target);
		assertTrue(enemy(0).moving);
		while (enemy(0).moving) {
			enemy(0).update();
		}
		assertTrue(phone.midlet.inRect(enemy(0).x, enemy(0).y, 10, 8, 12, 10));
		// 7 the unit with its id: the cavalry
		enemyTurn(4);
		enemy(0).startAction();
		assertSame(player(2), enemy(0).target);
	}

	@Test
	public void damageFallsWithTheDefendersTerrain() {
		level(0);
		Unit cavalry = player(0);
		Unit target = enemy(0);
		int[] hits = new int[2];
		// Plain, then hill: 40 in 100 kept off
		int[][] tiles = { { 4, 5 }, { 3, 6 } };
		for (int index = 0; index < 2; index++) {
			put(target, tiles[index][0], tiles[index][1]);
			target.health = target.maxHealth;
			cavalry.resetTurn();
			phone.midlet.findPath(cavalry, target.x, target.y);
			cavalry.moveAlong(phone.midlet.path, phone.midlet.pathLength);
			while (cavalry.moving) {
				cavalry.update();
			}
			hits[index] = target.maxHealth - target.health;
		}
		assertTrue(hits[0] >= 6 && hits[0] <= 8);
		assertTrue(hits[1] >= 3 && hits[1] <= 5);
		assertTrue(cavalry.ready);
	}
}
