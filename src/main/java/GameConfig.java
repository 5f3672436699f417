/*
 * Global static settings: the level picked in the menu, two fonts, raw key codes and the current
 * bindings, each direction and fire having a digit-pad key and an alternate code.
 */
import javax.microedition.lcdui.Font;

public class GameConfig {
	public static int selectedLevel = 1;
	/**
	 * Face 32, style 0 or 1 and size 8 or 16 are MIDP's monospace, plain or bold, small or large.
	 */
	public static final Font smallFont = Font.getFont(32, 0, 8);
	public static final Font largeFont = Font.getFont(32, 1, 16);
	public static int KEY_UP = 1;
	public static int KEY_DOWN = 2;
	public static int KEY_LEFT = 3;
	public static int KEY_RIGHT = 4;
	public static int KEY_FIRE = 5;
	public static int KEY_9 = 9;
	public static int KEY_10 = 10;
	public static int KEY_11 = 11;
	public static int KEY_12 = 12;

	/**
	 * Character codes of '0'-'9', '*' and '#', which MIDP also uses as number-pad key codes.
	 */
	public static int CHAR_0 = 48;
	public static int CHAR_1 = 49;
	public static int CHAR_2 = 50;
	public static int CHAR_3 = 51;
	public static int CHAR_4 = 52;
	public static int CHAR_5 = 53;
	public static int CHAR_6 = 54;
	public static int CHAR_7 = 55;
	public static int CHAR_8 = 56;
	public static int CHAR_9 = 57;
	public static int CHAR_STAR = 42;
	public static int CHAR_HASH = 35;

	/**
	 * The menu's handleKey compares against the constants above, not these bindings.
	 */
	public static int keyUp = CHAR_2;
	public static int keyUpAlt = KEY_UP;
	public static int keyDown = CHAR_8;
	public static int keyDownAlt = KEY_DOWN;
	public static int keyLeft = CHAR_4;
	public static int keyLeftAlt = KEY_LEFT;
	public static int keyRight = CHAR_6;
	public static int keyRightAlt = KEY_RIGHT;
	public static int keyFire = CHAR_5;
	public static int keyFireAlt = KEY_FIRE;
	public static int keyRespawn = CHAR_0;
	public static int keySpecial = CHAR_STAR;
}
