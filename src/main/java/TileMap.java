/*
 * Parses a .sce map resource into tile page images, per-layer tile grids, one tile grid and object
 * records, and writes the map size and tile size into the LevelLoader host. load reads the whole
 * resource into a byte array. parse then walks it in order through readOffset using the
 * little-endian read helpers, reading each optional section only when its flag bit is set. For
 * drawing, buildViewIndices fills a screen-sized window of tile indices for one layer, and paint
 * draws those indices from images at the matching pixel offset, so paint needs a prior
 * buildViewIndices call with the same mapX and mapY. The view is a fixed 176x208 pixel area.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * Loads .sce map files.
     */
    private LevelLoader host;
    private InputStream stream;
    private int fileLength;
    /**
     * Holds the whole file only while parse runs; load sets it to null afterwards, so the read
     * helpers work only during parsing.
     */
    private byte data[];
    /**
     * Index of the next unread byte. The helpers advance it, and sections skip unused bytes by
     * adding to it directly.
     */
    private int readOffset;
    private byte lastByte;
    private short lastShort;
    private int lastInt;
    private String lastString;
    private short flags;
    /*
     * flags: combination of the following properties 0x01 -1st level
     * 0x02 -2nd level 0x04 -3rd level 0x08 -4th level 0x10 -has objects 0x20
     * -enable tiles
     */
    public int widths[];
    public int heights[];
    /**
     * Indexed [x][y] and sized mapColumns by mapRows; it stays null when the file has no tile
     * section.
     */
    private byte tiles[][];
    private int pageCount;
    private String pageNames[];
    private short imageCount;
    /**
     * With one layer, this holds one tile-sized image per cell cut from the pages; with several
     * layers, one whole image per page.
     */
    public Image images[];
    /*------------图层信息----------------*/
    public boolean repeatX[];
    public boolean repeatY[];
    /**
     * Per layer, a [column][row] window of tile indices covering the screen; -1 marks a cell with
     * nothing to draw.
     */
    public byte viewIndices[][][];
    private byte layers[][][];
    private byte tileValue;
    /**
     * Used as the window column index in buildViewIndices and as the pixel x position in paint;
     * viewCol is the matching row index or pixel y.
     */
    private int viewRow;
    private int viewCol;
    /*-------------对象信息---------------*/
    public int objectCount;
    public short objectTypes[];
    public int objectXs[];
    public int objectYs[];
    public int objectAttrCounts[];
    public short attrTypes[][];
    public short attrIds[][];
    public byte attrBytes[][];
    public short attrShorts[][];
    public int attrInts[][];
    public String attrStrings[][];

    public TileMap(LevelLoader loader) {
        host = loader;
    }

    /**
     * The resource is read twice: once byte by byte to count its length, then again into an array
     * of exactly that size. A missing resource or an IOException prints a message and returns
     * before parse, so the previous map state stays in place.
     */
    public void load(String resName) {
        try {
            // 打开文件，查看文件长度
            stream = getClass().getResourceAsStream(
                    new StringBuffer().append(resName).append(".sce").toString());
            if (stream == null) {
                System.out.println(new StringBuffer().append(resName).append(
                        ".sce not exist!").toString());
                return;
            }
            fileLength = 0;
            while (stream.read() != -1) {
                fileLength++;
            }
            stream.close(); // 关闭文件
            //读取数据
            stream = getClass().getResourceAsStream(
                    new StringBuffer().append(resName).append(".sce").toString());
            data = new byte[fileLength];
            new DataInputStream(stream).readFully(data, 0, fileLength);
            stream.close();
        } catch (IOException e) {
            System.out.println(new StringBuffer().append(resName).append(
                    ".sce not exist!").toString());
            return;
        }
        /* 解析文件 */
        readOffset = 0;
        parse();
        data = null; // 释放内存

    }

    /**
     * Clears the map arrays but keeps pageNames and images, so the next load can reuse the images
     * when its first page name matches.
     */
    public void releaseData() {
        widths = null;
        heights = null;
        tiles = null;
        repeatX = null;
        repeatY = null;
        viewIndices = null;
        layers = null;
        objectTypes = null;
        objectXs = null;
        objectYs = null;
        objectAttrCounts = null;
        attrTypes = null;
        attrIds = null;
        attrBytes = null;
        attrShorts = null;
        attrInts = null;
        attrStrings = null;
    }

    private byte readByte() {
        lastByte = data[readOffset++];
        return lastByte;
    }

    private short readShort() {
        // Little-endian. (b + 256) & 0xff equals b & 0xff, the unsigned byte value. Bytes 0x34,
        // 0x12 give 0x1234, and 0xFF, 0xFF cast to short gives -1.
        lastShort = (short) (((data[readOffset++] + 256) & 0xff) + ((((data[readOffset++] + 256) & 0xff) << 8)));
        return lastShort;
    }

    private int readInt() {
        // Little-endian over four bytes. For example, 0x80, 0x02, 0x00, 0x00 gives 640.
        lastInt = (((data[readOffset++] + 256) & 0xff)
                + ((data[readOffset++] + 256 & 0xff) << 8)
                + ((data[readOffset++] + 256 & 0xff) << 16) + ((data[readOffset++] + 256 & 0xff) << 24));
        return lastInt;
    }

    /**
     * Reads a fixed-width field. It stops at the first zero byte and skips the rest, so readOffset
     * always moves by length. With length 32 and "abc" followed by a zero, it reads 4 bytes, skips
     * 28 and returns "abc". The bytes are decoded with the platform default charset.
     */
    private String readString(int length) {
        byte tmp[] = new byte[length];
        int i = 0;
        for (i = 0; i < length; i++) {
            tmp[i] = readByte();
            if (tmp[i] == 0) {
                readOffset += (length - 1 - i);
                break;
            }
        }
        lastString = new String(tmp, 0, i);
        return lastString;
    }

    /**
     * The order is required because the sections follow each other in the data, and readPageNames
     * depends on host.layerCount set by readHeader. Layers are read if any of the low four flag
     * bits is set, tiles on 0x20 and objects on 0x10.
     */
    private void parse() {

        readHeader();
        readPageNames();
        if (((flags & 0x0F) != 0)) {
            readLayers();
        }
        if ((flags & 0x20) == 0x20) {
            readTiles();
        }
        if ((flags & 0x10) == 0x10) {
            readObjects();
        }
    }

    /**
     * Header format:
     *
     * 4 mapColumns
     * 4 mapRows
     * 1 OFFSET_X
     * 1 OFFSET_Y
     * 2 flags
     */
    private void readHeader() {
        host.mapColumns = readInt();
        host.mapRows = readInt();
        host.offsetX = readByte();
        host.offsetY = readByte();
        // Only tile sizes of 16 and 32 set a shift; any other size leaves host.shiftX and
        // host.shiftY unchanged.
        if (host.offsetX == 16) {
            host.shiftX = 4;
        } else if (host.offsetX == 32) {
            host.shiftX = 5;
        }
        if (host.offsetY == 16) {
            host.shiftY = 4;
        } else if (host.offsetY == 32) {
            host.shiftY = 5;
        }
        // Pixel sizes become tile counts. For example, 640 >> 4 = 40 tiles of 16px. mapColumns is
        // later the tile grid's x size and mapRows its y size.
        host.mapColumns = host.mapColumns >> host.shiftX;
        host.mapRows = host.mapRows >> host.shiftY;
        flags = readShort();
        // layerCount is the number of layer bits (0x01-0x08) set. It sizes every per-layer array.
        host.layerCount = 0;
        if ((flags & 0x01) == 0x01) {
            host.layerCount++;
        }
        if ((flags & 0x02) == 0x02) {
            host.layerCount++;
        }
        if ((flags & 0x04) == 0x04) {
            host.layerCount++;
        }
        if ((flags & 0x08) == 0x08) {
            host.layerCount++;
        }
    }

    /**
     * Page section format:
     *
     * 4 pageCount
     * 32 each of pageNames[0..pageCount-1]
     * 2 imageCount
     */
    private void readPageNames() {
        int i = 0;
        pageCount = readInt();
        String commonName = readString(32);
        // A first name equal to page 0 or 1 of the previous load keeps the existing pageNames and
        // images. The offset skips the other pageCount - 1 names and the 2-byte image count.
        if ((pageNames != null)
                && (commonName.equals(pageNames[0]) || (pageNames.length > 1 && commonName
                .equals(pageNames[1])))) {
            // same pages as the map already loaded: skip the page data and keep the images
            readOffset = readOffset + ((pageCount - 1) << 5) + 2;
            return;
        }
        pageNames = null;
        pageNames = new String[pageCount];
        pageNames[0] = commonName;
        // 读入地图名并存入
        for (int index = 1; index < pageCount; index++) {
            pageNames[index] = readString(32);
        }
        imageCount = readShort();
        if (imageCount < 0) {
            imageCount = 0;
        }
        // num is the number of tiles in a 256-pixel-wide row. k advances by num for every tile row
        // of a page, so columns beyond the page width leave null slots. With 16px tiles, num is
        // 16, and a 64x32 page fills slots where i % 16 < 4 and advances k by 32. imageCount must
        // cover num * hMax for every page.
        if (host.layerCount == 1) // 存在图层
        {
            /*
             * 读取并切分图片
             */
            int num = 256;
            num = num >> host.shiftX;
            images = new Image[imageCount];
            int k = 0;
            Image temp;
            int wMax, hMax;
            for (int index = 0; index < pageCount; index++) {
                temp = GameCanvas.imageLoader.loadImage(pageNames[index]);
                wMax = temp.getWidth() >> host.shiftX;
                hMax = temp.getHeight() >> host.shiftY;
                for (i = 0; i < num * hMax; i++) {

                    if (i % (num) < wMax) {
                        images[k] = Image.createImage(host.offsetX, host.offsetY);
                        // The page is drawn shifted left and up by the tile's pixel position, so
                        // only that tile lands inside the tile-sized image. Anchor 20 is TOP|LEFT.
                        images[k].getGraphics().drawImage(temp,
                                -((i % (num)) << host.shiftX),
                                -((i / num) << host.shiftY), 20);
                    }
                    k++;
                }
                temp = null;
            }
        } else if (host.layerCount > 1) {
            // Several layers keep the whole page images.
            images = new Image[pageCount];
            for (i = 0; i < pageCount; i++) {
                images[i] = GameCanvas.imageLoader.loadImage(pageNames[i]);
            }
        }
    }

    /**
     * Reads each layer's tile grid into memory. Each tile value is read as a
     * short and stored as a byte.
     */
    private void readLayers() {

        repeatX = new boolean[host.layerCount];
        repeatY = new boolean[host.layerCount];
        widths = new int[host.layerCount];
        heights = new int[host.layerCount];
        /* 图层 */

        layers = new byte[host.layerCount][][];
        viewIndices = new byte[host.layerCount][][];
        for (int i = 0; i < host.layerCount; i++) {
            repeatX[i] = false;
            repeatY[i] = false;
            widths[i] = readInt();
            heights[i] = readInt();

            layers[i] = new byte[widths[i]][heights[i]];
            // The window holds enough tiles to cover the screen even at a partial offset. With
            // 16px tiles, (176 + 15) >> 4 = 11 plus 1 gives 12 columns, and (208 + 15) >> 4 = 13
            // plus 1 gives 14 rows.
            viewIndices[i] = new byte[((176 + host.offsetX - 1) >> host.shiftX) + 1][((208 + host.offsetY - 1) >> host.shiftY) + 1];

            for (int y = 0; y < heights[i]; y++) {
                for (int x = 0; x < widths[i]; x++) {
                    // The file stores layer cells row by row, but they are kept [x][y]. Only the
                    // low byte of each short is kept, and values that come out negative are
                    // skipped by buildViewIndices.
                    layers[i][x][y] = (byte) readShort();
                }
            }
        }
    }

    /**
     * Reads the tile grid, one byte per cell: tile[mapColumns][mapRows]
     */
    private void readTiles() {
        // The file stores cells row by row, one byte each; the array is indexed column first,
        // matching getTile and setTile.
        tiles = new byte[host.mapColumns][host.mapRows];
        for (int y = 0; y < host.mapRows; y++) {
            for (int x = 0; x < host.mapColumns; x++) {
                tiles[x][y] = readByte();
            }
        }
    }

    /**
     * 读取对象信息
     */
    private void readObjects() {
        // With a zero count the method returns at once and leaves the object arrays as they were.
        objectCount = readInt();
        if (objectCount == 0) {
            return;
        }

        objectTypes = new short[objectCount];
        objectXs = new int[objectCount];
        objectYs = new int[objectCount];
        objectAttrCounts = new int[objectCount];
        attrTypes = new short[objectCount][];
        attrIds = new short[objectCount][];

        attrBytes = new byte[objectCount][];
        attrShorts = new short[objectCount][];
        attrInts = new int[objectCount][];
        attrStrings = new String[objectCount][];

        for (int i = 0; i < objectCount; i++) {
            objectTypes[i] = readShort();
            objectXs[i] = readInt();
            objectYs[i] = readInt();
            // Each record is 2 bytes of type, 4 of x, 4 of y, 36 skipped bytes, then 4 bytes of
            // attribute count followed by the attributes.
            readOffset += 36;
            objectAttrCounts[i] = readInt();
            attrTypes[i] = new short[objectAttrCounts[i]];
            attrIds[i] = new short[objectAttrCounts[i]];

            attrBytes[i] = new byte[objectAttrCounts[i]];
            attrShorts[i] = new short[objectAttrCounts[i]];
            attrInts[i] = new int[objectAttrCounts[i]];
            attrStrings[i] = new String[objectAttrCounts[i]];

            for (int k = 0; k < objectAttrCounts[i]; k++) {
                attrTypes[i][k] = readShort();
                attrIds[i][k] = readShort();

                // Types 0, 1 and 2 carry a byte, short or int. Any other type carries a string of
                // type - 3 bytes, so type 10 reads 7 bytes. Only the matching array slot is filled.
                switch (attrTypes[i][k]) {
                    case 0:
                        attrBytes[i][k] = readByte();
                        break;
                    case 1:
                        attrShorts[i][k] = readShort();
                        break;
                    case 2:
                        attrInts[i][k] = readInt();
                        break;
                    default:
                        attrStrings[i][k] = readString(attrTypes[i][k] - 3);

                }

            }
        }

    }

    /* Utility method - accesses tiles along infinitely repeating axes */
    private byte tileAt(int layerIndex, int x, int y) {
        // Coordinates wrap modulo the layer size. For example, with width 10, x = 12 reads 2 and x
        // = -3 reads 7. An exact multiple such as x = -10 reads 0.
        if (x >= widths[layerIndex]) {
            x %= widths[layerIndex];
        } else if (x < 0) {
            x = (widths[layerIndex] + (x % widths[layerIndex])) % widths[layerIndex];
        }
        if (y >= heights[layerIndex]) {
            y %= heights[layerIndex];
        } else if (y < 0) {
            y = (heights[layerIndex] + (y % heights[layerIndex])) % heights[layerIndex];
        }
        return layers[layerIndex][x][y];
    }

    /**
     * Clears only the object arrays; objectCount keeps its value.
     */
    public void releaseObjects() {
        objectTypes = null;
        objectXs = null;
        objectYs = null;
        objectAttrCounts = null;
        attrTypes = null;
        attrIds = null;
        attrBytes = null;
        attrShorts = null;
        attrInts = null;
        attrStrings = null;
    }

    /**
     * Writes outside the grid, or when there is no tile grid, are ignored. index keeps only its
     * low byte.
     */
    public void setTile(int x, int y, int index) {
        if (tiles == null) {
            return;
        }
        if ((x >= host.mapColumns || y >= host.mapRows)
                || (x < 0 || y < 0))
        {
            return;
        }
        tiles[x][y] = (byte) index;
    }

    public void setRepeat(int layerIndex, boolean repeatX, boolean repeatY) {
        this.repeatX[layerIndex] = repeatX;
        this.repeatY[layerIndex] = repeatY;
    }

    /**
     * Returns 0 both outside the grid and when there is no tile grid, so callers cannot tell these
     * cases from a stored 0.
     */
    public byte getTile(int x, int y) {
        if (tiles == null) {
            return 0;
        }
        if ((x >= host.mapColumns || y >= host.mapRows)
                || (x < 0 || y < 0)) {
            return 0;
        }
        return tiles[x][y];
    }

    /**
     * Finds typeKey in GameConstants.levelIds by linear search and uses the same index into
     * spriteNames. It then opens and closes that sprite's .anj resource to check that it exists.
     * It returns false on an unknown key, a missing resource or an IOException.
     */
    public boolean hasTypeResource(short typeKey) {
        // 查找型号对应的精灵下标
        int index = 0;
        while (typeKey != GameConstants.levelIds[index]) {
            index++;
            if (index == GameConstants.levelIds.length) {
                System.out.println(new StringBuffer().append("Type Key Error:")
                        .append(typeKey).append(" doesn't exit!").toString());
                return false;
            }
        }
        // 查找对应精灵信息
        try {
            //读取尝试
            InputStream p = getClass().getResourceAsStream(
                    new StringBuffer().append(
                    GameConstants.spriteNames[index]).append(".anj").toString());
            if (p == null) {
                System.out.println(new StringBuffer().append(
                        GameConstants.spriteNames[index]).append(
                        ".anj doesn't exit!").toString());
                return false;
            }
            // 释放文件
            p.close();
            p = null;
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("Type Key Error:")
                    .append(typeKey).append(" doesn't exit!").toString());
            return false;
        }
        return true;
    }

    public void buildViewIndices(int layerIndex, int mapX, int mapY) {
        int tileX, tileY;
        // The whole window is reset to -1 first so no cell keeps an index from an earlier
        // position.
        for (tileX = 0; tileX < (176 >> host.shiftX) + 1; tileX++) {
            for (tileY = 0; tileY < (208 >> host.shiftY) + 1; tileY++) {
                viewIndices[layerIndex][tileX][tileY] = -1;
            }
        }
        viewRow = 0;
        // Walks tile columns from mapX >> shiftX through (mapX + 176) >> shiftX inclusive. With
        // 16px tiles and mapX = 20, that is columns 1 to 12, placed at window columns 0 to 11. A
        // column outside a non-repeating layer is skipped, but viewRow still advances, so window
        // columns stay aligned with screen columns.
        for (tileX = mapX >> host.shiftX; tileX <= (mapX + 176) >> host.shiftX; tileX++) {
            if (repeatX[layerIndex]
                    || (tileX >= 0 && tileX < widths[layerIndex])) {
                viewCol = 0;
                for (tileY = mapY >> host.shiftY; tileY <= (mapY + 208) >> host.shiftY; tileY++) {
                    if (repeatY[layerIndex]
                            || (tileY >= 0 && tileY < heights[layerIndex])) {
                        // tileAt wraps the coordinates, so a repeating layer can read columns or
                        // rows past its edges.
                        tileValue = tileAt(layerIndex, tileX, tileY);
                        if (tileValue > -1) {
                            if (tileValue > 65535) {
                                System.out.println("Please output your SCE file using linearity ID.");
                                return;
                            } else {
                                viewIndices[layerIndex][viewRow][viewCol] = tileValue;
                            }
                        }
                    }
                    viewCol++;
                }
            }
            viewRow++;
        }
    }

    public void paint(Graphics g, int layerIndex, int mapX, int mapY) {
        g.setClip(0, 0, 176, 208);
        // Starts at minus the pixel remainder of mapX within one tile. The mask works because the
        // tile size is a power of two: mapX = 20 with 16px tiles gives 20 & 15 = 4, so the first
        // column is drawn at x = -4.
        viewRow = -(mapX & (host.offsetX - 1));
        for (int tileX = 0; tileX < (176 >> host.shiftX) + 1; tileX++) {
            if (repeatX[layerIndex]
                    || (tileX >= 0 && tileX < widths[layerIndex])) {
                viewCol = -(mapY & (host.offsetY - 1));
                for (int tileY = 0; tileY < (208 >> host.shiftY) + 1; tileY++) {
                    if (repeatY[layerIndex]
                            || (tileY >= 0 && tileY < heights[layerIndex])) {
                        if (viewIndices[layerIndex][tileX][tileY] > -1) {
                            // Indices beyond the image array print a message instead of drawing,
                            // and null slots left by page splitting are not drawn.
                            if (viewIndices[layerIndex][tileX][tileY] < images.length) {
                                // skip slots without an image
                                if (images[viewIndices[layerIndex][tileX][tileY]] != null) {
                                    g.drawImage(images[viewIndices[layerIndex][tileX][tileY]], viewRow, viewCol, 20);
                                }
                            } else {
                                System.out.println("Please output the map data with index id.");
                            }
                        }
                        viewCol += host.offsetY;
                    }
                }
            }
            viewRow += host.offsetX;
        }
        g.setClip(0, 0, 176, 208);
    }
}
