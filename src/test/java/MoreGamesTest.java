/*
 * Chooses menu item 5 and waits for the emulator's message for the platform request, then checks
 * the menu is still shown.
 */
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest {
	@Test
	public void theEmulatorIsAskedToOpenTheSite() {
		// A copy-on-write list lets the waiting lambda stream it while messages are added.
		List<String> messages = new CopyOnWriteArrayList<>();
		Message.addListener((level, title, text, error) -> messages.add(text));
		GameDriver.start();
		GameDriver.menu(5);
		GameDriver.waitFor("the platform request", () -> messages.stream()
				.anyMatch(m -> m.endsWith("handle the following URL: http://3g.portal.example")));
		assertTrue(GameDriver.state() == 1);
	}
}
