/*
 * Reads a packed resource file from the classpath and parses map, tile, sprite-type and animation
 * sections out of it. openResIndex reads the file's index of named entries, loadResource then
 * keeps the file's bytes in data, and seekSection finds an entry by name and points the shared
 * cursor startPos (and FileLen) at it. Each loader seeks, then walks startPos through
 * little-endian fields, writing results into TileMap or SpriteTypeList statics or returning packed
 * arrays. loadMapLayers has to run before loadTileTable and readSpriteHeader, since it reads the
 * names of the sections they seek; readSpriteRecord continues from wherever the cursor was left.
 */
package midp20;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class MapLoader {
    /**
     * Record-kind values found at byte 4 of each 44-byte sprite record; TileMap.loadSprites uses
     * them to pick which sprite list a record joins.
     */
    public final static int ENEMY      = 0x00;
    public final static int ITEM       = 0x01;
    public final static int MAPSPRITE  = 0x02;
    
    /**
     * Width in bytes of every fixed-size name field in the index and in the sections; trim()
     * strips padding of characters at or below the space character after reading.
     */
    final static byte TSIZE = 20;
    private static String resName[];
    private static int resOffset[];
    private static int resSize[];
    private static byte data[];
    private static String tilesetName, tileSection, spriteSection;
    private static byte mapVersion = 0;
    private static int resLength;
    /**
     * Only used for getClass(), so getResourceAsStream can be called from static code.
     */
    private static Object obj = new Object();
    private static InputStream dstream;
    /**
     * Shared read cursor into data: seekSection sets it to an entry's offset and every loader
     * advances it field by field, so two loaders must not be interleaved.
     */
    private static int startPos = 0;
    /**
     * Byte length of the entry most recently found by seekSection; loadImage passes it to
     * Image.createImage.
     */
    private static int FileLen = 0;


        /**
         * Loads the index, then rereads the file from its first byte into data, up to the end of
         * the last index entry. Because data starts at byte 0 of the file, index offsets are
         * positions in the whole file, index included. Any failure, such as a missing file or an
         * empty index, is printed and not rethrown, so callers get no signal.
         */
        public static void loadResource(String fileName) {
            try {
                openResIndex("/" + fileName);
                // Takes the last index entry as the one ending furthest into the file: a last
                // entry at offset 1000 with size 200 means 1200 bytes are read.
                resLength = resOffset[resName.length - 1] + resSize[resName.length - 1];
                dstream = obj.getClass().getResourceAsStream("/" + fileName);
                data = new byte[resLength];
                // readFully throws EOFException if the file is shorter than resLength, which the
                // catch below reports.
                new DataInputStream(dstream).readFully(data, 0, resLength);
                dstream.close();
                dstream = null;
            }
            catch (Exception e) {
                System.out.println("res init err: " + e.toString());
            }
        }

        /**
         * Parses a map section: 2 skipped bytes, a version byte, the 20-byte tile and sprite
         * section names, a layer count byte, row and column counts as little-endian shorts, start
         * row and column bytes, then every layer's tiles row by row and finally one attribute byte
         * per cell. For 2 layers of 10 by 15 that is 300 tile bytes followed by 150 attribute
         * bytes. If the section is missing, nothing in TileMap changes.
         */
        protected static void loadMapLayers(String s) {
            byte buf[] = new byte[TSIZE];
            int layer = 0, row = 0, col = 0;
            try {
                if (seekSection(s)) {
                    startPos += 2;
                    mapVersion = data[startPos];
                    startPos++;
                    System.arraycopy(data, startPos, buf, 0, TSIZE);
                    // These two names are what loadTileTable and readSpriteHeader later seek.
                    tileSection = bytesToString(buf);
                    startPos += TSIZE;
                    System.arraycopy(data, startPos, buf, 0, TSIZE);
                    spriteSection = bytesToString(buf);
                    startPos += TSIZE;

                    // Layer count is one signed byte; rows and columns are little-endian shorts.
                    short layerCount = (short) (data[startPos]);startPos++;
                    // Little-endian: the low byte is masked to 0-255 and the high byte shifted up,
                    // so bytes 0x2C, 0x01 give 300.
                    short rowCount   = (short) ((data[startPos + 1] << 8) | (data[startPos] & 0xff));startPos += 2;
                    short colCount   = (short) ((data[startPos + 1] << 8) | (data[startPos] & 0xff));startPos += 2;
                    // Start row and column are single signed bytes stored in TileMap, where
                    // loadMap uses them to place the view.
                    TileMap.startRow = data[startPos];startPos++;
                    TileMap.startCol = data[startPos];startPos++;                    
                    
                    // Allocated fresh on each load, so a previous map's arrays are dropped;
                    // attributes share the rows and columns of the layers.
                    TileMap.layers = new byte[layerCount][rowCount][colCount]; 
                    TileMap.attributes = new byte[rowCount][colCount]; 					
                    for (layer = 0; layer < TileMap.layers.length; layer++) {
                        for (row = 0; row < TileMap.layers[0].length; row++) {
                            for (col = 0; col < TileMap.layers[0][0].length; col++) {
                                TileMap.layers[layer][row][col] = (byte) data[startPos];
                                startPos++;
                            }
                        }
                    }           

                    for (row = 0; row < TileMap.layers[0].length; row++) {
                        for (col = 0; col < TileMap.layers[0][0].length; col++) {
                            TileMap.attributes[row][col] = data[startPos];
                            startPos++;
                        }
                    } 
                }
                buf = null;
                System.gc();

            }
            catch (Exception e) {
                System.out.println("Load map err: " + e.toString() + " MapName:" + s);
            }
        }

        /**
         * Parses the tile section named by the last loadMapLayers call: a 20-byte image name, a
         * little-endian tile count, then 9 bytes per tile whose bytes 1-2 and 3-4 hold the tile's
         * x and y offset in the tileset image. The arrays get tileCount + 1 slots and fill from
         * index 1, so index 0 stays 0; render skips tile id 0, so ids run from 1 to tileCount.
         */
        protected static void loadTileTable() {
            byte buf[] = new byte[TSIZE];
            try {
                if (seekSection(tileSection)) {
                    short tileCount;
                    System.arraycopy(data, startPos, buf, 0, TSIZE);
                    tilesetName = bytesToString(buf);
                    // Replaces the last four characters with .png, e.g. tiles.bmp becomes
                    // tiles.png; a name under four characters throws and is reported by the catch.
                    tilesetName = tilesetName.substring(0, tilesetName.length()-4) + ".png";
                    startPos += TSIZE;
                    tileCount = (short) ((data[startPos + 1] << 8) | (data[startPos] & 0xff));
                    startPos += 2;
                    TileMap.tileOffsetX = new short[tileCount + 1];
                    TileMap.tileOffsetY = new short[tileCount + 1]; 
                    for (int index = 1; index < tileCount + 1; index++) {                           
                        // Skips the record's first byte.
                        startPos++;
                        TileMap.tileOffsetX[index] = (short) ((data[startPos + 1] << 8) | (data[startPos] & 0xff));						
                        startPos += 2;
                        TileMap.tileOffsetY[index] = (short) ((data[startPos + 1] << 8) | (data[startPos] & 0xff));
                        startPos += 2;
                        startPos += 4;  // skip the rest of the tile record
                    }	   
                }
                buf = null;
            }
            catch (Exception e) {
                System.out.println("Load Tile Err:" + e.toString());
            }
        }

    /**
     * Reads the sprite-type table: a count byte, then per type a type id short, a width short,
     * frame and action count bytes, a 20-byte name and a frame offset byte, 27 bytes in all,
     * passed to SpriteTypeList by index. The width is narrowed to a byte when registered, so only
     * widths up to 127 pass through unchanged. A missing section returns before allocateTypes is
     * called.
     */
    protected final static void loadObjects(String s)
    {
        byte[] displayString = new byte[TSIZE];
        try
        {
            if(!seekSection(s))
                return;
                
                // A signed byte, so at most 127 types are read; larger counts read as negative and
                // the loop runs zero times.
                byte numTypes = 		data[startPos];startPos +=1;
                SpriteTypeList.allocateTypes(numTypes);
                for (int i=0;i<numTypes;i++)
                {
                    short spriteType = 	(short)((data[startPos+1] << 8) | (data[startPos] & 0xff));startPos +=2;
                    
                    short width = 		(short)((data[startPos+1] << 8) | (data[startPos] & 0xff));startPos +=2;
                    byte numFrames = 	data[startPos];startPos +=1;
                    byte numActions=    data[startPos];startPos +=1;
                    System.arraycopy(data,startPos,displayString,0,TSIZE);startPos +=TSIZE;	
                   
                    String sprName = 	bytesToString(displayString);	
                    byte frameOffset= 	data[startPos];startPos +=1;
                    SpriteTypeList.registerType(i, spriteType, (byte)width, numFrames, 
                                            numActions, frameOffset, sprName);
                    
                }

        }
        catch(Exception e1)
        {
            System.out.println("load LoadOblFile error" + e1.toString());                  
        }
        
    }


        /**
         * Seeks the sprite section, skips its first 2 bytes and returns the next 6: three
         * little-endian counts that TileMap.loadSprites reads as enemy, item and map-sprite
         * counts. It leaves startPos on the first sprite record. If the section is missing, the
         * zero-filled header is returned, so all three counts read as 0.
         */
        protected final static byte[] readSpriteHeader() {
            byte[] header = new byte[6];

            try {
                if (seekSection(spriteSection)) {
                    startPos += 2;
                    System.arraycopy(data, startPos, header, 0, 6);
                    startPos += 6; 
                }
            } 
            catch (Exception e) {
                System.out.println("LoadSpriteInMap error" + e.toString());
            }
            return header;
        }

        /**
         * Returns the 44-byte sprite record at startPos and moves the cursor past it; it never
         * seeks, so it depends on readSpriteHeader or the previous call. Reading past data makes
         * arraycopy throw before copying, so the record comes back all zeros and startPos does not
         * move.
         */
        protected final static byte[] readSpriteRecord() {
            byte[] record = new byte[44];
            try {
                System.arraycopy(data, startPos, record, 0, 44);
                startPos += 44;

            }
            catch (Exception e) {
                System.out.println("Get_NextSprite error" + e.toString());
            }
            return record;
        }


        /**
         * Decodes the named entry's bytes, from startPos for FileLen bytes, as an image; returns
         * null if the name is not in the index. Exceptions from Image.createImage on undecodable
         * bytes are not caught here.
         */
        public static Image loadImage(String path) {
            Image img = null;
            if (seekSection(path)) 
                img = Image.createImage(data, startPos,
                                        FileLen); 
            return img;
        }


    /**
     * Reads a module section: a 20-byte name, a little-endian module count, then four
     * little-endian shorts per module, returned flat. Three modules give 12 shorts read from 24
     * bytes. Returns null if the section is missing; if parsing throws after allocation, the
     * partly filled array is returned.
     */
    protected static short[] loadModules(String sectionName) {
        short[] moduleData = null;
        try {
            if (seekSection(sectionName)) {
                startPos += TSIZE;
                short moduleCount = (short) ((data[startPos + 1] << 8) | (data[startPos] & 0xff));
                startPos += 2;
                moduleData = new short[moduleCount * 4];
                for (int i = 0; i < moduleCount * 4; i++) {
                    moduleData[i] = (short) ((data[startPos + 1] << 8) | (data[startPos] & 0xff));
                    startPos += 2;
                }
            }
        } 
        catch (Exception e) {
            System.out.println("LoadModule Err: " + e.toString() + sectionName); 
        } 
        return moduleData;
    }


        /**
         * Repacks a frame section in two passes. A source frame is a module count byte followed by
         * 6 bytes per module; the first pass only sums sizes, then the section is sought again and
         * copied. Output: the 2 raw count bytes, a 3-byte entry per frame (little-endian offset of
         * its module data within the output, then its module count), then all module data back to
         * back. Frames with 1 and 2 modules give a header of 2 + 2*3 = 8 bytes, offsets 8 and 14,
         * and 26 bytes in all.
         */
        protected static byte[] loadFrames(String sectionName) {
            byte[] frameData = null;
            try {
                if (seekSection(sectionName)) {  
                    startPos += TSIZE;
                    short frameCount = (short) ((data[startPos + 1] << 8) | (data[startPos] & 0xff));
                    startPos += 2;
                    short realNum = (short) (frameCount * (2 + 1) + 2);

                    for (int i = 0; i < frameCount; i++) {
                        short moduleCount = (short) (data[startPos]);
                        startPos += 1;                         
                        realNum += (short) (moduleCount * 3 * 2);
                        startPos += moduleCount * 3 * 2;
                    }
                    // The sizing pass moved startPos, so the section is sought again to restart at
                    // its beginning.
                    seekSection(sectionName);
                    frameData = new byte[realNum];
                    startPos += TSIZE;
                    short frameCount1 = (short) ((data[startPos + 1] << 8) | (data[startPos] & 0xff));
                    frameData[0] = data[startPos];
                    frameData[1] = data[startPos + 1];
                    startPos += 2;                
                    short tempByte = (short) (frameCount1 * (2 + 1) + 2); // offset of this frame's module data
                    for (int i = 0; i < frameCount1; i++) {                
                        short moduleCount1 = (short) (data[startPos]);
                        startPos += 1;                       
                        // Low byte of the offset; the next line stores the high byte.
                        frameData[2 + i * 3] = (byte) ((tempByte << 8) >> 8 & 0xff);
                        frameData[2 + i * 3 + 1] = (byte) (tempByte >> 8 & 0xff);
                        frameData[2 + i * 3 + 2] = (byte)moduleCount1;                        
                        // Module bytes are copied unchanged into the frame's slot, which starts at
                        // the offset just written.
                        System.arraycopy(data, startPos, frameData, tempByte, moduleCount1 * 3 * 2);
                        startPos += moduleCount1 * 3 * 2;
                        tempByte += (short) (moduleCount1 * 3 * 2);
                    }   
                }
            }
            catch (Exception e) {
                System.out.println("LoadFrames Err: " + e.toString() + sectionName); 
            } 
            return frameData;
        }


    /**
     * Repacks an action section in two passes, like loadFrames. Each source action has a 20-byte
     * name, a frame count byte, 5 bytes of action data and 22 bytes per frame. Output: the 2 raw
     * count bytes, then 8 bytes per action (little-endian offset of its frames, the 5 data bytes,
     * the frame count), then 12 bytes per frame. One action with 2 frames gives 2 + 8 = 10 header
     * bytes, frame data at offset 10, and 34 bytes in all.
     */
    protected static byte[] loadActions(String sectionName) {
        byte[] actionData = null;
        try {
            if (seekSection(sectionName)) {
                startPos += TSIZE;
                short actionCount = (short) ((data[startPos + 1] << 8) | (data[startPos] & 0xff));
                startPos += 2;

                short realNum = (short) (actionCount * (4 + 4) + 2);
                for (int i = 0; i < actionCount; i++) {                          
                    startPos += TSIZE;
                    short frameCount = (short) (data[startPos]);
                    startPos += 1;
                    realNum += (short) (frameCount * 6 * 2);
                    startPos += frameCount * 22 + 5;  // 22 bytes per frame plus 5 bytes of action data
                }
                seekSection(sectionName); 
                actionData = new byte[realNum];
                startPos += TSIZE;
                short loadedActions = (short)((data[startPos + 1] << 8) | (data[startPos] & 0xff));
                actionData[0] = data[startPos];                          
                actionData[1] = data[startPos + 1];
                startPos += 2;                         
                short tempByte = (short) (loadedActions * (4 + 4) + 2); // offset of this action's frame data
                for (int i = 0; i < loadedActions; i++) {   
                    startPos += TSIZE;	                         				
                    short frameCount1 = (short) (data[startPos]);
                    startPos += 1;              
                    actionData[2 + i * 8] = (byte) ((tempByte << 8) >> 8 & 0xff);                           
                    actionData[2 + i * 8 + 1] = (byte) (tempByte >> 8 & 0xff);					
                    // Copies the 5 action data bytes into slots 2-6 of the action's entry; slot 7
                    // gets the frame count.
                    System.arraycopy(data, startPos, actionData, 2 + (i * 8) + 2, 9 - 4);
                    startPos += 9 - 4; 
                    actionData[2 + (i * 8) + 9 - 2] = (byte)frameCount1; 
                    
                    for (int frame = 0; frame < frameCount1; frame++) {                     
                        // Each 22-byte source frame becomes 12 bytes: its first two bytes are
                        // kept, then ten 2-byte fields keep only their first, low byte; the cursor
                        // moves 1 + 1 + 10*2 = 22.
                        actionData[tempByte + frame * (6 * 2)] = data[startPos];
                        startPos += 1;                        
                        actionData[tempByte + frame * (6 * 2) + 1] = data[startPos];
                        startPos += 1; 
                        actionData[tempByte + frame * (6 * 2) + 2] = data[startPos];
                        startPos += 2;                         
                        actionData[tempByte + frame * (6 * 2) + 3] = data[startPos];
                        startPos += 2; 
                        actionData[tempByte + frame * (6 * 2) + 4] = data[startPos];
                        startPos += 2;                         
                        actionData[tempByte + frame * (6 * 2) + 5] = data[startPos];
                        startPos += 2; 
                        actionData[tempByte + frame * (6 * 2) + 6] = data[startPos];
                        startPos += 2;                        
                        actionData[tempByte + frame * (6 * 2) + 7] = data[startPos];
                        startPos += 2; 
                        actionData[tempByte + frame * (6 * 2) + 8] = data[startPos];
                        startPos += 2;                         
                        actionData[tempByte + frame * (6 * 2) + 9] = data[startPos];
                        startPos += 2; 
                        actionData[tempByte + frame * (6 * 2) + 10] = data[startPos];
                        startPos += 2;                         
                        actionData[tempByte + frame * (6 * 2) + 11] = data[startPos];
                        startPos += 2; 
                    }
					
                    // The next action's frames start right after this one's.
                    tempByte += frameCount1 * (6 * 2);	
                }
            }
        }
        catch (Exception e) {
            System.out.println("LoadAction Err: " + e.toString() + sectionName); 

        } 
        return actionData;
    }




    /**
     * After the 20-byte name, reads frame and action counts as little-endian shorts, then frames ×
     * actions shorts filled row by row into SpriteTypeList.frameTable. A missing section leaves
     * the table untouched; a failure after the old table is dropped leaves it null or partly
     * filled.
     */
    public final static void loadSpriteExtents(String sectionName) {
        int objFramesNum = 0;
        int actionsNum = 0;
        if (seekSection(sectionName)) {
            try {
                startPos += TSIZE;
                objFramesNum = (short) ((data[startPos + 1] << 8) | (data[startPos] & 0xff));
                startPos += 2;		
                actionsNum = (short) ((data[startPos + 1] << 8) | (data[startPos] & 0xff));
                startPos += 2;	
                SpriteTypeList.frameTable = null;
                SpriteTypeList.frameTable = new short[objFramesNum][actionsNum];
                for (int i = 0; i < objFramesNum; i++) {
                    for (int k = 0; k < actionsNum; k++) {	      
                        SpriteTypeList.frameTable[i][k] = (short) ((data[startPos + 1] << 8) | (data[startPos] & 0xff)); 
                        startPos += 2; 
                    }
                }
            }
            catch (Exception e) {
                System.out.println("LoadSpriteExtentionProperties: " + e.toString()); 
            }
        } 
    }
 
        /**
         * Linear search for an exact name match; the first of any duplicate names wins. On a hit
         * it moves startPos and FileLen to that entry; on a miss both keep their old values, so
         * callers must check the result before reading.
         */
        private static final boolean seekSection(String fileName) {
            boolean found = false;
            for(int i=0;i<resName.length;i++){
                if(resName[i].equals(fileName)) {
                    startPos   = resOffset[i];
                    FileLen = resSize[i];
                    found = true;
                    break;
                }
            }
            if (!found)
                System.out.println("Get File Error: " + fileName + 
                                   " Not Found.");
            return found;
        }

        /**
         * Reads the index at the start of the file: one unsigned count byte, so at most 255
         * entries, then per entry a 20-byte name and a little-endian offset and size, 28 bytes
         * each. It uses its own stream, closed here; loadResource opens another from the first
         * byte.
         */
        private static final void openResIndex(String s) {
            try {
                InputStream dis = (new Object()).getClass().getResourceAsStream(s);
                int resourcesNumber = dis.read();
                resName = new String[resourcesNumber];
                resOffset = new int[resourcesNumber];
                resSize = new int[resourcesNumber];				
                for (int i = 0; i < resourcesNumber; i++) {
                    resName[i] = readString(dis, TSIZE);
                    resOffset[i] = readInt(dis);
                    resSize[i] = readInt(dis);
                }		
                dis.close();
                dis = null;
                System.gc();
            }
            catch (Exception e) {
                System.out.println("LoadResFile: " + e.toString() + s);
            }
        }

        /**
         * Reads exactly length bytes and maps each to a char by sign extension, then trims, which
         * drops characters at or below space from both ends.
         */
        private static String readString(InputStream is, byte length) throws IOException {
            byte[] bytes = new byte[length];
            StringBuffer sb = new StringBuffer();
            new DataInputStream(is).readFully(bytes);
            for (int i = 0; i < length; i++)
            sb.append((char) bytes[i]);
            return sb.toString().trim();
        }

        /**
         * Little-endian 32-bit: bytes 0x10, 0x27, 0x00, 0x00 give 10000.
         */
        private static int readInt(InputStream is) throws IOException {
            byte[] bytes = new byte[4];
            new DataInputStream(is).readFully(bytes);
            return (bytes[3] & 0xff) << 24 | (bytes[2] & 0xff) << 16 | (bytes[1] & 0xff) <<  8 | bytes[0] & 0xff;
        }

        /**
         * Same conversion as readString, on bytes already in memory.
         */
        private static String bytesToString(byte[] bytes) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytes.length; i++)
            sb.append((char) bytes[i]);
            return sb.toString().trim();
        }


        /**
         * Drops the index, the file bytes and the parsed section names; loadResource must run
         * again before any loader is used.
         */
        public static void freeResources() {
            resName = null;
            resOffset = null;
            resSize = null;
            tilesetName = null;
            tileSection = null;
            spriteSection = null;
            data = null;

            try {
                System.gc();
                Thread.yield();
                Thread.sleep(500);
            }
            catch (Exception e) {
                System.out.println("FreeRes Err: " + e.toString());
            } 
        }
}
