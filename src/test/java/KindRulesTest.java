import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KindRulesTest {
	@Test
	public void aBonusScoresAndCountsItsPointsWhenTheBubbleEnds() {
		GameDriver.level(1);
		GameDriver.put(328, 284); // the 100 bonus
		GameDriver.waitFor("the bonus taken", () -> GameCanvas.scoreAccumulator == 500);
		GameDriver.waitFor("the bubble counted", () -> GameCanvas.bonusScore == 100);
		GameDriver.put(280, 236); // the 500 bonus on the ledge
		GameDriver.waitFor("the bubble counted", () -> GameCanvas.bonusScore == 600);
		assertEquals(3, Hero.difficulty); // 1000 points: two more blocks can be carried
	}

	@Test
	public void theSpringBouncesTheHeroHighAndReturnsToIdle() {
		GameDriver.level(4);
		Hero.velX = 0;
		Hero.velY = 0;
		Hero.actionState = 0;
		GameDriver.put(584, 260); // over the spring
		GameDriver.waitFor("the bounce", () -> GameDriver.heroY() < 200);
		SpriteLogic spring = GameCanvas.enemyLayer;
		int i = 5;
		assertEquals(22, spring.getActionIndex(i));
		GameDriver.waitFor("the spring idle again", () -> spring.getSpeed(i) == 36);
	}

	@Test
	public void theCurseZoneSwapsTheArrowsAndTheStunZoneHoldsTheHero() {
		GameDriver.level(10);
		GameDriver.put(500, 284);
		GameDriver.waitFor("the stun", () -> Hero.climbIndex >= 0 && GameCanvas.player.getSpeed(0) == 16);
		GameDriver.hold(GameDriver.RIGHT, 4);
		assertEquals(500, GameDriver.heroX());
		GameDriver.waitFor("the zone resting", () -> Hero.climbIndex < 0);
		GameDriver.sleep(300);
		GameDriver.hold(GameDriver.RIGHT, 4);
		assertTrue(GameDriver.heroX() > 500);

		GameDriver.loadLevel(9);
		GameDriver.put(500, 284);
		GameDriver.waitFor("the curse", () -> Hero.pendingIndex >= 0);
		GameDriver.hold(GameDriver.RIGHT, 4);
		assertTrue(GameDriver.heroX() < 500); // right walks left
	}
}
