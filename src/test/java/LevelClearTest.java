/*
 * Finishes level 22 to the tally, checks that the best score is saved and that FIRE moves on to
 * level 23, then finishes 23 and checks the return to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelClearTest {
	/**
	 * clearAnimState counts the tally steps; 3 means all are shown and a key is taken.
	 */
	int tally() {
		return ((Number) GameDriver.field(GameDriver.canvas, "clearAnimState")).intValue();
	}

	@Test
	public void theGoalStartsTheTallyAKeyMovesOnAndTheLastLevelReturnsToTheMenu() {
		GameDriver.start();
		// Setting the unlocked count lets playLevel reach level 22 through the stage menus.
		MenuScreen.unlockedLevels = 23; // as a save of level 23 leaves it
		GameDriver.playLevel(22);
		GameDriver.holdUntil(GameDriver.RIGHT, "the goal", () -> GameDriver.state() == 12);
		GameDriver.waitFor("the tally: time, bonus, total", () -> tally() == 3);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("level 23", () -> GameDriver.state() == 9 && GameConfig.selectedLevel == 23);
		int best = GameCanvas.readRecordScore(22);
		assertTrue(best > 0);
		// levelBestScores is indexed from 0, so level 22's record sits at index 21.
		assertEquals(best, ((int[]) GameDriver.field(GameCanvas.class, "levelBestScores"))[21]);

		GameDriver.holdUntil(GameDriver.RIGHT, "the last goal", () -> GameDriver.state() == 12);
		GameDriver.waitFor("the tally", () -> tally() == 3);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the main menu", () -> GameDriver.state() == 1);
		assertTrue(GameCanvas.readRecordScore(23) > 0);
	}
}
