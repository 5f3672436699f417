/*
 * Runs the front end: a title prompt, a seven-item main menu, a four-quadrant stage chooser, four
 * level maps and a two-phase story fade before level 1. The screen byte picks both what draw
 * renders and how handleKey reacts, while menuIndex and subIndex are the cursors. Choices leave
 * mostly through static fields such as GameConfig.selectedLevel and GameCanvas.requestedState.
 * Images from loadImages must be present before draw runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {
	/**
	 * 0 main menu, 1 quadrant chooser, 2-5 level maps, 10 story fade-in, 11 story fade-out.
	 */
	private byte screen = 0;
	private byte menuIndex = 0;
	private Image titleImage;
	public Image backImage;
	/**
	 * Story pixels faded in place; the fade-out expects the fade-in to have left them opaque.
	 */
	private int[] storyPixels;
	private Image storyImage;
	private Image frameNormal;
	private Image frameSelected;
	private Image fontImage;
	private Image selectImage;
	private Image frameLarge;
	private Image frameHighlight;
	private Image stage1Image;
	private Image stage2Image;
	private Image stage4Image;
	private Image stage3Image;
	private Image levelMarker;
	private Image cornerTopLeft;
	private Image cornerTopRight;
	private Image cornerBottomLeft;
	private Image cornerBottomRight;
	private Image selectBox;
	private byte subIndex = 0;
	/**
	 * Highest level the player may start; a map shows a marker and accepts fire only for levels up
	 * to this.
	 */
	public static int unlockedLevels = 1;
	/**
	 * x,y pairs relative to the map origin, one per level; 8 pairs for levels 1-8, matching the
	 * cursor limit 7 in handleKey.
	 */
	private int[] stage1Points = { 36, 46, 94, 64, 146, 90, 131, 141, 125, 193, 38, 198, 38, 140, 77, 109 };
	/**
	 * 6 pairs for levels 9-14.
	 */
	private int[] stage2Points = { 54, 52, 117, 55, 117, 119, 118, 173, 40, 181, 40, 123 };
	/**
	 * 5 pairs for levels 15-19, shown on screen 4.
	 */
	private int[] stage4Points = { 58, 49, 121, 52, 121, 116, 44, 120, 46, 183 };
	/**
	 * 4 pairs for levels 20-23, shown on screen 5.
	 */
	private int[] stage3Points = { 57, 75, 120, 78, 120, 142, 43, 146 };
	/**
	 * Frames since the current fade began, capped at 50 so the byte cannot overflow.
	 */
	private byte frameCounter;
	private BitmapFont textRenderer;

	public MenuScreen(GameCanvas canvas) {
		// Slot 4 of the save data holds the unlock count; 0 is raised to 1 so level 1 is always
		// playable.
		unlockedLevels = GameCanvas.loadGame()[4];
		if (unlockedLevels == 0) {
			unlockedLevels = 1;
		}
		loadImages();
		// Coming back from elsewhere skips the title, so the cursor starts on item 1.
		if (!GameCanvas.onTitleScreen) {
			menuIndex = (byte) 1;
		}
	}

	public void draw(Graphics canvas) {
		int menuTop = 40;
		int menuSpacing = 35;
		int fontWidth = 18;
		int mapX = 18;
		int mapY = 28;
		// A full 240x320 clip so a clip left by earlier drawing cannot cut the frame.
		canvas.setClip(0, 0, 240, 320);
		canvas.drawImage(titleImage, 0, 0, 0);

		if (GameCanvas.onTitleScreen) {
			canvas.setColor(16777215);
			// Anchor 33 is HCENTER|BOTTOM, centring the prompt on the bottom edge.
			canvas.drawString("按任意键开始", 120, 315, 33);
		}

		else if (screen == 0) {
			canvas.drawImage(backImage, 0, 0, 0);

			// Seven frames 35 px apart from y=40; the selected frame is drawn over the one at
			// menuIndex.
			for (int i = 0; i < 7; i++) {
				canvas.drawImage(frameNormal, 120, menuTop + menuSpacing * i, 17);
			}

			canvas.drawImage(frameSelected, 120, menuTop + menuSpacing * menuIndex, 17);
			// Labels are centred by hand: 120 - 18*3/2 = 93 for a three-glyph label, and +4 drops
			// the text inside its frame.
			textRenderer.drawString(canvas, "新游戏", 120 - fontWidth * 3 / 2, menuTop + 4);
			textRenderer.drawString(canvas, "继续游戏", 120 - fontWidth * 4 / 2, menuTop + menuSpacing * 1 + 4);

			if (SoundManager.audioEnabled) {
				textRenderer.drawString(canvas, "声音开", 120 - fontWidth * 3 / 2, menuTop + menuSpacing * 2 + 4);
			} else {
				textRenderer.drawString(canvas, "声音关", 120 - fontWidth * 3 / 2, menuTop + menuSpacing * 2 + 4);
			}

			textRenderer.drawString(canvas, "帮 助", 120 - fontWidth * 3 / 2, menuTop + menuSpacing * 3 + 4);
			textRenderer.drawString(canvas, "关 于", 120 - fontWidth * 3 / 2, menuTop + menuSpacing * 4 + 4);
			canvas.setClip(0, 0, 240, 320);
			canvas.setColor(16711680);
			// This item uses the system font in red, so its centring uses GameCanvas.charWidth
			// instead of the bitmap glyph width.
			canvas.drawString("更多游戏", 120 - GameCanvas.charWidth * 4 / 2, menuTop + menuSpacing * 5 + 4, 0);
			textRenderer.drawString(canvas, "退 出", 120 - fontWidth * 3 / 2, menuTop + menuSpacing * 6 + 4);
		}

		else if (screen == 1) {
			canvas.drawImage(backImage, 0, 0, 0);
			// Anchors 40, 36, 24 and 20 are RIGHT|BOTTOM, LEFT|BOTTOM, RIGHT|TOP and LEFT|TOP, so
			// the four copies meet at (120,160) as top-left, top-right, bottom-left and
			// bottom-right quadrants, matching subIndex 0-3.
			canvas.drawImage(frameLarge, 120, 160, 40);
			canvas.drawImage(frameLarge, 120, 160, 36);
			canvas.drawImage(frameLarge, 120, 160, 24);
			canvas.drawImage(frameLarge, 120, 160, 20);

			int inset = 16;
			canvas.drawImage(cornerTopLeft, 120 - inset, 160 - inset, 40);
			canvas.drawImage(cornerTopRight, 120 + inset, 160 - inset, 36);
			canvas.drawImage(cornerBottomLeft, 120 - inset, 160 + inset, 24);
			canvas.drawImage(cornerBottomRight, 120 + inset, 160 + inset, 20);

			if (subIndex == 0) {
				canvas.drawImage(frameHighlight, 120, 160, 40);
			} else if (subIndex == 1) {
				canvas.drawImage(frameHighlight, 120, 160, 36);
			} else if (subIndex == 2) {
				canvas.drawImage(frameHighlight, 120, 160, 24);
			} else if (subIndex == 3) {
				canvas.drawImage(frameHighlight, 120, 160, 20);
			}
		}

		else if (screen == 2) {
			canvas.drawImage(stage1Image, mapX, mapY, 0);

			for (int i = 0; i < stage1Points.length / 2; i++) {
				// Marker i is level i+1, drawn only once unlocked.
				if (unlockedLevels >= i + 1) {
					canvas.drawImage(levelMarker, mapX + stage1Points[i * 2], mapY + stage1Points[i * 2 + 1], 0);
				}
			}

			// Drawn 3 px up and left of the chosen point so the box surrounds the marker.
			canvas.drawImage(selectBox, mapX + stage1Points[subIndex * 2] - 3,
					mapY + stage1Points[subIndex * 2 + 1] - 3, 0);
			canvas.drawImage(selectImage, 120, mapY + 6, 17);
		}

		else if (screen == 3) {
			canvas.drawImage(stage2Image, mapX, mapY, 0);

			for (int i = 0; i < stage2Points.length / 2; i++) {
				// Marker i is level i+9; e.g. unlockedLevels 11 shows i = 0, 1, 2.
				if (unlockedLevels - 9 >= i) {
					canvas.drawImage(levelMarker, mapX + stage2Points[i * 2], mapY + stage2Points[i * 2 + 1], 0);
				}
			}

			canvas.drawImage(selectBox, mapX + stage2Points[subIndex * 2] - 3,
					mapY + stage2Points[subIndex * 2 + 1] - 3, 0);
			canvas.drawImage(selectImage, 120, mapY + 6, 17);
		}

		else if (screen == 4) {
			canvas.drawImage(stage4Image, mapX, mapY, 0);

			for (int i = 0; i < stage4Points.length / 2; i++) {
				// Marker i is level i+15.
				if (unlockedLevels - 15 >= i) {
					canvas.drawImage(levelMarker, mapX + stage4Points[i * 2], mapY + stage4Points[i * 2 + 1], 0);
				}
			}

			canvas.drawImage(selectBox, mapX + stage4Points[subIndex * 2] - 3,
					mapY + stage4Points[subIndex * 2 + 1] - 3, 0);
			canvas.drawImage(selectImage, 120, mapY + 6, 17);
		}

		else if (screen == 5) {
			canvas.drawImage(stage3Image, mapX, mapY, 0);

			for (int i = 0; i < stage3Points.length / 2; i++) {
				// Marker i is level i+20.
				if (unlockedLevels - 20 >= i) {
					canvas.drawImage(levelMarker, mapX + stage3Points[i * 2], mapY + stage3Points[i * 2 + 1], 0);
				}
			}

			canvas.drawImage(selectBox, mapX + stage3Points[subIndex * 2] - 3,
					mapY + stage3Points[subIndex * 2 + 1] - 3, 0);
			canvas.drawImage(selectImage, 120, mapY + 6, 17);
		}

		else if (screen == 10) {
			fadeInStory(canvas);
		}

		else if (screen == 11) {
			fadeOutStory(canvas);
		}
	}

	private void fadeOutStory(Graphics img) {
		if (frameCounter < 50) {
			frameCounter++;
		}

		img.setClip(0, 0, 240, 320);

		// Alpha drops 9 per frame from 255, reaching 0 on frame 29 and uncovering storyImage drawn
		// beneath; after that only storyImage is drawn.
		if (frameCounter < 30) {
			for (int i = 0; i < storyPixels.length; i++) {
				int alpha = (storyPixels[i] & -16777216) >>> 24;
				alpha -= 9;

				if (alpha < 0) {
					alpha = 0;
				}

				// Keeps the RGB bits and replaces the top byte.
				storyPixels[i] = alpha << 24 | storyPixels[i] & 16777215;
			}

			img.drawImage(storyImage, 0, 0, 0);
			img.drawRGB(storyPixels, 0, 240, 0, 0, 240, 320, true);
		} else {
			img.drawImage(storyImage, 0, 0, 0);
		}
	}

	private void fadeInStory(Graphics gc) {
		if (frameCounter < 50) {
			frameCounter++;
		}

		gc.setClip(0, 0, 240, 320);

		// Starting from alpha 0, 29 steps of 9 give 261, clamped to 255, so the picture is opaque
		// by frame 29 and then redrawn unchanged.
		if (frameCounter < 30) {
			for (int i = 0; i < storyPixels.length; i++) {
				int alpha = (storyPixels[i] & -16777216) >>> 24;
				alpha += 9;

				if (alpha > 255) {
					alpha = 255;
				}

				storyPixels[i] = alpha << 24 | storyPixels[i] & 16777215;
			}

			// Scan length 240 and a 240x320 area assume the story image is exactly that size.
			gc.drawRGB(storyPixels, 0, 240, 0, 0, 240, 320, true);
		} else {
			gc.drawRGB(storyPixels, 0, 240, 0, 0, 240, 320, true);
		}
	}

	/**
	 * loadImages must run again before the next draw.
	 */
	public void releaseImages() {
		titleImage = null;
		backImage = null;
		frameNormal = null;
		frameSelected = null;
		fontImage = null;
		frameLarge = null;
		frameHighlight = null;
		stage1Image = null;
		stage2Image = null;
		stage4Image = null;
		stage3Image = null;
		storyPixels = null;
		storyImage = null;
		selectImage = null;
		cornerTopLeft = null;
		cornerTopRight = null;
		cornerBottomLeft = null;
		cornerBottomRight = null;
		selectBox = null;
	}

	/**
	 * Reads the image into a row-major ARGB array whose scan length is the width.
	 */
	public int[] loadArgb(String path, boolean stripAlpha) {
		int[] pixels = null;
		Image sourcePNG = null;

		try {
			sourcePNG = Image.createImage(path);
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}

		int width = sourcePNG.getWidth();
		int height = sourcePNG.getHeight();
		pixels = new int[width * height];

		try {
			sourcePNG.getRGB(pixels, 0, width, 0, 0, width, height);
		} catch (RuntimeException npe) {
			npe.printStackTrace();
		}

		// Clearing the top byte makes every pixel fully transparent, the start state fadeInStory
		// needs.
		if (stripAlpha) {
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = pixels[i] & 16777215;
			}
		}

		sourcePNG = null;
		return pixels;
	}

	public void loadImages() {
		// One try covers every load, so an exception skips all images after the one that failed.
		try {
			titleImage = Image.createImage("/menu/title.png");
			backImage = Image.createImage("/menu/back.png");
			frameNormal = Image.createImage("/menu/kuang01.png");
			frameSelected = Image.createImage("/menu/kuang02.png");
			fontImage = Image.createImage("/menu/zi.png");

			storyPixels = loadArgb("/menu/juqing1.png", true);

			storyImage = Image.createImage("/menu/juqing2.png");
			selectImage = Image.createImage("/menu/xuanguan.png");
			frameLarge = Image.createImage("/menu/kuang002.png");
			frameHighlight = Image.createImage("/menu/kuang001.png");
			stage1Image = Image.createImage("/menu/1guan.png");
			stage2Image = Image.createImage("/menu/2guan.png");
			stage4Image = Image.createImage("/menu/4guan.png");
			stage3Image = Image.createImage("/menu/3guan.png");
			levelMarker = Image.createImage("/menu/guan.png");
			cornerTopLeft = Image.createImage("/menu/001.png");
			cornerTopRight = Image.createImage("/menu/004.png");
			cornerBottomLeft = Image.createImage("/menu/002.png");
			cornerBottomRight = Image.createImage("/menu/003.png");
			selectBox = Image.createImage("/menu/xuankuang.png");
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("menuPNGerror:").append(e).toString());
		}

		// Built outside the try, so it exists even when a load throws; the string lists the glyphs
		// of zi.png in strip order, each 20x18.
		textRenderer = new BitmapFont(fontImage, "新游戏继续声音开关帮助于退出故事模式自由", 20, 18);
	}

	public void handleKey(int key) {
		// The key that leaves the title is used up and does nothing else.
		if (GameCanvas.onTitleScreen) {
			GameCanvas.onTitleScreen = false;
		}

		else if (screen == 0) {
			// Up/left and down/right move the cursor, clamped to 0-6 without wrapping.
			if (key == GameConfig.CHAR_2 || key == GameConfig.KEY_UP || key == GameConfig.CHAR_4 || key == GameConfig.KEY_LEFT) {
				menuIndex--;

				if (menuIndex < 0) {
					menuIndex = 0;
				}
			} else if (key == GameConfig.CHAR_8 || key == GameConfig.KEY_DOWN || key == GameConfig.CHAR_6 || key == GameConfig.KEY_RIGHT) {
				menuIndex++;

				if (menuIndex > 6) {
					menuIndex = 6;
				}
			} else if (key == GameConfig.CHAR_5 || key == GameConfig.KEY_FIRE) {
				// Item 0 starts the story fade with a fresh counter; items 3 and 4 hand states 3
				// and 4 to GameCanvas.
				if (menuIndex == 0) {
					frameCounter = 0;
					screen = 10;
				} else if (menuIndex == 1) {
					screen = 1;
				} else if (menuIndex == 2) {
					// Turning sound off stops both music and effects; turning it on calls playMidi
					// with track 0.
					if (SoundManager.audioEnabled) {
						SoundManager.audioEnabled = false;
						SoundManager.stopMidi();
						SoundManager.stopSfx();
					} else {
						SoundManager.audioEnabled = true;
						SoundManager.playMidi(0, -1);
					}
				} else if (menuIndex == 3) {
					GameCanvas.requestedState = 3;
				} else if (menuIndex == 4) {
					GameCanvas.requestedState = 4;
				} else if (menuIndex == 5) {
					Midlet.instance.openWebsite();
				} else if (menuIndex == 6) {
					GameCanvas.quitPagesOpen = true;
					GameCanvas.quitPage = 0;
				}
			}
		}

		else if (screen == 1) {
			// Up and down move between rows (0,1 on top; 2,3 below), left and right between
			// columns; moves off the 2x2 grid are ignored.
			if (key == GameConfig.CHAR_2 || key == GameConfig.KEY_UP) {
				if (subIndex == 2) {
					subIndex = 0;
				} else if (subIndex == 3) {
					subIndex = 1;
				}
			} else if (key == GameConfig.CHAR_4 || key == GameConfig.KEY_LEFT) {
				if (subIndex == 1) {
					subIndex = 0;
				} else if (subIndex == 3) {
					subIndex = 2;
				}
			} else if (key == GameConfig.CHAR_8 || key == GameConfig.KEY_DOWN) {
				if (subIndex == 0) {
					subIndex = 2;
				} else if (subIndex == 1) {
					subIndex = 3;
				}
			} else if (key == GameConfig.CHAR_6 || key == GameConfig.KEY_RIGHT) {
				if (subIndex == 0) {
					subIndex = 1;
				} else if (subIndex == 2) {
					subIndex = 3;
				}
			} else if (key == GameConfig.CHAR_5 || key == GameConfig.KEY_FIRE) {
				// Quadrant k opens screen k+2 with the cursor on its first level.
				if (subIndex == 0) {
					screen = 2;
				} else if (subIndex == 1) {
					screen = 3;
				} else if (subIndex == 2) {
					screen = 4;
				} else if (subIndex == 3) {
					screen = 5;
				}

				subIndex = 0;
			} else if (key == 7) {
				screen = 0;
			}
		}

		else if (screen == 2) {
			if (key == GameConfig.CHAR_2 || key == GameConfig.KEY_UP || key == GameConfig.CHAR_4 || key == GameConfig.KEY_LEFT) {
				subIndex--;

				if (subIndex < 0) {
					subIndex = 0;
				}
			} else if (key == GameConfig.CHAR_8 || key == GameConfig.KEY_DOWN || key == GameConfig.CHAR_6 || key == GameConfig.KEY_RIGHT) {
				subIndex++;

				if (subIndex > 7) {
					subIndex = 7;
				}
			} else if (key == GameConfig.CHAR_5 || key == GameConfig.KEY_FIRE) {
				// Only unlocked levels start: level subIndex+1 is stored, then GameCanvas is asked
				// for state 9.
				if (unlockedLevels >= subIndex + 1) {
					GameConfig.selectedLevel = subIndex + 1;
					GameCanvas.requestedState = 9;
				}
			} else if (key == 7) {
				screen = 1;
				subIndex = 0;
			}
		}

		else if (screen == 3) {
			if (key == GameConfig.CHAR_2 || key == GameConfig.KEY_UP || key == GameConfig.CHAR_4 || key == GameConfig.KEY_LEFT) {
				subIndex--;

				if (subIndex < 0) {
					subIndex = 0;
				}
			} else if (key == GameConfig.CHAR_8 || key == GameConfig.KEY_DOWN || key == GameConfig.CHAR_6 || key == GameConfig.KEY_RIGHT) {
				subIndex++;

				if (subIndex > 5) {
					subIndex = 5;
				}
			} else if (key == GameConfig.CHAR_5 || key == GameConfig.KEY_FIRE) {
				// The same check shifted by 9: subIndex 2 is level 11 and needs unlockedLevels >=
				// 11.
				if (unlockedLevels - 9 >= subIndex) {
					GameConfig.selectedLevel = subIndex + 9;
					GameCanvas.requestedState = 9;
				}
			} else if (key == 7) {
				screen = 1;
				subIndex = 0;
			}
		}

		else if (screen == 4) {
			if (key == GameConfig.CHAR_2 || key == GameConfig.KEY_UP || key == GameConfig.CHAR_4 || key == GameConfig.KEY_LEFT) {
				subIndex--;

				if (subIndex < 0) {
					subIndex = 0;
				}
			} else if (key == GameConfig.CHAR_8 || key == GameConfig.KEY_DOWN || key == GameConfig.CHAR_6 || key == GameConfig.KEY_RIGHT) {
				subIndex++;

				if (subIndex > 4) {
					subIndex = 4;
				}
			} else if (key == GameConfig.CHAR_5 || key == GameConfig.KEY_FIRE) {
				// Level subIndex+15, allowed only up to unlockedLevels.
				if (unlockedLevels - 15 >= subIndex) {
					GameConfig.selectedLevel = subIndex + 15;
					GameCanvas.requestedState = 9;
				}
			} else if (key == 7) {
				screen = 1;
				subIndex = 0;
			}
		}

		else if (screen == 5) {
			if (key == GameConfig.CHAR_2 || key == GameConfig.KEY_UP || key == GameConfig.CHAR_4 || key == GameConfig.KEY_LEFT) {
				subIndex--;

				if (subIndex < 0) {
					subIndex = 0;
				}
			} else if (key == GameConfig.CHAR_8 || key == GameConfig.KEY_DOWN || key == GameConfig.CHAR_6 || key == GameConfig.KEY_RIGHT) {
				subIndex++;

				if (subIndex > 3) {
					subIndex = 3;
				}
			} else if (key == GameConfig.CHAR_5 || key == GameConfig.KEY_FIRE) {
				// Level subIndex+20, allowed only up to unlockedLevels.
				if (unlockedLevels - 20 >= subIndex) {
					GameConfig.selectedLevel = subIndex + 20;
					GameCanvas.requestedState = 9;
				}
			} else if (key == 7) {
				screen = 1;
				subIndex = 0;
			}
		}

		else if (screen == 10) {
			// A key advances only after more than 30 frames, once the fade is done, and switches
			// to the fade-out with a fresh counter.
			if (frameCounter > 30) {
				screen = 11;
				frameCounter = 0;
			}
		} else if (screen == 11 && frameCounter > 30) {
			frameCounter = 0;
			GameConfig.selectedLevel = 1;
			GameCanvas.requestedState = 9;
		}
	}
}
