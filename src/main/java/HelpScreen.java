/*
 * Draws the help and about pages and handles their back key. Each page paints the background image
 * over the full 240 x 320 clip, then word-wraps white text into the box at (10, 10) sized 220 x
 * 280, then draws the back label at the bottom right. The about text is built from the MIDlet's
 * name, version and vendor properties. handleKey only sets GameCanvas.requestedState and does not
 * switch the screen itself.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HelpScreen {
	/**
	 * Read on every draw of the help page; drawTextBox calls its length(), so it must be set
	 * before state 3 is painted.
	 */
	public static String helpText;

	// 帮助页（状态 3）
	public static void draw(Graphics g, Image background) {
		drawBackground(g, background);
		drawTextBox(g, helpText, 10, 10, 220, 280);
		drawBackKey(g);
	}

	// 关于页（状态 4）
	public static void drawPage(Graphics g, Image background) {
		drawBackground(g, background);
		drawTextBox(g, "游戏：" + Midlet.instance.getAppProperty("MIDlet-Name") + "\n版本："
				+ Midlet.instance.getAppProperty("MIDlet-Version") + "\n开发商："
				+ Midlet.instance.getAppProperty("MIDlet-Vendor"), 10, 10, 220, 280);
		drawBackKey(g);
	}

	// 右软键返回：游戏中回到暂停菜单，否则回到主菜单
	public static void handleKey(int key) {
		// Only key code 7 is handled: it returns to the pause menu (2) while a game runs, or to
		// the main menu (1) otherwise.
		if (key == 7) {
			GameCanvas.requestedState = (byte) (GameCanvas.inGame ? 2 : 1);
		}
	}

	// 在 (x, y) 起宽 w 高 h 的区域内按字换行绘制文字
	public static void drawTextBox(Graphics g, String text, int x, int y, int w, int h) {
		Font font = g.getFont();
		int lineX = x;
		int lineY = y;
		g.setClip(x, y, w, h);
		g.setColor(0xFFFFFF);
		// The height test runs before each character, so text stops once a new line would overflow
		// the box. With y 10, h 280 and a 16 px font, a line at 266 fits (282 <= 290), but a line
		// at 282 would not (298 > 290).
		for (int i = 0; i < text.length() && lineY + font.getHeight() <= y + h; i++) {
			char c = text.charAt(i);
			if (c == '\r') {
				continue;
			}
			// A character wraps when its right edge would pass x + w, which is 230 for the pages
			// here. A newline only moves the pen and is not drawn.
			if (c == '\n' || lineX + font.charWidth(c) > x + w) {
				lineX = x;
				lineY += font.getHeight();
				if (c == '\n') {
					continue;
				}
			}
			g.drawChar(c, lineX, lineY, Graphics.TOP | Graphics.LEFT);
			lineX += font.charWidth(c);
		}
		// The clip is reset to the full screen so the back label and later drawing are not cut to
		// the text box.
		g.setClip(0, 0, 240, 320);
	}

	private static void drawBackground(Graphics g, Image background) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawBackKey(Graphics g) {
		g.setColor(0xFFFFFF);
		g.drawString("返回", 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
