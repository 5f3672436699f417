/*
 * Keeps a fixed pool of animated sprites as parallel arrays indexed by slot id, with one array per
 * attribute. allocate sizes the pool and marks every slot free. addSprite fills the slot at the
 * cursor, and spawnSprite searches from the cursor for a free slot; both call setSequence, which
 * pulls an action header and the current frame's 12 bytes from SpriteTypeList. Each tick a caller
 * can run animate to step the frame timer and sequence, advance to add the resulting step to the
 * position, updateOnScreen to refresh visibility, and draw to render the current frame.
 * curSpriteId is the shared slot cursor, and dispose drops every array, after which allocate must
 * run again.
 */
package midp20;

import javax.microedition.lcdui.Graphics;

public class ActiveSprite {
  /**
   * Number of animate calls each frame stays on screen, taken from byte 1 of the frame record;
   * frameIndex counts up to it.
   */
  private byte[] frameLimit;
  private byte[] deltaX;
  private byte[] deltaY;
  /**
   * Tick counter within the current frame; it starts at 1, and animate moves to the next frame
   * once it reaches frameLimit.
   */
  private byte[] frameIndex;
  private byte[] loopFrame;
  private byte[] endAction;
  private byte[] halfWidth;
  private byte[] halfHeight;
  private byte[] key;
  private byte[] layer;
  private byte[] priority;
  private byte[] attackX;
  private byte[] attackY;
  private byte[] attackWidth;
  private byte[] attackHeight;
  private byte[] bodyX;
  private byte[] bodyY;
  private byte[] bodyWidth;
  private byte[] bodyHeight;
  private byte[] frame;
  private byte[] stepX;
  private byte[] stepY;
  private byte[] action;
  private byte[] spriteType;
  /**
   * These point at the shared buffers returned by SpriteTypeList, so their contents change on the
   * next read for any sprite; values are copied into the per-slot arrays straight away.
   */
  private byte[] frameHeader = new byte[6];
  private byte[] frameData = new byte[12];
  /**
   * Slot cursor: addSprite writes here with no free check, and spawnSprite starts its free-slot
   * search here, leaving it one past the slot just used.
   */
  private int curSpriteId;
  private int spriteCount;
  private int[] posX;
  private int[] posY;
  /**
   * Per-slot copy of the type's frameTable row without its leading id, set by addSprite or
   * spawnSprite.
   */
  protected short[][] frameParts;
  private boolean[] flipped;
  private boolean[] hasEndAction;
  private boolean[] looping;
  private boolean[] onScreen;
  private boolean[] free;
  /**
   * Position of the current frame within the current action, counted from 0 and bounded by
   * frameMax.
   */
  private short[] sequenceIndex;
  private short[] originX;
  private short[] originY;
  private short[] zOrder;
  /**
   * Byte offset of this action's frame records inside the type's action table, rebuilt from header
   * bytes 0 and 1; frame n is read at packedData + n*12.
   */
  private short[] packedData;
  private short[] typeId;
  private short[] frameMax;
  private boolean reuseSlots;

  /**
   * Neither constructor creates the slot arrays, so allocate must be called before any slot is
   * touched.
   */
  public ActiveSprite(boolean reuseSlots) {
    this.reuseSlots = reuseSlots;
    this.spriteCount = 0;
  }

  public ActiveSprite() {
    this.reuseSlots = false;
    this.spriteCount = 0;
  }

  /**
   * Every array gets the same length, so getCapacity can read it from typeId; calling this again
   * discards all sprites.
   */
  public final void allocate(int size) {
    this.frameLimit = new byte[size];
    this.deltaX = new byte[size];
    this.deltaY = new byte[size];
    this.frameIndex = new byte[size];
    this.loopFrame = new byte[size];
    this.endAction = new byte[size];
    this.attackX = new byte[size];
    this.attackY = new byte[size];
    this.attackWidth = new byte[size];
    this.attackHeight = new byte[size];
    this.bodyX = new byte[size];
    this.bodyY = new byte[size];
    this.bodyWidth = new byte[size];
    this.bodyHeight = new byte[size];
    this.frame = new byte[size];
    this.stepX = new byte[size];
    this.stepY = new byte[size];
    this.action = new byte[size];
    this.halfWidth = new byte[size];
    this.halfHeight = new byte[size];
    this.key = new byte[size];
    this.spriteType = new byte[size];
    this.layer = new byte[size];
    this.priority = new byte[size];
    this.frameMax = new short[size];
    this.sequenceIndex = new short[size];
    this.originX = new short[size];
    this.originY = new short[size];
    this.zOrder = new short[size];
    this.packedData = new short[size];
    this.typeId = new short[size];
    this.frameParts = new short[size][];
    this.posX = new int[size];
    this.posY = new int[size];
    this.flipped = new boolean[size];
    this.hasEndAction = new boolean[size];
    this.looping = new boolean[size];
    this.onScreen = new boolean[size];
    this.free = new boolean[size];
    this.curSpriteId = 0;
    for (int idx = 0; idx < this.typeId.length; ++idx) {
      this.free[idx] = true;
    }
  }

