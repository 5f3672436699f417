/*
 * Opens help and about from the main menu and checks that each draws text over its background and
 * goes back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HelpAboutTest {
	// pixels of the page that are not its background (the menu's back image)
	int textPixels() {
		Image page = Image.createImage(240, 320);
		GameDriver.canvas.paint(page.getGraphics());
		int[] rgb = new int[240 * 300];
		page.getRGB(rgb, 0, 240, 0, 0, 240, 300);
		int n = 0;
		for (int p : rgb) {
			if ((p & 0xFFFFFF) != 0x304070) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void helpAndAboutOpenWithTheirTextAndReturnToTheMenu() {
		GameDriver.start();
		GameDriver.menu(3);
		assertEquals(3, GameDriver.state());
		assertTrue(HelpScreen.helpText.contains("跳跃"));
		// The help text is long, so it needs more covered pixels (over 500) than the three short
		// about lines (over 100).
		assertTrue(textPixels() > 500);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(1, GameDriver.state());

		GameDriver.menu(4);
		assertEquals(4, GameDriver.state());
		assertTrue(textPixels() > 100);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(1, GameDriver.state());
	}
}
