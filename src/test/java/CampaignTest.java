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
		phone.select(93);
		phone.waitFor(10);
		phone.select(89);
		phone.waitFor(21);
		phone.select(71);
		phone.waitFor(22);
		phone.selectIndex(0);
		phone.waitFor(12);
		phone.waitState(5);
	}

	private Unit player(int index) {
		return (Unit) phone.midlet.playerUnits.elementAt(index);
	}

	private Unit enemy(int index) {
		return (Unit) phone.midlet.enemyUnits.elementAt(index);
	}

	/** Past the banner and the briefing's two messages, into play. */
	private void play() {
		phone.key('5');
		phone.waitState(1);
		for (int count = 0; count < 4 && phone.midlet.currentState == 1; count++) {
			phone.key('5');
		}
		phone.waitState(6);
	}

	@Test
	public void newCampaignShowsBannerAndTypesTheBriefing() {
		newCampaign();
		phone.key('1');
		phone.waitState(1);
		String[] lines = (String[]) phone.get("textLines");
		StringBuffer text = new StringBuffer();
		for (int index = 0; index < lines.length; index++) {
			text.append(lines[index]);
		}
		assertEquals(Strategy2.getString(128).replace("\n", ""), text.toString());
		byte message = phone.midlet.ruleTargetCount;
		phone.key('8');
		phone.key('2');
		assertEquals(1, phone.midlet.currentState);
		assertEquals(message, phone.midlet.ruleTargetCount);
		play();
	}

	@Test
	public void aUnitMovesThenAttacksAnEnemy() {
		newCampaign();
		play();
		Unit cavalry = player(0);
		Unit target = enemy(0);
		phone.key('5');
		assertSame(cavalry, phone.midlet.selectedUnit);
		phone.key('6');
		assertEquals(1, phone.midlet.pathCost);
		phone.keys('6', 2);
		assertEquals(2, phone.midlet.pathCost);
		long start = System.currentTimeMillis();
		phone.key('5');
		phone.waitState(7);
		phone.waitState(6);
		System.out.println("walk " + (System.currentTimeMillis() - start));
		assertEquals(5, cavalry.x);
		assertEquals(5, cavalry.y);
		assertEquals(0, cavalry.movePoints);
		assertTrue(target.health < target.maxHealth);
	}
}