  /**
   * Writes slot curSpriteId without checking that it is free or in range, so an index past
   * capacity throws. The sprite starts flipped and at frame 0 of the given action, which requires
   * the type's tables to be loaded in SpriteTypeList first.
   */
  protected final void addSprite(byte spriteType, int x, int y, short id, byte key,
              short originX, short originY, short range, byte halfW,
              byte halfH, byte action, short[] parts, byte layer, byte priority) {
    this.posX[this.curSpriteId] = x;
    this.posY[this.curSpriteId] = y;
    this.key[this.curSpriteId] = key;
    this.originX[this.curSpriteId] = originX;
    this.originY[this.curSpriteId] = originY;
    this.zOrder[this.curSpriteId] = range;
    this.halfWidth[this.curSpriteId] = halfW;
    this.halfHeight[this.curSpriteId] = halfH;
    this.spriteType[this.curSpriteId] = spriteType;
    this.typeId[this.curSpriteId] = id;
    this.free[this.curSpriteId] = false;
    this.flipped[this.curSpriteId] = true;
    this.frameParts[this.curSpriteId] = parts;
    this.layer[this.curSpriteId] = layer;
    this.priority[this.curSpriteId] = priority;
    this.setSequence(this.curSpriteId, action, 0);
    ++this.curSpriteId;
  }

  public final void setPosition(int id, int x, int y) {
    this.posX[id] = x;
    this.posY[id] = y;
  }

  public final void setFlipped(int id, boolean flip) {
    this.flipped[id] = flip;
  }

  public final void setOnScreen(int id, boolean show) {
    this.onScreen[id] = show;
  }

  public final void setFree(int id, boolean free) {
    this.free[id] = free;
  }

  /**
   * Overrides the header's follow-up action until the next setSequence reloads the header.
   */
  public final void setEndAction(int id, byte action) {
    this.hasEndAction[id] = true;
    this.endAction[id] = action;
  }

  /**
   * The width is read as unsigned (a stored -56 counts as 200) and the result is truncated to a
   * byte. For example, attackX 4 with width 10 gives -14, so the box spanning 4..14 becomes
   * -14..-4.
   */
  public final byte getAttackX(int id) {
    // mirrored sprites measure the offset from the other edge
    return this.flipped[id] ? (byte)(-this.attackX[id] -
        (this.attackWidth[id] < 0 ? this.attackWidth[id] + 256 : this.attackWidth[id])) :
        this.attackX[id];
  }

  public final byte getAttackY(int id) {
    return this.attackY[id];
  }

  public final byte getAttackWidth(int id) {
    return this.attackWidth[id];
  }

  public final byte getAttackHeight(int id) {
    return this.attackHeight[id];
  }

  /**
   * Mirrors the body box the same way getAttackX mirrors the attack box.
   */
  public final byte getBodyX(int id) {
    return this.flipped[id] ? (byte)(-this.bodyX[id] -
        (this.bodyWidth[id] < 0 ? this.bodyWidth[id] + 256 : this.bodyWidth[id])) :
         this.bodyX[id];
  }

  public final byte getBodyY(int id) {
    return this.bodyY[id];
  }

  public final byte getBodyWidth(int id) {
    return this.bodyWidth[id];
  }

  public final byte getBodyHeight(int id) {
    return this.bodyHeight[id];
  }

  public final int getAction(int id) {
    return this.action[id];
  }

  public final int getFrame(int id) {
    return (int)this.frame[id];
  }

  public final int getPosX(int id) {
    return this.posX[id];
  }

  public final int getPosY(int id) {
    return this.posY[id];
  }

  public final boolean isFlipped(int id) {
    return this.flipped[id];
  }

  public final byte getKey(int id) {
    return this.key[id];
  }

  public final short getTypeId(int id) {
    return this.typeId[id];
  }

  public final boolean isFree(int id) {
    return this.free[id];
  }

  public final byte getLayer(int id) {
    return this.layer[id];
  }

  public final byte getPriority(int id) {
    return this.priority[id];
  }

  /**
   * Reads the length of typeId, so it throws after dispose.
   */
  public final int getCapacity() {
    return this.typeId.length;
  }

  /**
   * Applies the step computed by the last animate call; stepX and stepY are zero until the first
   * animate after allocate.
   */
  public final void advance(int id) {
    this.posX[id] += (int)this.stepX[id];
    this.posY[id] += (int)this.stepY[id];
  }

