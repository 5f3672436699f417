import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ResumeTest {
	@Test
	public void aStartAfterAPauseShowsThePauseMenuAndPlaysOn() throws Exception {
		GameDriver.start();
		GameDriver.newGame();
		// the emulator's window minimized, then restored
		MIDletBridge.getMIDletAccess(Midlet.instance).pauseApp();
		// The game loop keeps running for 3 s while the MIDlet is paused.
		GameDriver.sleep(3000); // long enough for the game loop to run hidden, as a player's would
		MIDletBridge.getMIDletAccess(Midlet.instance).startApp();
		GameDriver.sleep(500);
		// Starting again opens the pause menu instead of going straight back to play.
		assertEquals(2, GameDriver.state());
		GameDriver.press(GameDriver.FIRE); // 返回游戏
		assertEquals(9, GameDriver.state());
		GameDriver.holdUntil(GameDriver.RIGHT, "a walk", () -> GameDriver.heroX() > 100);
	}
}
