/*
 * Follows 新游戏 through both story pages into play, and checks the hero's start.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void theStoryPagesLeadToLevelOneInPlay() {
		GameDriver.start();
		GameDriver.menu(0);
		Object menu = GameDriver.field(GameDriver.canvas, "currentMenu");
		// Screens 10 and 11 are the two story pages.
		assertEquals(10, ((Number) GameDriver.field(menu, "screen")).intValue());
		// A key is only taken once the page has faded in, so the test sleeps before each press.
		GameDriver.sleep(1200);
		GameDriver.press(GameDriver.FIRE);
		assertEquals(11, ((Number) GameDriver.field(menu, "screen")).intValue());
		GameDriver.sleep(1200);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("play", () -> GameDriver.state() == 9);
		GameDriver.sleep(500);
		assertEquals(1, GameConfig.selectedLevel);
		// the hero stands on the ground at its start
		assertEquals(40, GameCanvas.player.getPosX(0));
		assertEquals(284, GameCanvas.player.getPosY(0));
		assertEquals(6, GameCanvas.player.health);
	}
}
