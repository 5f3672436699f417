import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TallyRulesTest {
	// reaches the goal of level 1 after the given time in frames with the given bonus, and moves on
	int finish(int frames, int bonus) {
		// levelTimer counts frames.
		setTimer(frames);
		GameCanvas.bonusScore = bonus;
		// The goal is at column 56 (x 904).
		GameDriver.put(904, 284); // the goal
		GameDriver.waitFor("the tally", () -> GameDriver.state() == 12
				&& ((Number) GameDriver.field(GameDriver.canvas, "clearAnimState")).intValue() == 3);
		GameDriver.press(GameDriver.FIRE);
		// Clearing level 1 moves on to level 2. loadLevel(1) brings the test back.
		GameDriver.waitFor("the next level", () -> GameDriver.state() == 9 && GameConfig.selectedLevel == 2);
		GameDriver.sleep(800);
		// The best score stored for level 1.
		return GameCanvas.readRecordScore(1);
	}

	void setTimer(int frames) {
		try {
			java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("levelTimer");
			f.setAccessible(true);
			f.setInt(GameDriver.canvas, frames);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void theBestScoreIsTimeScorePlusBonusAndOnlyABetterOneReplacesIt() {
		GameDriver.start();
		GameDriver.newGame();
		// stage 1 gives (150 - seconds) * 50 for the time, and nothing past 150 s
		assertEquals(100, finish(3000, 100));

		GameDriver.loadLevel(1);
		// 2500 for the time plus 500 bonus gives 3000.
		assertEquals(2500 + 500, finish(1500, 500)); // 100 s

		GameDriver.loadLevel(1);
		assertEquals(3000, finish(1800, 0)); // 2250 is not better
	}
}
