/*
 * Holds the static tables for every loaded sprite type, indexed by type slot: the sheet image,
 * module rectangles (four shorts each: source x, y, width, height), frame records listing the
 * modules to draw, and action records read by ActiveSprite. initTypeList sizes these tables,
 * loadCharacterData fills one slot from the four files sharing a name, and destroyCharacterData
 * drops them all, optionally carrying slot 0 over to the next initTypeList. A second table of
 * spawnable entries, built by allocateTypes and registerType, maps an id and key to sizes, a type
 * slot and a starting action. findTypeData and getFrameCopy share lastFoundIndex and must be
 * called in that order.
 */
package midp20;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteTypeList {
  /**
   * Module rectangles per type slot, read by drawFrame as four shorts per module index.
   */
  private static short[][] frameRectTable = null;
  private static short[] savedFrameTable = null;
  private static short[] typeWidths = null;
  private static short savedWidth = 0;
  private static byte[][] frameDataTable = null;
  private static byte[][] actionDataTable = null;
  private static byte[] savedFrameData = null;
  private static byte[] savedActionData = null;
  /**
   * Reused by every readFrameHeader and readFrameData call, so callers must copy the values out
   * before the next read.
   */
  private static byte[] headerBuffer = new byte[8];
  private static byte[] frameBuffer = new byte[12];
  /**
   * Set by destroyCharacterData(true); tells the next initTypeList to put the saved slot-0 data
   * back.
   */
  private static boolean heroLoaded = false;
  private static Image[] images = null;
  private static Image savedImage = null;
  private static String[] typeNames = null;
  private static short[] typeIds = null;
  private static byte[] typeKeys = null;
  private static byte[] typeWidthBytes = null;
  private static byte[] typeHeights = null;
  private static byte[] typeNameIndex = null;
  private static byte[] typeExtra = null;
  private static byte[] typeFrameIndex = null;
  /**
   * Row of the last findTypeData match, or 999 for id 0. getFrameCopy reads it, and a lookup with
   * no match leaves the previous value in place.
   */
  private static int lastFoundIndex = 0;
  /**
   * Rows whose element 0 is a type id; findTypeIndex searches that column, and getFrameCopy
   * returns the rest of a row.
   */
  protected static short[][] frameTable = null;

  protected static void allocateTypes(int size) {
    SpriteTypeList.typeIds = new short[size];
    SpriteTypeList.typeKeys = new byte[size];
    SpriteTypeList.typeWidthBytes = new byte[size];
    SpriteTypeList.typeHeights = new byte[size];
    SpriteTypeList.typeNameIndex = new byte[size];
    SpriteTypeList.typeExtra = new byte[size];
    SpriteTypeList.typeFrameIndex = new byte[size];
  }

  /**
   * Needs typeNames and frameTable populated: the name is resolved to a type slot and the id to a
   * frameTable row, and both fall back to 0 when nothing matches.
   */
  protected static void registerType(int index, short id, byte key, byte widthByte,
      byte heightByte, byte extraByte, String name) {
    SpriteTypeList.typeIds[index] = id;
    SpriteTypeList.typeKeys[index] = key;
    SpriteTypeList.typeWidthBytes[index] = widthByte;
    SpriteTypeList.typeHeights[index] = heightByte;
    SpriteTypeList.typeNameIndex[index] = findTypeByName(name);
    SpriteTypeList.typeExtra[index] = extraByte;
    SpriteTypeList.typeFrameIndex[index] = findTypeIndex((int)id);
  }

  /**
   * Scans for the first row matching both the id and the key; for example, two rows with id 5 and
   * keys 0 and 1 are told apart by key. Without a match, the four returned bytes stay 0.
   */
  protected static byte[] findTypeData(int id, int key) {
    byte[] selected = new byte[4];
    if (id != 0) {
      for (int s = 0; s < SpriteTypeList.typeExtra.length; ++s) {
        if (SpriteTypeList.typeIds[s] == id && (int)SpriteTypeList.typeKeys[s] == key) {
          selected[0] = SpriteTypeList.typeWidthBytes[s];
          selected[1] = SpriteTypeList.typeHeights[s];
          selected[2] = SpriteTypeList.typeNameIndex[s];
          selected[3] = SpriteTypeList.typeExtra[s];
          SpriteTypeList.lastFoundIndex = s;
          break;
        }
      }
    }
    else {
      // 999 marks the default type with id 0
      SpriteTypeList.lastFoundIndex = 999;
    }
    return selected;
  }

  /**
   * Copies the chosen frameTable row without its leading id, so each sprite gets its own array;
   * for example, a row {7, 1, 2, 3} yields {1, 2, 3}.
   */
  protected static final short[] getFrameCopy() {
    short[] copy;
    if (SpriteTypeList.lastFoundIndex == 999) {
      copy = new short[SpriteTypeList.frameTable[findTypeIndex(0)].length - 1];
      System.arraycopy(SpriteTypeList.frameTable[findTypeIndex(0)], 1, copy, 0, copy.length);
    }
    else {
      copy = new short[SpriteTypeList.frameTable[SpriteTypeList.typeFrameIndex[SpriteTypeList.lastFoundIndex]].length - 1];
      System.arraycopy(SpriteTypeList.frameTable[SpriteTypeList.typeFrameIndex[SpriteTypeList.lastFoundIndex]], 1, copy, 0,
               copy.length);
    }
    return copy;
  }

  /**
   * Returns 0 when no row has the id, the same result as a match on row 0.
   */
  private static final byte findTypeIndex(int id) {
    byte found = 0;
    for (int i = 0; i < SpriteTypeList.frameTable.length; ++i) {
      if (id == SpriteTypeList.frameTable[i][0]) {
        found = (byte)i;
        break;
      }
    }
    return found;
  }

  private static void releaseTypes() {
    try {
      SpriteTypeList.typeIds = null;
      SpriteTypeList.typeKeys = null;
      SpriteTypeList.typeWidthBytes = null;
      SpriteTypeList.typeHeights = null;
      SpriteTypeList.typeNameIndex = null;
      SpriteTypeList.typeExtra = null;
      SpriteTypeList.typeFrameIndex = null;
      System.gc();
      Thread.sleep(500L);
    }
    catch (Exception ex) {}
  }

  /**
   * Replaces all per-type tables with empty ones of the given size. The saved references are
   * cleared after being moved in, so slot 0 is then held only through the tables.
   */
  public static void initTypeList(int typeCount) {
    try {
      SpriteTypeList.images = new Image[typeCount];
      SpriteTypeList.frameRectTable = new short[typeCount][];
      SpriteTypeList.frameDataTable = new byte[typeCount][];
      SpriteTypeList.actionDataTable = new byte[typeCount][];
      SpriteTypeList.typeWidths = new short[typeCount];
      SpriteTypeList.typeNames = new String[typeCount];
      if (SpriteTypeList.heroLoaded) {
        SpriteTypeList.images[0] = SpriteTypeList.savedImage;
        SpriteTypeList.frameRectTable[0] = SpriteTypeList.savedFrameTable;
        SpriteTypeList.frameDataTable[0] = SpriteTypeList.savedFrameData;
        SpriteTypeList.actionDataTable[0] = SpriteTypeList.savedActionData;
        SpriteTypeList.typeWidths[0] = SpriteTypeList.savedWidth;
        SpriteTypeList.typeNames[0] = "Hero";
        SpriteTypeList.savedImage = null;
        SpriteTypeList.savedFrameTable = null;
        SpriteTypeList.savedFrameData = null;
        SpriteTypeList.savedActionData = null;
        SpriteTypeList.savedWidth = 0;
        System.gc();
        Thread.sleep(500L);
      }
    }
    catch (Exception ep) {
      System.out.println("NewSpriteTypeList Err: " + ep.toString());
    }
  }

  /**
   * With preserveHero true, slot 0's data is saved for the next initTypeList; with false, any
   * earlier saved data is dropped. Either way every table, including the spawn table, is released,
   * so initTypeList must run again before loading.
   */
  public static void destroyCharacterData(boolean preserveHero) {
    try {
      SpriteTypeList.heroLoaded = preserveHero;
      if (SpriteTypeList.heroLoaded) {
        SpriteTypeList.savedImage = SpriteTypeList.images[0];
        SpriteTypeList.savedFrameTable = SpriteTypeList.frameRectTable[0];
        SpriteTypeList.savedFrameData = SpriteTypeList.frameDataTable[0];
        SpriteTypeList.savedActionData = SpriteTypeList.actionDataTable[0];
        SpriteTypeList.savedWidth = SpriteTypeList.typeWidths[0];
      }
      else if (SpriteTypeList.savedImage != null) {
        SpriteTypeList.savedImage = null;
        SpriteTypeList.savedFrameTable = null;
        SpriteTypeList.savedFrameData = null;
        SpriteTypeList.savedActionData = null;
        SpriteTypeList.savedWidth = 0;
      }
      for (int i = 0; i < SpriteTypeList.images.length; ++i) {
        SpriteTypeList.images[i] = null;
        SpriteTypeList.frameRectTable[i] = null;
        SpriteTypeList.frameDataTable[i] = null;
        SpriteTypeList.actionDataTable[i] = null;
      }
      SpriteTypeList.images = null;
      SpriteTypeList.frameRectTable = null;
      SpriteTypeList.frameDataTable = null;
      SpriteTypeList.actionDataTable = null;
      SpriteTypeList.typeWidths = null;
      SpriteTypeList.typeNames = null;
      releaseTypes();
      System.gc();
      Thread.sleep(500L);
    }
    catch (Exception ep) {
      System.out.println("DestoryCharacterData Err: " + ep.toString());
    }
  }

  /**
   * A slot that already has an image is left alone and reported, which also protects a restored
   * slot 0. The image is loaded first so its width can be recorded before the module, frame and
   * action tables are read.
   */
  public static void loadCharacterData(String name, int index) {
    try {
      if (SpriteTypeList.images[index] != null) {
        System.out.println("LoadCharacterData Err: SpriteImg[" + index + "] is not empty");
      }
      else {
        SpriteTypeList.images[index] = MapLoader.loadImage(name + ".png");
        SpriteTypeList.typeWidths[index] = (short)SpriteTypeList.images[index].getWidth();
        SpriteTypeList.frameRectTable[index] = MapLoader.loadModules(name + ".cmu");
        SpriteTypeList.frameDataTable[index] = MapLoader.loadFrames(name + ".frm");
        SpriteTypeList.actionDataTable[index] = MapLoader.loadActions(name + ".act");
        SpriteTypeList.typeNames[index] = name;
      }
    }
    catch (Exception ep) {
      System.out.println("LoadCharacterData Err" + ep.toString() + "FileName: " + name);
    }
  }

  /**
   * Reads at offset*8 in the action table. Bytes 2-3 form a little-endian offset that is split
   * back into header bytes 0 and 1, and the six bytes from offset*8+4 fill header bytes 2 to 7.
   * For example, bytes 0x34 and 0x01 give offset 308.
   */
  protected static byte[] readFrameHeader(int index, int offset) {
    short data = (short)((SpriteTypeList.actionDataTable[index][offset * 8 + 2] & 0xFF) |
                   (SpriteTypeList.actionDataTable[index][offset * 8 + 3] << 8));
    SpriteTypeList.headerBuffer[0] = (byte)((data << 8 >> 8) & 0xFF);
    SpriteTypeList.headerBuffer[1] = (byte)((data >> 8) & 0xFF);
    System.arraycopy(SpriteTypeList.actionDataTable[index], offset * 8 + 4, SpriteTypeList.headerBuffer, 2,
             6);
    return SpriteTypeList.headerBuffer;
  }

  /**
   * Copies the 12-byte record at headerOffset + frameIdx*12; with offset 308, frame 2 starts at
   * byte 332.
   */
  protected static byte[] readFrameData(int index, int frameIdx, short headerOffset) {
    System.arraycopy(SpriteTypeList.actionDataTable[index], (short)(headerOffset + frameIdx * 12),
             SpriteTypeList.frameBuffer, 0, 12);
    return SpriteTypeList.frameBuffer;
  }

  protected static void drawFrame(Graphics gr, int px, int py, int spriteType, int frameIndex,
      boolean flipH) {
    // Frame numbers are stored as signed bytes; adding 256 maps -1..-128 to 255..128.
    if (frameIndex < 0) {
      frameIndex += 256;
    }
    short x0 = TileMap.relativeX(px);
    short y0 = TileMap.relativeY((long)py);
    // Each frame entry is three bytes starting at index 2: a little-endian offset to its module
    // list, followed by a module count.
    short moduleOffset = (short)((SpriteTypeList.frameDataTable[spriteType][frameIndex * 3 + 2] & 0xFF) |
                   (SpriteTypeList.frameDataTable[spriteType][frameIndex * 3 + 3] << 8));
    short moduleCount = (short)SpriteTypeList.frameDataTable[spriteType][frameIndex * 3 + 4];
    // The Graphics clip is left at the last module's rectangle, so later drawing on the same
    // context needs its own clip.
    for (int i = 0; i < moduleCount; ++i) {
      // Each module entry is six bytes: the module index, x and y, each stored little-endian.
      short modIndex = (short)((SpriteTypeList.frameDataTable[spriteType][moduleOffset + i * 6] & 0xFF) |
                   (SpriteTypeList.frameDataTable[spriteType][moduleOffset + i * 6 + 1] << 8));
      short modPosX = (short)((SpriteTypeList.frameDataTable[spriteType][moduleOffset + i * 6 + 2] & 0xFF) |
                  (SpriteTypeList.frameDataTable[spriteType][moduleOffset + i * 6 + 3] << 8));
      short modPosY = (short)((SpriteTypeList.frameDataTable[spriteType][moduleOffset + i * 6 + 4] & 0xFF) |
                  (SpriteTypeList.frameDataTable[spriteType][moduleOffset + i * 6 + 5] << 8));
      short srcX = SpriteTypeList.frameRectTable[spriteType][modIndex * 4];
      short srcY = SpriteTypeList.frameRectTable[spriteType][modIndex * 4 + 1];
      short width = SpriteTypeList.frameRectTable[spriteType][modIndex * 4 + 2];
      short height = SpriteTypeList.frameRectTable[spriteType][modIndex * 4 + 3];
      if (flipH) {
        // transform 2 draws the module mirrored horizontally
        short flipX = (short)(x0 - modPosX - width);
        gr.setClip(flipX, y0 + modPosY, width, height);
        gr.drawRegion(SpriteTypeList.images[spriteType], srcX, srcY, width, height, Sprite.TRANS_MIRROR, flipX,
                 y0 + modPosY, Graphics.TOP | Graphics.LEFT);
      }
      else {
        // Clipping to the target rectangle and drawing the whole sheet shifted by the source
        // corner shows only that module.
        gr.setClip(x0 + modPosX, y0 + modPosY, width, height);
        gr.drawImage(SpriteTypeList.images[spriteType], x0 + modPosX - srcX, y0 + modPosY - srcY, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Every name checked before a match must be non-null, since equals is called on each; no match
   * returns 0.
   */
  protected static byte findTypeByName(String name) {
    byte idx = 0;
    for (int i = 0; i < SpriteTypeList.typeNames.length; ++i) {
      if (SpriteTypeList.typeNames[i].equals(name)) {
        idx = (byte)i;
        break;
      }
    }
    return idx;
  }
}
