/*
 * Draws two full-screen exit prompts; both share one helper that blanks the screen, shows a
 * message box and labels the two soft keys.
 */
import javax.microedition.lcdui.Graphics;

public class TutorialScreen {
	// 退出第一页：左软键返回，右软键继续
	public static void draw(Graphics g) {
		drawScreen(g, "确定要退出游戏吗？", "返回", "继续");
	}

	// 退出第二页：左软键访问网站后退出，右软键直接退出
	public static void drawPage(Graphics g) {
		drawScreen(g, "更多精彩游戏，请访问我们的网站！", "访问", "退出");
	}

	private static void drawScreen(Graphics g, String text, String leftKey, String rightKey) {
		// The clip is reset first so the black fill reaches the whole 240 by 320 area.
		g.setClip(0, 0, 240, 320);
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		HelpScreen.drawTextBox(g, text, 20, 120, 200, 80);
		g.drawString(leftKey, 5, 315, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(rightKey, 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
