/*
 * Goes through each item of the pause menu in a running game: resume, reset, sound, help, and back
 * to the menu with its yes/no prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
	void choose(int item) {
		// The pause cursor is canvas.menuSelection, not the main menu's menuIndex, so it is read
		// from the canvas.
		while (((Number) GameDriver.field(GameDriver.canvas, "menuSelection")).intValue() != item) {
			GameDriver.press(((Number) GameDriver.field(GameDriver.canvas, "menuSelection")).intValue() < item
					? GameDriver.DOWN : GameDriver.UP);
		}
		GameDriver.press(GameDriver.FIRE);
	}

	void pause() {
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(2, GameDriver.state());
	}

	@Test
	public void resumeResetSoundHelpAndBackToTheMenu() {
		GameDriver.start();
		GameDriver.newGame();
		pause();
		choose(0); // 返回游戏
		assertEquals(9, GameDriver.state());

		GameDriver.holdUntil(GameDriver.RIGHT, "a walk", () -> GameDriver.heroX() > 100);
		pause();
		choose(1); // 重置关卡
		// After the reset the hero is back at the start x of 40, though it had walked past 100.
		GameDriver.waitFor("the level again", () -> GameDriver.state() == 9 && GameDriver.heroX() == 40);

		pause();
		choose(2); // 声音
		// Choosing the sound item leaves sound on; it is the next FIRE that turns it off.
		assertTrue(SoundManager.audioEnabled);
		GameDriver.press(GameDriver.FIRE);
		assertFalse(SoundManager.audioEnabled);

		choose(3); // 帮助, with the pause background
		assertEquals(3, GameDriver.state());
		// Back from help returns to pause (2), not to the menu, because a game is in progress.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(2, GameDriver.state());

		choose(4); // 返回菜单 asks first
		assertTrue((Boolean) GameDriver.field(GameDriver.canvas, "exitConfirmOpen"));
		GameDriver.press(GameDriver.SOFT_RIGHT); // 否
		assertEquals(2, GameDriver.state());
		// With the cursor still on item 4, FIRE reopens the prompt so that its left soft key can
		// confirm.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.SOFT_LEFT); // 是
		GameDriver.waitFor("the main menu", () -> GameDriver.state() == 1);
	}
}
