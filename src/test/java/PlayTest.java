/*
 * Walks to the first block, then picks it up, throws it and jumps. The effect layer's slot 0 is
 * followed as the block leaves it and comes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
	@Test
	public void theHeroWalksJumpsPicksUpABlockAndThrowsIt() {
		GameDriver.start();
		GameDriver.newGame();
		// walk right up to the first block (column 11)
		GameDriver.holdUntil(GameDriver.RIGHT, "the hero at the block", () -> GameDriver.heroX() >= 168);
		GameDriver.sleep(500);
		// The block's center is x 184, so the hero is stopped 16 px short of it, at 168.
		assertEquals(168, GameDriver.heroX());
		assertEquals(284, GameDriver.heroY());
		assertFalse(GameCanvas.effectLayer.isFree(0));

		GameDriver.press(GameDriver.DOWN);
		GameDriver.waitFor("the pick up", () -> Hero.carriedItems == 1);
		// Picking up frees slot 0; the block is then counted in carriedItems.
		assertTrue(GameCanvas.effectLayer.isFree(0));

		GameDriver.sleep(500);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the throw", () -> Hero.carriedItems == 0);
		assertFalse(GameCanvas.effectLayer.isFree(0));
		// The thrown block lands one tile from the hero, on the ground top at 288, whichever way
		// the hero faces.
		assertEquals(16, Math.abs(GameCanvas.effectLayer.getPosX(0) - 168)); // beside the hero, on the ground
		assertEquals(288, GameCanvas.effectLayer.getPosY(0));

		GameDriver.sleep(300);
		GameDriver.canvas.keyPressed(GameDriver.UP);
		GameDriver.waitFor("the jump", () -> GameDriver.heroY() < 260);
		GameDriver.canvas.keyReleased(GameDriver.UP);
	}
}
