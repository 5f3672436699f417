import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LandingRulesTest {
	// drops the hero straight down from a little height and waits for it to stand
	int dropAt(int x, int y) {
		Hero.velX = 0;
		Hero.velY = 0;
		Hero.actionState = 0;
		GameDriver.put(x, y);
		// Waits for y to change as well, because velY is already 0 when the hero is put down.
		GameDriver.waitFor("the landing", () -> GameDriver.heroY() != y && Hero.velY == 0);
		// Lets the landing settle before y is read.
		GameDriver.sleep(200);
		return GameDriver.heroY();
	}

	@Test
	public void theHeroStandsOnSolidTilesOneWayLedgesAndBlocks() {
		GameDriver.level(1);
		// its body ends 4 px below its position: it stands 4 px above a tile's top
		assertEquals(18 * 16 - 4, dropAt(120, 264)); // the ground
		// The one-way ledge is row 15, columns 15-18.
		assertEquals(15 * 16 - 4, dropAt(264, 216)); // the one-way ledge, from above
		// The blocks are at columns 11 and 13 (x 184 and 216). Their tops meet row 17's top, y
		// 272.
		assertEquals(17 * 16 - 4, dropAt(184, 248)); // the first block
		assertEquals(17 * 16 - 4, dropAt(216, 248)); // the second block, which the hero jumps higher from
		// Index 1 is the second block.
		GameDriver.waitFor("the block under the hero", () -> SpriteLogic.platformIndex == 1);
	}

	@Test
	public void aOneWayLedgeLetsARisingHeroThrough() {
		GameDriver.level(1);
		GameDriver.put(264, 284); // under the ledge
		GameDriver.sleep(200);
		GameDriver.canvas.keyPressed(GameDriver.UP);
		// The head is 22 px above the position. The ledge's bottom is row 16, y 256.
		GameDriver.waitFor("the head above the ledge's bottom", () -> GameDriver.heroY() - 22 < 16 * 16);
		// Released so that the key is not left held for later tests.
		GameDriver.canvas.keyReleased(GameDriver.UP);
	}
}
