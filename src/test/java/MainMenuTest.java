/*
 * Checks that the main menu cursor stops at item 0 and item 6, that digits move it as well, and
 * that the sound item toggles sound without leaving the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
	int cursor() {
		return ((Number) GameDriver.field(GameDriver.field(GameDriver.canvas, "currentMenu"), "menuIndex")).intValue();
	}

	@Test
	public void theCursorStopsAtBothEndsAndTheSoundItemTogglesTheSound() {
		GameDriver.start();
		// The first FIRE only leaves the title screen.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.UP);
		assertEquals(0, cursor());
		// Eight presses from item 0 pass the last item, so the cursor must stop at 6.
		for (int i = 0; i < 8; i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		assertEquals(6, cursor());
		GameDriver.press('4'); // the digits move it too
		assertEquals(5, cursor());

		GameDriver.menu(2);
		assertTrue(SoundManager.audioEnabled);
		GameDriver.press(GameDriver.FIRE);
		assertFalse(SoundManager.audioEnabled);
		assertEquals(1, GameDriver.state());
	}
}
