import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import midp20.TileMap;

public class RecordStoreRulesTest {
	@Test
	public void saveGameAndLoadGameRoundTripAndKeepTheHighestLevel() {
		GameDriver.start();
		// With nothing stored, loadGame gives five zeros.
		assertArrayEquals(new int[5], GameCanvas.loadGame()); // nothing saved yet
		GameDriver.newGame();
		// Keeps the game loop from moving the hero between setPosition and saveGame.
		GameCanvas.isCutscene = true; // hold the hero still
		GameDriver.sleep(200);

		TileMap.setOffset(100, 0);
		GameCanvas.player.setPosition(0, 300, 284);
		GameCanvas.saveGame();
		// The order is: view offset x, view offset y, hero x, hero y, level.
		assertArrayEquals(new int[] { 100, 0, 300, 284, 1 }, GameCanvas.loadGame());

		// a later save writes over the records; the level kept is the highest reached
		MenuScreen.unlockedLevels = 5;
		GameCanvas.player.setPosition(0, 700, 284);
		GameCanvas.saveGame();
		int[] saved = GameCanvas.loadGame();
		assertEquals(700, saved[2]);
		assertEquals(5, saved[4]);
	}

	@Test
	public void intsSurviveTheirBytes() {
		// Covers the byte edges (255/256), a value over 16 bits, and the sign bit (-1, MIN_VALUE).
		for (int v : new int[] { 0, 1, 255, 256, 70000, -1, Integer.MIN_VALUE }) {
			assertEquals(v, GameCanvas.bytesToInt(GameCanvas.intToBytes(v)));
		}
	}
}
