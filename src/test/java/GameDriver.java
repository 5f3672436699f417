import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator without a window, in this JVM, and plays it through its keys. */
public class GameDriver {
	// the emulator's key codes
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static GameCanvas canvas;

	/** Starts the suite once for this JVM and waits for its main menu. */
	public static synchronized void start() {
		// The suite starts only once for each JVM. Later tests share its state, such as unlocked
		// levels and stored records.
		if (canvas == null) {
			// The device is 240 x 320, the screen size that the game's drawing clips to.
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320",
					"Midlet" });
			waitFor("the game canvas", () -> Midlet.instance != null
					&& Display.getDisplay(Midlet.instance).getCurrent() instanceof GameCanvas);
			canvas = (GameCanvas) Display.getDisplay(Midlet.instance).getCurrent();
			waitFor("the main menu", () -> state() == 1);
		}
	}

	/** Starts the level afresh: through 新游戏 the first time, then as the tally moves on. */
	public static void level(int level) {
		start();
		// State 1 means the menu is showing, so a first game must go through 新游戏. Otherwise a
		// level is already in play.
		if (state() == 1) {
			newGame();
		}
		loadLevel(level);
	}

	/** The game's state: 1 menu, 2 pause, 3 help, 4 about, 9 play, 11 loading, 12 level clear. */
	public static int state() {
		return ((Number) field(canvas, "currentState")).intValue();
	}

	public static Object field(Object owner, String name) {
		try {
			// A Class as owner reads a static field, which f.get takes with a null owner.
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			// Wrapped as an AssertionError so that a renamed field fails the test instead of being
			// skipped.
			throw new AssertionError(e);
		}
	}

	/** Presses and releases a key, as the emulator hands them on, and lets the game loop take it. */
	public static void press(int key) {
		hold(key, 3);
	}

	/** Holds a key down for some frames of play. */
	public static void hold(int key, int frames) {
		canvas.keyPressed(key);
		// Counts 60 ms a frame. A press therefore takes 180 ms held plus 120 ms after release.
		sleep(frames * 60L);
		canvas.keyReleased(key);
		sleep(120);
	}

	/** From the main menu, moves the cursor to the item and chooses it. */
	public static void menu(int item) {
		// The title screen uses up the first key.
		if (GameCanvas.onTitleScreen) {
			press(FIRE); // "按任意键开始"
		}
		Object screen = field(canvas, "currentMenu");
		// Steps one item per press. The cursor stops at 0 and 6, so an item outside 0..6 never
		// matches and this never returns.
		while (((Number) field(screen, "menuIndex")).intValue() != item) {
			press(((Number) field(screen, "menuIndex")).intValue() < item ? DOWN : UP);
		}
		press(FIRE);
	}

	/** 新游戏: the story pages, then level 01 in play. */
	public static void newGame() {
		menu(0);
		for (int page = 0; page < 2; page++) {
			sleep(1200); // the story fades in and out before a key moves on
			press(FIRE);
		}
		waitFor("level 1 in play", () -> state() == 9);
		sleep(800); // the loader's thread ends 300 ms after the level starts
	}

	/** 继续游戏 → stage → level, once the level is unlocked. */
	public static void playLevel(int level) {
		menu(1);
		// 1-8 is stage 0, 9-14 stage 1, 15-19 stage 2 and 20-23 stage 3. The stages sit in a 2 x 2
		// grid: DOWN picks the row, RIGHT the column. Level 22 is DOWN, RIGHT, FIRE, then 2 DOWNs.
		int stage = level < 9 ? 0 : level < 15 ? 1 : level < 20 ? 2 : 3;
		if (stage >= 2) {
			press(DOWN);
		}
		if (stage % 2 == 1) {
			press(RIGHT);
		}
		press(FIRE);
		// The first level of each stage.
		for (int i = new int[] { 1, 9, 15, 20 }[stage]; i < level; i++) {
			press(DOWN);
		}
		press(FIRE);
		// Also checks selectedLevel, so that the state 9 of the level already in play is not taken
		// for this one.
		waitFor("level " + level + " in play", () -> state() == 9 && GameConfig.selectedLevel == level);
		sleep(800);
	}

	/** From play, loads another level the way the tally moves on to the next one. */
	public static void loadLevel(int level) {
		GameConfig.selectedLevel = level;
		GameCanvas.requestedState = 11;
		// Waiting for state 11 first keeps the old level's state 9 from ending the next wait at
		// once.
		waitFor("the loading", () -> state() == 11);
		waitFor("level " + level + " in play", () -> state() == 9);
		sleep(800);
	}

	/** Puts the hero at a place of the level, the view on it. */
	public static void put(int x, int y) {
		// Centres the view on x across the 240 px screen, never below 0. For example, x 584 gives
		// offset 464.
		midp20.TileMap.setOffset(Math.max(0, x - 120), 0);
		GameCanvas.player.setPosition(0, x, y);
	}

	/** Holds a key down until the condition holds. */
	public static void holdUntil(int key, String what, Condition c) {
		canvas.keyPressed(key);
		try {
			waitFor(what, c);
		} finally {
			canvas.keyReleased(key);
			sleep(120);
		}
	}

	public static int heroX() {
		return GameCanvas.player.getPosX(0);
	}

	public static int heroY() {
		return GameCanvas.player.getPosY(0);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(String what, Condition c) {
		// Gives up after 60 s and checks every 50 ms.
		long end = System.currentTimeMillis() + 60000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(50);
		}
	}
}
