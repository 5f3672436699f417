/*
 * Walks the 继续游戏 menu from stage choice to the level list, and checks that a locked level keeps
 * play from starting and that each back press climbs one screen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
	/**
	 * currentMenu.screen: 0 main items, 1 stage choice, 2 levels of a stage.
	 */
	int screen() {
		return ((Number) GameDriver.field(GameDriver.field(GameDriver.canvas, "currentMenu"), "screen")).intValue();
	}

	@Test
	public void aLockedLevelIsRefusedAnUnlockedOneStartsAndBackReturns() {
		GameDriver.start();
		GameDriver.menu(1);
		assertEquals(1, screen()); // stage choice
		GameDriver.press(GameDriver.FIRE);
		assertEquals(2, screen()); // the levels of stage 1
		GameDriver.press(GameDriver.DOWN);
		// Only level 1 is unlocked at this point, so choosing level 2 must leave the state at 1.
		GameDriver.press(GameDriver.FIRE); // level 2 is locked
		GameDriver.sleep(500);
		assertEquals(1, GameDriver.state());
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(1, screen());
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(0, screen());

		GameDriver.menu(1);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE); // level 1
		GameDriver.waitFor("level 1 in play", () -> GameDriver.state() == 9);
		assertEquals(1, GameConfig.selectedLevel);
	}
}
