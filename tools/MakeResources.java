import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder resources under src/main/resources: blank one-colour images, silent
 * sounds, and the packed sprite sheets and level packs in the format that midp20/MapLoader reads.
 * Run from the project folder: java tools/MakeResources.java
 */
public class MakeResources {
	static File root = new File("src/main/resources");

	public static void main(String[] args) throws IOException {
		// An optional first argument replaces the output folder.
		if (args.length > 0) {
			root = new File(args[0]);
		}
		writeImages();
		writeSounds();
		writeSheets();
		// Levels 1-23. Their own layouts repeat every 10 levels.
		for (int level = 1; level <= 23; level++) {
			writeLevel(level);
		}
	}

	// ---------------------------------------------------------------- images

	static void png(String path, int w, int h, int rgb) throws IOException {
		write(path, image(w, h, new int[] { rgb }, w), "png");
	}

	// an image of cells of cellW pixels side by side, each cell one flat colour
	static BufferedImage image(int w, int h, int[] colours, int cellW) {
		// TYPE_INT_RGB has no alpha, which the JPEG writer needs for ui/kuang.jpg.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for (int x = 0; x < w; x += cellW) {
			// The colours cycle across cells. ui/xin.png is 54 px wide with 18 px cells, so it
			// gets 3 frames.
			g.setColor(new Color(colours[x / cellW % colours.length]));
			g.fillRect(x, 0, cellW, h);
		}
		g.dispose();
		return img;
	}

	static void write(String path, BufferedImage img, String format) throws IOException {
		File f = new File(root, path);
		// Creates any missing folders on the way.
		f.getParentFile().mkdirs();
		ImageIO.write(img, format, f);
	}

	static byte[] pngBytes(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static void writeImages() throws IOException {
		png("menu/title.png", 240, 320, 0x203060);
		png("menu/back.png", 240, 320, 0x304070);
		png("menu/kuang01.png", 120, 28, 0x607080);
		png("menu/kuang02.png", 120, 28, 0xE0A020);
		png("menu/zi.png", 20 * 20, 18, 0xFFFFFF);
		png("menu/juqing1.png", 240, 320, 0x506030);
		png("menu/juqing2.png", 240, 320, 0x605030);
		png("menu/xuanguan.png", 100, 24, 0xC0C0C0);
		png("menu/kuang002.png", 100, 130, 0x607080);
		png("menu/kuang001.png", 100, 130, 0xE0A020);
		for (int i = 1; i <= 4; i++) {
			png("menu/" + i + "guan.png", 204, 264, 0x408040 + i * 0x101000);
			png("menu/00" + i + ".png", 16, 16, 0x808080);
		}
		png("menu/guan.png", 12, 12, 0xFF4040);
		png("menu/xuankuang.png", 18, 18, 0xFFFF00);

		png("ui/dian1.png", 48, 16, 0xFFFF00);
		// the heart's three frames (full, half, empty) in shades that tell them apart
		write("ui/xin.png", image(54, 16, new int[] { 0xFF3050, 0x902030, 0x505050 }, 18), "png");
		png("ui/tou.png", 28, 28, 0x3060FF);
		png("ui/kulou.png", 22, 15, 0xE0E0E0);
		png("ui/n1.png", 100, 14, 0xFFFFFF);
		png("ui/biao.png", 24, 24, 0xC0C0C0);
		png("ui/maohao.png", 4, 10, 0xFFFFFF);
		png("ui/100.png", 30, 14, 0xFFE000);
		png("ui/500.png", 30, 14, 0xFF8000);
		png("ui/25.png", 42, 21, 0xFFFFA0);
		write("ui/kuang.jpg", image(24, 24, new int[] { 0x404040 }, 24), "jpg");

		png("pause/puase01.png", 240, 320, 0x402040);
		png("pause/puase02.png", 140, 36, 0x607080);
		png("pause/puase03.png", 140, 36, 0xE0A020);
		png("pause/puase04.png", 16 * 18, 18, 0xFFFFFF);

		png("tongGuan/00.png", 240, 320, 0x204020);
		png("tongGuan/06.png", 160, 20, 0xFFFFFF);

		for (int i = 1; i <= 4; i++) {
			png("map/" + i + ".png", 240, 320, 0x6080A0 + i * 0x080808);
		}
		png("help/1.png", 160, 120, 0x305050);
	}

	// ---------------------------------------------------------------- sounds

	static void writeSounds() throws IOException {
		for (int i = 0; i <= 6; i++) {
			// 0.1 s of silence, 8 kHz, 8 bit, mono
			int n = 800;
			Out w = new Out();
			w.ascii("RIFF", 4);
			// The RIFF size counts everything after these 8 bytes: "WAVE", the 24-byte fmt chunk,
			// the 8-byte data header and n samples.
			w.i32(36 + n);
			w.ascii("WAVE", 4);
			w.ascii("fmt ", 4);
			// fmt: size 16, PCM (1), mono (1), 8000 Hz, 8000 bytes a second, 1 byte a block, 8
			// bits.
			w.i32(16);
			w.i16(1);
			w.i16(1);
			w.i32(8000);
			w.i32(8000);
			w.i16(1);
			w.i16(8);
			w.ascii("data", 4);
			w.i32(n);
			for (int k = 0; k < n; k++) {
				// 128 is silence in unsigned 8-bit PCM.
				w.u8(128);
			}
			w.save("sound/" + i + ".wav");
		}
		for (int i = 1; i <= 4; i++) {
			// a format 0 MIDI file whose one track holds only its end
			Out m = new Out();
			m.ascii("MThd", 4);
			// MIDI is big-endian, so these are raw bytes rather than Out's little-endian fields.
			// Header length 6, format 0, one track, 96 ticks a quarter note.
			m.bytes(0, 0, 0, 6, 0, 0, 0, 1, 0, 96);
			m.ascii("MTrk", 4);
			// The track length is 4: delta 0, then the end-of-track event FF 2F 00.
			m.bytes(0, 0, 0, 4, 0, 0xFF, 0x2F, 0);
			m.save("sound/" + i + ".mid");
		}
	}

	// ---------------------------------------------------------------- sprite sheets

	static final int HERO = 0x3060FF, BLOCK = 0xA06030, HURT = 0xFF2020, OTHER = 0xFFE040, MARK = 0xC0C0C0;
	static final int[] CELL_COLOURS = { BLOCK, HURT, OTHER, MARK };

	/** A sheet: its image is one 64 x 64 cell of each colour; modules are rectangles at a cell's corner. */
	static class Sheet {
		String name;
		int[] colours;
		List<int[]> modules = new ArrayList<>(); // x, y, w, h
		List<int[]> frames = new ArrayList<>(); // empty, or module, dx, dy
		List<Object[]> actions = new ArrayList<>(); // int[][] frames, looping, end action (-1: none)

		Sheet(String name, int[] colours) {
			this.name = name;
			this.colours = colours;
		}

		int module(int colour, int w, int h) {
			// A module is taken from the corner of its colour's 64 px cell, so w and h must not
			// exceed 64. An identical module is reused instead of added again.
			int[] m = { indexOf(colours, colour) * 64, 0, w, h };
			for (int i = 0; i < modules.size(); i++) {
				if (java.util.Arrays.equals(modules.get(i), m)) {
					return i;
				}
			}
			modules.add(m);
			return modules.size() - 1;
		}

		/** Frame id f shows a w x h box of the colour, its left edge at dx and its bottom at dy. */
		void frame(int f, int colour, int w, int h, int dx, int dy) {
			// Missing ids are padded with empty frames, so frames can be set in any order.
			while (frames.size() <= f) {
				frames.add(new int[0]);
			}
			// The stored y is the top. A 26 px frame with dy 4 has its top at -22.
			frames.set(f, new int[] { module(colour, w, h), dx, dy - h });
		}

		/**
		 * Action a: frames given as {frame id, ticks}, each with the same body box and attack box
		 * ({x, y, w, h}, zero for none) and the step dy a tick.
		 */
		void action(int a, int[][] seq, int[] body, int[] attack, int dy, boolean looping, int end) {
			// Missing ids are padded with null. Every id below the highest must be set before
			// addTo, which reads each one.
			while (actions.size() <= a) {
				actions.add(null);
			}
			int[][] rows = new int[seq.length][];
			for (int i = 0; i < seq.length; i++) {
				// 12 values a row: frame id, ticks, 0, dy, the attack box, then the body box.
				rows[i] = new int[] { seq[i][0], seq[i][1], 0, dy, attack[0], attack[1], attack[2], attack[3],
						body[0], body[1], body[2], body[3] };
			}
			actions.set(a, new Object[] { rows, looping, end });
		}

		void addTo(Pack pack) throws IOException {
			// The sheet image is 64 px wide for each colour, in the order of colours, matching
			// module().
			pack.add(name + ".png", pngBytes(image(64 * colours.length, 64, colours, 64)));
			Out cmu = new Out();
			cmu.ascii(name, 20);
			cmu.i16(modules.size());
			for (int[] m : modules) {
				for (int v : m) {
					cmu.i16(v);
				}
			}
			pack.add(name + ".cmu", cmu.toBytes());
			Out frm = new Out();
			frm.ascii(name, 20);
			frm.i16(frames.size());
			for (int[] f : frames) {
				// An empty frame has 0 modules; any other frame has 1.
				frm.u8(f.length / 3);
				for (int v : f) {
					frm.i16(v);
				}
			}
			pack.add(name + ".frm", frm.toBytes());
			Out act = new Out();
			act.ascii(name, 20);
			act.i16(actions.size());
			for (int a = 0; a < actions.size(); a++) {
				Object[] action = actions.get(a);
				int[][] rows = (int[][]) action[0];
				int end = (Integer) action[2];
				act.ascii("action" + a, 20);
				act.u8(rows.length);
				// Flags: looping, 0, end action, has-end, 0. An end of -1 is written as action 0
				// with has-end 0.
				act.bytes((Boolean) action[1] ? 1 : 0, 0, Math.max(end, 0), end >= 0 ? 1 : 0, 0);
				for (int[] row : rows) {
					// Frame id and ticks take one byte each, so they must stay below 256.
					act.u8(row[0]);
					act.u8(row[1]);
					for (int i = 2; i < row.length; i++) {
						act.i16(row[i]);
					}
				}
			}
			pack.add(name + ".act", act.toBytes());
		}
	}

	static int indexOf(int[] values, int v) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == v) {
				return i;
			}
		}
		throw new IllegalArgumentException("colour " + v);
	}

	static final int[] NONE = { 0, 0, 0, 0 };

	// one frame, shown for good, with the action's own number as frame id
	static void still(Sheet s, int a, int colour, int w, int h, int[] body, int[] attack) {
		// Centred across the position, with the bottom at the position.
		s.frame(a, colour, w, h, -w / 2, 0);
		s.action(a, new int[][] { { a, 1 } }, body, attack, 0, true, -1);
	}

	static void writeSheets() throws IOException {
		// the hero: actions 0..16, frames 0..40; its body box ends 4 px below its position
		Sheet hero = new Sheet("zhujiao", new int[] { HERO });
		// Top -22 and height 26 put the body's bottom 4 px below the position.
		int[] heroBody = { -8, -22, 16, 26 };
		for (int f = 0; f <= 40; f++) {
			hero.frame(f, HERO, 16, 26, -8, 4);
		}
		// Every action gets a default first so that no id is left as a gap. The calls below then
		// replace some of them.
		for (int a = 0; a <= 16; a++) {
			hero.action(a, new int[][] { { a, 1 } }, heroBody, NONE, 0, true, -1);
		}
		hero.action(8, new int[][] { { 8, 10 } }, heroBody, NONE, 0, false, 0);
		hero.action(10, new int[][] { { 0, 1 } }, heroBody, NONE, 0, false, -1);
		hero.action(12, new int[][] { { 30, 10 }, { 36, 2 } }, heroBody, NONE, 0, false, 0);
		hero.action(13, new int[][] { { 35, 4 }, { 36, 2 } }, heroBody, NONE, 0, false, 0);
		hero.action(15, new int[][] { { 37, 2 }, { 38, 1 }, { 39, 2 }, { 40, 2 } }, heroBody, NONE, 0, false, 0);
		hero.action(16, new int[][] { { 16, 3 } }, heroBody, NONE, 0, false, 0);
		Pack pack = new Pack();
		hero.addTo(pack);
		Out exp = new Out();
		exp.ascii("hero", 20);
		exp.i16(1);
		exp.i16(2);
		exp.i16(0);
		exp.i16(0);
		pack.add("hero.exp", exp.toBytes());
		pack.save("zhujiao.MID");

		// blocks, items, enemies, markers and bullets: actions 0..82, frames 0..114
		Sheet d = new Sheet("daoju", CELL_COLOURS);
		int[] blockBody = { -8, -20, 16, 20 };
		int[] tall = { -8, -24, 16, 24 };
		// Defaults for all 83 actions before the specific ones that replace them.
		for (int a = 0; a <= 82; a++) {
			still(d, a, OTHER, 16, 16, tall, NONE);
		}
		for (int a : new int[] { 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 27, 45, 46, 47, 48, 49, 50 }) {
			still(d, a, BLOCK, 16, 16, blockBody, NONE);
		}
		still(d, 11, MARK, 16, 16, tall, NONE); // scenery
		// Must come after still() for action 0, which set this frame.
		d.frames.set(0, new int[0]); // action 0: a block that is gone
		d.frames.set(42, new int[0]); // an empty carried slot
		still(d, 13, MARK, 16, 4, NONE, NONE); // where a thrown block lands
		// Bottom at -20 puts it on top of a 20 px block body.
		d.frame(26, MARK, 16, 4, -8, -20); // over the block to pick up
		still(d, 1, OTHER, 12, 12, new int[] { -6, -12, 12, 12 }, NONE); // bonus 100
		still(d, 2, OTHER, 12, 12, new int[] { -6, -12, 12, 12 }, NONE); // bonus 500
		still(d, 3, OTHER, 16, 32, new int[] { -8, -32, 16, 32 }, NONE); // checkpoint
		// Frame 83 lies past the action ids. It is shown by the reached checkpoint's action 82.
		d.frame(83, MARK, 16, 32, -8, 0);
		d.action(82, new int[][] { { 83, 1 } }, new int[] { -8, -32, 16, 32 }, NONE, 0, true, -1);
		still(d, 7, OTHER, 16, 32, new int[] { -8, -32, 16, 32 }, NONE); // goal
		still(d, 4, HURT, 16, 16, new int[] { -8, -16, 16, 16 }, NONE); // climber
		still(d, 5, HURT, 16, 16, new int[] { -8, -16, 16, 16 }, NONE); // faller, waiting
		d.frame(44, HURT, 16, 16, -8, 0); // faller, falling: after two ticks of its first frame
		// The fall moves down 6 px a tick.
		d.action(44, new int[][] { { 5, 2 }, { 44, 20 } }, new int[] { -8, -16, 16, 16 }, NONE, 6, true, -1);
		still(d, 41, HURT, 16, 16, new int[] { -8, -16, 16, 16 }, NONE);
		still(d, 8, HURT, 16, 8, new int[] { -8, -8, 16, 8 }, new int[] { -8, -8, 16, 8 }); // spikes
		still(d, 34, HURT, 6, 6, new int[] { -3, -3, 6, 6 }, NONE); // bullet
		// Set directly so the bullet is centred on its position, not standing on it.
		d.frames.set(34, new int[] { d.module(HURT, 6, 6), -3, -3 });
		// shooters fire at frames 77 and 82; when hit they show frame 114 and are removed
		still(d, 28, HURT, 16, 24, tall, NONE);
		still(d, 31, HURT, 16, 24, tall, NONE);
		d.frame(77, HURT, 16, 20, -8, 0);
		d.frame(82, HURT, 16, 20, -8, 0);
		d.action(28, new int[][] { { 28, 30 }, { 77, 1 } }, tall, NONE, 0, true, -1);
		d.action(31, new int[][] { { 31, 30 }, { 82, 1 } }, tall, NONE, 0, true, -1);
		// The highest frame id, so the sheet has frames 0..114.
		d.frame(114, MARK, 16, 24, -8, 0);
		d.action(29, new int[][] { { 28, 4 }, { 114, 1 } }, tall, NONE, 0, false, -1);
		d.action(32, new int[][] { { 31, 4 }, { 114, 1 } }, tall, NONE, 0, false, -1);
		// flat things: lift, carriers, teleport pads, spring
		int[] flat = { -12, -8, 24, 8 };
		for (int a : new int[] { 6, 38, 39, 40, 35, 80 }) {
			still(d, a, OTHER, 24, 8, flat, NONE);
		}
		// 38 and 39 play once and chain 38 to 39 to 40.
		d.action(38, new int[][] { { 38, 3 } }, flat, NONE, 0, false, 39);
		d.action(39, new int[][] { { 39, 3 } }, flat, NONE, 0, false, 40);
		still(d, 36, OTHER, 16, 8, new int[] { -8, -8, 16, 8 }, NONE);
		d.frame(43, OTHER, 16, 4, -8, 0);
		// The spring's bounce plays 6 ticks and then returns to idle, 36.
		d.action(43, new int[][] { { 43, 6 } }, new int[] { -8, -8, 16, 8 }, NONE, 0, false, 36);
		// help sign: 52 idle, 54 opening, 55 open, 56 closing
		d.action(54, new int[][] { { 54, 4 } }, tall, NONE, 0, false, 55);
		d.action(56, new int[][] { { 56, 4 } }, tall, NONE, 0, false, 52);
		// wind
		for (int a : new int[] { 74, 65, 66 }) {
			still(d, a, MARK, 48, 64, new int[] { -24, -64, 48, 64 }, NONE);
		}
		// curse zone 72 and stun zone 73 take turns with an idle action (70, 71)
		d.action(72, new int[][] { { 72, 60 } }, tall, NONE, 0, false, 70);
		d.action(70, new int[][] { { 70, 60 } }, tall, NONE, 0, false, 72);
		d.action(73, new int[][] { { 73, 30 } }, tall, NONE, 0, false, 71);
		d.action(71, new int[][] { { 71, 90 } }, tall, NONE, 0, false, 73);
		pack = new Pack();
		d.addTo(pack);
		pack.save("daoju.MID");

		// effects: 1 when spawned, then 0, 2, 3 or 4, each reaching frame 28
		Sheet t = new Sheet("texiao", new int[] { MARK });
		t.frame(28, MARK, 8, 8, -4, 0);
		for (int a = 0; a <= 4; a++) {
			t.frame(a, MARK, 16, 16, -8, 0);
			t.action(a, new int[][] { { a, 3 }, { 28, 1 } }, NONE, NONE, -2, false, -1);
		}
		// Replaces action 1 with a looping single frame.
		t.action(1, new int[][] { { 1, 1 } }, NONE, NONE, 0, true, -1);
		pack = new Pack();
		t.addTo(pack);
		pack.save("texiao.MID");
	}

	// ---------------------------------------------------------------- levels

	static final int ROWS = 20, COLS = 60, GROUND = 18, TOP = GROUND * 16;

	/** The kinds of sprite and their initial action in sheet daoju: {type id, key, action}. */
	static final int[][] TYPES = { { 1, 1, 14 }, { 1, 2, 15 }, { 1, 3, 16 }, { 1, 4, 17 }, { 1, 5, 18 },
			{ 1, 6, 19 }, { 1, 13, 1 }, { 1, 14, 2 }, { 1, 15, 3 }, { 1, 16, 4 }, { 1, 17, 28 }, { 1, 18, 31 },
			{ 1, 20, 5 }, { 1, 21, 35 }, { 1, 22, 36 }, { 1, 23, 6 }, { 1, 24, 40 }, { 1, 25, 40 },
			{ 1, 34, 52 }, { 1, 35, 7 }, { 1, 39, 60 }, { 1, 43, 8 }, { 1, 46, 74 }, { 1, 52, 72 },
			{ 1, 53, 73 }, { 3, 1, 11 } };

	static class Level {
		byte[][] attr = new byte[ROWS][COLS];
		List<int[]> enemies = new ArrayList<>(), items = new ArrayList<>();

		void fill(int r0, int r1, int c0, int c1, int a) {
			for (int r = r0; r <= r1; r++) {
				for (int c = c0; c <= c1; c++) {
					attr[r][c] = (byte) a;
				}
			}
		}

		// a sprite of type 1 with the key at tile column col, its position y
		void put(int key, int col, int y, int layer, int priority) {
			// x is the column's centre. The field order follows record(), with record kind 0.
			enemies.add(new int[] { col * 16 + 8, y, 0, key, 1, layer, priority });
		}
	}

	static void writeLevel(int number) throws IOException {
		String nn = (number < 10 ? "0" : "") + number;
		Level l = new Level();
		// Rows 18-19 are solid across the whole map.
		l.fill(GROUND, ROWS - 1, 0, COLS - 1, 1);
		// what every level holds: checkpoint, help sign, blocks, bonuses, a one-way ledge, spikes, a step, goal
		l.put(15, 5, TOP, 0, 0);
		l.put(34, 8, TOP, 1, 0);
		l.put(1, 11, TOP, 0, 0);
		l.put(2, 13, TOP, 0, 0);
		l.fill(GROUND - 3, GROUND - 3, 15, 18, 3);
		// The bonus sits on the ledge top, row 15, y 240.
		l.put(14, 17, TOP - 48, 0, 0);
		l.put(13, 20, TOP, 0, 0);
		l.put(43, 24, TOP, 0, 0);
		l.fill(GROUND - 1, GROUND - 1, 28, 29, 1);
		// The goal at column 56, x 904.
		l.put(35, 56, TOP, 0, 0);
		// The one item: kind 1, key 1, type 3, scenery at column 3.
		l.items.add(new int[] { 3 * 16, TOP, 1, 1, 3, 0, 0 });
		// and one layout of its own, from the kinds the rules handle
		switch ((number - 1) % 10) {
		case 0:
			break;
		case 1: // crumbling block, blinking block, a shooter facing the hero
			l.put(3, 34, TOP, 0, 0);
			l.put(4, 37, TOP, 0, 0);
			l.put(17, 48, TOP, 0, 1);
			break;
		case 2: // heavy block, light block, a faller over the path
			l.put(5, 34, TOP, 0, 0);
			l.put(6, 37, TOP, 0, 0);
			l.put(20, 42, TOP - 88, 0, 0);
			break;
		case 3: // a spring under a high ledge with a bonus
			l.put(22, 36, TOP, 0, 0);
			l.fill(GROUND - 5, GROUND - 5, 40, 44, 1);
			l.put(14, 42, TOP - 80, 0, 0);
			break;
		case 4: // lifts up to a ledge (layer and priority: the rows where they stop), a wall that stops the hero on one
			// Starts 6 px below the ground top, at y 294.
			l.put(23, 36, TOP + 6, 10, GROUND);
			l.put(23, 48, TOP + 6, 10, GROUND);
			l.fill(GROUND - 2, GROUND - 1, 37, 37, 1);
			l.fill(10, 10, 38, 43, 1);
			l.put(13, 40, 160, 0, 0);
			break;
		case 5: // a carrier between two walls
			l.fill(GROUND - 1, GROUND - 1, 34, 34, 1);
			l.fill(GROUND - 1, GROUND - 1, 44, 44, 1);
			l.put(24, 38, TOP, 0, 1);
			break;
		case 6: // the other carrier, and wind
			l.fill(GROUND - 1, GROUND - 1, 34, 34, 1);
			l.fill(GROUND - 1, GROUND - 1, 44, 44, 1);
			l.put(25, 38, TOP, 0, 0);
			l.put(46, 49, TOP, 0, 0);
			break;
		case 7: // a teleport pair around a wall too high to jump (priority: the layer of the other pad)
			// Each pad's priority names the layer of the other pad.
			l.put(21, 34, TOP - 4, 1, 2);
			l.fill(4, GROUND - 1, 40, 41, 1);
			l.put(21, 46, TOP - 4, 2, 1);
			break;
		case 8: // curse zone, a climber in a shaft, the other shooter
			l.put(52, 34, TOP, 0, 0);
			l.fill(GROUND - 7, GROUND - 7, 40, 40, 1);
			l.put(16, 40, TOP - 16, 0, 0);
			l.put(18, 48, TOP, 0, 1);
			break;
		case 9: // stun zone and kind 39
			l.put(53, 34, TOP, 0, 0);
			l.put(39, 46, TOP, 0, 0);
			break;
		}

		Pack pack = new Pack();
		String map = "level" + nn + ".map", tiles = "level" + nn + ".til", sprites = "level" + nn + ".spr";
		Out m = new Out();
		m.i16(0);
		m.u8(1);
		m.ascii(tiles, 20);
		m.ascii(sprites, 20);
		m.u8(2);
		m.i16(ROWS);
		m.i16(COLS);
		m.u8(0);
		m.u8(0);
		// Layer 0 is all tile 0.
		for (int layer = 0; layer < 2; layer++) {
			for (int r = 0; r < ROWS; r++) {
				for (int c = 0; c < COLS; c++) {
					// layer 1 draws tile 1 on solid cells and tile 2 on one-way cells
					m.u8(layer == 0 ? 0 : l.attr[r][c] == 1 ? 1 : l.attr[r][c] == 3 ? 2 : 0);
				}
			}
		}
		// The attribute grid follows the tile layers, row by row.
		for (int r = 0; r < ROWS; r++) {
			for (int c = 0; c < COLS; c++) {
				m.u8(l.attr[r][c]);
			}
		}
		pack.add(map, m.toBytes());
		Out til = new Out();
		til.ascii("tiles.bmp", 20);
		til.i16(2);
		// Tile n starts at x n * 16 in tiles.bmp.
		for (int tile = 0; tile < 2; tile++) {
			til.u8(0);
			til.i16(tile * 16);
			til.i16(0);
			til.bytes(0, 0, 0, 0);
		}
		pack.add(tiles, til.toBytes());
		Out spr = new Out();
		spr.i16(0);
		spr.i16(l.enemies.size());
		spr.i16(l.items.size());
		spr.i16(1);
		for (int[] e : l.enemies) {
			record(spr, e);
		}
		for (int[] e : l.items) {
			record(spr, e);
		}
		// The start record, kind 2, at column 2 (x 40) and y 284. The count of 1 in the header is
		// for this record.
		record(spr, new int[] { 2 * 16 + 8, TOP - 4, 2, 0, 0, 0, 0 });
		pack.add(sprites, spr.toBytes());
		Out obl = new Out();
		// One more than TYPES, for the effect type written after the loop.
		obl.u8(TYPES.length + 1);
		for (int[] type : TYPES) {
			obl.i16(type[0]);
			obl.i16(type[1]);
			obl.bytes(32, 64);
			obl.ascii("daoju", 20);
			obl.u8(type[2]);
		}
		obl.i16(2);
		obl.i16(1);
		obl.bytes(16, 16);
		obl.ascii("texiao", 20);
		obl.u8(1);
		pack.add("level0.obl", obl.toBytes());
		// Only the first level of each stage (1, 9, 15, 20) carries a stage image. Slot 1 of
		// stageColours is never used.
		int stage = number == 1 ? 0 : number == 9 ? 2 : number == 15 ? 3 : number == 20 ? 4 : -1;
		if (stage >= 0) {
			int[][] stageColours = { { 0x806040, 0x40A040 }, null, { 0x707070, 0x4080C0 }, { 0x905030, 0xC0A040 },
					{ 0x505080, 0xA040A0 } };
			// Two 16 px tiles side by side.
			pack.add("level" + stage + ".png", pngBytes(image(32, 16, stageColours[stage], 16)));
		}
		pack.save("map/level" + nn + ".MID");
	}

	// x, y, record kind, key, type id, layer, priority
	static void record(Out o, int[] r) {
		o.i16(r[0]);
		o.i16(r[1]);
		o.u8(r[2]);
		o.i16(r[3]);
		for (int i = 7; i < 33; i++) {
			o.u8(0);
		}
		o.i16(r[4]);
		for (int i = 35; i < 42; i++) {
			o.u8(0);
		}
		o.u8(r[5]);
		o.u8(r[6]);
	}

	// ---------------------------------------------------------------- pack files

	/** A pack: 1 byte section count, 28-byte index entries (name, offset, size), then the sections. */
	static class Pack {
		List<String> names = new ArrayList<>();
		List<byte[]> sections = new ArrayList<>();

		void add(String name, byte[] data) {
			names.add(name);
			sections.add(data);
		}

		void save(String path) throws IOException {
			Out o = new Out();
			o.u8(names.size());
			// Data starts after the count byte and the 28-byte entries. With 5 sections that is
			// 141. The count is one byte, so the pack holds at most 255 sections.
			int offset = 1 + 28 * names.size();
			for (int i = 0; i < names.size(); i++) {
				o.ascii(names.get(i), 20);
				o.i32(offset);
				o.i32(sections.get(i).length);
				offset += sections.get(i).length;
			}
			for (byte[] s : sections) {
				o.out.write(s);
			}
			o.save(path);
		}
	}

	/** Little-endian writer. */
	static class Out {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		void u8(int v) {
			out.write(v);
		}

		void bytes(int... values) {
			for (int v : values) {
				out.write(v);
			}
		}

		void i16(int v) {
			out.write(v);
			// write(int) keeps only the low 8 bits, so only the low 16 bits of v reach the file.
			out.write(v >> 8);
		}

		void i32(int v) {
			i16(v);
			i16(v >> 16);
		}

		// ASCII text padded with NUL to n bytes
		void ascii(String s, int n) {
			for (int i = 0; i < n; i++) {
				// Longer text is cut at n. A char above 255 keeps only its low byte.
				out.write(i < s.length() ? s.charAt(i) : 0);
			}
		}

		byte[] toBytes() {
			return out.toByteArray();
		}

		void save(String path) throws IOException {
			File f = new File(root, path);
			f.getParentFile().mkdirs();
			try (FileOutputStream fo = new FileOutputStream(f)) {
				out.writeTo(fo);
			}
		}
	}
}
