import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import midp20.TileMap;

public class PackLoaderTest {
	@Test
	public void aLevelPackGivesTheMapAttributesTileTableAndSpriteTypes() {
		GameDriver.level(1);
		// Level 1 is 60 columns by 20 rows of 16 px tiles.
		assertEquals(60 * 16, TileMap.getMapPixelWidth());
		assertEquals(20 * 16, TileMap.getMapPixelHeight());
		// Attributes are looked up by pixel (x, y). Row 18 is the ground.
		assertEquals(1, TileMap.getAttribute(8, 18 * 16)); // ground
		assertEquals(3, TileMap.getAttribute(15 * 16, 15 * 16)); // one-way ledge
		assertEquals(0, TileMap.getAttribute(8, 100));
		// Block 0 at column 11, row 17 marks its own tile with attribute 20.
		assertEquals(20, TileMap.getAttribute(184, 17 * 16)); // block 0 marks its tile
		assertEquals(16, ((short[]) GameDriver.field(TileMap.class, "tileOffsetX"))[2]);
		assertNotNull(GameDriver.field(TileMap.class, "tileImage"));

		// records: the hero's start, then kinds sorted into layers with the type table's first action
		assertEquals(40, GameCanvas.mapLayerA.getPosX(0));
		assertEquals(14, GameCanvas.effectLayer.getAction(0)); // block kind 1
		assertEquals(15, GameCanvas.effectLayer.getAction(1)); // block kind 2
		assertEquals(52, GameCanvas.trapLayer.getAction(0)); // help sign
		assertEquals(1, GameCanvas.trapLayer.getLayer(0)); // showing /help/1.png
		// Sprite 0 of the enemy layer is the checkpoint, key 15.
		assertEquals(15, GameCanvas.enemyLayer.getKey(0));
		assertEquals(3, GameCanvas.enemyLayer.getAction(0)); // the checkpoint, waiting
		// The one scenery record gives the layer room for exactly one sprite.
		assertEquals(1, GameCanvas.mapLayerC.getCapacity()); // scenery
	}

	@Test
	public void everyLevelLoadsWithTheHeroOnTheGround() {
		// Loads all 23 levels one after another in the same run. Index 4 of the enemy layer is the
		// goal in every one.
		for (int level = 1; level <= 23; level++) {
			GameDriver.level(level);
			assertEquals("level " + level, 284, GameDriver.heroY());
			assertEquals("level " + level, 35, GameCanvas.enemyLayer.getKey(4)); // its goal
		}
	}
}
