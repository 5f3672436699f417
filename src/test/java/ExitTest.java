/*
 * Opens the exit item (6) of the main menu. The left soft key must close its pages, key 7 must
 * only turn to page two, and the right soft key there must destroy the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void backReturnsToTheMenuAndGoingOnExitsTheMidlet() {
		GameDriver.start();
		GameDriver.menu(6);
		assertTrue(GameCanvas.quitPagesOpen);
		assertEquals(0, GameCanvas.quitPage);
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertFalse(GameCanvas.quitPagesOpen);
		assertEquals(1, GameDriver.state());

		GameDriver.menu(6);
		GameDriver.press(7); // a phone whose right soft key is 7: the release does not exit from page two
		assertEquals(1, GameCanvas.quitPage);
		assertSame(Midlet.instance, MIDletBridge.getCurrentMIDlet());
		GameDriver.press(GameDriver.SOFT_RIGHT);
		// The test only checks that the current MIDlet is no longer this one, since destroying it
		// has no other mark the test can read.
		GameDriver.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != Midlet.instance);
	}
}