  /**
   * The header must be loaded before the frame data because loadFrameData reads packedData, which
   * loadFrameHeader sets.
   */
  public final void setSequence(int id, int action, int frameIndex) {
    this.sequenceIndex[id] = (short)frameIndex;
    this.action[id] = (byte)action;
    this.loadFrameHeader(id);
    this.loadFrameData(id);
  }

  /**
   * Header layout as read here: bytes 0-1 are the little-endian frame offset, 2 the loop flag, 3
   * the loop target, 4 the follow-up action, 5 the follow-up flag and 7 the frame count; byte 6 is
   * not used. The frame timer restarts at 1.
   */
  private final void loadFrameHeader(int id) {
    this.frameHeader = SpriteTypeList.readFrameHeader(this.spriteType[id], this.action[id]);
    this.packedData[id] = (short)((this.frameHeader[1] << 8) |
                   (this.frameHeader[0] & 0xFF));
    this.looping[id] = this.frameHeader[2] != 0;
    this.loopFrame[id] = this.frameHeader[3];
    this.endAction[id] = this.frameHeader[4];
    this.hasEndAction[id] = this.frameHeader[5] != 0;
    this.frameMax[id] = (short)this.frameHeader[7];
    this.frameIndex[id] = 1;
  }

  /**
   * Frame record layout: byte 0 is the frame number to draw, 1 the ticks per frame, 2-3 the
   * movement per tick, 4-7 the attack box and 8-11 the body box.
   */
  private final void loadFrameData(int id) {
    this.frameData = SpriteTypeList.readFrameData(this.spriteType[id],
                     this.sequenceIndex[id],
                     this.packedData[id]);
    this.frame[id] = this.frameData[0];
    this.frameLimit[id] = this.frameData[1];
    this.deltaX[id] = this.frameData[2];
    this.deltaY[id] = this.frameData[3];
    this.attackX[id] = this.frameData[4];
    this.attackY[id] = this.frameData[5];
    this.attackWidth[id] = this.frameData[6];
    this.attackHeight[id] = this.frameData[7];
    this.bodyX[id] = this.frameData[8];
    this.bodyY[id] = this.frameData[9];
    this.bodyWidth[id] = this.frameData[10];
    this.bodyHeight[id] = this.frameData[11];
  }

  /**
   * With frameLimit 3, the frame index runs 1, 2, 3 over three calls, and the fourth call moves to
   * the next frame, so each frame lasts frameLimit calls (a limit of 0 or 1 advances on every
   * call). Only the advancing branch reloads frame data. The step is recomputed on every call,
   * with deltaX negated for flipped sprites.
   */
  public final void animate(int id) {
    if (this.frameIndex[id] >= this.frameLimit[id]) {
      ++this.sequenceIndex[id];
      this.frameIndex[id] = 1;
      this.wrapSequence(id);
      this.loadFrameData(id);
    }
    else {
      ++this.frameIndex[id];
      this.wrapSequence(id);
    }
    this.stepX[id] = this.flipped[id] ? (byte)-this.deltaX[id] : this.deltaX[id];
    this.stepY[id] = this.deltaY[id];
  }

  /**
   * Once sequenceIndex reaches frameMax, a looping action jumps back to loopFrame and a
   * non-looping one stays on its last frame. For example, with frameMax 4 and loopFrame 1, index 4
   * becomes 1 or 3. When a follow-up action is set, that action is started from its first frame
   * instead.
   */
  private final void wrapSequence(int id) {
    if (this.hasEndAction[id]) {
      // at the end of the sequence switch to the follow-up action
      if (this.sequenceIndex[id] >= (int)this.frameMax[id]) {
        this.sequenceIndex[id] = this.looping[id] ? (short)this.loopFrame[id] :
                     (short)(this.sequenceIndex[id] - 1);
        this.setSequence(id, this.endAction[id], 0);
      }
    }
    else if (this.sequenceIndex[id] >= (int)this.frameMax[id]) {
      this.sequenceIndex[id] = this.looping[id] ? (short)this.loopFrame[id] :
                   (short)(this.sequenceIndex[id] - 1);
      this.frameIndex[id] = 1;
    }
  }

  /**
   * Rendering, including the mirror for flipped sprites, is done by SpriteTypeList.drawFrame for
   * the current frame number.
   */
  public final void draw(Graphics gr, int id) {
    SpriteTypeList.drawFrame(gr, this.posX[id], this.posY[id], this.spriteType[id], this.frame[id],
            this.flipped[id]);
  }

