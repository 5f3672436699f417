import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
	@Test
	public void theMidletStartsLoadsAndShowsTheMainMenu() {
		GameDriver.start();
		// The state is already 1 while the title screen shows. onTitleScreen tells the two apart.
		assertEquals(1, GameDriver.state());
		// the title screen waits for a key, then the menu draws its back image
		GameDriver.press(GameDriver.FIRE);
		assertFalse(GameCanvas.onTitleScreen);
		Image screen = Image.createImage(240, 320);
		GameDriver.canvas.paint(screen.getGraphics());
		int[] pixel = new int[1];
		// The pixel at (5, 5) is read and compared with back.png's colour, with the alpha masked
		// off.
		screen.getRGB(pixel, 0, 1, 5, 5, 1, 1);
		assertEquals(0x304070, pixel[0] & 0xFFFFFF);
	}
}
