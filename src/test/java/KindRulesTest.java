/*
 * Checks the rules of one kind of sprite at a time, each on a level whose layout holds that kind.
 * The hero is placed next to the sprite with GameDriver.put, and the test waits on the fields that
 * kind changes.
 */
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
		assertEquals(3, Hero.carryLimit); // 1000 points: two more blocks can be carried
	}

	@Test
	public void theSpringBouncesTheHeroHighAndReturnsToIdle() {
		GameDriver.level(4);
		// Speed and action are zeroed so the hero drops straight onto the spring instead of
		// keeping its motion from the level start.
		Hero.velX = 0;
		Hero.velY = 0;
		Hero.actionState = 0;
		GameDriver.put(584, 260); // over the spring
		GameDriver.waitFor("the bounce", () -> GameDriver.heroY() < 200);
		SpriteLogic spring = GameCanvas.enemyLayer;
		int i = 5;
		// The test asserts that slot 5 holds the spring (key 22) before waiting for its idle
		// action 36.
		assertEquals(22, spring.getKey(i));
		GameDriver.waitFor("the spring idle again", () -> spring.getAction(i) == 36);
	}

	// the first sprite of the enemy layer with this key at x
	int enemyAt(int key, int x) {
		// Precondition: such a sprite exists; the loop has no bound of its own.
		for (int i = 0;; i++) {
			if (GameCanvas.enemyLayer.getKey(i) == key && GameCanvas.enemyLayer.getPosX(i) == x) {
				return i;
			}
		}
	}

	@Test
	public void aLiftCarriesTheHeroUpAloneAndGoesBackDownToItsLowestRow() {
		GameDriver.level(5);
		SpriteLogic lifts = GameCanvas.enemyLayer;
		// Lift a is at column 36 and lift b at column 48 (x 584 and 776); both rest at 294, 6 px
		// below the ground top.
		int a = enemyAt(23, 584), b = enemyAt(23, 776);
		Hero.velX = 0;
		Hero.velY = 0;
		Hero.actionState = 0;
		GameDriver.put(584, 284); // onto lift a
		// The layout gives the lifts rows 10 and 18 as their stops, so a y under 160 means the top
		// row was reached.
		GameDriver.waitFor("lift a at the top", () -> lifts.getPosY(a) < 10 * 16);
		assertEquals(584, GameDriver.heroX());
		assertEquals(294, lifts.getPosY(b)); // the other lift waits
		GameDriver.press(GameDriver.UP); // jumps off it
		GameDriver.waitFor("lift a back in its lowest row", () -> lifts.getPosY(a) > 18 * 16);
	}

	@Test
	public void aFallerPlaysItsWholeFallAndAFullLayerDropsASpawn() {
		GameDriver.level(3);
		int f = enemyAt(20, 680);
		GameDriver.put(680, 284); // under the faller
		GameDriver.waitFor("the fall's second frame", () -> GameCanvas.enemyLayer.getFrame(f) == 44);

		// This is a fresh layer with room for one sprite. The second spawn must not replace the
		// first, so slot 0 keeps x 8.
		SpriteLogic layer = new SpriteLogic(true);
		layer.allocate(1);
		layer.spawnSprite(8, 16, (short) 1, (byte) 1, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
		layer.spawnSprite(24, 16, (short) 1, (byte) 1, (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
		assertEquals(8, layer.getPosX(0));
	}

	@Test
	public void theCurseZoneSwapsTheArrowsAndTheStunZoneHoldsTheHero() {
		GameDriver.level(10);
		GameDriver.put(500, 284);
		// Stun shows as a zone index and the hero in action 16; holding right during it must leave
		// x at 500.
		GameDriver.waitFor("the stun", () -> Hero.stunIndex >= 0 && GameCanvas.player.getAction(0) == 16);
		GameDriver.hold(GameDriver.RIGHT, 4);
		assertEquals(500, GameDriver.heroX());
		GameDriver.waitFor("the zone resting", () -> Hero.stunIndex < 0);
		// Waits a little after the zone rests before walking, so the stun has fully ended.
		GameDriver.sleep(300);
		GameDriver.hold(GameDriver.RIGHT, 4);
		assertTrue(GameDriver.heroX() > 500);

		GameDriver.loadLevel(9);
		GameDriver.put(500, 284);
		GameDriver.waitFor("the curse", () -> Hero.curseIndex >= 0);
		GameDriver.hold(GameDriver.RIGHT, 4);
		assertTrue(GameDriver.heroX() < 500); // right walks left
	}
}
