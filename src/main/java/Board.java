/*
 * Loads one level's tile map and draws it through a scrolling camera. setLevel loads the level
 * images first, because the two tile layers read from the map files are built on Assets.tiles. It
 * then reads the per-row height bytes and picks the level's flag table. getCellFlags turns a pixel
 * position into the flags of the base and overlay tiles under it, and findSafeColumn uses those
 * flags to pick a free spot on a row. centerCamera and render keep the view on the board; cameraX
 * and cameraY are static, so every Board shares one camera.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.TiledLayer;

public final class Board {
    
    /**
     * Gives the columns and rows of the map for each level; every level is 12 by 250 tiles.
     */
    public final static int[][] levelSizes = {
        { 12, 250 },
        { 12, 250 },
        { 12, 250 },
    };
    
    public int cols;
    public int rows;

    public int level;
    
    /**
     * Tile indexes stored by column, then row, and kept for flag lookups. The TiledLayer copies in
     * layers are what get drawn.
     */
    public int[][] baseLayer;
    public int[][] overlayLayer;
    
    public static int viewCols = 11; // 12 - 1
    public static int viewRows = 11; // 12 - 1
    
    public static int tileWidth = 12;
    public static int tileHeight = 12;
    
    public static int cameraX = 0;
    public static int cameraY = 0;
    
    /**
     * Index 0 is the base layer and index 1 the overlay; they are painted in that order.
     */
    public TiledLayer[] layers = new TiledLayer[2];
    
    /**
     * Indexed by level number, so levels run from 0 to 2.
     */
    public byte[][] levelData = {
        levelOneData,
        levelTwoData,
        levelThreeData,
    };
    
    /**
     * Flag table of the current level, indexed by tile number.
     */
    public static byte[] cellFlags;
    /**
     * One byte per map row, read by getHighAt.
     */
    public static byte[] highCells;

    public Board() {
        
    }
    
    public final void save(DataOutputStream stream) throws Exception {
        stream.writeInt(level);
        stream.writeInt(cameraX);
        stream.writeInt(cameraY);
    }
    
    public final void load(DataInputStream stream) throws Exception {
        level = stream.readInt();
        // setLevel resets the camera to 0, so the saved camera must be read after it.
        setLevel(level);
        cameraX = stream.readInt();
        cameraY = stream.readInt();
    }
    
    public final void release() {
        overlayLayer = null;
        // Only the lookup arrays are dropped; the TiledLayers in layers keep their cells.
        baseLayer = null;

        System.gc();
    }
    
    public final void setLevel(int levelNo) {
        cameraX = 0;
        cameraY = 0;
        
        Assets.loadLevelImages(levelNo);
        
        level = levelNo;
        
        // cols and rows must be set before loadLayer, which sizes its buffer from them.
        cols = levelSizes[levelNo][0];
        rows = levelSizes[levelNo][1];
        
        baseLayer = loadLayer(levelNo, 0);
        overlayLayer = loadLayer(levelNo, 1);
        loadHighLayer(levelNo);
        
        cellFlags = levelData[levelNo];
    }
    
    private int[][] loadLayer(int level, int layerNumber) {
        String path = "/maps/lvl_" + level + "_" + layerNumber + ".bin";
        InputStream inputStream;
        DataInputStream dataInputStream;
        byte[] data;
        int[][] layer;
        
        System.out.println("Loading map: " + path);
        
        try {
            // Each cell takes two bytes, so a 12 by 250 map needs 6000 bytes.
            data = new byte[cols * rows * 2];
            
            inputStream = this.getClass().getResourceAsStream(path);
            new DataInputStream(inputStream).readFully(data);
            inputStream.close();
            
            layer = new int[cols][rows];
            layers[layerNumber] = new TiledLayer(cols, rows, Assets.tiles, tileWidth, tileHeight);

            dataInputStream = new DataInputStream(new ByteArrayInputStream(data));

            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    // Each cell is a big-endian 16-bit value, read row by row. The mask keeps it
                    // unsigned, so 0xFFFF reads as 65535 and not -1.
                    layer[x][y] = 0xffff & dataInputStream.readShort();
                    layers[layerNumber].setCell(x, y, layer[x][y]);
                }
            }

            dataInputStream.close();
            return layer;
        }
        catch (Exception e) {
            System.out.println("ERROR LOADING LAYER:" + path + "!  " + e);
            // A missing or short file leaves a null layer, and the message names the path.
            return null;
        }
    }
    
    public final void centerCamera(int focusX, int focusY) {
        // viewCols/2 - 1 is 4, so the focus sits 48 pixels right of and below the camera's corner.
        cameraX = focusX - (viewCols/2 - 1)*tileWidth;
        cameraY = focusY - (viewRows/2 - 1)*tileHeight;
        
        //-- Keep the camera on the board:
        if (cameraX < 0) cameraX = 0;
        if (cameraY < 0) cameraY = 0;
        // The upper limits are checked after the lower ones, so on a board narrower than the
        // screen the camera ends up negative.
        if (cameraX > (cols * tileWidth) - GameCanvas.screenWidth) cameraX = (cols * tileWidth) - GameCanvas.screenWidth;
        if (cameraY > (rows * tileHeight) - GameCanvas.screenHeight) cameraY = (rows * tileHeight) - GameCanvas.screenHeight;
    }
    
    public final void render(Graphics g) {
        // Base is painted before overlay, so overlay tiles cover the base.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        layers[0].setPosition(-cameraX, -cameraY);
        layers[0].paint(g);
        layers[1].setPosition(-cameraX, -cameraY);
        layers[1].paint(g);
    }
    
    public final int getCellFlags(int xPix, int yPix) {
        try {
            // Any position left of the board reads as flag 1, the value findSafeColumn treats as
            // blocked. Any position above the board reads as 0.
            if (xPix < 0) return 1;
            if (yPix < 0) return 0;
            
            int a = baseLayer[xPix/tileWidth][yPix/tileHeight];
            int b = overlayLayer[xPix/tileWidth][yPix/tileHeight];
            // A flag set on either layer's tile counts for the cell.
            return (cellFlags[a] | cellFlags[b]);
        }
        catch (Exception e) {
            // this is usually just out-of-bounds errors:
            System.out.println("getStatByPix: " + xPix + " " + yPix + " " + (xPix / tileWidth) + " " + (yPix / tileHeight));
            // Positions past the right or bottom edge, and tile numbers beyond the flag table, end
            // up here and read as 0.
            return 0;
        }
    }
    
    public final int findSafeColumn(int yPix) {
        int x0 = -1;
        int x1 = cols-1;
        int a;
        
        // Returns the middle of the first run of non-blocked columns on this row
        for (int c = 0; c < cols; c++) {
            a = getCellFlags(c * tileWidth, yPix);
            
            if (a != 1 && x0 == -1) {
                // On level index 2 the first two columns never start the run.
                if (level == 2 && c < 2)
                    continue;
                else
                    x0 = c;
            }
            else if (        getCellFlags(c * tileWidth, yPix) == 1
                      &&     x0 != -1 ) {
                x1 = c;
                break;
            }
        }
        
        // For example, if column 0 is blocked, columns 1 to 4 are free and column 5 is blocked,
        // then x0 is 1 and x1 is 5. That gives (5-1)/2+1 = 3, or pixel 36. A run that reaches the
        // last column keeps x1 at 11.
        return ((x1-x0) / 2 + x0) * Board.tileWidth;
    }
    
    public final void loadHighLayer(int level) {
        try {
            // One byte for each of the 250 rows, with some spare room.
            highCells = new byte[255];
            
            InputStream inputStream = this.getClass().getResourceAsStream("/maps/lvl_" + level + "_high.bin");
            new DataInputStream(inputStream).readFully(highCells, 0, rows);
            inputStream.close();
        }
        catch (Exception e) { e.printStackTrace(); }
    }
    
    public final int getHighAt(int y) {
        int y0 = y / tileHeight;
        
        // Rows 0 to 249 match the map height. Integer division rounds toward zero, so y from -11
        // to -1 still maps to row 0.
        if (y0 >= 0 && y0 <= 249)
            return highCells[y0];
        else
            return 0;
    }
    
    // Flags per tile index, combined by getCellFlags
    public static byte[] levelOneData = new byte[] {
        0, 1, 1, 1, 1, 1, 0, 0, 0, 0,
        1, 1, 0, 0, 0, 0, 2, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    };
    
    public static byte[] levelTwoData = new byte[] {
        0, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 0, 0, 0, 0, 0, 0,
        1, 0, 1, 0, 2, 0, 0, 0, 0, 1,
        1, 1, 1, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    };

    public static byte[] levelThreeData = new byte[] {
        0, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 0,
        0, 0, 0, 2, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    };
}
