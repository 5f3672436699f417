/*
 * Draws text from one horizontal strip image in which glyph i of charset sits at x = i *
 * charWidth, clipping the strip to one cell per character; spacing and alignment are public fields
 * set after construction.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
	public Image fontImage;
	public String charset;
	public int charWidth;
	public int charHeight;
	public int spacing;
	public int horizontalAlign;
	public int verticalAlign;

	public BitmapFont(Image image, String charset, int width, int height) {
		fontImage = image;
		this.charset = charset;
		charWidth = width;
		charHeight = height;
	}

	public void drawString(Graphics gc, String text, int x, int y) {
		int clipX = gc.getClipX();
		int clipY = gc.getClipY();
		int clipW = gc.getClipWidth();
		int clipH = gc.getClipHeight();
		// Covers every cell plus the gaps between them, e.g. 3 chars, width 20, spacing 2 gives
		// 3*22-2 = 64.
		int totalWidth = text.length() * (charWidth + spacing) - spacing;

		// 1 centres, 2 right- or bottom-aligns; 0 or any other value leaves x and y as given.
		switch (horizontalAlign) {
		case 1:
			x -= totalWidth / 2;
			break;

		case 2:
			x -= totalWidth;
			break;
		}

		switch (verticalAlign) {
		case 1:
			y -= charHeight / 2;
			break;

		case 2:
			y -= charHeight;
			break;
		}

		for (int i = 0; i < text.length(); i++) {
			char chChar;
			if ((chChar = text.charAt(i)) != ' ') {
				int index = charset.indexOf(chChar);
				int drawX = x + (charWidth + spacing) * i;
				// clipRect only narrows the clip, so the caller's clip is restored before each
				// cell; a char not in charset gets index -1, which shifts the strip out of the
				// cell and leaves it blank.
				gc.setClip(clipX, clipY, clipW, clipH);
				gc.clipRect(drawX, y, charWidth, charHeight);
				gc.drawImage(fontImage, drawX - charWidth * index, y, 0);
			}
		}

		gc.setClip(clipX, clipY, clipW, clipH);
	}
}
