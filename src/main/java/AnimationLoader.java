/*
 * Loads animation data for a set of type ids from .anj resources, loads the images those files
 * name, and then answers lookups and draws frames. loadTypes moves the previous load into the old*
 * fields. It reuses any AnimData whose type id recurs and any image whose name recurs, reads the
 * rest, and then clears the backup. release drops everything, so the next load reuses nothing.
 * Types that name the same image file share one image through an index into names. Callers resolve
 * a type id with findTypeIndex and then pass that index to the getters and drawAction.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationLoader {
    /**
     * stream, fileLength, data and readPos are scratch for one .anj file at a time. data is
     * dropped after each file is parsed.
     */
    private InputStream stream;
    private int fileLength;
    private byte[] data;
    private int readPos;
    private String currentFile;
    /**
     * typeIds, animations and names are all sized to the count passed to loadTypes. Only the first
     * nameCount slots of names are filled, and they never overflow because each type adds at most
     * one name.
     */
    private int typeCount;
    private short[] typeIds;
    private AnimData[] animations;
    private int nameCount;
    private String[] names;
    private Image[] images;

    // State of the previous load, kept so already loaded data can be reused
    private int oldTypeCount;
    private short[] oldTypeIds;
    private AnimData[] oldAnimations;
    private int oldNameCount;
    private String[] oldNames;
    private Image[] oldImages;

    private int frameIndex;
    private int partIndex;
    private Runtime runtime;
    /**
     * Both hold free-memory readings taken after System.gc(). Subtracting a later reading gives
     * the bytes consumed in between.
     */
    private long memoryDelta;
    private long memoryUsed;

    /**
     * ids must hold at least count entries. Animations load before images because the image list
     * is the set of names the animations collected.
     */
    public void loadTypes(int count, short[] ids) {
        backupState();
        typeCount = count;
        typeIds = new short[count];
        animations = new AnimData[count];
        names = new String[count];

        for (int i = 0; i < count; i++) {
            typeIds[i] = ids[i];
        }

        runtime = Runtime.getRuntime();
        System.gc();
        memoryUsed = runtime.freeMemory();
        System.out.println("total:" + memoryUsed + "B (" + (memoryUsed >> 10) + "KB)");
        System.out.println("//===========================================//");
        System.out.println("//             ANJ Memory State              //");
        System.out.println("//===========================================//");
        loadAnimations();
        System.out.println("---------------------------------------------");

        System.gc();
        // Free memory before minus free memory after gives what the .anj data took. memoryUsed is
        // then reset so the image figure is measured on its own.
        memoryUsed -= runtime.freeMemory();
        System.out.println("All anj files used " + memoryUsed + "B (" + (memoryUsed >> 10) + "KB)");
        memoryUsed = runtime.freeMemory();
        System.out.println();

        System.out.println("//===========================================//");
        System.out.println("//            RSP Memory State               //");
        System.out.println("//===========================================//");
        loadImages();
        System.out.println("---------------------------------------------");

        System.gc();
        memoryUsed -= runtime.freeMemory();
        System.out.println("All rsp files used " + memoryUsed + "B (" + (memoryUsed >> 10) + "KB)");

        clearBackup();
    }

    /**
     * Afterwards animations is null, so the next loadTypes skips backupState and reuses nothing,
     * and nameCount is 0 so names are collected afresh.
     */
    public void release() {
        animations = null;
        typeIds = null;
        nameCount = 0;
        names = null;
        images = null;
        System.gc();
    }

    private byte readByte() {
        return data[readPos++];
    }

    // Little-endian 16-bit value
    private short readShort() {
        // Addition binds tighter than &, so adding 256 and masking gives 0 to 255. Bytes 0x34,
        // 0x12 give 0x1234, and a high byte above 0x7f makes the short negative.
        return (short) ((data[readPos++] + 256 & 0xff)
                + ((data[readPos++] + 256 & 0xff) << 8));
    }

    // Little-endian 32-bit value
    private int readInt() {
        return (data[readPos++] + 256 & 0xff)
                + ((data[readPos++] + 256 & 0xff) << 8)
                + ((data[readPos++] + 256 & 0xff) << 16)
                + ((data[readPos++] + 256 & 0xff) << 24);
    }

    // Reads a zero-terminated string from a fixed-size field
    private String readString(int length) {
        byte[] buffer = new byte[length];
        int i;
        for (i = 0; i < length; i++) {
            buffer[i] = readByte();
            if (buffer[i] == 0) {
                // Skips the rest of the field so exactly length bytes are consumed. With length 32
                // and a zero at i = 5, six bytes were read and 26 are skipped. With no zero, all
                // length bytes form the string.
                readPos += length - 1 - i;
                break;
            }
        }
        return new String(buffer, 0, i);
    }

    /**
     * Linear search in GameConstants.levelIds, returning the spriteNames entry at the same index.
     * An id not present logs a message and yields null.
     */
    private String typeName(short typeId) {
        int index = 0;
        while (typeId != GameConstants.levelIds[index]) {
            index++;
            if (index == GameConstants.levelIds.length) {
                System.out.println("Type Key Error:" + typeId + " doesn't exit in type table.");
                return null;
            }
        }
        return GameConstants.spriteNames[index];
    }

    // Returns the index of the name, adding it if not yet present
    private int addName(String name) {
        int index = 0;
        // Searches the first nameCount entries, and a new name goes at index nameCount. With names
        // {a, b}, adding b returns 1, while adding c stores it at 2 and returns 2.
        if (nameCount != 0) {
            while (!name.equals(names[index])) {
                index++;
                if (index == nameCount) {
                    break;
                }
            }

            if (index == nameCount) {
                names[index] = name;
                nameCount++;
            }
            return index;
        }

        names[0] = name;
        nameCount++;
        return index;
    }

    /**
     * Only a live previous load is backed up. After release or before any load, the old* fields
     * stay empty and nothing is reused. The current fields are nulled so loadTypes refills them
     * from scratch.
     */
    private void backupState() {
        if (animations == null) {
            return;
        }
        oldTypeCount = typeCount;
        oldTypeIds = typeIds;
        oldAnimations = animations;
        oldNameCount = nameCount;
        oldNames = names;
        oldImages = images;
        typeCount = 0;
        typeIds = null;
        animations = null;
        nameCount = 0;
        names = null;
        images = null;
    }

    private void clearBackup() {
        oldTypeCount = 0;
        oldTypeIds = null;
        oldAnimations = null;
        oldNameCount = 0;
        oldNames = null;
        oldImages = null;
    }

    private void loadAnimations() {
        for (int i = 0; i < typeCount; i++) {
            // An AnimData whose type id was loaded before is taken over. Its nameIndex pointed
            // into oldNames, so its name is registered again in the new table, overwriting the
            // index on the shared object.
            for (int j = 0; j < oldTypeCount; j++) {
                if (typeIds[i] == oldTypeIds[j]) {
                    animations[i] = oldAnimations[j];
                    animations[i].nameIndex = addName(oldNames[oldAnimations[j].nameIndex]);
                    break;
                }
            }
        }

        // After the reuse pass, only the null entries in animations are read from files.
        oldAnimations = null;
        for (int i = 0; i < typeCount; i++) {
            if (animations[i] == null) {
                animations[i] = new AnimData();
                currentFile = typeName(typeIds[i]);
                try {
                    stream = getClass().getResourceAsStream(currentFile + ".anj");
                    // The resource is read twice. The first pass counts bytes to find its length,
                    // and the second reopens it and reads it fully into an array of exactly that
                    // size.
                    fileLength = 0;
                    while (stream.read() != -1) {
                        fileLength++;
                    }
                    stream.close();
                    stream = getClass().getResourceAsStream(currentFile + ".anj");
                    data = new byte[fileLength];
                    new DataInputStream(stream).readFully(data, 0, fileLength);
                    stream.close();
                } catch (Exception e) {
                    // A missing file gives a null stream, and an unknown type id a null name.
                    System.out.println(currentFile + ".anj not exist!");
                    animations[i] = null;
                }
                // loadData parses data from offset 0.
                readPos = 0;
                System.gc();
                memoryDelta = runtime.freeMemory();
                if (animations[i] != null) {
                    animations[i].loadData();
                }
                System.gc();
                memoryDelta -= runtime.freeMemory();
                System.out.println(currentFile + ".anj used " + memoryDelta + "B (" + (memoryDelta >> 10) + "KB)");
                data = null;
            }
        }
    }

    private void loadImages() {
        ImageLoader imageLoader = new ImageLoader();
        // One slot per distinct name, in names order, so the nameIndex stored in each AnimData
        // selects its image. Images already loaded under the same name are reused, and the rest
        // are loaded and their cost logged.
        images = new Image[nameCount];

        for (int i = 0; i < nameCount; i++) {
            for (int j = 0; j < oldNameCount; j++) {
                if (names[i].equals(oldNames[j])) {
                    images[i] = oldImages[j];
                    break;
                }
            }
        }

        oldImages = null;
        for (int i = 0; i < nameCount; i++) {
            if (images[i] == null) {
                System.gc();
                memoryDelta = runtime.freeMemory();
                images[i] = imageLoader.loadImage(names[i]);
                System.gc();
                memoryDelta -= runtime.freeMemory();
                System.out.println(names[i] + " used " + memoryDelta + "B (" + (memoryDelta >> 10) + "KB)");
            }
        }

        imageLoader = null;
    }

    /**
     * Parsed contents of one .anj file. Regions are rectangles in the shared image. Each frame
     * holds an x and y offset, two layer rectangles and sub-parts that each place one region. Each
     * group binds an action index to a sequence of frame indices.
     */
    private final class AnimData {
        private int nameIndex;
        private int regionCount;
        private int[] regionX;
        private int[] regionY;
        private int[] regionW;
        private int[] regionH;

        private int frameCount;
        private short[] frameKey;
        private short[] frameGroup;
        private int[] subCount;
        private byte[] layerCount;
        private byte[][] layerIndex;
        private short[][] layerX;
        private short[][] layerY;
        private short[][] layerW;
        private short[][] layerH;
        private short[][] subRegion;
        private short[][] subX;
        private short[][] subY;

        private int groupCount;
        private int[] groupAction;
        private int[] groupFrameCount;
        private short[][] groupFrames;
        private byte[] groupPercent;

        private void loadData() {
            // Layout: 32 bytes skipped, a 32-byte image name, 4 bytes skipped, then the region,
            // frame and group tables, all little-endian.
            readPos += 32;
            nameIndex = addName(readString(32));
            readPos += 4;

            regionCount = readInt();
            regionX = new int[regionCount];
            regionY = new int[regionCount];
            regionW = new int[regionCount];
            regionH = new int[regionCount];
            for (int i = 0; i < regionCount; i++) {
                regionX[i] = readInt();
                regionY[i] = readInt();
                // Regions are stored as corners, and width and height are derived from them.
                // Corners (10, 20) and (42, 52) give a 32 by 32 region at (10, 20).
                regionW[i] = readInt() - regionX[i];
                regionH[i] = readInt() - regionY[i];
            }

            frameCount = readInt();
            frameKey = new short[frameCount];
            frameGroup = new short[frameCount];
            layerCount = new byte[frameCount];
            layerIndex = new byte[frameCount][];
            layerX = new short[frameCount][];
            layerY = new short[frameCount][];
            layerW = new short[frameCount][];
            layerH = new short[frameCount][];
            subCount = new int[frameCount];
            subRegion = new short[frameCount][];
            subX = new short[frameCount][];
            subY = new short[frameCount][];
            for (int i = 0; i < frameCount; i++) {
                // Each frame record holds 32 bytes skipped, two shorts that drawAction adds to x
                // and y, two layer rectangles as corner pairs, and then the sub-part list.
                readPos += 32;
                frameKey[i] = readShort();
                frameGroup[i] = readShort();

                // Every frame stores exactly two layers, read in reverse order
                layerCount[i] = 2;
                layerIndex[i] = new byte[layerCount[i]];
                layerX[i] = new short[layerCount[i]];
                layerY[i] = new short[layerCount[i]];
                layerW[i] = new short[layerCount[i]];
                layerH[i] = new short[layerCount[i]];

                // The first rectangle in the file becomes layer 1 and the second becomes layer 0.
                for (int j = layerCount[i] - 1; j >= 0; j--) {
                    layerIndex[i][j] = (byte) j;
                    layerX[i][j] = (short) readInt();
                    layerY[i][j] = (short) readInt();
                    layerW[i][j] = (short) (readInt() - layerX[i][j]);
                    layerH[i][j] = (short) (readInt() - layerY[i][j]);
                }

                subCount[i] = readInt();
                subRegion[i] = new short[subCount[i]];
                subX[i] = new short[subCount[i]];
                subY[i] = new short[subCount[i]];
                for (int j = 0; j < subCount[i]; j++) {
                    // Each sub-part is a region index, an x and y offset and 2 skipped bytes.
                    subRegion[i][j] = readShort();
                    subX[i][j] = readShort();
                    subY[i][j] = readShort();
                    readPos += 2;
                }
            }

            groupCount = readInt();
            groupAction = new int[groupCount];
            groupFrameCount = new int[groupCount];
            groupFrames = new short[groupCount][];
            groupPercent = new byte[groupCount];
            for (int i = 0; i < groupCount; i++) {
                groupAction[i] = findAction(readString(32));
                // The stored value is halved by integer division and kept at least 1. For example,
                // 7 gives 3, and 1 gives 0, which becomes 1.
                groupPercent[i] = (byte) Math.max(1, readShort() * 50 / 100);
                groupFrameCount[i] = readInt();
                groupFrames[i] = new short[groupFrameCount[i]];
                for (int j = 0; j < groupFrameCount[i]; j++) {
                    groupFrames[i][j] = readShort();
                }
            }
        }
    }

    /**
     * Linear search. A name not present returns 0, the same as a match on the first action.
     */
    public static int findAction(String name) {
        int index = 0;
        while (!name.equals(GameConstants.actionNames[index])) {
            index++;
            if (index == GameConstants.actionNames.length) {
                return 0;
            }
        }
        return index;
    }

    /**
     * An id not in the current load is logged and treated as index 0, so callers then read the
     * first loaded type.
     */
    public int findTypeIndex(short typeId) {
        int index = 0;
        while (typeId != typeIds[index]) {
            index++;
            if (index == typeCount) {
                System.out.println("Resource Type " + typeId + " haven't load.");
                return 0;
            }
        }
        return index;
    }

    /**
     * Returns the first group bound to actionIndex, or 0 when none is.
     */
    public int findGroupIndex(int typeIndex, int actionIndex) {
        int index = 0;
        while (actionIndex != animations[typeIndex].groupAction[index]) {
            index++;
            if (index == animations[typeIndex].groupCount) {
                return 0;
            }
        }
        return index;
    }

    public short getGroupPercent(int typeIndex, int groupIndex) {
        return animations[typeIndex].groupPercent[groupIndex];
    }

    public int getGroupFrameCount(int typeIndex, int groupIndex) {
        return animations[typeIndex].groupFrameCount[groupIndex];
    }

    /**
     * groupFrames maps a position within the group to a frame index, and that frame's layer
     * rectangle is returned. layer is 0 or 1, since every frame has two layers.
     */
    public short getPartX(int typeIndex, int groupIndex, int frameIndex, int layer) {
        return animations[typeIndex].layerX[animations[typeIndex].groupFrames[groupIndex][frameIndex]][layer];
    }

    public short getPartY(int typeIndex, int groupIndex, int frameIndex, int layer) {
        return animations[typeIndex].layerY[animations[typeIndex].groupFrames[groupIndex][frameIndex]][layer];
    }

    public short getPartW(int typeIndex, int groupIndex, int frameIndex, int layer) {
        return animations[typeIndex].layerW[animations[typeIndex].groupFrames[groupIndex][frameIndex]][layer];
    }

    public short getPartH(int typeIndex, int groupIndex, int frameIndex, int layer) {
        return animations[typeIndex].layerH[animations[typeIndex].groupFrames[groupIndex][frameIndex]][layer];
    }

    /**
     * A frameOffset at or beyond the group's frame count is logged and drawn as position 0. Each
     * sub-part clips to a region-sized rectangle at its destination and draws the whole image
     * shifted so the region lands there. A 16 by 16 region at (40, 8) placed at (100, 50) clips
     * (100, 50, 16, 16) and draws the image at (60, 42).
     */
    public void drawAction(Graphics g, int posX, int posY, int typeIndex, int groupIndex, int frameOffset) {
        int frame = frameOffset;
        if (frame >= animations[typeIndex].groupFrameCount[groupIndex]) {
            System.out.println("Action Frame Overflow:");
            System.out.println("type: " + typeName(typeIds[typeIndex]));
            System.out.println("action: " + GameConstants.actionNames[animations[typeIndex].groupAction[groupIndex]]);
            System.out.println("frame state: " + (frame + 1) + "/" + animations[typeIndex].groupFrameCount[groupIndex]);
            frame = 0;
        }

        frameIndex = animations[typeIndex].groupFrames[groupIndex][frame];
        for (int i = 0; i < animations[typeIndex].subCount[frameIndex]; i++) {
            partIndex = animations[typeIndex].subRegion[frameIndex][i];
            g.setClip(posX + animations[typeIndex].frameKey[frameIndex] + animations[typeIndex].subX[frameIndex][i],
                    posY + animations[typeIndex].frameGroup[frameIndex] + animations[typeIndex].subY[frameIndex][i],
                    animations[typeIndex].regionW[partIndex],
                    animations[typeIndex].regionH[partIndex]);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT. The clip is left set when the method
            // returns.
            g.drawImage(images[animations[typeIndex].nameIndex],
                    posX + animations[typeIndex].frameKey[frameIndex] + animations[typeIndex].subX[frameIndex][i] - animations[typeIndex].regionX[partIndex],
                    posY + animations[typeIndex].frameGroup[frameIndex] + animations[typeIndex].subY[frameIndex][i] - animations[typeIndex].regionY[partIndex],
                    20);
        }
    }
}