  /**
   * Both branches end the same way: the flag becomes true exactly when the box of half-width by
   * half-height around the converted position overlaps the TileMap view rectangle, and false
   * otherwise. For example, halfWidth 8 at x -5 with the view starting at 0 still counts, since
   * -5+8 > 0.
   */
  public final void updateOnScreen(int id) {
    short nx = TileMap.relativeX(this.posX[id]);
    short ny = TileMap.relativeY((long)this.posY[id]);
    if (this.onScreen[id]) {
      if (nx + (short)this.halfWidth[id] > TileMap.getViewX() && ny + (short)this.halfHeight[id] > TileMap.getViewY() &&
          nx - (short)this.halfWidth[id] < TileMap.getViewX() + TileMap.getPixelWidth() &&
          ny - (short)this.halfHeight[id] < TileMap.getViewY() + TileMap.getPixelHeight()) {
      }
      else {
        this.onScreen[id] = false;
      }
    }
    else if (nx + (short)this.halfWidth[id] > TileMap.getViewX() && ny + (short)this.halfHeight[id] > TileMap.getViewY() &&
         nx - (short)this.halfWidth[id] < TileMap.getViewX() + TileMap.getPixelWidth() &&
         ny - (short)this.halfHeight[id] < TileMap.getViewY() + TileMap.getPixelHeight()) {
      this.onScreen[id] = true;
    }
    else {
      this.onScreen[id] = false;
    }
  }

  /**
   * The scan from the cursor to the end takes the first free slot. If none is found and the cursor
   * is past 0, the method resets the cursor and calls itself once; that second call cannot recurse
   * again because the cursor is then 0. With every slot taken, nothing is spawned and no error is
   * raised.
   */
  public final void spawnSprite(int x, int y, short type, byte key, byte ox, boolean flip,
                byte oy, byte range, byte layer, byte prio) {
    try {
      int idx = 0;
      boolean allUsed = true;
      for (idx = this.curSpriteId; idx < this.typeId.length; ++idx) {
        if (this.free[idx]) {
          allUsed = false;
          break;
        }
      }
      if (!allUsed) {
        // Returns the width, height, sprite type index and starting action for the matching type
        // row, and records that row for the getFrameCopy call below, so these two calls must stay
        // in this order.
        byte[] data = SpriteTypeList.findTypeData(type, key);
        this.curSpriteId = (short)idx;
        this.posX[idx] = x;
        this.posY[idx] = y;
        this.key[idx] = key;
        this.originX[idx] = (short)ox;
        this.originY[idx] = (short)oy;
        this.zOrder[idx] = (short)range;
        this.halfWidth[idx] = data[0];
        this.halfHeight[idx] = data[1];
        this.spriteType[idx] = data[2];
        this.typeId[idx] = type;
        this.free[idx] = false;
        this.flipped[idx] = flip;
        // Unlike addSprite, a spawned sprite starts on screen and with the caller's flip.
        this.onScreen[idx] = true;
        this.layer[idx] = layer;
        this.priority[idx] = prio;
        this.setSequence(idx, (int)data[3], 0);
        short[] rects = SpriteTypeList.getFrameCopy();
        this.frameParts[idx] = rects;
        ++this.curSpriteId;
      }
      else if (this.curSpriteId > 0) {
        // no free slot after the cursor: search again from the start
        this.curSpriteId = 0;
        this.spawnSprite(x, y, type, key, ox, flip, oy, range, layer, prio);
      }
    }
    catch (Exception ep) {
      // A failure part-way, such as an unloaded type table, is only printed with the type id; the
      // slot keeps whatever fields were written before it.
      System.out.println("ActiveSprite Err: " + ep.toString() + " ,SpriteTypeId: " + (int)type);
    }
  }

  /**
   * After this, every per-slot method throws until allocate is called again. The thread pauses for
   * half a second after requesting collection, and any interrupt is swallowed.
   */
  public final void dispose() {
    try {
      this.frameLimit = null;
      this.deltaX = null;
      this.deltaY = null;
      this.frameIndex = null;
      this.loopFrame = null;
      this.endAction = null;
      this.halfWidth = null;
      this.halfHeight = null;
      this.key = null;
      this.layer = null;
      this.priority = null;
      this.attackX = null;
      this.attackY = null;
      this.attackWidth = null;
      this.attackHeight = null;
      this.bodyX = null;
      this.bodyY = null;
      this.bodyWidth = null;
      this.bodyHeight = null;
      this.frame = null;
      this.stepX = null;
      this.stepY = null;
      this.action = null;
      this.spriteType = null;
      this.frameMax = null;
      this.sequenceIndex = null;
      this.originX = null;
      this.originY = null;
      this.zOrder = null;
      this.packedData = null;
      this.typeId = null;
      this.curSpriteId = 0;
      this.spriteCount = 0;
      this.posX = null;
      this.posY = null;
      this.flipped = null;
      this.hasEndAction = null;
      this.looping = null;
      this.onScreen = null;
      this.free = null;
      System.gc();
      Thread.sleep(500L);
    }
    catch (Exception ex) {}
  }
}
