/*
 * Keeps one tile map in static state and draws it through a fixed-size view. The constructor sets
 * the view and tile size and works out how many tile rows and columns cover the view; loadMap,
 * which needs those counts, has MapLoader fill layers, attributes and tile offsets, then places
 * the view. Each step, callers set a delta, call scroll to move and clamp the pixel offset, and
 * call render per layer, which clips each cell and draws the tileset image shifted by that tile's
 * offset. With directDraw true, the offscreen buffer path is never used. loadSprites turns sprite
 * records into three ActiveSprite lists.
 */
package midp20;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    /**
     * Pixel position of the view's top-left corner in the map.
     */
    private static int offsetX, offsetY;			
    /**
     * Pixels added to the offset per scroll call; 0 leaves that axis untouched.
     */
    private static int deltaX, deltaY;
    /**
     * rowIndex and colIndex are the tile row and column under the offset.
     */
    private static int tileSize, rowIndex, colIndex;

    private static int rowCount, colCount;
    private static int firstCol, firstRow;
    private static int subX, subY;
    private static int layerCount;
    
    private static short tileId;

    private static Image tileImage, buffer;
    private static Graphics bufferGraphics;
    protected static byte[][][] layers;
    protected static byte[][] attributes;
    protected static short[] tileOffsetX, tileOffsetY;
    protected static int startRow, startCol;

    private static short viewWidth, viewHeight, bufferWidth, bufferHeight;
    

    /**
     * Tile rows and columns needed to cover the view including partial tiles, held in bytes.
     */
    private static byte viewRows, viewCols;
    private static int viewX, viewY, pixelWidth, pixelHeight;
    
    /**
     * While true, render draws directly to the caller's Graphics and neither the buffer nor
     * renderToBuffer is used.
     */
    private static boolean directDraw = true;
    


    public static final int getViewX() {
        return viewX;
    }
    public static final int getViewY() {
        return viewY;
    }
    public static final int getPixelWidth() {
        return pixelWidth;
    }
    public static final int getPixelHeight() {
        return pixelHeight;
    }

    /**
     * All fields are static, so each construction resets the shared view; it must happen before
     * loadMap, which uses viewRows and viewCols.
     */
    public TileMap(int x, int y, int tileSize) {
        viewWidth = (short)x;
        viewHeight = (short)y;

        TileMap.tileSize = tileSize;
        
        // One extra row and column for a partially visible tile, plus one more
        // when the view size is not a multiple of the tile size.
        viewRows = (viewHeight % tileSize == 0) ? (byte)((viewHeight / tileSize) + 1) : (byte)((viewHeight / tileSize) + 2);
        viewCols = (viewWidth % tileSize == 0) ? (byte)((viewWidth / tileSize) + 1) : (byte)((viewWidth / tileSize) + 2);

        // E.g. a 176-pixel-wide view with 16-pixel tiles has 12 columns and a 192-pixel buffer;
        // 180 wide gives 13 columns and 208.
        bufferWidth 	= (short)(viewCols * tileSize);
        bufferHeight 	= (short)(viewRows * tileSize);

        if (!directDraw) {
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
        }
        viewX = 0;
        viewY = 0;
        pixelWidth  = x;
        pixelHeight = y;
        deltaY = deltaX = offsetY = offsetX = 0;
    }


    /**
     * Sets the pixel offset and derives the tile under it by integer division: offset 40 with
     * 16-pixel tiles is column 2.
     */
    public static final void setOffset(int offX, int offY) {	
         offsetX	= offX;				
         offsetY  	= offY;
         rowIndex 	= (offsetY / tileSize);		
         colIndex 	= (offsetX / tileSize);		

         if (!directDraw)
         renderToBuffer(rowIndex, colIndex, 0, viewRows, 0, viewCols); 
    }


    /**
     * Inverse of setOffset: places the view on a tile, so the offset is tile-aligned.
     */
    public static final void setTile(short rowIndex, short colIndex) {
         TileMap.rowIndex 	= rowIndex;		
         TileMap.colIndex 	= colIndex;		
         offsetX 		= colToPixel(colIndex);	
         offsetY 	= rowToPixel(rowIndex);
         if (!directDraw)
         renderToBuffer(TileMap.rowIndex, TileMap.colIndex, 0, viewRows, 0, viewCols); 
    }
    
    
    public static final void loadMap(String s) {
    	 // Zeroed first, so they stay 0 if the map section is not found.
    	 startCol = 0;
         startRow = 0;
         MapLoader.loadMapLayers(s);
         MapLoader.loadTileTable();
         layerCount 		= layers.length;	
         rowCount 	= layers[0].length;
         colCount 	= layers[0][0].length;

         // Clamps the start so the view stays inside the map; col and row are held 2 and viewRows
         // - 2 tiles past the tile actually set. With startCol 0, col becomes 2 and the view
         // starts at column 0.
         int col = (startCol - 2 < 0 ? 2 : startCol);
         col = (startCol + viewCols - 2 > layers[0][0].length) ? layers[0][0].length - viewCols + 3 : col;
    	
         // For rows: with 30 rows, viewRows 12 and startRow 25, 25 - 10 is not negative so row is
         // 25, but 25 + 10 exceeds 30 so row becomes 29, and the view's top tile row is 29 - 10 =
         // 19.
         int row = (startRow - viewRows + 2 < 0 ? viewRows - 2 : startRow);
         row = (startRow + viewRows - 2 > layers[0].length) ? layers[0].length - 1 : row ; 

        setTile((short)(row - (viewRows - 2)), (short)(col - 2));
    }
 

    public static final void loadTileset(String s) {
        tileImage = MapLoader.loadImage(s);
        System.gc();
    }


    /**
     * Registers sprite types from section s, then reads the header counts, allocates each list and
     * reads enemy + item + map records in sequence. Which list a record joins depends only on its
     * kind byte; a kind other than 0, 1 or 2 is read but dropped. Record bytes 13-32 and 35-41 are
     * not used here.
     */
    public static final void loadSprites(String s, ActiveSprite enemySprites, ActiveSprite itemSprites, ActiveSprite mapSprites) {
        short[] frameAreas = null;
        MapLoader.loadObjects(s);

        byte[] data = MapLoader.readSpriteHeader();
        short enemySpriteCount = (short)(((data[1] << 8) | (data[0] & 0xFF)));
        short itemSpriteCount  = (short)(((data[3] << 8) | (data[2] & 0xFF)));
        short mapSpriteCount   = (short)(((data[5] << 8) | (data[4] & 0xFF)));

        enemySprites.allocate(enemySpriteCount);
        itemSprites.allocate(itemSpriteCount);
        mapSprites.allocate(mapSpriteCount);

        for (int i = 0; i < enemySpriteCount + itemSpriteCount + mapSpriteCount; i++) {			
            // 读取所有精灵信息
            data 				= MapLoader.readSpriteRecord();
            short X 				= (short)(((data[1] << 8) | (data[0] & 0xFF)));
            short Y 				= (short)(((data[3] << 8) | (data[2] & 0xFF)));
            byte recordKind 		= data[4]; 
            short key 				= (short)(((data[6] << 8) | (data[5] & 0xFF)));
            short originX 			= (short)(((data[8] << 8) | (data[7] & 0xFF)));
            short originY 			= (short)(((data[10] << 8) | (data[9] & 0xFF)));
            short range 			= (short)(((data[12] << 8) | (data[11] & 0xFF)));
            short typeId 			= (short)(((data[34] << 8) | (data[33] & 0xFF)));
            byte layer 				= data[42];
            byte priority 			= data[43];
            
            
            // data now holds the type's bytes from SpriteTypeList; bytes 0-3 go to addSprite, and
            // key is narrowed to a byte there.
            data = SpriteTypeList.findTypeData(typeId, key);
            frameAreas = SpriteTypeList.getFrameCopy();

            switch (recordKind) {

                case MapLoader.ENEMY:
                    enemySprites.addSprite(data[2], X, Y, typeId, (byte)key, originX, originY, range, data[0], data[1], data[3], frameAreas,layer,priority);
                    break;

                case MapLoader.ITEM:
                    itemSprites.addSprite(data[2], X, Y, typeId, (byte)key, originX, originY, range, data[0], data[1], data[3], frameAreas,layer,priority);
                    break;

                case MapLoader.MAPSPRITE:
                    mapSprites.addSprite(data[2], X, Y, typeId, (byte)key, originX, originY, range, data[0], data[1], data[3], frameAreas,layer,priority);
                    break;
            }

        } 
    }


    /**
     * Adds each nonzero delta to the offset and clamps it to 0 through map size minus view size.
     * E.g. 20 columns of 16 pixels are 320 wide; with a 176 view, offset 150 plus delta 10 gives
     * 160, and 160 + 176 > 320 clamps it to 144.
     */
    public static final void scroll() {

        if (deltaX != 0) {
            offsetX += deltaX;
            offsetX = (offsetX <= 0) ? 0 : offsetX;
            offsetX = (offsetX + viewWidth > colCount * tileSize) ? (colCount * tileSize) - viewWidth : offsetX;
        }

        if (deltaY != 0) {
            offsetY += deltaY;
            offsetY = (offsetY <= 0) ? 0 : offsetY;
            offsetY = (offsetY + viewHeight > rowCount * tileSize) ? (rowCount * tileSize) - viewHeight : offsetY;
        }

    }

    /**
     * Draws one layer; a layer above the last is drawn as the last. The sub-tile offset uses a bit
     * mask, which equals offset % tileSize only when tileSize is a power of two: offset 40 with
     * 16-pixel tiles gives first column 2 and sub-offset 8, so cell j is drawn at j*16 - 8. The
     * caller's clip is left set to the last cell drawn.
     */
    public static final void render(Graphics g, int layer) {
        if (layer > layerCount - 1)
        layer = layerCount - 1;
        firstCol 	= pixelToCol(offsetX);			
        firstRow 	= pixelToRow(offsetY);
        firstRow = (firstRow < 0) ? 0 : firstRow;
        firstCol = (firstCol < 0) ? 0 : firstCol;
        subX 		= offsetX & (tileSize - 1);		
        subY 		= offsetY & (tileSize - 1);		

        for (int i = 0; i < viewRows; i++) {
            for (int j = 0; j < viewCols; j++) {
                // Cells past the map edge are skipped, as is tile id 0.
                if ((firstRow + i < rowCount) && (firstCol + j < colCount)) {
                    tileId = (short)layers[layer][firstRow + i][firstCol + j];	
                    if (tileId != 0) {
                    	
                        // Reads the signed byte as 0-255: 128+1+127 is 256, so -1 becomes 255 and
                        // -128 becomes 128.
                        tileId = (tileId < 0) ? (short)(128+1+127+tileId) : tileId;

                        // Clips to the cell, then draws the whole tileset shifted up and left by
                        // the tile's offset so only that tile shows through.
                        g.setClip((j * tileSize) - subX, (i * tileSize) - subY, tileSize, tileSize); 
                        
                        g.drawImage(tileImage, (j * tileSize) - subX - tileOffsetX[tileId],(i * tileSize) - subY - tileOffsetY[tileId], Graphics.TOP | Graphics.LEFT);

                    }
                }
            }
        }
    }

    /**
     * Draws every layer of the given tile window into the offscreen buffer, wrapping positions
     * modulo viewRows and viewCols, so map cell (r, c) lands at buffer cell (r % viewRows, c %
     * viewCols). Only reached when directDraw is false.
     */
    private static final void renderToBuffer(int startRow, int startCol, int startBufY, int br, int startBufX, int bc) { 			
        try { 
            for (int k = 0; k < layerCount; k++) {
                for (int i = startBufY; i < br; i++) {
                    for (int j = startBufX; j < bc; j++) {
                        if ((startRow + i < rowCount) && (startCol + j < colCount)) {
                            tileId = layers[k][startRow + i][startCol + j];
                            if (tileId != 0) {
                                tileId = (tileId < 0) ? (short)(128+1+127+tileId) : tileId;
                                bufferGraphics.setClip(((startCol + j) % viewCols)  * tileSize, ((startRow + i) % viewRows) * tileSize, tileSize, tileSize); 
                                bufferGraphics.drawImage(tileImage, ((startCol + j) % viewCols)  * tileSize + (tileOffsetX[tileId] * -1),((startRow + i) % viewRows) * tileSize + (tileOffsetY[tileId] * -1), Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } 
                }
            }
        } 
        catch (Exception e) {
            System.out.println("BufferMap Error: " + e.toString());
        } 
    }

    public static final void setDeltaX(int deltaAmount) {
        deltaX = deltaAmount;
    }

    public static final void setDeltaY(int deltaAmount) {
        deltaY = deltaAmount;
    }

    public static final int getOffsetX() {
        return offsetX;
    }

    public static final int getOffsetY() {
        return offsetY;
    }

    public static final int rowToPixel(short row) {
        return row * tileSize;
    }


    public static final int colToPixel(short col) {
        return col * tileSize;
    }


    /**
     * Integer division truncates toward zero, so pixels -1 to -(tileSize - 1) also give row 0.
     */
    public static final int pixelToRow(long y) {
        return (int)(y / tileSize);
    }


    public static final int pixelToCol(long x) {
        return (int)(x / tileSize);
    }


    /**
     * Map pixel to view pixel, narrowed to short.
     */
    public static final short relativeX(long x) {
        return (short)(x - offsetX);
    }


    public static final short relativeY(long y) {
        return (short)(y - offsetY);
    }


    /**
     * Takes pixel x, y and indexes [row][column]: x 35, y 20 with 16-pixel tiles reads
     * attributes[1][2].
     */
    public static final byte getAttribute(int x, int y) {
        return attributes[y / tileSize][x / tileSize];
    }
    
    public static final void setAttribute(int x, int y, byte data) {
        attributes[y / tileSize][x / tileSize] = data;
    }


    public static final int getMapPixelWidth() {
        return colCount * tileSize;
    }


    public static final int getMapPixelHeight() {
        return rowCount * tileSize;
    }	
}
