/*
 * Starts a new game and walks to the checkpoint of level 1. The save written there is checked,
 * then the respawn key must bring the hero back to it. Last, dying on the spikes must return the
 * hero to the checkpoint with full health.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheckpointTest {
	@Test
	public void theCheckpointSavesAndRespawnAndDeathBringTheHeroBack() {
		GameDriver.start();
		GameDriver.newGame();
		// Index 4 of the save is the level reached, and it is 0 before any checkpoint.
		assertEquals(0, GameCanvas.loadGame()[4]);
		// Action 82 on enemy sprite 0 is the checkpoint after it has been reached; it waits in
		// action 3.
		GameDriver.holdUntil(GameDriver.RIGHT, "the checkpoint", () -> GameCanvas.enemyLayer.getAction(0) == 82);
		int[] save = GameCanvas.loadGame();
		assertEquals(1, save[4]); // the level reached
		// The saved x may be off by up to one 16 px tile from 88, since the hero is still walking
		// when the save happens.
		assertTrue(Math.abs(save[2] - 88) <= 16); // the hero's position at the checkpoint
		assertEquals(284, save[3]);

		GameDriver.holdUntil(GameDriver.RIGHT, "the hero further on", () -> GameDriver.heroX() > 300);
		GameDriver.press('0'); // keyRespawn
		GameDriver.waitFor("the respawn", () -> GameDriver.heroX() == save[2]);
		assertEquals(save[3], GameDriver.heroY());
		GameDriver.waitFor("the respawn's end", () -> GameCanvas.player.getAction(0) == 0);

		// stand on the spikes (column 24) until the hero dies
		GameDriver.holdUntil(GameDriver.RIGHT, "the spikes", () -> GameDriver.heroX() >= 384);
		GameDriver.waitFor("the death", () -> GameCanvas.player.health == 0);
		// The test compares against the saved x, not the level start at 40, so it proves the
		// checkpoint is used after a death.
		GameDriver.waitFor("the hero back at the checkpoint", () -> GameDriver.heroX() == save[2]);
		assertEquals(GameCanvas.player.maxHealth, GameCanvas.player.health);
	}
}
